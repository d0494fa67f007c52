// Stand-in for the host's crypto utility: AES-GCM under SHA-256 of the key string, Base64 of IV + ciphertext; default key = CryptTag of conf/customer-config.xml.
package com.zoho.framework.utils.crypto;

import com.adventnet.iam.security.SecurityUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CryptoUtil {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final int IV_LENGTH = 12;

	public static String encrypt(String plainText) {
		return encrypt(plainText, getDefaultKey());
	}

	public static String encrypt(String plainText, String key) {
		if (plainText == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + cipherText.length).put(iv).put(cipherText).array());
		} catch (Exception e) {
			throw new IllegalStateException("Encryption failed", e);
		}
	}

	public static String decrypt(String cipherText) {
		return decrypt(cipherText, getDefaultKey());
	}

	/** Hands back the input unchanged when it is not a ciphertext of this key. */
	public static String decrypt(String cipherText, String key) {
		if (cipherText == null) {
			return null;
		}
		try {
			byte[] data = Base64.getDecoder().decode(cipherText);
			byte[] iv = Arrays.copyOf(data, IV_LENGTH);
			return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return cipherText;
		}
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
		byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}

	/** The value of {@code <configuration name="CryptTag" value="..."/>} in ${server.home}/conf/customer-config.xml. */
	private static String getDefaultKey() {
		File file = new File(System.getProperty("server.home"), "conf" + File.separator + "customer-config.xml");
		try {
			NodeList list = SecurityUtil.getDocumentBuilder().parse(file).getElementsByTagName("configuration");
			for (int i = 0; i < list.getLength(); i++) {
				Element element = (Element) list.item(i);
				if ("CryptTag".equals(element.getAttribute("name"))) {
					return element.getAttribute("value");
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read " + file, e);
		}
		throw new IllegalStateException("No CryptTag in " + file);
	}
}
