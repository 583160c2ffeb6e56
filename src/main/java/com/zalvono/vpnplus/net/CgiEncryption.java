/*
 * Turns a set of form parameters into one RSA-encrypted field. Callers first set the public key
 * from a Base64 X.509 blob and set the cipher-text and cipher-token field names.
 * encryptFromParamList then URL-encodes the parameters, prefixes them with token=time, encrypts
 * the result with RSA/ECB/PKCS1Padding and returns a map holding only its Base64 form. If a name
 * is unset or encryption fails, the caller's own map comes back instead. A TestingConfig, when
 * set, supplies the cipher's provider and random source.
 */
package com.zalvono.vpnplus.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

public class CgiEncryption {

	private int mTimeBias;

	private String mCipherText;

	private String mCipherToken;

	private PublicKey mPubKey;

	private TestingConfig mTestingConfig;

	public static class TestingConfig {

		// provider object
		private Provider provider;

		// random object
		private SecureRandom random;

		public TestingConfig(Provider p, SecureRandom r) {
			provider = p;
			random = r;
		}
	}

	public int getTimeBias() {
		return mTimeBias;
	}

	public void setTimeBias(int timeBias) {
		mTimeBias = timeBias;
	}

	public String getCipherText() {
		return mCipherText;
	}

	public void setCipherText(String cipherText) {
		mCipherText = cipherText;
	}

	public String getCipherToken() {
		return mCipherToken;
	}

	public void setCipherToken(String cipherToken) {
		mCipherToken = cipherToken;
	}

	/**
	 * The key is reset first, so a failed parse leaves no earlier key behind. Any exception from
	 * the key factory is swallowed and shows only as a false return.
	 */
	public boolean setPublicKeyFromB64PKCS(String base64pkcs) {
		byte[] bpk = Base64.base64ToByteArray(base64pkcs);
		X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(bpk);
		KeyFactory factory;
		try {
			mPubKey = null;
			factory = KeyFactory.getInstance("RSA");
			mPubKey = factory.generatePublic(publicKeySpec);
		} catch (Exception e) {
		}

		return mPubKey != null;
	}

	public final void setTestingConfig(TestingConfig config) {
		mTestingConfig = config;
	}

	@Deprecated
	public Map<String, String> encryptFromParamList(Map<String, String> param) {
		// Seconds since the epoch shifted by mTimeBias; for example, 1000000000 s with a bias of
		// -5 gives 999999995.
		int current = (int) (System.currentTimeMillis() / 1000) + mTimeBias;
		return encryptFromParamList(param, current);
	}

	/**
	 * Pairs are joined in the map's iteration order. For {a: "x y", b: null} the string is
	 * "a=x+y&b=", because a null value becomes empty and URLEncoder turns a space into "+".
	 */
	public Map<String, String> encryptFromParamList(Map<String, String> param, int current) {
		Map<String, String> returnParam;
		String key, value, paramStr, encoding;
		StringBuilder paramStrBuilder;
		String encrypted;

		key = value = paramStr = null;
		returnParam = null;
		encoding = "UTF-8";
		paramStrBuilder = new StringBuilder();

		Set<Map.Entry<String, String>> entrySet = param.entrySet();
		Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			key = entry.getKey();
			value = entry.getValue();

			key = encode(key, encoding);
			value = null != value ? encode(value, encoding) : "";

			if (0 < paramStrBuilder.length()) {
				paramStrBuilder.append("&");
			}
			paramStrBuilder.append(key);
			paramStrBuilder.append("=");
			paramStrBuilder.append(value);
		}

		paramStr = paramStrBuilder.toString();

		encrypted = encryptFromString(paramStr, current);

		// If fail to encrypt, return origin parameter
		if (null == encrypted) {
			return param;
		}

		returnParam = new HashMap<String, String>();
		returnParam.put(mCipherText, encrypted);

		return returnParam;
	}

	/**
	 * UTF-8 is always supported, so the wrapped exception only arises for an unknown charset name.
	 */
	private static String encode(String content, String encoding) {
		try {
			return URLEncoder.encode(content, encoding != null ? encoding : "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private String encryptFromString(String data, int current) {
		byte[] dataByte, encryptedByte;
		String dataStr, encrypted, cipherToken;

		dataStr = null;
		encryptedByte = dataByte = null;
		encrypted = cipherToken = null;

		if (null == mCipherText || null == mCipherToken) {
			return null;
		}

		// With token name t and current 100, "a=1" becomes "t=100&a=1", so the time travels inside
		// the ciphertext.
		cipherToken = mCipherToken + "=" + Integer.toString(current) + "&";

		dataStr = cipherToken + data;
		// getBytes uses the platform default charset.
		dataByte = dataStr.getBytes();

		encryptedByte = encryptFromByte(dataByte);

		if (null == encryptedByte) {
			return null;
		}

		encrypted = Base64.byteArrayToBase64(encryptedByte);

		return encrypted;
	}

	private byte[] encryptFromByte(byte[] data) {
		byte[] encryptedByte = null;
		try {
			Cipher cipher = null;
			// A test config fixes the provider and random source; otherwise the default provider
			// is looked up and supplies its own randomness.
			if (null != mTestingConfig) {
				cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", mTestingConfig.provider);
				cipher.init(Cipher.ENCRYPT_MODE, mPubKey, mTestingConfig.random);
			} else {
				cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.ENCRYPT_MODE, mPubKey);
			}
			// RSA with PKCS#1 padding takes at most the key size in bytes minus 11 in one block.
			// Longer input throws here, and the method then returns null.
			encryptedByte = cipher.doFinal(data);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return encryptedByte;
	}

}
