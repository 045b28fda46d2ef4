/*
 * Requests a new registration code by POSTing a form to a URL whose requestor placeholder is
 * filled from the params. The form carries appVersion and registrationURL when they are not null,
 * a ttl derived from lifespan, and the device parameters. RegTokenDecoder decodes the response for
 * the handler, and build errors go to a non-null handler.
 */
package com.valdano.android.clientless.adobe.pass.services;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.valdano.android.clientless.adobe.pass.data.decoders.RegTokenDecoder;
import com.valdano.android.clientless.adobe.pass.services.params.GetRegTokenParams;
import com.valdano.android.clientless.adobe.pass.services.utils.AuthHeaderFactory;
import com.valdano.android.clientless.adobe.pass.services.utils.DeviceParamsMixin;
import com.valdano.android.clientless.data.AsyncDataHandler;
import com.valdano.android.clientless.net.okhttp.OkHTTPCallback;

public class GetRegTokenService extends AbstractService
{
//== CLASS CONSTANTS
	protected static final long				k_DEFAULT_REGCODE_TTL = 1800;
	/**
	 * A lifespan of 0 sends the default ttl of 1800; any other value is clamped into the range 600
	 * to 36000.
	 */
	protected static final long				k_MIN_REGCODE_TTL = 600;
	protected static final long				k_MAX_REGCODE_TTL = 36000;


//== CONSTRUCTION
	public GetRegTokenService(OkHttpClient p_client)
	{
		this(p_client, "https://api.auth.adobe.com/reggie/v1/${REQUESTOR_ID}/regcode", null);
	}
	public GetRegTokenService(OkHttpClient p_client, String p_URL, AuthHeaderFactory p_authHeaderFactory)
	{
		super(p_client, p_URL, p_authHeaderFactory);
	}


//== PUBLIC API METHODS
	public void get(GetRegTokenParams p_params, final AsyncDataHandler p_handler)
	{
		try
		{
			FormEncodingBuilder bodyBuilder = new FormEncodingBuilder();

			// Only the requestor placeholder is replaced, and its value is inserted without URL
			// encoding; a null requestor throws into the catch.
			String URL = m_url.replace("${REQUESTOR_ID}", p_params.requestor);

			if (p_params.appVersion != null)
			{
				bodyBuilder.add("appVersion", p_params.appVersion);
			}

			if (p_params.registrationURL != null)
			{
				bodyBuilder.add("registrationURL", p_params.registrationURL);
			}

			if ( p_params.lifespan != 0 )
			{
				// Clamp examples: 300 gives max(300, 600) = 600; 50000 gives min(50000, 36000) =
				// 36000; 3600 passes unchanged. Negative values are also raised to 600.
				long qty = Math.min(Math.max(p_params.lifespan, k_MIN_REGCODE_TTL), k_MAX_REGCODE_TTL);
				bodyBuilder.add("ttl", qty + "");
			}
			else
			{
				bodyBuilder.add("ttl", k_DEFAULT_REGCODE_TTL + "");
			}
			
			// The form-builder overload of the mixin puts the device fields into the body rather
			// than the query string.
			DeviceParamsMixin.mixin(p_params, bodyBuilder);

			// post sends the fields as a form-encoded body, while the Authorization header was
			// computed for "GET" in the base class.
			Request request = getRequestBuilder().url(URL).post(bodyBuilder.build()).build();
			
			m_client.newCall(request).enqueue(new OkHTTPCallback(p_handler, new RegTokenDecoder()));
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
