// Stand-in for the alexandria framework's Base64: standard Base64 decoding (java.util.Base64).
package io.mitenix.alexandria;

public class Base64 {
	public static byte[] decode(String text) {
		return java.util.Base64.getDecoder().decode(text);
	}
}
