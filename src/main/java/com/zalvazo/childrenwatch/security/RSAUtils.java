/*
 * Generates 1024-bit RSA key pairs, exports them as Base64, and runs data through doFinal, which
 * splits it into chunks that fit the key. Keys are rebuilt from their Base64 text on every call,
 * and every method passes failures out as Exception.
 */
package com.zalvazo.childrenwatch.security;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * RSA keys as Base64 text (public key X.509, private key PKCS#8). Data longer than one block is
 * handled block by block with RSA/ECB/PKCS1Padding: at most key size - 11 bytes per block when
 * encrypting, whole key-size blocks when decrypting.
 */
public class RSAUtils {
	private static final String KEY_ALGORITHM = "RSA";
	private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";
	private static final String PUBLIC_KEY = "RSAPublicKey";
	private static final String PRIVATE_KEY = "RSAPrivateKey";
	private static final int KEY_SIZE = 1024;

	/**
	 * The map is keyed by the two private constants, so getPublicKey and getPrivateKey work only
	 * on a map made here.
	 */
	public static Map<String, Object> genKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
		generator.initialize(KEY_SIZE);
		KeyPair keyPair = generator.generateKeyPair();
		Map<String, Object> keys = new HashMap<String, Object>(2);
		keys.put(PUBLIC_KEY, keyPair.getPublic());
		keys.put(PRIVATE_KEY, keyPair.getPrivate());
		return keys;
	}

	public static String getPublicKey(Map<String, Object> keys) {
		return Base64Utils.encode(((Key) keys.get(PUBLIC_KEY)).getEncoded());
	}

	public static String getPrivateKey(Map<String, Object> keys) {
		return Base64Utils.encode(((Key) keys.get(PRIVATE_KEY)).getEncoded());
	}

	public static byte[] encryptByPublicKey(byte[] data, String publicKey) throws Exception {
		return doFinal(Cipher.ENCRYPT_MODE, toPublicKey(publicKey), data);
	}

	/**
	 * With PKCS#1 padding, this reverses data that was encrypted with the matching private key.
	 */
	public static byte[] decryptByPublicKey(byte[] data, String publicKey) throws Exception {
		return doFinal(Cipher.DECRYPT_MODE, toPublicKey(publicKey), data);
	}

	public static byte[] decryptByPrivateKey(byte[] data, String privateKey) throws Exception {
		return doFinal(Cipher.DECRYPT_MODE, KeyFactory.getInstance(KEY_ALGORITHM)
				.generatePrivate(new PKCS8EncodedKeySpec(Base64Utils.decode(privateKey))), data);
	}

	private static Key toPublicKey(String publicKey) throws Exception {
		return KeyFactory.getInstance(KEY_ALGORITHM)
				.generatePublic(new X509EncodedKeySpec(Base64Utils.decode(publicKey)));
	}

	private static byte[] doFinal(int mode, Key key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		cipher.init(mode, key);
		// Modulus length in bytes, rounded up: 1024 bits give 128. Encryption therefore takes
		// 117-byte chunks, since PKCS#1 padding needs 11 bytes, and each chunk becomes 128 bytes.
		int size = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
		int block = mode == Cipher.ENCRYPT_MODE ? size - 11 : size;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Example: 300 bytes encrypt as 117 + 117 + 66 into 384 bytes, and decrypting those 384
		// bytes in 128-byte blocks gives back the 300. Ciphertext must be whole blocks, and empty
		// data gives an empty array. Each doFinal call resets the cipher for the next block.
		for (int offset = 0; offset < data.length; offset += block) {
			out.write(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
		}
		return out.toByteArray();
	}
}
