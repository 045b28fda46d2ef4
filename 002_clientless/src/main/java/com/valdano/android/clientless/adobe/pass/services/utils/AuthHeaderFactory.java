/*
 * Holds the requestor and the key pair from construction on; each create call builds a fresh
 * header text with a new random nonce and the current time in milliseconds, then appends its
 * Base64 HMAC-SHA1 signature.
 */
package com.valdano.android.clientless.adobe.pass.services.utils;

import android.util.Base64;

import java.net.URL;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds Adobe Pass's signed Authorization header: the request's method, requestor, a nonce, the
 * time and the url's path, signed with HMAC-SHA1 under the private key.
 */
public class AuthHeaderFactory
{
	protected String m_requestor;
	protected String m_privateKey;
	protected String m_publicKey;

	public AuthHeaderFactory(String requestor, String privateKey, String publicKey)
	{
		m_requestor = requestor;
		m_privateKey = privateKey;
		m_publicKey = publicKey;
	}

	public String create(String method, String url) throws Exception
	{
		// The signed text excludes the signature itself, and only the path of url is included, so
		// the host and the query string are not covered.
		String header = method + " requestor_id=" + m_requestor
			+ ", nonce=" + UUID.randomUUID()
			+ ", signature_method=HMAC-SHA1"
			+ ", request_time=" + System.currentTimeMillis()
			+ ", request_uri=" + new URL(url).getPath()
			+ ", public_key=" + m_publicKey;

		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(m_privateKey.getBytes("UTF-8"), "HmacSHA1"));
		// NO_WRAP keeps the Base64 on one line, as a header value needs.
		String signature = Base64.encodeToString(mac.doFinal(header.getBytes("UTF-8")), Base64.NO_WRAP);

		return header + ", signature=" + signature;
	}
}
