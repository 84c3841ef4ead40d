/*
 * Encrypts a string to bytes, and decrypts bytes back to a string, with AES in CBC mode and PKCS5
 * padding. Both directions build the same IV from the key, so a ciphertext only decrypts with the
 * key that produced it. The public methods convert between String and bytes with the platform
 * default charset and delegate to the private byte routines. Every JCE failure reaches the caller
 * as a checked exception.
 */
package com.pingplusplus.android.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESHelper {
	private static String	TRANSFORMATION	= "AES/CBC/PKCS5Padding";

	public static byte[] encrypt(byte[] key, String data) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException
	{
		
		return encryptBytes(key, data.getBytes());
	}

	public static String decrypt(byte[] key, byte[] data) throws InvalidAlgorithmParameterException,
		InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
		NoSuchPaddingException
	{
		byte[]	decrypted = decryptBytes(key, data);
		return new String(decrypted);
	}

	private static byte[] encryptBytes(byte[] key, byte[] data) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException
	{

		// the IV is taken from the first 16 bytes of the key
		byte[] iv = new byte[16];
		// Copies min(key.length, 16) bytes. A 16-, 24- or 32-byte key fills the IV completely,
		// while a shorter array leaves the remaining IV bytes zero; SecretKeySpec then fails at
		// init for a length AES does not accept.
		for (int i=0;i<key.length && i<iv.length;i++) {
			iv[i] = key[i];
		}

		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));


		// PKCS5 padding always adds 1 to 16 bytes, so 20 input bytes give 32 output bytes, and
		// exactly 16 input bytes also give 32.
		return cipher.doFinal(data);
	}

	private static byte[] decryptBytes(byte[] key, byte[] data) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException
	{
		byte[] iv = new byte[16];
		for (int i=0;i<key.length && i<iv.length;i++) {
			iv[i] = key[i];
		}

		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
		// doFinal throws IllegalBlockSizeException when data is not a multiple of 16 bytes. It
		// throws BadPaddingException when a wrong key or altered data leaves padding that does not
		// check out.
		return cipher.doFinal(data);
	}
}
