/*
 * Decodes any 2xx answer to its body text.
 */
package com.valdano.android.clientless.net;

import com.squareup.okhttp.Response;
import com.valdano.android.clientless.adobe.pass.services.exceptions.ServiceException;

/**
 * Answers the body of a 2xx response as a String; any other status fails with its code.
 */
public class StringDecoder implements ResponseDecoder
{
	@Override
	public Object decode(Response response) throws Throwable
	{
		// The body is read before the status check, so it is consumed even when the call fails,
		// and its text is not kept in the exception.
		String body = response.body().string();

		if (response.isSuccessful())
		{
			return body;
		}

		throw new ServiceException(response.code(), response.message());
	}
}
