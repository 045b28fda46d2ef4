/*
 * Builds a ServicesConfig from a JSON object, replacing a default path only when its key is
 * present with a non-empty value. For example, {"logout": ""} keeps "/api/v1/logout", while
 * {"logout": "/x"} sets it to "/x".
 */
package com.valdano.android.clientless.adobe.pass.config;

import org.json.JSONObject;

public class ServicesConfigDecoder
{
	public ServicesConfigDecoder()
	{
	}

	public ServicesConfig decode( JSONObject value ) throws Throwable
	{
		ServicesConfig data = new ServicesConfig();

		// The optString length test is what rejects empty strings; has alone would accept them.
		if ( value.has( "checkAuthZ" ) && value.optString( "checkAuthZ" ).length() > 0 )
		{
			data.checkAuthZ = value.getString( "checkAuthZ" );
		}
		
		if ( value.has( "getAuthNToken" ) && value.optString( "getAuthNToken" ).length() > 0 )
		{
			data.getAuthNToken = value.getString( "getAuthNToken" );
		}
		
		if ( value.has( "getMediaToken" ) && value.optString( "getMediaToken" ).length() > 0 )
		{
			data.getMediaToken = value.getString( "getMediaToken" );
		}
		
		if ( value.has( "getRegToken" ) && value.optString( "getRegToken" ).length() > 0 )
		{
			data.getRegToken = value.getString( "getRegToken" );
		}
		
		if ( value.has( "logout" ) && value.optString( "logout" ).length() > 0 )
		{
			data.logout = value.getString( "logout" );
		}

		return data;
	}
}
