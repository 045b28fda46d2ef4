/*
 * Sends the sign-out request: the device's set values go as query parameters on a DELETE, which is
 * sent asynchronously through OkHttp, and only a 204 answer counts as success, delivered to the
 * handler as "".
 */
package com.valdano.android.clientless.adobe.pass.services;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.valdano.android.clientless.adobe.pass.services.decoders.EmptyStringDecoder;
import com.valdano.android.clientless.adobe.pass.services.params.LogoutParams;
import com.valdano.android.clientless.adobe.pass.services.utils.AuthHeaderFactory;
import com.valdano.android.clientless.adobe.pass.services.utils.DeviceParamsMixin;
import com.valdano.android.clientless.data.AsyncDataHandler;
import com.valdano.android.clientless.net.okhttp.OkHTTPCallback;

/**
 * Signs the device out: DELETE with the device's query parameters, answered by 204.
 */
public class LogoutService extends AbstractService
{
//== CONSTRUCTION
	public LogoutService(OkHttpClient p_client)
	{
		// The one-argument form uses the fixed logout URL and no AuthHeaderFactory.
		this(p_client, "https://api.auth.adobe.com/api/v1/logout", null);
	}
	public LogoutService(OkHttpClient p_client, String p_URL, AuthHeaderFactory p_authHeaderFactory)
	{
		super(p_client, p_URL, p_authHeaderFactory);
	}


//== PUBLIC API METHODS
	public void get(LogoutParams p_params, final AsyncDataHandler p_handler)
	{
		try
		{
			HttpUrl.Builder urlBuilder = HttpUrl.parse(m_url).newBuilder();

			DeviceParamsMixin.mixin(p_params, urlBuilder);

			Request request = getRequestBuilder().url(urlBuilder.build()).delete().build();

			// Any status other than 204 makes EmptyStringDecoder throw a ServiceException, which
			// fails the handler.
			m_client.newCall(request).enqueue(new OkHTTPCallback(p_handler, new EmptyStringDecoder(204)));
		}
		catch (Throwable error)
		{
			if (p_handler != null)
			{
				p_handler.dispatchErrorAndFinished(error);
			}
		}
	}
}
