package com.valdano.android.aspen.utils;

import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.StringDef;
import android.text.TextUtils;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs GET and POST requests on a shared background pool and reports each result through a
 * NetworkClientCallback. The pool, cookie store and timeout are static, so every instance shares
 * them.
 */
public class NetworkClient {


    @Retention(RetentionPolicy.SOURCE)
    @StringDef({DELETE, GET, HEAD, OPTIONS, POST, PUT, TRACE})
    private @interface HttpMethod {
    }

    // HTTP Methods
    private static final String DELETE = "DELETE";
    private static final String GET = "GET";
    private static final String HEAD = "HEAD";
    private static final String OPTIONS = "OPTIONS";
    private static final String POST = "POST";
    private static final String PUT = "PUT";
    private static final String TRACE = "TRACE";

    // HTTP Headers
    private static final String HEADER_ACCEPT_CHARSET = "Accept-Charset";
    private static final String HEADER_COOKIE = "Cookie";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_SET_COOKIE = "Set-Cookie";
    private static final String HEADER_USER_AGENT = "User-Agent";

    // HTTP Property
    private static final String SYS_PROP_MAX_CONNECTIONS = "http.maxConnections";


    // Default Values
    private static final String USER_AGENT = "AndroidCvpPlayer(Linux; U; Android " + Build.VERSION.RELEASE + "; en-us)";
    private static final String CHARSET_UTF8 = "UTF-8";
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final int DEFAULT_SOCKET_BUFFER_SIZE = 8192;
    // max connection default to 10
    private static final int DEFAULT_MAX_CONNECTIONS = 10;
    public static final int DEFAULT_SOCKET_TIMEOUT = 20 * 1000;
    // time in milli seconds
    private static final int RETRY_SLEEP_TIME_MILLIS = 1500;

    private static int socketTimeout = DEFAULT_SOCKET_TIMEOUT;
    private static HashSet<Class<?>> exceptionWhitelist = new HashSet<>();

    /**
     * Used for both connect and read timeouts on connections opened after this call. The default
     * is 20 000 ms.
     */
    public static void setSocketTimeout(int mSec) {
        socketTimeout = mSec;
    }

    public static int getSocketTimeout() {
        return socketTimeout;
    }

    static {
        exceptionWhitelist.add(SocketTimeoutException.class);
        exceptionWhitelist.add(UnknownHostException.class);
        exceptionWhitelist.add(SocketException.class);
    }

    /**
     * A cached pool has no thread limit, so each concurrent request may get its own thread.
     */
    private static ThreadPoolExecutor threadPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();

    private static CookieManager javaCookieManager = new CookieManager();


    /**
     * No-args constructor.
     */
    public NetworkClient() {
        // This JVM-wide system property is set again each time an instance is created.
        System.setProperty(SYS_PROP_MAX_CONNECTIONS, Integer.toString(DEFAULT_MAX_CONNECTIONS));
    }

    /**
     * Perform a HTTP GET request without any parameters.
     *
     * @param url             the URL to send the request to.
     * @param responseHandler the response handler instance that should handle the response.
     */
    public void get(String url, NetworkClientCallback responseHandler) {
        get(url, null, responseHandler);
    }

    /**
     * Perform a HTTP GET request with the given query parameters.
     *
     * @param url             the URL to send the request to.
     * @param params          the query parameters to append to the URL, may be null.
     * @param responseHandler the response handler instance that should handle the response.
     */
    public void get(String url, Map<String, String> params, NetworkClientCallback responseHandler) {
        // An invalid URL reports failure synchronously on the caller's thread. Otherwise the
        // callback later runs on a pool thread.
        if (URLUtil.isNetworkUrl(url)) {
            try {
                threadPool.submit(new AsyncHurlRequest(new URL(getUrlWithQueryString(url, params)), GET, null, responseHandler, false));
            } catch (MalformedURLException | UnsupportedEncodingException e) {
                responseHandler.onFailure(e, "get failed");
            }
        } else {
            responseHandler.onFailure(new InvalidParameterException("get url is not a valid network url"), "get failed");
        }
    }

    /**
     * Perform a HTTP POST request.
     *
     * @param url             the URL to send the request to.
     * @param strToPost       the JSON string to send.
     * @param responseHandler the response handler instance that should handle the response.
     */
    public void post(String url, String strToPost, NetworkClientCallback responseHandler) {
        post(url, strToPost, responseHandler, false);
    }

    /**
     * Perform a HTTP POST request.
     *
     * @param url             the URL to send the request to.
     * @param strToPost       the JSON string to send.
     * @param responseHandler the response handler instance that should handle the response.
     * @param persistCookies  true to store cookies in the WebKit cookie manager, false to keep them in memory.
     */
    public void post(String url, String strToPost, NetworkClientCallback responseHandler, boolean persistCookies) {
        if (URLUtil.isNetworkUrl(url)) {
            try {
                threadPool.submit(new AsyncHurlRequest(new URL(url), POST, strToPost, responseHandler, persistCookies));
            } catch (MalformedURLException e) {
                responseHandler.onFailure(e, "post failed");
            }
        } else {
            responseHandler.onFailure(new InvalidParameterException("post url is not a valid network url"), "post failed");
        }
    }

    /**
     * Returns a URL String composed of the url, followed by "?" and then parameters formatted as "param_name=param_value".
     *
     * @param url    - the url of the request to adjust.
     * @param params - the parameters/arguments of the given URL in a Map.
     * @return the url with the encoded query string appended, or the url unchanged if there are no parameters.
     * @throws UnsupportedEncodingException if UTF-8 encoding is not supported.
     */
    protected String getUrlWithQueryString(String url, Map<String, String> params) throws UnsupportedEncodingException {
        // For example, {"a b":"c&d"} becomes url?a+b=c%26d. Keys and values are form-encoded, and
        // pairs follow the map's iteration order.
        if (params != null && !params.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("&");
                }
                stringBuilder.append(URLEncoder.encode(entry.getKey(), CHARSET_UTF8));
                stringBuilder.append("=");
                stringBuilder.append(URLEncoder.encode(entry.getValue(), CHARSET_UTF8));
            }
            url += "?" + stringBuilder.toString();
        }
        return url;
    }

    private class AsyncHurlRequest implements Runnable {
        private final URL url;
        private final String method;
        private final String requestBody;
        private final NetworkClientCallback responseHandler;
        private boolean persistCookies = false;
        private HttpURLConnection hurlConnection;
        private int responseCode = -1;
        private String responseMessage = null;
        private String responseBody = null;

        public AsyncHurlRequest(URL url, String method, String requestBody, NetworkClientCallback responseHandler, boolean persistCookies) {
            this.url = url;
            this.method = method;
            this.requestBody = requestBody;
            this.responseHandler = responseHandler;
            this.persistCookies = persistCookies;
        }

        /**
         * Only an exception whose exact class is in exceptionWhitelist gets one retry, after a 1.5
         * s pause. The class must match exactly, so a subclass of SocketException fails at once.
         * After the retry nothing more is attempted, and the second failure is the one reported.
         */
        @Override
        public void run() {
            boolean result = false;
            try {
                makeRequest();
                result = true;
            } catch (Exception e) {
                if (exceptionWhitelist.contains(e.getClass())) {
                    try {
                        // retry after a sleep of roughly 1.5 secs
                        SystemClock.sleep(RETRY_SLEEP_TIME_MILLIS);
                        makeRequest();
                        result = true;
                    } catch (Exception e1) {
                        if (responseHandler != null) {
                            responseHandler.onFailure(new RuntimeException(url.toString(), e1), null);
                        }
                    }
                } else {
                    if (responseHandler != null) {
                        responseHandler.onFailure(new RuntimeException(url.toString(), e), null);
                    }
                }
            }
            // If the thread was interrupted, makeRequest returns normally and leaves responseBody
            // null. The request then counts as done, but sendResult calls neither callback.
            if (result) {
                sendResult();
            }
        }

        /**
         * 204 counts as success here. The body read for it is normally an empty string, so
         * onSuccess receives "".
         */
        private boolean isResponseOk() {
            return responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_ACCEPTED ||
                    responseCode == HttpURLConnection.HTTP_NO_CONTENT;
        }

        /**
         * Nothing is reported when responseBody is null. A non-2xx response still goes to
         * onFailure, with the status line and URL in the exception and the body as the string.
         */
        private void sendResult() {
            // send result
            if (responseBody != null && responseHandler != null) {
                if (isResponseOk()) {
                    responseHandler.onSuccess(responseBody);
                } else {
                    responseHandler.onFailure(new IOException(responseCode + ":" + responseMessage + "-" + url.toString()), responseBody);
                }
            }
        }

        /**
         * Get the cookies from the response headers and store them via CookieManager.
         * Store cookies using android.webkit.CookieManager or java.net.CookieManager.
         */
        private void storeCookies() {
            // Cookies are stored only from 200, 201, 202 or 204 responses. Set-Cookie on any other
            // status is dropped.
            if (!isResponseOk()) {
                return;
            }

            Map<String, List<String>> headers = hurlConnection.getHeaderFields();
            List<String> cookiesHeader = headers.get(HEADER_SET_COOKIE);
            if (cookiesHeader == null || cookiesHeader.isEmpty()) {
                return;
            }

            // Persisted cookies are keyed by host only. In-memory cookies go to the static
            // java.net.CookieManager and last only for the process.
            if (persistCookies) {
                android.webkit.CookieManager webkitCookieManager = android.webkit.CookieManager.getInstance();
                for (String cookie : cookiesHeader) {
                    webkitCookieManager.setCookie(url.getHost(), cookie);
                }
                // flush() exists from Lollipop on. Earlier releases need CookieSyncManager to
                // write cookies to storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    android.webkit.CookieManager.getInstance().flush();
                } else {
                    CookieSyncManager.getInstance().sync();
                }
            } else {
                try {
                    javaCookieManager.put(url.toURI(), Collections.singletonMap(HEADER_SET_COOKIE, cookiesHeader));
                } catch (IOException | URISyntaxException e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * Retrieve the cookies from storage and pass them to the request headers.
         * cookies were previously set using storeCookies
         */
        private void retrieveCookies() {
            if (persistCookies) {
                String cookies = android.webkit.CookieManager.getInstance().getCookie(url.getHost());
                if (!isEmptyOrNull(cookies)) {
                    hurlConnection.setRequestProperty(HEADER_COOKIE, cookies);
                }
            } else {
                try {
                    List<HttpCookie> cookies = javaCookieManager.getCookieStore().get(url.toURI());
                    if (!cookies.isEmpty()) {
                        hurlConnection.setRequestProperty(HEADER_COOKIE, TextUtils.join("; ", cookies));
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }

        private void open() throws IOException {
            hurlConnection = (HttpURLConnection) url.openConnection();
            hurlConnection.setConnectTimeout(socketTimeout);
            hurlConnection.setReadTimeout(socketTimeout);
            hurlConnection.setInstanceFollowRedirects(true);

            hurlConnection.setRequestMethod(method);
            hurlConnection.setDoInput(true);
            hurlConnection.setRequestProperty(HEADER_ACCEPT_CHARSET, CHARSET_UTF8);
            hurlConnection.addRequestProperty(HEADER_USER_AGENT, USER_AGENT);

            // Cookies are set as request properties here, before getOutputStream below. Once the
            // connection has started, HttpURLConnection rejects new request properties.
            retrieveCookies();

            // A POST with a null or empty body sends no body and no Content-Type header.
            if (POST.equals(method) && !isEmptyOrNull(requestBody)) {
                hurlConnection.setDoOutput(true);
                hurlConnection.addRequestProperty(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON);

                ByteBuffer byteBuffer = Charset.forName(CHARSET_UTF8).newEncoder().encode(CharBuffer.wrap(requestBody));
                // The length must be the encoded byte count, not the character count. For example,
                // "é" is 1 char but 2 UTF-8 bytes. A wrong length breaks fixed-length streaming.
                hurlConnection.setFixedLengthStreamingMode(byteBuffer.limit());
                BufferedOutputStream wr = new BufferedOutputStream(hurlConnection.getOutputStream());

                // The encoder's backing array can be larger than the data, so only bytes up to
                // limit() are written.
                wr.write(byteBuffer.array(), 0, byteBuffer.limit());
                wr.close();

            }
        }

        private void connect() throws IOException {
            hurlConnection.connect();

            responseCode = hurlConnection.getResponseCode();
            // -1 means the reply was not valid HTTP. Plain IOException is not whitelisted, so this
            // fails without a retry.
            if (responseCode == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            } else {
                responseMessage = hurlConnection.getResponseMessage();
            }
        }

        private void readResponse() throws IOException {
            storeCookies();

            InputStream in;
            // For codes of 400 or more the body comes from the error stream. When that stream is
            // null, the input stream is used instead, and for an error code this raises an
            // IOException that ends in onFailure.
            if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                in = hurlConnection.getInputStream();
            } else {
                in = hurlConnection.getErrorStream();
                if (in == null) {
                    in = hurlConnection.getInputStream();
                }
            }

            in = new BufferedInputStream(in);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte[] buffer = new byte[DEFAULT_SOCKET_BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                baos.write(buffer, 0, n);
            }

            // The body is always decoded as UTF-8, whatever charset the server declares.
            responseBody = baos.toString(CHARSET_UTF8);

            try {
                // close the stream
                in.close();
                baos.close();

            } catch (IOException e) {

            }

        }

        private void close() {
            if (hurlConnection != null) {
                hurlConnection.disconnect();
            }
        }

        private void makeRequest() throws IOException {
            // An interrupt before or after connecting skips the read, leaving responseBody null so
            // no callback runs.
            if (!Thread.currentThread().isInterrupted()) {
                switch (method) {
                    case GET:
                    case POST:
                        try {
                            open();
                            connect();
                            if (!Thread.currentThread().isInterrupted()) {
                                readResponse();
                            }
                        } finally {
                            // Disconnect runs on success and on every exception, so a retry always
                            // opens a fresh connection.
                            close();
                        }
                        break;
                    // Only GET and POST are executed. Any other method fails through onFailure.
                    default:
                        throw new UnsupportedOperationException("Unsupported Request Method:" + method);
                }
            }
        }
    }

    /**
     * Is string empty/null or not
     *
     * @param string the string to be checked.
     * @return true if the string is empty or null, false otherwise.
     */
    public static boolean isEmptyOrNull(String string) {
        return string == null || "".equals(string);
    }

}
