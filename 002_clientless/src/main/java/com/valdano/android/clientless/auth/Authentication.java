package com.valdano.android.clientless.auth;

import android.content.Context;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.otto.Subscribe;
import com.valdano.android.clientless.adobe.pass.config.AdobePassConfig;
import com.valdano.android.clientless.adobe.pass.data.AuthNToken;
import com.valdano.android.clientless.adobe.pass.data.MediaToken;
import com.valdano.android.clientless.adobe.pass.data.RegToken;
import com.valdano.android.clientless.adobe.pass.events.AuthNChangedEvent;
import com.valdano.android.clientless.adobe.pass.managers.regcode.AdobePassManager;
import com.valdano.android.clientless.adobe.pass.services.exceptions.ServiceException;
import com.valdano.android.clientless.data.AsyncDataHandler;
import com.valdano.android.clientless.providers.data.Provider;
import com.valdano.android.clientless.providers.data.ProviderManifest;
import com.valdano.android.clientless.providers.services.GetProviderManifestService;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This class is the main entry point for Auth plugin.
 * <p>
 * Most commands are expecting asynchronous callback functions reference,
 * and will notify caller of their completion status via the callback functions.
 * <p>
 * All the methods are runtime checked against logical flow of Auth plugin
 * the method is expected to be called at;
 * otherwise an error code and description is returned.
 * <p>
 * Synchronous actions return error immediately,
 * while asynchronous ones pass the an error via the callback
 * function's onFailed method.
 *
 */
public class Authentication {

    /** @ignore */
    public static final String VERSION = "1.3.0.0";

    /** @ignore */
    private static final String TAG = "AUTH_Authentication";

    /**
     * An unrecoverable error occurred because auth is not configured before calling a plugin api.
     */
    public static final int ERROR_CODE_INVALID_AUTH_INSTANCE = 1;

    /**
     * An unrecoverable error occurred because the listener passed into the plugin api, ex. logout, was null.
     */
    public static final int ERROR_CODE_INVALID_LISTENER = 2;

    /**
     * An unrecoverable error occurred because the plugin api, ex. configure, was invoked out of order.
     */
    public static final int ERROR_CODE_INVALID_AUTHSTATE = 3;

    /**
     * Error description for "Invalid Auth Instance"
     */
    public final String ERROR_DESC_INVALID_AUTH_INSTANCE = "Invalid Auth Instance";

    /**
     * Error description for "Not a valid Listener"
     */
    public final String ERROR_DESC_INVALID_LISTENER = "Not a valid Listener";

    /**
     * Error description for "Cannot perform the action, wrong auth state"
     */
    public final String ERROR_DESC_INVALID_AUTHSTATE = "Cannot perform the action, wrong auth state";

    /** @ignore */
    protected static volatile Authentication mAuthentication;

    /** @ignore */
    protected AdobePassManager mAuthMgr = new AdobePassManager(new OkHttpClient());

    /** @ignore */
    protected AdobePassConfig mAuthConfig;

    /** @ignore */
    protected ProviderManifest mProviderManifest;

    /**
     * Static, so every caller of getInstance() shares one state object.
     */
    protected static AuthState mAuthState = new AuthState();

    /** @ignore */
    private AuthAspenLogger authAspenLogger;

    /**
     * Returns the shared instance, creating it on first use.
     */
    public static Authentication getInstance()
    {
        // The state is set to UNINITIALIZED only when the instance is first created. Later calls
        // return the existing instance with its state unchanged.
        if( mAuthentication == null )
        {
            synchronized( Authentication.class )
            {
                if( mAuthentication == null )
                {
                    Log.v(TAG, "version: " + VERSION);
                    mAuthentication = new Authentication();
                    mAuthState.setInitState(AuthState.INIT_STATE.UNINITIALIZED);
                }
            }
        }

        return mAuthentication;
    }

    /**
     * Holds an error code and description.
     *
     */
    public class Error {
        /**
         * Integer code to identify the error.
         */
        int errorCode;

        /**
         * String description of the error.
         */
        String errorDescription;

        /**
         * Creates an instance of Error type.
         *
         * @param errorCode the error code to assign
         * @param errorDescr the error description to assign
         *
         */
        public Error(int errorCode, String errorDescr) {
            this.errorCode = errorCode;
            this.errorDescription = errorDescr;
        }

        /**
         * Accessor for error code value.
         *
         * @return error code
         *
         */
        public int getErrorCode() {
            return this.errorCode;
        }

        /**
         * Accessor for error description.
         *
         * @return error description
         *
         */
        public String getDescription() {
            return this.errorDescription;
        }
    }

    /**
     * Retrieves the current status
     * (initial, waiting for authentication, authenticated, waiting for deauthentication, ...) of the authorization flow
     *
     * @see AuthState
     */
    public AuthState retrieveStatus() {
        return mAuthState;
    }

    /**
     * Loads core configuration values used by the plugin.
     *
     * @param authConfig the AdobePassConfig object to use
     *
     * @return non-null if there was an error
     */
    public Error configure(Context context, AdobePassConfig authConfig) {
        Error error = null;

        // This registration comes before the state check, so it runs even when configure returns
        // an error.
        mAuthMgr.addListener(this);

        // make sure the state is correct for this action
        if (!mAuthState.canInit()) {
            error = new Error(Authentication.ERROR_CODE_INVALID_AUTHSTATE, ERROR_DESC_INVALID_AUTHSTATE);
        }
        else {
            // state is correct, set to the new state
            mAuthState.setInitState(AuthState.INIT_STATE.INITIALIZED);
            authAspenLogger = AuthAspenLogger.getInstance();
            authAspenLogger.initialize(context, authConfig.propertyName);

            mAuthMgr.configure(authConfig);
            mAuthConfig = authConfig;
        }

        return error;
    }

    /**
     * Loads dynamic configuration values used by the plugin.
     *
     * @param p_handler the AsyncDataHandler object to use for passing error or success back to caller
     */
    public void getMvpdConfig(final AsyncDataHandler p_handler) {
        // mAuthConfig must be set, through configure or setAuthConfig, before this is called; it
        // is read here without a null check.
        GetProviderManifestService getMvpdsService = new GetProviderManifestService(new OkHttpClient());
        getMvpdsService.setURL(mAuthConfig.mvpdConfigUrl);

        Log.d(TAG, "[getMvpdConfig]" );
        if (authAspenLogger != null) {
            Map<String, Object> params = getAspenArguments();
            params.put("url", mAuthConfig.mvpdConfigUrl);
            authAspenLogger.postAspenEventItem("mvpdConfigLoadAttempt", params);
        }

        getMvpdsService.get(mAuthConfig.deviceType, mAuthConfig.osID, mAuthConfig.propertyName, new AsyncDataHandler() {
            @Override
            public void onSucceeded(Object p_response) {
                Log.d(TAG, "[getMvpdConfig] success:" + p_response );

                // The cached manifest comes from this handler's data field, while p_response is
                // what gets forwarded to the caller.
                mProviderManifest = (ProviderManifest) this.data;

                if (authAspenLogger != null) {
                    Map<String, Object> params = getAspenArguments();
                    params.put("url", mAuthConfig.mvpdConfigUrl);
                    authAspenLogger.postAspenEventItem("mvpdConfigLoadSuccess", params);
                }

                p_handler.onSucceeded(p_response);
            }

            @Override
            public void onFailed(Throwable p_error) {
                Log.d(TAG, "[getMvpdConfig] failed:" + p_error );

                if (authAspenLogger != null) {
                    Map<String, Object> params = getAspenArguments();
                    params.put("url", mAuthConfig.mvpdConfigUrl);
                    authAspenLogger.postAspenEventItem("mvpdConfigLoadFailure", params);
                }

                // A failed load clears the manifest. checkAuthNStatus then treats an unknown
                // provider as still initializing instead of logging out.
                mProviderManifest = null;
                p_handler.onFailed(p_error);
            }
        });
    }

    /** @ignore */
    public Provider getSelectedProvider() {
        // This is null unless the manager reports an authenticated session and a manifest has
        // loaded.
        if (mAuthMgr.isAuthenticated() && mProviderManifest != null) {
            return mProviderManifest.getProviderByID(mAuthMgr.getAuthNToken().mvpd);
        } else {
            return null;
        }
    }

    /**
     * Returns last cached value of selected provider’s MVPD ID.
     *
     * @return mvpd id or null if not set
     */
    public String getMvpd() {
        Provider selectedProvider = getSelectedProvider();
        return selectedProvider != null ? selectedProvider.getMVPD() : null;
    }

    /** @ignore */
    public void addListener(Object p_value) {
        mAuthMgr.addListener(p_value);
    }

    public AuthNToken getAuthNToken() {
        return mAuthMgr.getAuthNToken();
    }

    /**
     * Forces checking with provider to determine authentication state, updates authenticated property accordingly.
     *
     * @param p_handler AsyncDataHandler when request is completed; a handler for getting AuthNToken, or null if authentication failed.
     *
     */
    public void checkAuthNStatus(final AsyncDataHandler p_handler) {
        Log.d(TAG, "[checkAuthNStatus]");

        checkAuthNStatus(p_handler, false);
    }

    private void checkAuthNStatus(final AsyncDataHandler p_handler, boolean p_poll) {
        mAuthMgr.getAuthN(new AsyncDataHandler() {
            @Override
            public void onFailed(Throwable p_error) {
                mAuthState.setAuthenticationState(AuthState.AUTHN_STATE.UNAUTHENTICATED);
                p_handler.onFailed(p_error);
            }

            @Override
            public void onSucceeded(Object p_response) {
                boolean shouldLogout = false;
                String msg = null;

                // check if selected provider is in dark phase. logout if it is.

                //1. If provider found, log out when it is in dark phase.
                //2. Else (provider not found)
                //  -If no mvpd config, we're still initializing so do not log out
                //  -Elif mvpd config, log out because the provider is not in it

                Provider provider = getSelectedProvider();
                // A listed provider logs out only in its dark phase. An unlisted provider logs out
                // only once a manifest is present.
                if (provider != null) {
                    //if in dark phase, log out.
                    if (provider.isInDarkPhase) {
                        shouldLogout = true;
                        msg = "Provider is in dark phase. Logging out!";
                    }
                } else if (mProviderManifest != null) {
                    //provider not in mvpd config. Log out.
                    shouldLogout = true;
                    msg = "Provider is not in mvpdconfig. Logging out!";
                }

                if (shouldLogout) {
                    Log.d(TAG, msg);
                    // LOGGINGOUT is set before logout() is called, and the caller receives
                    // onFailed carrying the reason.
                    mAuthState.setAuthenticationState(AuthState.AUTHN_STATE.LOGGINGOUT);
                    mAuthMgr.logout();
                    p_handler.onFailed(new Exception(msg));
                } else {
                    mAuthState.setAuthenticationState(AuthState.AUTHN_STATE.AUTHENTICATED);
                    p_handler.onSucceeded(p_response);
                }
            }
        }, p_poll);
    }

    /**
     * Polls provider at a predetermined interval to determine authentication state.
     *
     * @param p_handler AsyncDataHandler when request is completed; a handler for getting AuthNToken, or null if authentication failed or polling was cancelled.
     *
     */
    public Error startAuthNPoll(final AsyncDataHandler p_handler) {
        Log.d(TAG, "[startAuth]");

        Error error = null;

        // The checks run in order and the first failure wins. A null handler on an unconfigured
        // instance therefore reports ERROR_CODE_INVALID_AUTH_INSTANCE.
        if (mAuthConfig == null) {
            error = new Error(
                    Authentication.ERROR_CODE_INVALID_AUTH_INSTANCE,
                    ERROR_DESC_INVALID_AUTH_INSTANCE);
        } else if (p_handler == null) {
            error = new Error(
                    Authentication.ERROR_CODE_INVALID_LISTENER,
                    ERROR_DESC_INVALID_LISTENER);
        } else if (!mAuthState.canAuthenticate()) {
            error = new Error(
                    Authentication.ERROR_CODE_INVALID_AUTHSTATE,
                    ERROR_DESC_INVALID_AUTHSTATE);
        } else {
            // AUTHENTICATING is set before the check starts. The callback then replaces it with
            // AUTHENTICATED, UNAUTHENTICATED or LOGGINGOUT.
            mAuthState.setAuthenticationState(AuthState.AUTHN_STATE.AUTHENTICATING);
            checkAuthNStatus(p_handler, true);
        }

        return error;
    }

    /**
     * Stops polling provider for authentication state changes.
     */
    public Error stopAuthNPoll() {
        Log.d(TAG, "[stopAuthNPoll]");

        Error error = null;

        if (mAuthConfig == null) {
            error = new Error(
                    Authentication.ERROR_CODE_INVALID_AUTH_INSTANCE,
                    ERROR_DESC_INVALID_AUTH_INSTANCE);
        } else {
             // This is the same manager call checkAuthN() makes, but with false. No auth state
             // check is done here.
             mAuthMgr.checkAuthN(false);
        }

        return error;
    }

    /**
     * Gets a registration code from Adobe.
     *
     * @param p_handler AsyncDataHandler when request is completed; a handler for getting a RegToken object, or null if reg code cannot be generated.
     */
    public Error getRegistrationCode(final AsyncDataHandler p_handler) {
        Log.d(TAG, "[getRegistrationCode]");

        Error error = null;

        if (mAuthConfig == null) {
            error = new Error(
                    Authentication.ERROR_CODE_INVALID_AUTH_INSTANCE,
                    ERROR_DESC_INVALID_AUTH_INSTANCE);
        } else {
            mAuthMgr.getRegCode(new AsyncDataHandler() {
                @Override
                public void onSucceeded(Object p_response) {
                    if (authAspenLogger != null) {
                        Map<String, Object> params = new HashMap<String, Object>();
                        // The success response is cast to RegToken, so the manager must deliver
                        // that type.
                        params.put("regCode", ((RegToken) p_response).code);
                        authAspenLogger.postAspenEventItem("regcodeGenerated", params);
                    }

                    p_handler.onSucceeded(p_response);
                }

                @Override
                public void onFailed(Throwable p_error) {
                    p_handler.onFailed(p_error);
                }
            });
        }

        return error;
    }

    /**
     * Checks if user has logged in with provider and uses the MVPD id to make an Adobe getAuthentication call.
     * If successful, AuthNToken is cached by the plugin.
     */
    public Error checkAuthN() {
        Log.d(TAG, "[checkAuthN]");

        Error error = null;

        // check to see if we're in the correct state
        if (mAuthConfig == null) {
            error = new Error(
                    Authentication.ERROR_CODE_INVALID_AUTH_INSTANCE,
                    ERROR_DESC_INVALID_AUTH_INSTANCE);
        } else if (!mAuthState.canAuthenticate()) {
            error = new Error(
                    Authentication.ERROR_CODE_INVALID_AUTHSTATE,
                    ERROR_DESC_INVALID_AUTHSTATE);
        } else {
            mAuthMgr.checkAuthN(true);
        }

        return error;
    }

    /**
     * Convenience method for calling getMediaToken() and then fetching a token from the token service.
     * The onSucceeded method will be dispatched with url containing hdnts query parameter ("hdnts" + "=" + goldbergToken).
     *
     * @param p_videoUrl the URL string to tokenize
     * @param p_resource resource string is defined by the authorized resources in adobe registration (ie: TNT/TBS/etc.)
     * @param p_handler AsyncDataHandler when request is completed; a handler for getting dynamic url, or null if fails to give goldberg token.
     */

    public Error getTokenizedUrl(String p_videoUrl, String p_resource, final AsyncDataHandler p_handler) {
        Log.d(TAG, "[getTokenizedUrl] url:" + p_videoUrl + "; resource:" + p_resource);

        // The video URL is passed along to getTurnerToken, which builds the token path and the
        // final URL from it on its own thread.
        return getMediaToken(p_resource, p_handler, true, p_videoUrl);
    }

    /**
     * Gets media token from provider if user is authorized.
     *
     * @param p_resource resource string is defined by the authorized resources in adobe registration (ie: TNT/TBS/etc.)
     * @param p_handler AsyncDataHandler when request is completed; a handler for getting a MediaToken object, or null if the user is not authorized.
     */
    public Error getMediaToken(final String p_resource, final AsyncDataHandler p_handler) {
        Log.d(TAG, "[getMediaToken] resource:" + p_resource);

        return getMediaToken(p_resource, p_handler, false, null);
    }

    private Error getMediaToken(final String p_resource, final AsyncDataHandler p_handler, final boolean p_makeTokenCall, final String p_urlToTokenize) {
        Log.d(TAG, "[getMediaToken] and make token call: " + p_makeTokenCall);

        Error error = null;

        // check to see if we're in the correct state
        if (mAuthConfig == null) {
            error = new Error(
                    Authentication.ERROR_CODE_INVALID_AUTH_INSTANCE,
                    ERROR_DESC_INVALID_AUTH_INSTANCE);
        } else if (!mAuthState.canAuthorize()) {
            error = new Error(
                    Authentication.ERROR_CODE_INVALID_AUTHSTATE,
                    ERROR_DESC_INVALID_AUTHSTATE);
        } else {

            if (authAspenLogger != null) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("resource", p_resource);
                authAspenLogger.postAspenEventItem("authorizationAttempt", params);
            }
            mAuthMgr.getMediaToken(p_resource, new AsyncDataHandler() {
                @Override
                public void onFailed(Throwable p_error) {
                    Log.d(TAG, "[getMediaToken] failed " + p_error.toString());

                    if (authAspenLogger != null) {
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("resource", p_resource);
                        // Errors that are not ServiceException are reported with an empty code
                        // string.
                        params.put("errorCode", p_error instanceof ServiceException ? Integer.toString(((ServiceException) p_error).getCode()) : "");
                        params.put("errorDescription", p_error.getMessage());
                        authAspenLogger.postAspenEventItem("authorizationFailure", params);
                    }

                    p_handler.onFailed(p_error);
                }

                @Override
                public void onSucceeded(Object p_response) {
                    Log.d(TAG, "[getMediaToken] success");

                    if (authAspenLogger != null) {
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("resource", p_resource);
                        authAspenLogger.postAspenEventItem("authorizationSuccess", params);
                    }

                    if (p_makeTokenCall) {
                        // get Goldberg token
                        getTurnerToken(((MediaToken)p_response).serializedToken, p_resource, p_urlToTokenize, p_handler);
                    } else {
                        p_handler.onSucceeded(p_response);
                    }
                }
            });
        }

        return error;
    }

    private void getTurnerToken(final String token, final String resourceId, final String urlToTokenize, final AsyncDataHandler handler) {
        // The token request blocks on URL.openStream(), so it runs on its own thread. Android does
        // not allow network calls on the main thread. Results leave this thread through
        // dispatchSuccessAndFinished and dispatchErrorAndFinished, not through onSucceeded or
        // onFailed.
        new Thread() {
            // The initializer runs on the calling thread when the Thread subclass is built, before
            // start(), so the mvpd is read at request time. A null mvpd becomes "" so the query
            // never carries the text "null".
            String mvpdid = getAuthNToken().mvpd==null?"":getAuthNToken().mvpd;

            public void run(){
                Log.v(TAG, "[getTurnerToken]");

                String eToken = token;

                try {
                    // "UTF-8" is a charset every JVM must support, so this catch does not fire in
                    // practice. If it did, the unencoded token would be sent.
                    eToken = URLEncoder.encode(eToken, "UTF-8");
                } catch (UnsupportedEncodingException ignored) {}

                XPath xpath = XPathFactory.newInstance().newXPath();

                try {
                    // build final URL for token service
                    String tokenUrl = mAuthConfig.tokenServiceUrl;
                    tokenUrl += (tokenUrl.contains("?")?"&":"?") + "accessToken=" + eToken + "&accessTokenType=Adobe&path=" + getPathForToken(urlToTokenize) + "&mvpd=" + mvpdid;
                    // Only the configured base URL is logged here; the assembled URL also carries
                    // the access token.
                    Log.v(TAG, "[getTurnerToken] tokenUrl="+mAuthConfig.tokenServiceUrl);

                    if (authAspenLogger != null) {
                        Map<String, Object> params = getAspenArguments();
                        params.put("tokenServiceUrl", mAuthConfig.tokenServiceUrl);
                        params.put("accessToken", eToken);
                        params.put("mvpdId", mvpdid);
                        authAspenLogger.postAspenEventItem("akamaiTokenRequest", params);
                    }

                    // execute url and get response
                    InputStream in = new URL(tokenUrl).openStream();
                    NodeList list;
                    try {
                        list = (NodeList) xpath.evaluate(
                                "auth",
                                new InputSource(in),
                                XPathConstants.NODESET);
                    } finally {
                        in.close();
                    }

                    Element authNode;
                    if( list != null  && (authNode=(Element)list.item(0))!=null)
                    {
                        // XPath's string value of an empty node-set is "", so a response without a
                        // token element counts as a failure and falls to the error branch.
                        String turnerToken = xpath.evaluate("token", authNode);

                        // A token that is empty or only whitespace is treated as a failure.
                        if (turnerToken != null && !turnerToken.trim().equals(""))
                        {
                            onAkamaiTokenResponse(true, turnerToken, "", "");

                            Log.v(TAG, "[getTurnerToken] success; resourceId=" + resourceId);
                            String urlWithToken = urlToTokenize + (urlToTokenize.contains("?")?"&":"?") + "hdnts=" + turnerToken;
                            handler.dispatchSuccessAndFinished( urlWithToken );
                        }
                        else{
                            String errCode = xpath.evaluate("error/code", authNode);
                            String errMsg = xpath.evaluate("error/msg", authNode);
                            Log.v(TAG, "[getTurnerToken] failed errCode=" + errCode + "; errMsg=" + errMsg );
                            // The message has the form "<thread class name>:<code>:<msg>". A
                            // missing error/code or error/msg element evaluates to "".
                            handler.dispatchErrorAndFinished( new Exception(this.getClass().getName() + ":" + errCode + ":" + errMsg) );

                            // On failure the handler is dispatched before the response event is
                            // logged. On success the event is logged first.
                            onAkamaiTokenResponse(false, "", "ASTShi0001", errCode + "|" + errMsg);
                        }
                    }
                    else {
                        // A response without an auth element fails through the catch below.
                        throw new Exception("no auth element in the token response");
                    }

                } catch (Exception e) {
                    Log.d(TAG, "[getTurnerToken] request failed: " + e.toString());
                    // Any exception, from building the URL, the network call or XML parsing, ends
                    // up here and produces a single error dispatch.
                    handler.dispatchErrorAndFinished( new Exception(this.getClass().getName() + ":" + e.toString()) );

                    onAkamaiTokenResponse(false, "", "ASTShi0001", e.toString());
                }
            }
        }.start();
    }


    private String getPathForToken(String p_withPathUrl) {
        String pathForToken = "";

        if( p_withPathUrl != null)
        {
            String pathUrl = p_withPathUrl.substring(0, p_withPathUrl.lastIndexOf('/')+1);

            if( pathUrl.toLowerCase(Locale.US).startsWith("http://") || pathUrl.toLowerCase(Locale.US).startsWith("https://") )
            {
                try	{
                    // If the URL cannot be parsed, the exception is swallowed and the full prefix,
                    // scheme and host included, is used as the path.
                    URL url = new URL(pathUrl);
                    pathUrl = url.getPath();
                } catch (Exception e) { }
            }
            pathForToken = pathUrl + "*" ;
        }

        Log.d(TAG, "[getPathForToken] generated path:"+ pathForToken);
        return pathForToken;
    }



    /**
     * Logs the user out with the provider.
     *
     * @param p_handler AsyncDataHandler when request is completed; a handler for successful logout if polling was cancelled.
     *
     */
    public Error logout(final AsyncDataHandler p_handler) {
        Log.v(TAG, "[logout]");

        Error error = null;

        // The handler is checked first. logout does not check mAuthConfig, only that the state is
        // authenticated.
        if( p_handler == null ) {
            error = new Error(
                    Authentication.ERROR_CODE_INVALID_LISTENER,
                    ERROR_DESC_INVALID_LISTENER);
        } else if (!mAuthState.isAuthenticated()) {
            error = new Error(
                    Authentication.ERROR_CODE_INVALID_AUTHSTATE,
                    ERROR_DESC_INVALID_AUTHSTATE);
        } else {
            mAuthState.setAuthenticationState(AuthState.AUTHN_STATE.LOGGINGOUT);
            // The state stays LOGGINGOUT until an AuthNChangedEvent or updateAuthState sets it
            // again.
            mAuthMgr.logout(p_handler);
        }
        return error;
    }

    public void updateAuthState(boolean authenticated) {
        if (authenticated) {
            mAuthState.setAuthenticationState(AuthState.AUTHN_STATE.AUTHENTICATED);
        } else {
            mAuthState.setAuthenticationState(AuthState.AUTHN_STATE.UNAUTHENTICATED);
        }
    }

    /**
     * @ignore
     * @param p_event
     */
    @Subscribe
    public void onAuthStateChanged(AuthNChangedEvent p_event) {
        // This mirrors updateAuthState. The event's flag maps straight to AUTHENTICATED or
        // UNAUTHENTICATED.
        Log.d(TAG, "[onAuthStateChanged] authenticated:"+p_event.authenticated);
        if (p_event.authenticated) {
            mAuthState.setAuthenticationState(AuthState.AUTHN_STATE.AUTHENTICATED);
        } else {
            mAuthState.setAuthenticationState(AuthState.AUTHN_STATE.UNAUTHENTICATED);
        }
    }

    /**
     * A new map is returned on each call, so callers can add keys freely. mAuthConfig must not be
     * null.
     */
    private Map<String, Object> getAspenArguments() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        eventParams.put("requestorID", mAuthConfig.requestor);

        return eventParams;
    }

    /**
     * Both token outcomes post the same event name, told apart by the "succeeded" value "true" or
     * "false".
     */
    private void onAkamaiTokenResponse(boolean p_succeeded, String p_token, String p_akamaiErrorCode, String p_akamaiErrorMessage) {
        if (authAspenLogger != null) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("succeeded", Boolean.toString(p_succeeded));
            params.put("token", p_token);
            params.put("errorCode", p_akamaiErrorCode);
            params.put("errorMessage", p_akamaiErrorMessage);
            authAspenLogger.postAspenEventItem("akamaiTokenResponse", params);
        }
    }

    public AdobePassConfig getAuthConfig() {
        return mAuthConfig;
    }

    public void setAuthConfig(AdobePassConfig config) {
        this.mAuthConfig = config;
    }
}
