package com.rennotec;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class rennoTec implements ModInitializer {
	/**
	 * This value is also the logger name, so log lines carry this id.
	 */
	public static final String MOD_ID = "rennotec";

	// This logger is used to write text to the console and the log file.
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		LOGGER.info("rennoTec mod initialized");
	}
}
