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

public class a {
	private static String	a	= "AES/CBC/PKCS5Padding";

	public static byte[] a(byte[] key, String data) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException
	{
		
		return b(key, data.getBytes());
	}

	public static String a(byte[] key, byte[] data) throws InvalidAlgorithmParameterException,
		InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
		NoSuchPaddingException
	{
		byte[]	decrypt = c(key, data);
		return new String(decrypt);
	}

	private static byte[] b(byte[] key, byte[] data) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException
	{

		// the IV is taken from the first 16 bytes of the key
		byte[] iv = new byte[16];
		for (int i=0;i<key.length && i<iv.length;i++) {
			iv[i] = key[i];
		}

		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance(a);
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));


		return cipher.doFinal(data);
	}

	private static byte[] c(byte[] key, byte[] data) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException
	{
		byte[] iv = new byte[16];
		for (int i=0;i<key.length && i<iv.length;i++) {
			iv[i] = key[i];
		}

		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance(a);
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}
}
