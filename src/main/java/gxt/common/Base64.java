/*
 * Wraps java.util.Base64 so callers get Base64 text without line breaks and see bad input as an
 * IOException.
 */
package gxt.common;

import java.io.IOException;

/** Standard Base64 with padding and no line breaks, as the server (Delphi) writes and reads it. */
public class Base64 {
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String s) throws IOException {
		try {
			// The MIME decoder skips line breaks and other characters outside the alphabet.
			return java.util.Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}
}
