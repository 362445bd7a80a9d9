/*
 * Encrypts a string with the server's RSA public key using PKCS#1 v1.5 padding and returns the
 * ciphertext as Base64.
 */
package com.brinofen.ivrclient.data;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Encrypts pay orders with the server's RSA public key.
 */
public class RSAHttpTools {

	/** The server's public key (Base64 of its X.509 encoding), fetched with CMD_KEY before each pay. */
	public static String PUBLIC_KEY;

	public static String encrypt(String data) throws Exception {
		// The key is decoded on every call from the current PUBLIC_KEY, so a key stored by a newer
		// getKey answer takes effect at once; a null key throws.
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// With PKCS#1 padding the UTF-8 input must be at most the key size in bytes minus 11, for
		// example 245 bytes for a 2048-bit key.
		return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}
}
