/*
 * Hashes a pixel array with SHA-256, writing each pixel as a big-endian ARGB int, and compares the
 * lowercase hex digest with one fixed digest, so an exact match is found without storing the
 * pixels.
 */
package com.rennotec.client.skin;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * SHA-256 of the default Steve face and hat pixels.
 */
final class SkinPreviewFallback {
	private static final String STEVE = "9291b83e2adb2cdd2379d7b914ee1bed36b344a4f771b62fccfd8844a70bb5e4";

	private SkinPreviewFallback() {}

	static boolean matches(int[] faceAndHatArgb) {
		var bytes = ByteBuffer.allocate(faceAndHatArgb.length * 4);
		for (var pixel : faceAndHatArgb) bytes.putInt(pixel);
		try {
			return STEVE.equals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes.array())));
		} catch (NoSuchAlgorithmException impossible) {
			// Every Java platform must provide SHA-256, so this branch is not expected to run.
			throw new IllegalStateException(impossible);
		}
	}
}
