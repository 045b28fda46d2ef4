/*
 * Sends a GET authentication check. The requestor and the device parameters are appended as query
 * parameters to the configured URL, the request is signed through the base class, and it is queued
 * on OkHttp. The response goes through OkHTTPCallback with an EmptyStringDecoder given 200. Any
 * exception while building the request is reported to the handler when one is given.
 */
package com.valdano.android.clientless.adobe.pass.services;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.valdano.android.clientless.adobe.pass.services.decoders.EmptyStringDecoder;
import com.valdano.android.clientless.adobe.pass.services.params.CheckAuthNParams;
import com.valdano.android.clientless.adobe.pass.services.utils.AuthHeaderFactory;
import com.valdano.android.clientless.adobe.pass.services.utils.DeviceParamsMixin;
import com.valdano.android.clientless.data.AsyncDataHandler;
import com.valdano.android.clientless.net.okhttp.OkHTTPCallback;

public class CheckAuthNService extends AbstractService
{
//== CONSTRUCTION
	public CheckAuthNService(OkHttpClient p_client)
	{
		// The default constructor sets a fixed endpoint but no header factory, so a factory must
		// be set before get, or building the request fails into the catch.
		this(p_client, "https://api.auth.adobe.com/api/v1/checkauthn", null);
	}
	public CheckAuthNService(OkHttpClient p_client, String p_URL, AuthHeaderFactory p_authHeaderFactory)
	{
		super(p_client, p_URL, p_authHeaderFactory);
	}


//== PUBLIC API METHODS
	public void get(CheckAuthNParams p_params, AsyncDataHandler p_handler)
	{
		try
		{
			// HttpUrl.parse returns null for a malformed URL, so newBuilder then throws and the
			// catch below reports the failure.
			HttpUrl.Builder urlBuilder = HttpUrl.parse(m_url).newBuilder();

			urlBuilder.addQueryParameter("requestor", p_params.requestor);

			DeviceParamsMixin.mixin(p_params, urlBuilder);

			Request request = getRequestBuilder().url(urlBuilder.build()).build();
			
			// enqueue runs the call asynchronously; results reach p_handler only through the
			// callback.
			m_client.newCall(request).enqueue(new OkHTTPCallback(p_handler, new EmptyStringDecoder(200)));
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
