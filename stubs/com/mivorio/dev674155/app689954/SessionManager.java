package com.mivorio.dev674155.app689954;

/**
 * Stand-in for the analytics session service: it is not available here, so no session is tracked.
 */
public class SessionManager {
    public static class Holder {
        public static final SessionManager INSTANCE = new SessionManager();
    }
}
