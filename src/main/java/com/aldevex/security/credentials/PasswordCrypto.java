package com.aldevex.security.credentials;

import android.util.Base64;

import com.aldevex.util.Logger;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility library supporting password hashing and symmetric password encryption. The password hashing uses a random salt to resist rainbow table
 * attacks.
 */
public class PasswordCrypto
{
	private static final String logTag = "a";

	// A delimiter is required here to make sure there is a separating char so that we can gather and tokenize our hash details at decryption
	private static final String DETAIL_DELIMITER = "]";

	/**
	 * Obtains a one-way hash string from a normal string that can be compared to a stored hash string. The iteration count and salt are stored
	 * inside the hash string so that the hash can be recalculated when comparing.
	 *
	 * @param unsafe
	 * 		string that needs to be hashed
	 *
	 * @return string that should be stored
	 */
	public static String hash(String unsafe)
	{
		try
		{
			// Generate a random salt
			SecureRandom random = new SecureRandom();
			byte[] salt = new byte[24];
			random.nextBytes(salt);

			//Set iterations and hash byte length
			int iterations = 1000;
			int hashByteSize = 24;

			//Hash the unsafe string
			byte[] dk = pbkdf2(unsafe, salt, iterations, hashByteSize);

			// The string that goes back into the app...
			return iterations + ":" + bytesToHex(salt) + ":" + bytesToHex(dk);
		}
		catch (Exception ex)
		{
			Logger.error(logTag, "Unable to create hash", ex);
		}

		return null;
	}

	/**
	 * Check a hashable string against a previously-generated hash for a match.
	 *
	 * @param input
	 * 		the string provided by the user at verification time
	 * @param correctHash
	 * 		the stored hash of the correct value
	 *
	 * @return true if the hash of the input matches the correct value
	 */
	public static boolean verify(String input, String correctHash)
	{
		boolean returnValue = false;
		try
		{
			// Decode the hash into its parameters
			String[] params = correctHash.split(":");
			int iterations = Integer.parseInt(params[0]);
			byte[] salt = hexToBytes(params[1]);
			byte[] hash = hexToBytes(params[2]);

			// Compute the hash of the provided input using the same salt, iteration count, and hash length
			byte[] testHash = pbkdf2(input, salt, iterations, hash.length);

			// Compare the hashes in constant time. The password is correct if both hashes match.
			returnValue = constantTimeEquals(hash, testHash);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return returnValue;
	}

	/**
	 * Computes the PBKDF2 hash of a password.
	 *
	 * @param plaintext
	 * 		the password to hash.
	 * @param salt
	 * 		the salt
	 * @param iterations
	 * 		the iteration count (slowness factor)
	 * @param bytes
	 * 		the length of the hash to compute in bytes
	 *
	 * @return the PBDKF2 hash of the password
	 */
	private static byte[] pbkdf2(String plaintext, byte[] salt, int iterations, int bytes) throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		PBEKeySpec spec = new PBEKeySpec(plaintext.toCharArray(), salt, iterations, bytes * 8);
		SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		return skf.generateSecret(spec).getEncoded();
	}

	/**
	 * Compares two byte arrays in length-constant time to help make the Timing Attack infeasible.
	 *
	 * @param a
	 * 		the first byte array
	 * @param b
	 * 		the second byte array
	 *
	 * @return true if both byte arrays are the same, false if not
	 */
	private static boolean constantTimeEquals(byte[] a, byte[] b)
	{
		int diff = a.length ^ b.length;
		for (int i = 0; i < a.length && i < b.length; i++)
		{
			diff |= a[i] ^ b[i];
		}
		return diff == 0;
	}

	public static String encrypt(String decrypted, String password)
	{
		try
		{
			SecureRandom random = new SecureRandom();

			//Derive a new key to use in encryption
			byte[] salt = new byte[32];
			random.nextBytes(salt);
			SecretKey secretKey = deriveKey(salt, password);

			//Create the AES encryption on the data
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			byte[] iv = new byte[cipher.getBlockSize()];
			random.nextBytes(iv);
			IvParameterSpec ivParams = new IvParameterSpec(iv);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParams);

			byte[] encrypted = cipher.doFinal(decrypted.getBytes("UTF-8"));

			// The string that goes back into the app...
			return encodeBase64(encrypted) + DETAIL_DELIMITER + encodeBase64(salt) + DETAIL_DELIMITER + encodeBase64(iv);
		}
		catch (Exception ex)
		{
			Logger.error(logTag, "Unable to encrypt", ex);
		}

		return null;
	}

	public static String decrypt(String encrypted, String password)
	{
		String returnValue = null;
		try
		{
			// Decode the hash into its parameters
			String[] params = encrypted.split(DETAIL_DELIMITER);
			if (params.length == 3)
			{
				byte[] encryptedBytes = decodeBase64(params[0]);
				byte[] salt = decodeBase64(params[1]);
				byte[] iv = decodeBase64(params[2]);
				SecretKey secretKey = deriveKey(salt, password);
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
				byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
				returnValue = new String(decryptedBytes, "UTF-8");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return returnValue;
	}

	private static SecretKey deriveKey(byte[] salt, String password) throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 1000, 256);

		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		SecretKey keyTmp = keyFactory.generateSecret(keySpec);

		byte[] rawKey = keyTmp.getEncoded();

		return new SecretKeySpec(rawKey, "AES");
	}

	private static String encodeBase64(byte[] value)
	{
		if (value != null)
		{
			return Base64.encodeToString(value, Base64.NO_WRAP);
		}
		return null;
	}

	private static byte[] decodeBase64(String encoded)
	{
		if (encoded != null)
		{
			return Base64.decode(encoded, Base64.NO_WRAP);
		}
		return null;
	}

	/**
	 * Converts a string of hexadecimal characters into a byte array.
	 *
	 * @param hex
	 * 		the hex string
	 *
	 * @return the hex string decoded into a byte array
	 */
	private static byte[] hexToBytes(String hex)
	{
		byte[] binary = new byte[hex.length() / 2];
		for (int i = 0; i < binary.length; i++)
		{
			binary[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return binary;
	}

	/**
	 * Converts a byte array into a hexadecimal string.
	 *
	 * @param array
	 * 		the byte array to convert
	 *
	 * @return a length*2 character string encoding the byte array
	 */
	private static String bytesToHex(byte[] array)
	{
		BigInteger bi = new BigInteger(1, array);
		String hex = bi.toString(16);
		int paddingLength = (array.length * 2) - hex.length();
		if (paddingLength > 0)
		{
			return String.format("%0" + paddingLength + "d", 0) + hex;
		}
		else
		{
			return hex;
		}
	}
}
