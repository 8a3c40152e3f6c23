package com.rennotec;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main mod initializer for rennoTec.
 * This is the common entry point that runs on both client and server.
 */
public class WaypointsMod implements ModInitializer {
    public static final String MOD_ID = "rennotec";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static boolean initialized;

    /**
     * Idempotent: repeated calls, from onInitialize or elsewhere, log only once. Synchronized so
     * two concurrent callers cannot both pass the flag check.
     */
    public static synchronized void init() {
        if (initialized) return;
        initialized = true;
        LOGGER.info("rennoTec mod initialized");
    }

    @Override
    public void onInitialize() {
        init();
    }
}
