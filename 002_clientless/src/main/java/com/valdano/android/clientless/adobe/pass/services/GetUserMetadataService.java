/*
 * Fetches user metadata with a GET to the configured URL. The requestor and the device parameters
 * are added as query parameters, and the request is signed by the base class. The response goes
 * through OkHTTPCallback with the general StringDecoder rather than a token decoder. Build errors
 * are sent to the handler if it is not null.
 */
package com.valdano.android.clientless.adobe.pass.services;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.valdano.android.clientless.adobe.pass.services.params.GetUserMetadataParams;
import com.valdano.android.clientless.adobe.pass.services.utils.AuthHeaderFactory;
import com.valdano.android.clientless.adobe.pass.services.utils.DeviceParamsMixin;
import com.valdano.android.clientless.data.AsyncDataHandler;
import com.valdano.android.clientless.net.StringDecoder;
import com.valdano.android.clientless.net.okhttp.OkHTTPCallback;

public class GetUserMetadataService extends AbstractService
{
//== CONSTRUCTION
	public GetUserMetadataService(OkHttpClient p_client)
	{
		this(p_client, "https://api.auth.adobe.com/api/v1/tokens/usermetadata", null);
	}
	public GetUserMetadataService(OkHttpClient p_client, String p_URL, AuthHeaderFactory p_authHeaderFactory)
	{
		super(p_client, p_URL, p_authHeaderFactory);
	}


//== PUBLIC API METHOD
	public void get(GetUserMetadataParams p_params, final AsyncDataHandler p_handler)
	{
		try
		{
			// HttpUrl.parse returns null for a malformed m_url, so this line throws into the
			// catch.
			HttpUrl.Builder urlBuilder = HttpUrl.parse(m_url).newBuilder();
			urlBuilder.addQueryParameter("requestor", p_params.requestor);

			DeviceParamsMixin.mixin(p_params, urlBuilder);
			
			Request request = getRequestBuilder().url(urlBuilder.build()).build();
			
			// Unlike the token services, this one uses the shared StringDecoder from the net
			// package instead of a token-specific decoder.
			m_client.newCall(request).enqueue(new OkHTTPCallback(p_handler, new StringDecoder()));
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
