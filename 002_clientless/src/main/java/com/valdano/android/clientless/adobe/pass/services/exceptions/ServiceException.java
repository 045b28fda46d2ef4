/*
 * Carries the unexpected HTTP status in m_code and the response's status text as its message.
 */
package com.valdano.android.clientless.adobe.pass.services.exceptions;

/**
 * A service answered with an unexpected HTTP status; code is that status.
 */
public class ServiceException extends Exception
{
	protected int m_code;

	public ServiceException(int code, String message)
	{
		super(message);
		m_code = code;
	}

	public int getCode()
	{
		return m_code;
	}
}
