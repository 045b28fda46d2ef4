/*
 * Builds a GET for the provider list from the base URL plus whichever of device type, OS id and
 * property name are set, sends it asynchronously on the OkHttp client, and decodes a 200 answer
 * into a ProviderManifest. Any other status becomes a ServiceException and a malformed body fails
 * while parsing; both reach the handler as a failure.
 */
package com.valdano.android.clientless.providers.services;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.valdano.android.clientless.adobe.pass.services.AbstractService;
import com.valdano.android.clientless.adobe.pass.services.decoders.AbstractResponseDecoder;
import com.valdano.android.clientless.adobe.pass.services.exceptions.ServiceException;
import com.valdano.android.clientless.data.AsyncDataHandler;
import com.valdano.android.clientless.net.okhttp.OkHTTPCallback;
import com.valdano.android.clientless.providers.data.ProviderManifest;

/**
 * Loads the provider list from its URL. It is not an Adobe Pass call, so it sends no
 * Authorization header.
 */
public class GetProviderManifestService extends AbstractService
{
	public GetProviderManifestService(OkHttpClient p_client)
	{
		// Passes null for both the URL and the AuthHeaderFactory; get parses m_url, so if m_url is
		// null or unparseable, the resulting exception is caught in get and fails the handler.
		super(p_client, null, null);
	}

	/**
	 * Answers the ProviderManifest; the values that are set go along as query parameters.
	 */
	public void get(String deviceType, String osID, String propertyName, AsyncDataHandler p_handler)
	{
		try
		{
			HttpUrl.Builder urlBuilder = HttpUrl.parse(m_url).newBuilder();
			String[] pairs = {"deviceType", deviceType, "osID", osID, "propertyName", propertyName};
			for (int i = 0; i < pairs.length; i += 2)
			{
				if (pairs[i + 1] != null)
				{
					urlBuilder.addQueryParameter(pairs[i], pairs[i + 1]);
				}
			}

			// A plain Request.Builder defaults to GET.
			Request request = new Request.Builder().url(urlBuilder.build()).build();

			m_client.newCall(request).enqueue(new OkHTTPCallback(p_handler, new AbstractResponseDecoder()
			{
				@Override
				protected Object decode(int statusCode, String statusText, String data) throws Throwable
				{
					// Only 200 counts as success; other 2xx statuses fail too.
					if (statusCode == 200)
					{
						return new ProviderManifest(convertToJSONObject(data));
					}

					throw new ServiceException(statusCode, statusText);
				}
			}));
		}
		catch (Throwable error)
		{
			// Also catches errors from building the request; with a null handler they are dropped
			// silently.
			if (p_handler != null)
			{
				p_handler.dispatchErrorAndFinished(error);
			}
		}
	}
}
