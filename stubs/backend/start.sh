#!/usr/bin/env bash
# Starts the app's backend in the background on loopback, installing what is missing first
# (idempotent; run as root): a private PostgreSQL 15 cluster, and parse-server 8 with the
# translation API stand-in (server.js). Then loads the app's remote config from config.json.
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
BASE=${BACKEND_DIR:-/tmp/zenmera-backend}
PGPORT=${PGPORT:-54329}
PARSE_PORT=${PARSE_PORT:-1337}
TRANSLATE_PORT=${TRANSLATE_PORT:-1338}
APP_ID=zenmera MASTER_KEY=zenmeraMasterKey
PGBIN=/usr/lib/postgresql/15/bin
PGDATA=$BASE/pgdata RUN=$BASE/run
mkdir -p "$BASE" "$RUN"; cd "$BASE"
alive() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }

# 1. packages: PostgreSQL (apt) and parse-server (npm, from package-lock.json)
if [ ! -x $PGBIN/postgres ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends postgresql-15 >/dev/null
fi
[ -d "$HERE/node_modules/parse-server" ] || (cd "$HERE" && npm ci --no-audit --no-fund --loglevel=error)

# 2. postgres: a private cluster owned by 'postgres', trust auth, 127.0.0.1 only
if [ ! -f "$PGDATA/PG_VERSION" ]; then
  install -d -o postgres -g postgres "$PGDATA"
  runuser -u postgres -- $PGBIN/initdb -D "$PGDATA" -U postgres -A trust -E UTF8 --locale=C.UTF-8 >"$RUN/initdb.log"
fi
if ! alive "$RUN/postgres.pid"; then
  runuser -u postgres -- $PGBIN/pg_ctl -D "$PGDATA" -l "$PGDATA/server.log" -w -t 60 \
    -o "-p $PGPORT -c listen_addresses=127.0.0.1 -k $PGDATA" start >/dev/null
  head -1 "$PGDATA/postmaster.pid" > "$RUN/postgres.pid"
fi
PSQL=(psql -q -h 127.0.0.1 -p "$PGPORT" -U postgres -v ON_ERROR_STOP=1)
[ "$("${PSQL[@]}" -tAc "select 1 from pg_roles where rolname='parse'")" = 1 ] || "${PSQL[@]}" -c "create role parse login password 'parse'"
[ "$("${PSQL[@]}" -tAc "select 1 from pg_database where datname='parse'")" = 1 ] || "${PSQL[@]}" -c "create database parse owner parse"

# 3. parse-server and the translation stand-in; uploaded files go to $BASE/files
if ! alive "$RUN/parse.pid"; then
  PARSE_SERVER_LOGS_FOLDER=null PARSE_PORT=$PARSE_PORT TRANSLATE_PORT=$TRANSLATE_PORT \
    PARSE_APP_ID=$APP_ID PARSE_MASTER_KEY=$MASTER_KEY \
    PARSE_DATABASE_URI="postgres://parse:parse@127.0.0.1:$PGPORT/parse" \
    nohup node "$HERE/server.js" >"$RUN/parse.log" 2>&1 &
  echo $! > "$RUN/parse.pid"
fi
up=0
for _ in $(seq 1 300); do
  [[ "$(curl -sf "http://127.0.0.1:$PARSE_PORT/parse/health" || true)" == *'"ok"'* ]] && { up=1; break; }
  alive "$RUN/parse.pid" || break; sleep 0.2
done
[ $up = 1 ] || { echo "parse-server failed to start" >&2; tail -30 "$RUN/parse.log" >&2; exit 1; }

# 4. the app's remote config (ConfigHelper reads it)
curl -sf -X PUT -H "X-Parse-Application-Id: $APP_ID" -H "X-Parse-Master-Key: $MASTER_KEY" \
  -H "Content-Type: application/json" -d "{\"params\": $(cat "$HERE/config.json")}" \
  "http://127.0.0.1:$PARSE_PORT/parse/config" >/dev/null
echo "backend up: http://127.0.0.1:$PARSE_PORT/parse, translation stand-in on $TRANSLATE_PORT"
