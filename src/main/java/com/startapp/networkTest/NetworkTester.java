package com.startapp.networkTest;

import com.startapp.networkTest.time.NetworkClock;

/**
 * Holds the network test settings and the one NetworkClock, created on first use.
 */
public class NetworkTester {
    private static final Config config = new Config();
    private static NetworkClock clock;

    public static Config getConfig() {
        return config;
    }

    public static synchronized NetworkClock getClock() {
        if (clock == null) {
            clock = new NetworkClock();
        }
        return clock;
    }

    public static class Config {
        public boolean isTimeSyncEnabled() {
            return true;
        }
    }
}
