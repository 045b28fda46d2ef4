/*
 * Base for the HTTP service classes. It holds a shared OkHttpClient, a target URL and an
 * AuthHeaderFactory, and it builds a request builder preloaded with Authorization and Accept
 * headers. Its setters return this, so configuration can chain setURL and setAuthHeaderFactory.
 */
package com.valdano.android.clientless.adobe.pass.services;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.valdano.android.clientless.adobe.pass.services.utils.AuthHeaderFactory;

public abstract class AbstractService
{
//== PROTECTED PROPERTIES
	protected AuthHeaderFactory		m_authHeaderFactory;
	protected OkHttpClient			m_client;
	protected String				m_url;


//== CONSTRUCTION
	public AbstractService(OkHttpClient p_client, String p_URL, AuthHeaderFactory p_authHeaderFactory)
	{
		m_authHeaderFactory	= p_authHeaderFactory;
		m_client			= p_client;
		m_url				= p_URL;
	}


//== DATA ACCESS
	public String getURL()
	{
		return m_url;
	}
	public AbstractService setURL(String value)
	{
		m_url = value;
		return this;
	}
	
	public AuthHeaderFactory getAuthHeaderFactory()
	{
		return m_authHeaderFactory;
	}
	public AbstractService setAuthHeaderFactory(AuthHeaderFactory value)
	{
		m_authHeaderFactory = value;
		return this;
	}


//== PROTECTED API METHODS
	protected Request.Builder getRequestBuilder() throws Throwable
	{
		// The Authorization value is computed from method "GET" and m_url as stored, before
		// subclasses add query parameters or replace placeholders. A null factory throws here, and
		// each subclass's catch reports that to its handler.
		return new Request.Builder()
		.addHeader("Authorization", m_authHeaderFactory.create("GET", m_url))
		.addHeader("Accept", "application/json; q=0.5");
	}
}
