package app.data;

import android.util.Base64;

/**
 * Base64 text for images and other binary values kept in text columns and sent to the server.
 */
public class TextCodec {

	public static String encodeBase64(byte[] data) {
		return Base64.encodeToString(data, Base64.DEFAULT);
	}

	/** Accepts text with or without line breaks; invalid text throws IllegalArgumentException. */
	public static byte[] decodeBase64(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
