/*
 * Builds an AdobePassConfig from a JSON object, starting from the constructor defaults and
 * overwriting only the keys it reads. Fields it never reads, such as appID or privateKey, stay
 * null, or 0 for longs.
 */
package com.valdano.android.clientless.adobe.pass.config;

import org.json.JSONObject;

public class AdobePassConfigDecoder
{
	public AdobePassConfigDecoder()
	{
	}

	public AdobePassConfig decode( JSONObject value ) throws Throwable
	{
		AdobePassConfig data = new AdobePassConfig();

		// The null fallback keeps a missing key as null. The plain optString calls below turn a
		// missing key into an empty string instead.
		data.preauthResources = value.optString( "preauthResources", null );
		data.providerDeviceSelector = value.optString( "providerDeviceSelector" );
		data.providerOSSelector = value.optString( "providerOSSelector" );
		data.providersURL = value.optString( "providersURL" );
		data.registrationURL = value.optString( "registrationURL" );
		data.requestor = value.optString( "requestor" );
		data.authNPollInterval = value.optLong( "authNPollInterval" );
		data.mvpdConfigUrl = value.optString( "mvpdConfigUrl" );
		data.tokenServiceUrl = value.optString( "tokenServiceUrl" );
		
		// An absent or empty "server" keeps the default server URL.
		if ( value.has( "server" ) && value.optString( "server" ).length() > 0 )
		{
			data.server = value.optString( "server" );
		}
		
		if ( value.has( "services" ) )
		{
			// This replaces the default ServicesConfig; any path missing from the nested object
			// keeps its own default.
			data.services = (new ServicesConfigDecoder()).decode( value.optJSONObject( "services" ) );
		}

		return data;
	}
}
