/*
 * Sends one request through the Apache HTTP client and returns the response body as a string only
 * for a 2xx status, or null otherwise. executeRequest builds a fresh client on each call. It picks
 * GET when there is no message data and a compressed POST when there is. It adds encoding and
 * cookie headers from the static state in HttpConstants, and records send times into the caller's
 * TimeSyncInfo. Subclasses supply handleInvalidBeacon, which runs on a 404 before null is
 * returned; the execution, missing-entity and read failures handled here also return null instead
 * of throwing.
 */
package com.dynatrace.android.agent.comm;

import android.net.http.AndroidHttpClient;

import com.dynatrace.android.agent.AdkSettings;
import com.dynatrace.android.agent.Global;
import com.dynatrace.android.agent.util.Utility;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class ApacheCommHandler {

    private static final String TAG = Global.LOG_PREFIX + ApacheCommHandler.class.getSimpleName();


    /**
     * The __tsNow__ placeholder is filled in here, just before the body is built, so the timestamp
     * reflects send time rather than when the message was assembled. A compressed entity is tried
     * first; if that throws IOException, a plain StringEntity of the same text is used. getBytes
     * uses the platform default charset.
     */
    private HttpPost generatePostRequest(String url, String messageData) throws UnsupportedEncodingException {
        if (Global.DEBUG) {
            Utility.zlogD(TAG, String.format("aPOST url[%s] data[%s]", url, messageData));
        }
        HttpPost method = new HttpPost(url);
        HttpEntity entity = null;
        // String.replace substitutes every occurrence, so "a=__tsNow__&b=__tsNow__" gets the same
        // millisecond value in both places.
        String newmessageData = messageData.replace("__tsNow__", String.valueOf(System.currentTimeMillis()));
        try {
            entity = AndroidHttpClient.getCompressedEntity(newmessageData.getBytes(), AdkSettings.getInstance().getContext().getContentResolver());
        } catch (IOException e) {
            if (Global.DEBUG)
                Utility.zlogD(TAG, e.getMessage(), e);
            entity = new StringEntity(newmessageData);
        }
        method.setEntity(entity);
        return method;
    }


    /**
     * timeOut is in seconds and applies to both connecting and socket reads. Returns the body
     * text, or null on any handled failure. agentTimeSyncInfo may be null when no timing is
     * wanted.
     */
    protected String executeRequest(String url, String messageData, TimeSyncInfo agentTimeSyncInfo, int timeOut) {

        HttpParams params = new BasicHttpParams();
        // For example, timeOut 30 gives 30000 ms. Values above 2147483 overflow the int product.
        HttpConnectionParams.setConnectionTimeout(params, timeOut * 1000); //in ms
        HttpConnectionParams.setSoTimeout(params, timeOut * 1000); //in ms
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(
                new Scheme("http", SSLSocketFactory.getSocketFactory(), 80));
        DefaultHttpClient client;
        // With the shared HTTPS flag set, port 443 uses SimpleSSLSocketFactory, built from the
        // shared key managers and key store with the any-cert flag passed through. The custom
        // registry only reaches the client through the thread-safe connection manager. Otherwise
        // the client is built from the timeout params alone.
        if (HttpConstants.bGHttps) {
            SimpleSSLSocketFactory secureFactory = new SimpleSSLSocketFactory(HttpConstants.keyMgrs, HttpConstants.keyStore, HttpConstants.bGHttpsAnyCert);
            schemeRegistry.register(new Scheme("https", secureFactory, 443));
            ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
            client = new DefaultHttpClient(cm, params);
        } else {
            client = new DefaultHttpClient(params);
        }
        HttpResponse response;
        try {
            HttpUriRequest request = null;
            // A null messageData selects GET. Any non-null value, even an empty string, becomes a
            // POST body.
            if (messageData == null) {
                if (Global.DEBUG) {
                    Utility.zlogD(TAG, String.format("Send %dbytes ... %s", url.length(), url));
                }
                request = new HttpGet(url);
            } else {
                request = generatePostRequest(url, messageData);
            }
            // Encoding
            request.setHeader("Accept-Encoding", "identity, gzip");

            // Cookie
            if (HttpConstants.CookieString != null) {
                request.setHeader("Cookie", HttpConstants.CookieString);
            }

            // for beacon with timestamp being sent, take t1 time at start of send
            if (agentTimeSyncInfo != null) {
                agentTimeSyncInfo.t1 = getSystemTime();
            }

            response = client.execute(request);


            // for beacon with timestamp being sent, take t2 time immediately after send
            if (agentTimeSyncInfo != null) {
                // t2 minus t1 spans the whole execute call. For example, t1 = 1000 and t2 = 1250
                // means a 250 ms exchange up to the response headers.
                agentTimeSyncInfo.t2 = getSystemTime();
            }


        } catch (Exception e) {
            // Any exception from building or executing the request, timeouts included, ends here
            // with null. t2 is then left unset.
            if (Global.DEBUG) {
                Utility.zlogE(TAG, e.getMessage(), e);
            }
            return null;
        }

        // HTTP Body
        StatusLine status = response.getStatusLine();
        HttpEntity entity = response.getEntity();
        if (Global.DEBUG) {
            Utility.zlogD(TAG, String.format("Response code: %s msg: %s", status.getStatusCode(), status.getReasonPhrase()));
        }
        // A response without an entity gives null whatever its status code.
        if (entity == null) {
            if (Global.DEBUG) {
                Utility.zlogD(TAG, "Empty response entity, HTTP error occurred");
            }
            return null;
        }

        BufferedInputStream bStream = null;
        try {
            // The whole, possibly gunzipped, body is read into memory and decoded with the default
            // charset before the status is judged.
            bStream = new BufferedInputStream(AndroidHttpClient.getUngzippedContent(entity));
            final String result = new String(Utility.readStream(bStream));
            int code = status.getStatusCode();
            // The range is inclusive: 200 and 299 count as success, 199 and 300 do not, so a 301
            // body is discarded.
            boolean success = code >= 200 && code <= 299;

            // A 404 still reads the body, then calls the hook, and the method returns null because
            // 404 is outside the success range.
            if (code == 404) {
                handleInvalidBeacon();
            }

            if (Global.DEBUG) {
                Utility.zlogD(TAG, String.format("Result: %s Success: %b", result, success));
            }

            return (success ? result : null);
        } catch (IOException e) {
            if (Global.DEBUG)
                Utility.zlogE(TAG, e.getMessage(), e);
            return null;
        } finally {
            // A failure while closing is only logged, so a result already computed is still
            // returned.
            if (bStream != null) {
                try {
                    bStream.close();
                } catch (IOException e) {
                    if (Global.DEBUG)
                        Utility.zlogE(TAG, e.getMessage(), e);
                }
            }
        }
    }


    /**
     * Uses wall-clock time, so t1 and t2 can be skewed if the device clock is changed between
     * them.
     */
    public static long getSystemTime() {
        return System.currentTimeMillis();
    }

    /**
     * Called by executeRequest on the requesting thread when a response with a body has status
     * 404.
     */
    protected abstract void handleInvalidBeacon();


}
