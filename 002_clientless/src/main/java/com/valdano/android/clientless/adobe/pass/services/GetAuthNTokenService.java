/*
 * Fetches the authentication token with a GET to the configured URL, carrying the requestor and
 * device query parameters and signed by the base class. AuthNTokenDecoder turns the response into
 * the value passed to the handler. The manager builds one instance and hands it to AuthNManager,
 * which decides when get is called.
 */
package com.valdano.android.clientless.adobe.pass.services;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.valdano.android.clientless.adobe.pass.data.decoders.AuthNTokenDecoder;
import com.valdano.android.clientless.adobe.pass.services.params.GetAuthNTokenParams;
import com.valdano.android.clientless.adobe.pass.services.utils.AuthHeaderFactory;
import com.valdano.android.clientless.adobe.pass.services.utils.DeviceParamsMixin;
import com.valdano.android.clientless.data.AsyncDataHandler;
import com.valdano.android.clientless.net.okhttp.OkHTTPCallback;

public class GetAuthNTokenService extends AbstractService
{
//== CONSTRUCTION
	public GetAuthNTokenService(OkHttpClient p_client)
	{
		this(p_client, "https://api.auth.adobe.com/api/v1/tokens/authn", null);
	}
	public GetAuthNTokenService(OkHttpClient p_client, String p_URL, AuthHeaderFactory p_authHeaderFactory)
	{
		super(p_client, p_URL, p_authHeaderFactory);
	}


//== PUBLIC API METHODS
	public void	get(GetAuthNTokenParams p_params, final AsyncDataHandler p_handler)
	{
		try
		{
			// HttpUrl.parse returns null for a malformed m_url, so newBuilder throws, and the
			// catch reports it.
			HttpUrl.Builder urlBuilder = HttpUrl.parse(m_url).newBuilder();
			urlBuilder.addQueryParameter("requestor", p_params.requestor);

			DeviceParamsMixin.mixin(p_params, urlBuilder);

			Request request = getRequestBuilder().url(urlBuilder.build()).build();

			// The call runs asynchronously; the decoded token or the failure reaches p_handler
			// only through OkHTTPCallback.
			m_client.newCall(request).enqueue(new OkHTTPCallback(p_handler, new AuthNTokenDecoder()));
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
