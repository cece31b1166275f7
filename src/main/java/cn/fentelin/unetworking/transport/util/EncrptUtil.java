/*
 * Provides symmetric encryption with hex-encoded output, plus a reversible escaping that turns a
 * path into a single name without '/' or '.'. encrypt and decrypt check the key length against the
 * algorithm name, build a key from the key string's ASCII bytes, and pass results through byte2hex
 * and hex2byte. The public DES entry points fix the algorithm and use the class's own key
 * constant.
 */
package cn.fentelin.unetworking.transport.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncrptUtil {

	private static final String SEPARATOR_REPLACER = "_";
	private static final String DOT_REPLACER = "-";

    private static final String SEPARATOR_REPLACER_REPLACER = "__";
    private static final String DOT_REPLACER_REPLACER = "--";

    private static final String SEPARATOR = "/";
	private static final String DOT = ".";

	private static final String DES_KEY = "UFILE";

	public static final String ENCRYPT_DES = "DES";

	public static String encryptToDES(String encrptText) throws Exception {
		return encrypt(EncrptUtil.ENCRYPT_DES, encrptText, DES_KEY);
	}

	public static String decryptByDES(String decrptText) throws Exception {
		return decrypt(EncrptUtil.ENCRYPT_DES, decrptText, DES_KEY);
	}

	/**
	 * Key length is checked before use: 16 characters for AES, 8 for DES, any other algorithm
	 * unchecked. The plaintext is encoded with the platform default charset, and the cipher uses
	 * the provider's default mode and padding for the bare algorithm name.
	 */
	private static String encrypt(String transformation, String encrptText,
								  String key) throws Exception {
		if (key == null) {
			throw new Exception("Key为空null");
		}
		if (transformation.equals("AES") && key.length() != 16) {
			throw new Exception("Key长度不是16位");
		}
		if (transformation.equals(EncrptUtil.ENCRYPT_DES) && key.length() != 8) {
			throw new Exception("Key长度不是8位");
		}
		byte[] encrptBytes = encrptText.getBytes();
		byte[] keyBytes = key.getBytes("ASCII");
		SecretKeySpec keySpec = new SecretKeySpec(keyBytes, transformation);
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		byte[] encryptBytes = cipher.doFinal(encrptBytes);
		String encryptText = EncrptUtil.byte2hex(encryptBytes);
		return encryptText;
	}

	/**
	 * Mirrors encrypt: the hex input is turned back into bytes and the decrypted bytes are decoded
	 * with the platform default charset; any failure, such as a wrong key or bad padding,
	 * propagates to the caller.
	 */
	private static String decrypt(String transformation, String decrptText,
                                  String key) throws Exception {
		try {
			if (key == null) {
				throw new Exception("Key为空null");
			}
			if (transformation.equals("AES") && key.length() != 16) {
				throw new Exception("Key长度不是16位");
			}
			if (transformation.equals(EncrptUtil.ENCRYPT_DES)
					&& key.length() != 8) {
				throw new Exception("Key长度不是8位");
			}
			byte[] keyBytes = key.getBytes("ASCII");
			SecretKeySpec keySpec = new SecretKeySpec(keyBytes, transformation);
			Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			byte[] encryptBytes = EncrptUtil.hex2byte(decrptText);
			try {
				byte[] decryptBytes = cipher.doFinal(encryptBytes);
				return new String(decryptBytes);
			} catch (Exception e1) {
				throw e1;
			}
		} catch (Exception e) {
			throw e;
		}
	}

	public static String byte2hex(byte[] b) {
		String hs = "";
		String stmp = "";
		for (int n = 0; n < b.length; n++) {
			// Masking with 0xFF turns negative bytes into 0 to 255, and single digits are
			// zero-padded, so each byte gives exactly two hex digits; {0x0A, 0xFF} gives "0AFF"
			// after upper-casing.
			stmp = Integer.toHexString(b[n] & 0xFF);
			if (stmp.length() == 1) {
				hs += ("0" + stmp);
			} else {
				hs += stmp;
			}

		}
		return hs.toUpperCase();
	}

	public static byte[] hex2byte(String hex) {
		if (hex == null) {
			return null;
		}
		int leng = hex.length();
		// Odd length or null gives null; a non-hex pair makes Integer.parseInt throw
		// NumberFormatException. Upper- and lower-case hex letters are both accepted.
		if ((leng % 2) == 1) {
			return null;
		}
		byte[] rtnBytes = new byte[leng / 2];
		for (int i = 0; i != (leng / 2); i++) {
			rtnBytes[i] = (byte) Integer.parseInt(
					hex.substring(i * 2, i * 2 + 2), 16);
		}
		return rtnBytes;
	}

	public static String encryptPathToName(String path) {
		// Hyphens are doubled before dots become hyphens, and underscores are doubled before
		// slashes become underscores, so single and doubled forms can be told apart later.
		// Example: "a_b/c.d-e" becomes "a__b_c-d--e".
		String name = path.replaceAll(EncrptUtil.DOT_REPLACER,
                EncrptUtil.DOT_REPLACER_REPLACER);
		name = name.replaceAll("\\" + EncrptUtil.DOT, EncrptUtil.DOT_REPLACER);
        name = name.replaceAll(EncrptUtil.SEPARATOR_REPLACER,
                EncrptUtil.SEPARATOR_REPLACER_REPLACER);
		name = name.replaceAll(EncrptUtil.SEPARATOR,
				EncrptUtil.SEPARATOR_REPLACER);
		return name;
	}

	public static String decryptNameToPath(String name) {
		// Dots are restored before separators, matching the encoding order; "a__b_c-d--e" comes
		// back as "a_b/c.d-e".
		String path = unescape(name, EncrptUtil.DOT_REPLACER,
				EncrptUtil.DOT_REPLACER_REPLACER, EncrptUtil.DOT);
		path = unescape(path, EncrptUtil.SEPARATOR_REPLACER,
				EncrptUtil.SEPARATOR_REPLACER_REPLACER, EncrptUtil.SEPARATOR);
		return path;
	}

	private static String unescape(String text, String replacer,
								   String doubled, String original) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		// Scans left to right and tries the doubled form first, so "--" yields "-" while a lone
		// "-" yields the original "."; other characters are copied unchanged.
		while (i < text.length()) {
			if (text.startsWith(doubled, i)) {
				sb.append(replacer);
				i += doubled.length();
			} else if (text.startsWith(replacer, i)) {
				sb.append(original);
				i += replacer.length();
			} else {
				sb.append(text.charAt(i));
				i++;
			}
		}
		return sb.toString();
	}
}
