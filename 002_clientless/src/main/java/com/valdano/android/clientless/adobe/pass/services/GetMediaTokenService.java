/*
 * Requests a media token for one resource. The requestor, the resource and the device parameters
 * are added as query parameters to a GET on the configured URL, signed by the base class. The
 * response is decoded with MediaTokenDecoder and passed to the handler through OkHTTPCallback. The
 * manager's doGetMediaToken calls this only after an authorization check has succeeded.
 */
package com.valdano.android.clientless.adobe.pass.services;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.valdano.android.clientless.adobe.pass.data.decoders.MediaTokenDecoder;
import com.valdano.android.clientless.adobe.pass.services.params.GetMediaTokenParams;
import com.valdano.android.clientless.adobe.pass.services.utils.AuthHeaderFactory;
import com.valdano.android.clientless.adobe.pass.services.utils.DeviceParamsMixin;
import com.valdano.android.clientless.data.AsyncDataHandler;
import com.valdano.android.clientless.net.okhttp.OkHTTPCallback;

public class GetMediaTokenService extends AbstractService
{
//== CONSTRUCTION
	public GetMediaTokenService(OkHttpClient p_client)
	{
		this(p_client, "https://api.auth.adobe.com/api/v1/tokens/media", null);
	}
	public GetMediaTokenService(OkHttpClient p_client, String p_URL, AuthHeaderFactory p_authHeaderFactory)
	{
		super(p_client, p_URL, p_authHeaderFactory);
	}


//== PUBLIC API METHOD
	public void get(GetMediaTokenParams p_params, final AsyncDataHandler p_handler)
	{
		try
		{
			// HttpUrl.parse yields null for an unparsable URL; the NullPointerException from
			// newBuilder lands in the catch.
			HttpUrl.Builder urlBuilder = HttpUrl.parse(m_url).newBuilder();
			urlBuilder.addQueryParameter("requestor", p_params.requestor);
			urlBuilder.addQueryParameter("resource", p_params.resource);

			DeviceParamsMixin.mixin(p_params, urlBuilder);

			Request request = getRequestBuilder().url(urlBuilder.build()).build();

			// The value MediaTokenDecoder produces is what the manager forwards as its final
			// success value.
			m_client.newCall(request).enqueue(new OkHTTPCallback(p_handler, new MediaTokenDecoder()));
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
