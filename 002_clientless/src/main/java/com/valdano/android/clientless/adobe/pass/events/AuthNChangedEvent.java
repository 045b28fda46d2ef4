/*
 * Carries an authentication state change to Bus listeners: whether the user is now signed in and,
 * for a sign-in, the new token.
 */
package com.valdano.android.clientless.adobe.pass.events;

import com.valdano.android.clientless.adobe.pass.data.AuthNToken;

public class AuthNChangedEvent
{
    // Fields //

    public final boolean authenticated;
    public final AuthNToken token;


    // Constructors/Destructors //

    public AuthNChangedEvent(boolean authenticated)
    {
        // Sign-out events use this form, which leaves the token null.
        this(authenticated, null);
    }

    public AuthNChangedEvent(boolean authenticated, AuthNToken token)
    {
        this.authenticated      = authenticated;
        this.token              = token;
    }
}//end class
