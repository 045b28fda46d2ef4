/*
 * Keeps two independent flags, one for initialization and one for sign-in, which the can* checks
 * combine; nothing here enforces an order of transitions, so callers set each state themselves.
 */
package com.valdano.android.clientless.auth;

/**
 * Where the plugin stands: whether it is configured, and whether the user is signed in.
 * Authentication checks it before each call.
 */
public class AuthState
{
	public enum INIT_STATE
	{
		UNINITIALIZED,
		INITIALIZED
	}

	public enum AUTHN_STATE
	{
		UNAUTHENTICATED,
		AUTHENTICATING,
		AUTHENTICATED,
		LOGGINGOUT
	}

	private INIT_STATE initState = INIT_STATE.UNINITIALIZED;
	private AUTHN_STATE authenticationState = AUTHN_STATE.UNAUTHENTICATED;

	public INIT_STATE getInitState()
	{
		return initState;
	}

	public void setInitState(INIT_STATE value)
	{
		initState = value;
	}

	public AUTHN_STATE getAuthenticationState()
	{
		return authenticationState;
	}

	public void setAuthenticationState(AUTHN_STATE value)
	{
		authenticationState = value;
	}

	/**
	 * Returns true only before configuration; once INITIALIZED it returns false.
	 */
	public boolean canInit()
	{
		return initState == INIT_STATE.UNINITIALIZED;
	}

	public boolean canAuthenticate()
	{
		// AUTHENTICATING and LOGGINGOUT still allow authentication; only AUTHENTICATED or an
		// unconfigured plugin blocks it.
		return initState == INIT_STATE.INITIALIZED && authenticationState != AUTHN_STATE.AUTHENTICATED;
	}

	public boolean canAuthorize()
	{
		// Authorization requires the same condition as being signed in.
		return isAuthenticated();
	}

	public boolean isAuthenticated()
	{
		return initState == INIT_STATE.INITIALIZED && authenticationState == AUTHN_STATE.AUTHENTICATED;
	}
}
