/*
 * Tracks whether the device holds a valid authentication token, polling a token service until one
 * is found and announcing sign-in and sign-out transitions on an Otto Bus. configure must run
 * first; until then every check or logout is rejected through its handler, or silently when there
 * is none. Polling goes through doCheck, and each failure other than 410 reschedules it on the
 * Handler after m_checkDelay; a success or a 410 stops polling through check(false). m_authNToken
 * is the shared state: it is replaced on success and cleared on 410 or logout, and events fire
 * only when isAuthenticated changes value.
 */
package com.valdano.android.clientless.adobe.pass.managers;

import android.os.Handler;
import android.util.Log;

import com.squareup.otto.Bus;
import com.valdano.android.clientless.adobe.pass.config.AdobePassConfig;
import com.valdano.android.clientless.adobe.pass.config.ServicesConfig;
import com.valdano.android.clientless.adobe.pass.data.AuthNToken;
import com.valdano.android.clientless.adobe.pass.events.AuthNChangedEvent;
import com.valdano.android.clientless.adobe.pass.services.GetAuthNTokenService;
import com.valdano.android.clientless.adobe.pass.services.LogoutService;
import com.valdano.android.clientless.adobe.pass.services.exceptions.ServiceException;
import com.valdano.android.clientless.adobe.pass.services.params.GetAuthNTokenParams;
import com.valdano.android.clientless.adobe.pass.services.params.LogoutParams;
import com.valdano.android.clientless.adobe.pass.services.utils.AuthHeaderFactory;
import com.valdano.android.clientless.auth.AuthAspenLogger;
import com.valdano.android.clientless.data.AsyncDataHandler;

import java.util.HashMap;
import java.util.Map;

public class AuthNManager
{
    // Constants //

    protected static final long         k_DEFAULT_DELAY = 30000;


    // Fields //

    protected AdobePassConfig                   m_config;
    /**
     * Milliseconds between polls, since the value is passed to Handler.postDelayed. It starts at
     * 30000 (30 s), and configure may override it.
     */
    protected long                              m_checkDelay;
    protected AuthNToken                        m_authNToken;
    protected GetAuthNTokenService              m_getAuthNTokenService;
    protected LogoutService                     m_logoutService;
    /**
     * Posted to m_thread for each retry. It always polls with no handler, so retries report only
     * through Bus events.
     */
    protected Runnable                          m_runnableCheck;
    /**
     * True from the first polling doCheck until check(false). It stops check(true) from starting a
     * second polling chain.
     */
    protected boolean                           m_isCheckRunning;
    /**
     * Created with no Looper argument, so it is bound to the constructing thread's Looper and
     * retries run on that thread.
     */
    protected Handler                           m_thread;
    protected Bus                               m_dispatcher;


    // Constructors/Destructors //

    public AuthNManager(GetAuthNTokenService getAuthNTokenService, LogoutService logoutService)
    {
        m_getAuthNTokenService          = getAuthNTokenService;
        m_logoutService                 = logoutService;
        m_checkDelay                    = k_DEFAULT_DELAY;
        m_dispatcher                    = new Bus();

        m_runnableCheck = new Runnable()
        {
            @Override
            public void run()
            {
                AuthNManager.this.doCheck(true, null);
            }
        };

        m_thread = new Handler();
    }


    // Protected Helpers //

    protected void doCheck(final boolean poll, final AsyncDataHandler handler)
    {
        // Without a config no request is made, and the polling flag stays unset.
        if (isConfigured(handler))
        {
            if (poll)
            {
                // Only polling calls set the flag; one-shot get(handler, false) calls leave it
                // unchanged.
                m_isCheckRunning = true;
            }

            Log.d("AUTH", "running authN check... polling:" + poll);

            final GetAuthNTokenParams params = new GetAuthNTokenParams();
            params.appID = m_config.appID;
            params.deviceID = m_config.deviceID;
            params.deviceType = m_config.osID;
            params.deviceUser = m_config.deviceUser;
            params.requestor = m_config.requestor;

            final String requestorId = params.requestor;
            Map<String, Object> logParams = new HashMap<String, Object>();
            logParams.put("requestorID", requestorId);
            AuthAspenLogger.getInstance().postAspenEventItem("checkAuthentication", logParams);

            m_getAuthNTokenService.get(params, new AsyncDataHandler()
            {
                @Override
                public void onFailed(Throwable error)
                {
                    AuthNManager.this.onGetAuthNFailed(error, poll, handler);
                    Log.d("AUTH", "FAILED authN check... ");
                }

                @Override
                public void onSucceeded(Object response)
                {
                    Map<String, Object> logParams = new HashMap<String, Object>();
                    logParams.put("requestorID", requestorId);
                    AuthAspenLogger.getInstance().postAspenEventItem("checkAuthenticationSuccess", logParams);

                    AuthNManager.this.onGetAuthNSucceeded((AuthNToken) response, handler);
                    Log.d("AUTH", "Success authN check... ");
                }
            });
        }
    }

    protected boolean isConfigured(AsyncDataHandler handler)
    {
        boolean result;

        result = (m_config != null);

        if (!result && handler != null)
        {
            handler.dispatchStarted();
            handler.dispatchErrorAndFinished(new Exception(getClass().getName() + ":not configured"));
        }

        return result;
    }

    /**
     * Treats a 410 as a definite sign-out that ends polling. Any other error is treated as
     * transient while polling and reported to the handler only when not polling.
     */
    protected void onGetAuthNFailed(Throwable error, boolean poll, AsyncDataHandler handler)
    {
        boolean isAuthenticated;

        if (error instanceof ServiceException)
        {
            ServiceException serviceError;

            serviceError = (ServiceException)error;
            // 410 Gone: the authentication token is no longer valid
            if (serviceError.getCode() == 410)
            {
                // Read before clearing, so the sign-out event fires only if a valid token was
                // held.
                isAuthenticated = isAuthenticated();
                m_authNToken = null;

                // Stops polling and drops any queued retry, even when this check was a one-shot
                // call.
                check(false);

                if (isAuthenticated)
                {
                    m_dispatcher.post(new AuthNChangedEvent(false));
                }

                if (handler != null)
                {
                    handler.dispatchErrorAndFinished(serviceError);
                }

                return;
            }
        }

        if( poll ){
            Log.d("AUTH", "call runnable");
            // The caller's handler is not told about this failure; only the delayed retry
            // continues, and it runs without a handler.
            m_thread.postDelayed(m_runnableCheck, m_checkDelay);
        }else{
            Log.d("AUTH", "do not poll, return error");
            if (handler != null)
            {
                handler.dispatchErrorAndFinished(error);
            }
        }
    }

    /**
     * Stores the new token, stops polling and posts a sign-in event only on a transition. For
     * example, a second success while already signed in replaces the token without posting an
     * event.
     */
    protected void onGetAuthNSucceeded(AuthNToken result, AsyncDataHandler handler)
    {
        boolean         isAuthenticated;

        // Must be read before the assignment; afterwards isAuthenticated would reflect the new
        // token and the event would never fire.
        isAuthenticated = isAuthenticated();
        m_authNToken = result;

        // Finding a token ends polling, so polling runs only until the user authenticates.
        check(false);

        if (!isAuthenticated)
        {
            m_dispatcher.post(new AuthNChangedEvent(true, result));
        }

        if (handler != null)
        {
            handler.dispatchSuccessAndFinished(result);
        }
    }


    // Public Methods //

    public boolean isAuthenticated()
    {
        // A token that is present but expired counts as signed out.
        return (m_authNToken != null && (!m_authNToken.isExpired()));
    }

    public AuthNToken getAuthNToken()
    {
        // Returns a clone rather than the held instance, and returns null whenever isAuthenticated
        // is false.
        return (isAuthenticated() ? (AuthNToken)m_authNToken.clone() : null);
    }

    public long getCheckDelay()
    {
        return m_checkDelay;
    }

    public AuthNManager setCheckDelay(long value)
    {
        // configure replaces this value when the config's interval is positive.
        m_checkDelay = value;
        return this;
    }

    public boolean isCheckRunning()
    {
        return m_isCheckRunning;
    }

    public void addListener(Object listener)
    {
        try
        {
            // Exceptions from register are swallowed, so a failed registration goes unnoticed by
            // the caller.
            m_dispatcher.register(listener);
        }
        catch (Exception e)
        {
        }
    }

    public AuthNManager configure(AdobePassConfig value)
    {
        AuthHeaderFactory factory;
        ServicesConfig services;

        m_config = value;
        // One header factory, built from the requestor and key pair, is shared by both services.
        factory = new AuthHeaderFactory(value.requestor, value.privateKey, value.publicKey);
        services = value.services;
        // Each endpoint URL is the server string joined directly to the service path, with no
        // separator added.
        m_getAuthNTokenService.setURL(value.server + services.getAuthNToken).setAuthHeaderFactory(factory);
        m_logoutService.setURL(value.server + services.logout).setAuthHeaderFactory(factory);

        // A zero or negative interval keeps the current delay, which is 30000 ms unless
        // setCheckDelay changed it.
        if (value.authNPollInterval > 0)
        {
            m_checkDelay = value.authNPollInterval;
        }

        return this;
    }

    public void check(boolean enable)
    {
        if (enable)
        {
            // If polling is already running, this call does nothing.
            if (!m_isCheckRunning)
            {
                doCheck(true, null);
            }
        }
        else
        {
            // A request already in flight still reschedules itself on a non-410 failure, because
            // its poll argument was captured when it started.
            m_isCheckRunning = false;
            m_thread.removeCallbacks(m_runnableCheck);
        }
    }

    public void get(AsyncDataHandler handler, boolean poll)
    {
        // With poll true, a failure other than 410 never reaches handler; only a success or a 410
        // does.
        doCheck(poll, handler);
    }

    public void logout()
    {
        logout(null);
    }

    public void logout(final AsyncDataHandler handler)
    {
        if (isConfigured(handler))
        {
            LogoutParams params = new LogoutParams();

            params.appID = m_config.appID;
            params.deviceID = m_config.deviceID;
            // Sends m_config.deviceType, whereas the token check sends osID as its device type.
            params.deviceType = m_config.deviceType;
            params.deviceUser = m_config.deviceUser;

            // Drops any queued retry before the logout request is sent.
            check(false);
            m_logoutService.get(params, new AsyncDataHandler()
            {

                // Only onFinished is overridden, so the local sign-out and the handler's success
                // both happen there without inspecting the service's result.
                @Override
                public void onFinished()
                {
                    // Captured before clearing, so the sign-out event fires only if a valid token
                    // was held.
                    boolean wasAuthenticated = AuthNManager.this.isAuthenticated();
                    AuthNManager.this.m_authNToken = null;

                    AuthAspenLogger.getInstance().postAspenEventItem("logout", null);

                    if(wasAuthenticated) {
                        AuthNManager.this.m_dispatcher.post(new AuthNChangedEvent(false));
                    }

                    if(handler != null) {
                        // The handler receives success with a null result.
                        handler.dispatchSuccessAndFinished(null);
                    }
                }

            });
        }
    }

    public void removeListener(Object listener)
    {
        // Unlike in addListener, exceptions from unregister are not caught here.
        m_dispatcher.unregister(listener);
    }

}//end class
