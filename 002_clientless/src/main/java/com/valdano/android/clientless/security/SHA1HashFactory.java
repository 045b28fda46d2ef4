/*
 * Hashes the UTF-8 bytes of a string with SHA-1 and returns the 20-byte digest as 40 lowercase hex
 * characters, through the single static create method.
 */
package com.valdano.android.clientless.security;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1HashFactory 
{
	private SHA1HashFactory()
	{}
	
	public static String create(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		MessageDigest md;
		
		md = MessageDigest.getInstance("SHA1");
		
		byte[] sha1Hash     = null;
		byte[] textAsBytes  = text.getBytes("UTF-8");
		String returnString = "";
		
		md.reset();
		md.update(textAsBytes); 
		
		sha1Hash = md.digest();
		
		for(int i = 0; i < sha1Hash.length; i++)
		{
			// Masking with 0xff maps negative bytes to 0..255, and adding 0x100 forces three hex
			// digits so substring(1) keeps two with a leading zero; byte 0x0a gives 0x10a, "10a",
			// then "0a".
			returnString += Integer.toString((sha1Hash[i] & 0xff) + 0x100, 16).substring(1);
		}
		
		return returnString;
	}
}
