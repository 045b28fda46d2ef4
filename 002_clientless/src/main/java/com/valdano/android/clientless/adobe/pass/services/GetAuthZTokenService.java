/*
 * Requests an authorization token for one resource. The requestor, the resource and the device
 * parameters are added as query parameters to a GET on the configured URL, signed through the base
 * class. The response is decoded by the same AuthZTokenDecoder that CheckAuthZService uses and
 * delivered to the handler via OkHTTPCallback. Any exception while building the request is
 * reported only when a handler is given.
 */
package com.valdano.android.clientless.adobe.pass.services;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.valdano.android.clientless.adobe.pass.data.decoders.AuthZTokenDecoder;
import com.valdano.android.clientless.adobe.pass.services.params.GetAuthZTokenParams;
import com.valdano.android.clientless.adobe.pass.services.utils.AuthHeaderFactory;
import com.valdano.android.clientless.adobe.pass.services.utils.DeviceParamsMixin;
import com.valdano.android.clientless.data.AsyncDataHandler;
import com.valdano.android.clientless.net.okhttp.OkHTTPCallback;

public class GetAuthZTokenService extends AbstractService
{
//== CONSTRUCTION
	public GetAuthZTokenService(OkHttpClient p_client)
	{
		this(p_client, "https://api.auth.adobe.com/api/v1/tokens/authz", null);
	}
	public GetAuthZTokenService(OkHttpClient p_client, String p_URL, AuthHeaderFactory p_authHeaderFactory)
	{
		super(p_client, p_URL, p_authHeaderFactory);
	}


//== PUBLIC API METHODS
	public void	get(GetAuthZTokenParams p_params, final AsyncDataHandler p_handler)
	{
		try
		{
			// A malformed m_url makes HttpUrl.parse return null, so this line throws into the
			// catch.
			HttpUrl.Builder urlBuilder = HttpUrl.parse(m_url).newBuilder();
			urlBuilder.addQueryParameter("requestor", p_params.requestor);
			// The value is percent-encoded by addQueryParameter, so any resource string can be
			// passed.
			urlBuilder.addQueryParameter("resource", p_params.resource);

			DeviceParamsMixin.mixin(p_params, urlBuilder);

			Request request = getRequestBuilder().url(urlBuilder.build()).build();

			m_client.newCall(request).enqueue(new OkHTTPCallback(p_handler, new AuthZTokenDecoder()));

		}
		catch (Throwable error)
		{
			if (p_handler != null)
			{
				// No started dispatch precedes this error, so the handler sees only the failure.
				p_handler.dispatchErrorAndFinished(error);
			}
		}
	}
}
