/*
 * Reports whether OpenGL GUI samplers may be used, which is false whenever vulkanmod is loaded;
 * the check runs once at class load.
 */
package com.rennotec.client;

import com.rennotec.client.compat.LoaderPlatform;

public final class RenderBackendCompatibility {
	private static final boolean VULKANMOD_LOADED = LoaderPlatform.isModLoaded("vulkanmod");

	private RenderBackendCompatibility() {
	}

	public static boolean supportsOpenGlGuiSamplers() {
		return !VULKANMOD_LOADED;
	}
}
