/*
 * Hashes a string with SHA-256 and writes the digest as lower-case hex text, rethrowing a missing
 * algorithm as HashGenerationException.
 */
package com.zenlatec.classes;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests written as hexadecimal text.
 */
public class HashGeneratorUtils {

	private HashGeneratorUtils() {
	}

	/**
	 * SHA-256 of the UTF-8 bytes of message, as 64 lower-case hexadecimal digits.
	 */
	public static String generateSHA256(String message) throws HashGenerationException {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(message.getBytes(StandardCharsets.UTF_8));

			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// High nibble first: byte 0xAB gives 10 then 11, written 'a' then 'b'; the mask
				// drops the sign bits that >> copies in for negative bytes.
				hex.append(Character.forDigit((b >> 4) & 0xF, 16));
				hex.append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException ex) {
			throw new HashGenerationException("Could not generate the SHA-256 hash", ex);
		}
	}
}
