package com.aldevex.security.credentials;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.v4.content.ContextCompat;

import com.aldevex.BaseApplication;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Support class for interfacing on Android to FingerprintManager to obtain hashed tokens and other simple checks required as part of app business logic.
 */
public class FingerprintHelper
{
	private static final String KEY_NAME = "HS_FINGER_PRINT_KEY";
	private static final String KEY_PROVIDER = "AndroidKeyStore";

	/**
	 * Builds a hashed token from a newly generated fingerprint key.
	 *
	 * @return the token, or null if fingerprints can't be used or the key can't be created
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static String getFingerprintToken()
	{
		BaseApplication app = BaseApplication.getInstance();
		return buildFingerprintToken(app);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private static String buildFingerprintToken(Context app)
	{
		FingerprintManager fm = getFingerprintManager(app);
		String result = null;
		if (fm != null)
		{
			try
			{
				// Hash the string form of a freshly generated keystore key
				result = PasswordCrypto.hash(createKey().toString());
			}
			catch (Exception ex)
			{
			}
		}

		return result;
	}

	/**
	 * Check whether a a fingerprint reader is present on the device and the user has enrolled a print.
	 *
	 * @return boolean result
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static boolean isFingerprintAvailable()
	{
		BaseApplication app = BaseApplication.getInstance();
		return canUseFingerprint(app, true);
	}

	/**
	 * Validates the fingerprint capabilities of the device and the user, and optionally validates that the user has at least one fingerprint enrolled.
	 *
	 * @param app the parent Application, which we can use to acquire the fingerprint manager
	 * @param requireEnrolled set to true to additionally require an enrolled fingerprint
	 *
	 * @return true if the device supports fingerprints and if requested, the user has at least one enrolled fingerprint, false otherwise
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private static boolean canUseFingerprint(Context app, boolean requireEnrolled)
	{
		boolean result = false;
		if (app != null)
		{
			FingerprintManager fm = getFingerprintManager(app);
			if (fm != null)
			{
				//this will tell us whether the user has enrolled a fingerprint
				if (!requireEnrolled || fm.hasEnrolledFingerprints())
				{
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Convenience method for getting the Fingerprint Manager
	 *
	 * @param context
	 * @return FingerprintManager, or null if there is no fingerprint hardware or no enrolled fingerprint
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static FingerprintManager getFingerprintManager(Context context)
	{
		FingerprintManager result = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && hasFingerprintPermission(context))
		{
			result = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
			if (result != null && (!result.isHardwareDetected() || !result.hasEnrolledFingerprints()))
			{
				result = null;
			}
		}

		return result;
	}

	/**
	 * Check whether the app has been granted the fingerprint permission.
	 *
	 * @return boolean result
	 */
	private static boolean hasFingerprintPermission(Context context)
	{
		return ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * KeyStore for the AndroidKeyStore.
	 *
	 * @return KeyStore
	 */
	public static KeyStore getKeyStore() throws KeyStoreException
	{
		return KeyStore.getInstance("AndroidKeyStore");
	}

	/**
	 * Key Generator for the AndroidKeyStore.
	 *
	 * @return KeyGenerator
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static KeyGenerator getKeyGenerator() throws NoSuchProviderException, NoSuchAlgorithmException
	{
		return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_PROVIDER);
	}


	@TargetApi(Build.VERSION_CODES.M)
	public static SecretKey createKey() throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException
	{
		//Fill the KeyGenerator with builder parameters
		KeyGenerator keyGenerator = getKeyGenerator();
		keyGenerator.init(
				new KeyGenParameterSpec.Builder(KEY_NAME,
						KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
						.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
						.setUserAuthenticationRequired(true)
						.setEncryptionPaddings(
								KeyProperties.ENCRYPTION_PADDING_PKCS7)
						.build()
		);

		return keyGenerator.generateKey();
	}

	/**
	 * Creates a cipher initialized for encryption with the stored fingerprint key.
	 *
	 * @return Cipher, or null if the key has been permanently invalidated
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static Cipher getCipher() throws NoSuchPaddingException, NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException, UnrecoverableKeyException, InvalidKeyException
	{
		Cipher result = null;

		Cipher cipher = Cipher.getInstance(String.format("%s/%s/%s",
				KeyProperties.KEY_ALGORITHM_AES,
				KeyProperties.BLOCK_MODE_CBC,
				KeyProperties.ENCRYPTION_PADDING_PKCS7));

		try
		{
			KeyStore keyStore = getKeyStore();
			keyStore.load(null);
			SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
			cipher.init(Cipher.ENCRYPT_MODE, key);

			result = cipher;
		}
		catch (KeyPermanentlyInvalidatedException e)
		{
			//This exception is thrown when the user enrolls a new fingerprint.
		}

		return result;
	}
}
