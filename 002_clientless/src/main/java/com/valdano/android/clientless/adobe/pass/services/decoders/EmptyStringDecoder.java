/*
 * Accepts exactly one status code, chosen per call, and ignores the body; any other status, even
 * another 2xx, becomes a ServiceException carrying the code and the status text.
 */
package com.valdano.android.clientless.adobe.pass.services.decoders;

import com.valdano.android.clientless.adobe.pass.services.exceptions.ServiceException;

/**
 * For calls whose answer has no body: "" when the status is the expected one.
 */
public class EmptyStringDecoder extends AbstractResponseDecoder
{
	protected int m_expectedStatus;

	public EmptyStringDecoder(int expectedStatus)
	{
		m_expectedStatus = expectedStatus;
	}

	@Override
	protected Object decode(int statusCode, String statusText, String data) throws Throwable
	{
		if (statusCode == m_expectedStatus)
		{
			return "";
		}

		throw new ServiceException(statusCode, statusText);
	}
}
