/*
 * Wraps one image URL string as given in the provider list.
 */
package com.valdano.android.clientless.providers.data;

public class Image
{
	protected String m_url;

	public Image(String url)
	{
		m_url = url;
	}

	public String getUrl()
	{
		return m_url;
	}
}
