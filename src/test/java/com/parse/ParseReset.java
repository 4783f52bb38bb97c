package com.parse;

/**
 * Forgets Parse's static state between tests, so that the next test's Application starts Parse
 * anew with its own context (what Parse.destroy() does, without closing a command cache that
 * Robolectric never connected).
 */
public class ParseReset {

    public static void reset() {
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
