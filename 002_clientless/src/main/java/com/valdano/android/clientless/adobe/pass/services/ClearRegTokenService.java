/*
 * Deletes a registration code by sending an HTTP DELETE to a URL whose requestor and code
 * placeholders are filled from the params. The request carries the base class's Authorization and
 * Accept headers, and the response goes through OkHTTPCallback with an EmptyStringDecoder given
 * 204. Errors raised while building the request go to the handler when it is not null.
 */
package com.valdano.android.clientless.adobe.pass.services;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.valdano.android.clientless.adobe.pass.services.decoders.EmptyStringDecoder;
import com.valdano.android.clientless.adobe.pass.services.params.ClearRegTokenParams;
import com.valdano.android.clientless.adobe.pass.services.utils.AuthHeaderFactory;
import com.valdano.android.clientless.data.AsyncDataHandler;
import com.valdano.android.clientless.net.okhttp.OkHTTPCallback;

public class ClearRegTokenService extends AbstractService
{
//== CONSTRUCTION
	public ClearRegTokenService(OkHttpClient client)
	{
		this(client, "https://api.auth.adobe.com/reggie/v1/${REQUESTOR_ID}/regcode/${REGISTRATION_CODE}", null);
	}
	public ClearRegTokenService(OkHttpClient client, String url, AuthHeaderFactory authHeaderFactory)
	{
		super(client, url, authHeaderFactory);
	}


//== PUBLIC API METHODS
	public void get(final ClearRegTokenParams params, final AsyncDataHandler handler)
	{
		try
		{
			String URL = m_url;
			// String.replace substitutes every literal occurrence of the placeholder: requestor
			// "R" and code "C" turn ".../${REQUESTOR_ID}/regcode/${REGISTRATION_CODE}" into
			// ".../R/regcode/C". A null value throws, and the catch below handles it.
			URL = URL.replace("${REQUESTOR_ID}", params.requestor);
			URL = URL.replace("${REGISTRATION_CODE}", params.code);

			// Unlike the query-parameter services, the values here are inserted into the path as
			// given, without URL encoding.
			Request request = getRequestBuilder().url(URL).delete().build();
			
			m_client.newCall(request).enqueue(new OkHTTPCallback(handler, new EmptyStringDecoder(204)));
		}
		catch (Throwable error)
		{
			if (handler != null)
			{
				handler.dispatchErrorAndFinished(error);
			}
		}
	}
}
