/*
 * Fronts a set of HTTP services for registration codes, authorization checks and media tokens, and
 * hands all authentication state to an AuthNManager. The constructor builds every service on one
 * shared OkHttpClient with no URL or header factory, so configure must run before any request.
 * configure stores the config, builds one AuthHeaderFactory from the requestor and key pair, and
 * points each service at the server plus its path. getRegCode and getMediaToken first check that a
 * config exists, then copy config fields into a params object and pass the caller's handler, or a
 * wrapper around it, to the service. getMediaToken chains two requests: an authorization check
 * and, only when that succeeds, the media-token request.
 */
package com.valdano.android.clientless.adobe.pass.managers.regcode;

import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.valdano.android.clientless.adobe.pass.config.AdobePassConfig;
import com.valdano.android.clientless.adobe.pass.config.ServicesConfig;
import com.valdano.android.clientless.adobe.pass.data.AuthNToken;
import com.valdano.android.clientless.adobe.pass.managers.AuthNManager;
import com.valdano.android.clientless.adobe.pass.services.CheckAuthZService;
import com.valdano.android.clientless.adobe.pass.services.GetAuthNTokenService;
import com.valdano.android.clientless.adobe.pass.services.GetMediaTokenService;
import com.valdano.android.clientless.adobe.pass.services.GetRegTokenService;
import com.valdano.android.clientless.adobe.pass.services.LogoutService;
import com.valdano.android.clientless.adobe.pass.services.params.CheckAuthZParams;
import com.valdano.android.clientless.adobe.pass.services.params.GetMediaTokenParams;
import com.valdano.android.clientless.adobe.pass.services.params.GetRegTokenParams;
import com.valdano.android.clientless.adobe.pass.services.utils.AuthHeaderFactory;
import com.valdano.android.clientless.data.AsyncDataHandler;

public class AdobePassManager
{
//== CLASS CONSTANTS
	private static final String TAG						= "AUTH_AdobePassManager";


//==		external services
	protected CheckAuthZService				m_checkAuthZService;
	/**
	 * These services start with no URL and no header factory, so configure must set both before
	 * any request can be built.
	 */
	protected GetRegTokenService			m_getRegTokenService;
	protected GetMediaTokenService			m_getMediaTokenService;


//== PROTECTED PROPERTIES
//==		composition objects
	protected AdobePassConfig				m_config;
	/**
	 * Holds authentication state; token access, isAuthenticated, listeners and logout all delegate
	 * to it.
	 */
	protected AuthNManager					m_authNMgr;


//== CONSTRUCTION
	public AdobePassManager()
	{
		// Creates one OkHttpClient that the other constructor then shares across every service and
		// the AuthNManager.
		this(new OkHttpClient());
	}
	public AdobePassManager(OkHttpClient p_httpClient)
	{
		//== external services
		m_checkAuthZService		= new CheckAuthZService(p_httpClient);
		m_getRegTokenService	= new GetRegTokenService(p_httpClient);
		m_getMediaTokenService	= new GetMediaTokenService(p_httpClient);

		//== composition objects
		m_authNMgr			= new AuthNManager(new GetAuthNTokenService(p_httpClient), new LogoutService(p_httpClient));
	}


//== DATA ACCESS METHODS
	public AuthNToken getAuthNToken()
	{
		return m_authNMgr.getAuthNToken();
	}

	public boolean isAuthenticated()
	{
		return m_authNMgr.isAuthenticated();
	}

	public AdobePassConfig getConfig()
	{
		// Stays null until configure runs, and isConfigured treats null as "not configured".
		return m_config;
	}


//== PUBLIC API METHODS
	public void	addListener(Object value)
	{
		m_authNMgr.addListener(value);
	}

	public void	configure(AdobePassConfig p_config)
	{
		// Stored first, so that isConfigured passes for later requests.
		m_config = p_config;

		//== create authorization header factory for requests
		AuthHeaderFactory headerFactory = new AuthHeaderFactory(p_config.requestor, p_config.privateKey, p_config.publicKey);
		//== extract services urls
		ServicesConfig services = p_config.services;
		//== configure each service with url and header factory
		m_checkAuthZService.setURL(p_config.server + services.checkAuthZ).setAuthHeaderFactory(headerFactory);
		// Each URL is the plain concatenation of server and path, with no separator added: server
		// "S" and path "/p" give "S/p". Either the server or the path must therefore carry the
		// slash.
		m_getRegTokenService.setURL(p_config.server + services.getRegToken).setAuthHeaderFactory(headerFactory);
		m_getMediaTokenService.setURL(p_config.server + services.getMediaToken).setAuthHeaderFactory(headerFactory);
		//== delegate authentication configuration
		m_authNMgr.configure(p_config);
	}

	public void checkAuthN(boolean poll)
	{
		// poll is passed through unchanged; only AuthNManager gives it meaning.
		m_authNMgr.check(poll);
	}

	public void	getAuthN(final AsyncDataHandler p_handler, boolean poll)
	{
		m_authNMgr.get(p_handler, poll);
	}

	public void	getRegCode(final AsyncDataHandler p_handler)
	{
		// When config is missing, isConfigured has already sent started and error to p_handler, so
		// nothing else happens here.
		if ( isConfigured(p_handler) )
		{
			GetRegTokenParams params = new GetRegTokenParams();
			params.appID			= m_config.appID;
			params.appVersion		= m_config.appVersion;
			params.deviceID			= m_config.deviceID;
			params.deviceType		= m_config.deviceType;
			params.deviceUser		= m_config.deviceUser;
			// registrationLifespan becomes the ttl; GetRegTokenService uses a default when it is 0
			// and clamps any other value.
			params.lifespan			= m_config.registrationLifespan;
			params.registrationURL	= m_config.registrationURL;
			params.requestor		= m_config.requestor;
			// The caller's handler is passed straight through, so it receives the decoded result
			// or the error directly from the service callback.
			m_getRegTokenService.get(params, p_handler);
		}
	}

	public void	getMediaToken(final String resource, final AsyncDataHandler p_handler)
	{
		if ( isConfigured(p_handler) )
		{
			// Authentication is read from AuthNManager's local state before any network call is
			// made.
			if (isAuthenticated())
			{
				CheckAuthZParams params = new CheckAuthZParams();
				params.appID		= m_config.appID;
				params.deviceID		= m_config.deviceID;
				params.deviceType	= m_config.deviceType;
				params.deviceUser	= m_config.deviceUser;
				params.requestor	= m_config.requestor;
				params.resource		= resource;
				// Started is sent once here. The request then ends with exactly one AndFinished
				// dispatch on the same handler, either from this check or from doGetMediaToken.
				p_handler.dispatchStarted();
				Log.d(TAG, "AuthZ check");
				// This wrapper ignores the authorization result value and uses success only as the
				// gate for the media-token request.
				m_checkAuthZService.get(params, new AsyncDataHandler()
				{
					@Override
					public void onFailed(Throwable error)
					{
						Log.d(TAG, "AuthZ check failed");
						p_handler.dispatchErrorAndFinished(error);
					}

					@Override
					public void onSucceeded(Object value)
					{
						Log.d(TAG, "get token:");

						// Reached only after the authorization check succeeds; the same resource
						// and the outer handler are reused.
						doGetMediaToken(resource, p_handler);
					}
				});
			}
			else
			{
				Log.d(TAG, "not auth check failed");
				// The message is the class name joined directly to the text, with no separator
				// between them.
				p_handler.dispatchErrorAndFinished(new Exception(getClass().getName() + "getMediaToken failed, isAuthenticated is false"));
			}
		}
	}

	public void logout()
	{
		m_authNMgr.logout();
	}

	/**
	 * Unlike the no-argument overload, this one lets the caller observe completion through its
	 * handler.
	 */
	public void logout(AsyncDataHandler handler)
	{
		m_authNMgr.logout(handler);
	}
	
	public void	removeListener(Object value)
	{
		m_authNMgr.removeListener(value);
	}
	

//== PROTECTED API METHODS
	protected void doGetMediaToken(final String resource, final AsyncDataHandler p_handler)
	{
		// No m_config check is made here, so callers must have passed isConfigured first. No
		// started dispatch is sent either; getMediaToken already sent it.
		GetMediaTokenParams params = new GetMediaTokenParams();
		params.appID		= m_config.appID;
		params.deviceID		= m_config.deviceID;
		params.deviceType	= m_config.deviceType;
		params.deviceUser	= m_config.deviceUser;
		params.requestor	= m_config.requestor;
		params.resource		= resource;

		// Forwards the value or the error unchanged, turning each into an AndFinished dispatch on
		// the caller's handler.
		m_getMediaTokenService.get(params, new AsyncDataHandler()
		{
			@Override
			public void onFailed(Throwable error)
			{
				p_handler.dispatchErrorAndFinished(error);
			}

			@Override
			public void onSucceeded(Object value)
			{
				p_handler.dispatchSuccessAndFinished(value);
			}
		});
	}

	protected boolean isConfigured(AsyncDataHandler p_handler)
	{
		// Both started and error-finished are dispatched, so the handler sees a full lifecycle
		// even though no request was sent.
		boolean isOK = m_config != null;
		if ( ! isOK)
		{
			p_handler.dispatchStarted();
			p_handler.dispatchErrorAndFinished(new Exception(getClass().getName() + ":not configured"));
		}
		return isOK;
	}
}
