package com.mivorio.dev674155.app689954;

/**
 * Stand-in for the analytics services (statistics, Facebook, Firebase): they are not available
 * here, so nothing is sent.
 */
public class AppManager {
    public static class Holder {
        public static final AppManager INSTANCE = new AppManager();
    }

    public void logScreen(String type, String title) {
    }
}
