/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, carrying ciphertext as
 * Base64 text. The constructor reads the IV and key text from app string resources and appends the
 * user id, or a six-character suffix when it is empty, to the key; both methods then use that
 * instance state. Any failure yields null instead of an exception, and decryption can optionally
 * restrict its result to four single-letter codes.
 */
package com.garrator.tolink.Library;

import android.content.Context;
import android.util.Base64;

import com.garrator.tolink.R;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES
{
	private String IvAES = "IV_PLACEHOLDER";
	private String KeyAES = "KEY_PLACEHOLDER";
	
	/**
	 * userid must not be null, because equals is called on it directly.
	 */
	public AES(String userid, Context mainActivity)
	{
		IvAES = mainActivity.getResources().getString(R.string.IvAES);
		KeyAES = mainActivity.getResources().getString(R.string.KeyAES);
		
		// The key is completed with the user id, or a default suffix when there is none
		if (userid.equals("") == false)
			KeyAES += userid;
		else
			KeyAES += "000000";
	}
	
	public String EncryptAES(String TextToEncrypt)
	{
		try
		{
			// The UTF-8 bytes must total 16 for the IV and 16, 24 or 32 for the combined key, or
			// init throws and the method returns null.
			IvParameterSpec iv = new IvParameterSpec(IvAES.getBytes(StandardCharsets.UTF_8));//這副作aes要用的兩個物件
			SecretKeySpec skeySpec = new SecretKeySpec(KeyAES.getBytes(StandardCharsets.UTF_8), "AES");
	
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
			byte[] encrypted = cipher.doFinal(TextToEncrypt.getBytes(StandardCharsets.UTF_8));
			// Android's DEFAULT flag wraps long output with line breaks, which DecryptAES's
			// DEFAULT decoding accepts.
			return Base64.encodeToString(encrypted,Base64.DEFAULT);
		}
		catch (Exception ex)
		{
			return null;
		}
	}
	
	/**
	 * When a is true, the decrypted text only comes back if check_grade accepts it.
	 */
	public String DecryptAES(String base64, Boolean a)
	{
		String plaintext = null;
		
		try
		{
			IvParameterSpec iv = new IvParameterSpec(IvAES.getBytes(StandardCharsets.UTF_8));
			SecretKeySpec skeySpec = new SecretKeySpec(KeyAES.getBytes(StandardCharsets.UTF_8), "AES");
	
			Cipher decipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			decipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
			
			byte[] decodedValue = Base64.decode(base64.getBytes(StandardCharsets.UTF_8),Base64.DEFAULT);//把 base64 字串編碼由 byte[] 儲存；
			// A wrong key or altered input usually fails the padding check here, so plaintext
			// stays null.
			byte[] decryptedVal = decipher.doFinal(decodedValue);//再將 byte 做AES解密
			
			plaintext = new String(decryptedVal,  StandardCharsets.UTF_8);//解密後，將 byte array 轉成字串
		}
		catch (Exception ex)
		{
			
		}

		if (a)
			return check_grade(plaintext);
		else
			return plaintext;
	}
	
	// Accepts only the grade codes S, V, T and E
	private String check_grade(String S)
	{
		if (S == null)
			return null;
		else if (S.equals("S"))
			return S;
		else if (S.equals("V"))
			return S;
		else if (S.equals("T"))
			return S;
		else if (S.equals("E"))
			return S;
		else
			return null;
	}
}
