#!/usr/bin/env bash
# Stops what start.sh started, by pid files.
RUN=${BACKEND_DIR:-/tmp/zenmera-backend}/run
stop() { # pidfile signal
  [ -f "$1" ] || return 0; local pid; pid=$(cat "$1")
  if kill -0 "$pid" 2>/dev/null; then
    kill -"$2" "$pid"
    for _ in $(seq 1 100); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    kill -0 "$pid" 2>/dev/null && kill -KILL "$pid"
  fi
  rm -f "$1"
}
stop "$RUN/parse.pid" TERM
stop "$RUN/postgres.pid" INT   # SIGINT = postgres "fast" shutdown
