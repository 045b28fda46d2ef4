/*
 * Asks whether the device may access one resource. The requestor and resource, plus the device
 * parameters, go into the query string of a GET to the configured URL. The response is decoded
 * with AuthZTokenDecoder and delivered to the handler through OkHTTPCallback. The manager's
 * getMediaToken calls this first and requests a media token only when it succeeds.
 */
package com.valdano.android.clientless.adobe.pass.services;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.valdano.android.clientless.adobe.pass.data.decoders.AuthZTokenDecoder;
import com.valdano.android.clientless.adobe.pass.services.params.CheckAuthZParams;
import com.valdano.android.clientless.adobe.pass.services.utils.AuthHeaderFactory;
import com.valdano.android.clientless.adobe.pass.services.utils.DeviceParamsMixin;
import com.valdano.android.clientless.data.AsyncDataHandler;
import com.valdano.android.clientless.net.okhttp.OkHTTPCallback;

public class CheckAuthZService extends AbstractService
{
//== CONSTRUCTION
	public CheckAuthZService(OkHttpClient p_client)
	{
		this(p_client, "https://api.auth.adobe.com/api/v1/authorize", null);
	}
	public CheckAuthZService(OkHttpClient p_client, String p_URL, AuthHeaderFactory p_authHeaderFactory)
	{
		super(p_client, p_URL, p_authHeaderFactory);
	}


//== PUBLIC API METHODS
	public void	get(CheckAuthZParams p_params, AsyncDataHandler p_handler)
	{
		try
		{
			HttpUrl.Builder urlBuilder = HttpUrl.parse(m_url).newBuilder();
			urlBuilder.addQueryParameter("requestor", p_params.requestor);
			// addQueryParameter percent-encodes the value, so a resource string containing
			// reserved characters is still sent intact.
			urlBuilder.addQueryParameter("resource", p_params.resource);

			DeviceParamsMixin.mixin(p_params, urlBuilder);

			Request request = getRequestBuilder().url(urlBuilder.build()).build();

			m_client.newCall(request).enqueue(new OkHTTPCallback(p_handler, new AuthZTokenDecoder()));
		}
		catch (Throwable error)
		{
			// Build-time errors, such as an unset header factory or an unparsable URL, reach the
			// handler without a started dispatch. With a null handler they are dropped.
			if (p_handler != null)
			{
				p_handler.dispatchErrorAndFinished(error);
			}
		}
	}
}
