/*
 * Encrypts an image file into a sibling file and decrypts such a file back into a Bitmap.
 * encryptImageFile and getImageFromFile share the AES key built once in the constructor, and both
 * load whole files into memory through readFile. The key depends only on the package name, so a
 * file reads back only where the package name is the same. A file sealed under any other key
 * usually fails the padding check and ends as null.
 */
package org.jalronor.market;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps downloaded market images unreadable outside the app. A file is stored as a random 16-byte
 * IV followed by the image bytes under AES/CBC/PKCS5Padding; the 128-bit key is the first half of
 * the SHA-256 of the package name, so only this app reads them back.
 */
public class EncryptDecryptHelper {

	/**
	 * Decryption must name the same transformation, or stored files stop reading back.
	 */
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	/**
	 * This is the AES block size; the IV takes these bytes at the head of every stored file.
	 */
	private static final int IV_LENGTH = 16;
	private static final String LOG_TAG = "EncryptDecryptHelper";

	private SecretKeySpec key;

	public EncryptDecryptHelper(Context context) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(context.getPackageName().getBytes("UTF-8"));
			// The first 16 of the digest's 32 bytes make an AES-128 key.
			key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
		} catch (Exception e) {
			// SHA-256 and UTF-8 are always present on Android.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes the encrypted copy of source beside it, named like source less its ".png", e.g.
	 * "s_1_2.png" gives "s_1_2". The source itself is left for the caller to delete.
	 */
	public void encryptImageFile(File source) throws IOException {
		String name = source.getName();
		if (name.endsWith(".png"))
			name = name.substring(0, name.length() - 4);
		byte[] plain = readFile(source);
		byte[] iv = new byte[IV_LENGTH];
		// A fresh IV per file makes two encryptions of the same image differ; it is stored in the
		// clear because decryption needs it.
		new SecureRandom().nextBytes(iv);
		byte[] sealed;
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			// PKCS5 pads up to the next multiple of 16, always adding at least one byte: 1000
			// plain bytes give 1008, and 1008 give 1024.
			sealed = cipher.doFinal(plain);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		// Any existing file of that name is overwritten.
		FileOutputStream out = new FileOutputStream(new File(source.getParentFile(), name));
		try {
			out.write(iv);
			out.write(sealed);
		} finally {
			out.close();
		}
	}

	/**
	 * Decrypts a file written by encryptImageFile and decodes it; null when the file is missing
	 * or is not one of ours.
	 */
	public Bitmap getImageFromFile(File file) {
		try {
			byte[] stored = readFile(file);
			// A stored file always holds the 16-byte IV plus at least one 16-byte block, so 16
			// bytes or fewer cannot have come from encryptImageFile.
			if (stored.length <= IV_LENGTH)
				return null;
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(stored, 0, IV_LENGTH));
			// A wrong key or damaged data usually throws BadPaddingException, a
			// GeneralSecurityException caught below.
			byte[] plain = cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH);
			// decodeByteArray gives null when the bytes are not an image, so that case also
			// returns null.
			return BitmapFactory.decodeByteArray(plain, 0, plain.length);
		} catch (IOException e) {
			Log.d(LOG_TAG, "Cannot read " + file, e);
		} catch (GeneralSecurityException e) {
			Log.d(LOG_TAG, "Cannot decrypt " + file, e);
		}
		return null;
	}

	/**
	 * A missing file throws FileNotFoundException, which is an IOException, so getImageFromFile
	 * turns it into null.
	 */
	private static byte[] readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
				bytes.write(buffer, 0, read);
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}
}
