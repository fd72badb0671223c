/*
 * Encrypts and decrypts stored text with an AES key that it fetches from the key store for a label
 * on each call, creating the key the first time the label has none. encrypt derives the IV from
 * the text itself, so the same label and text always give the same output, and decrypt splits that
 * output back into IV and cipher text. Both paths get their key from key, which is synchronized so
 * that two threads in this process cannot each create a key for the same label.
 */
package com.adventnet.iam;

import com.google.protobuf.ByteString;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption with the server's secret keys, chosen by label (the SecretKey records of the
 * "system" space). A label without key bytes gets a new key of its key length, stored back.
 * Output: URL-safe Base64 of IV (12 bytes) and cipher text. The IV is derived from the text
 * (HmacSHA256 under the key), so equal texts encrypt equally: callers look records up by the
 * encryption of a value (Util.getDigest).
 */
public class CryptoUtil {

	/**
	 * Key records are read from and written to this space, keyed by the label.
	 */
	private static final String SPACE = "system";
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String encrypt(String keyLabel, String data) throws Exception {
		SecretKeySpec key = key(keyLabel);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(key);
		byte[] plain = data.getBytes(StandardCharsets.UTF_8);
		// The IV is the first 12 bytes of HmacSHA256 of the text under the same key. This makes
		// the result deterministic, while different texts still get different IVs.
		byte[] iv = Arrays.copyOf(mac.doFinal(plain), 12);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
		// GCM appends its 128-bit tag. For the 3-byte text abc the output is 12 + 3 + 16 = 31
		// bytes, which Base64 without padding writes as 42 characters.
		byte[] text = cipher.doFinal(plain);
		byte[] out = Arrays.copyOf(iv, iv.length + text.length);
		System.arraycopy(text, 0, out, iv.length, text.length);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
	}

	public static String decrypt(String keyLabel, String data) throws Exception {
		// The input is trimmed first, so whitespace around a stored value is tolerated. Input
		// shorter than 12 bytes, altered bytes or the wrong key make the cipher throw instead of
		// returning text.
		byte[] in = Base64.getUrlDecoder().decode(data.trim());
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key(keyLabel), new GCMParameterSpec(128, in, 0, 12));
		return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
	}

	private static synchronized SecretKeySpec key(String keyLabel) throws Exception {
		Accounts.SecretKeyURI uri = Accounts.getSecretKeyURI(SPACE, keyLabel);
		AccountsProto.Account.SecretKey sk = uri.GET();
		if (sk == null || sk.getSecretKey().isEmpty()) {
			// A record without key bytes keeps its declared length when that length is 192 or 256
			// bits. Any other length, or no record at all, gives a 128-bit key.
			int length = sk != null && (sk.getKeyLength() == 192 || sk.getKeyLength() == 256) ? sk.getKeyLength() : 128;
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(length, RANDOM);
			// An existing record keeps its other fields and only gains key bytes. When no record
			// exists, a new one is built with this label, the AES algorithm and the chosen length.
			AccountsProto.Account.SecretKey.Builder b = sk != null ? sk.toBuilder() : AccountsProto.Account.SecretKey.newBuilder().setKeyLabel(keyLabel).setKeyAlgorithm("AES").setKeyLength(length);
			sk = b.setSecretKey(ByteString.copyFrom(generator.generateKey().getEncoded())).build();
			uri.POSTONPUT(sk);
		}
		byte[] k = sk.getSecretKey().toByteArray();
		// 16, 24 and 32 bytes are the AES-128, AES-192 and AES-256 key sizes, and only those are
		// used as they are.
		if (k.length != 16 && k.length != 24 && k.length != 32) {
			// key bytes of another size (e.g. imported text) are hashed to an AES-128 key
			k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(k), 16);
		}
		return new SecretKeySpec(k, "AES");
	}
}
