/*
 * Builds and sends one HTTP request with Apache's DefaultHttpClient, either as a form-encoded POST
 * or as a GET with a query string, from parameters, list parameters and headers gathered through
 * chained setters. Each execute call builds a fresh client, applies the optional user agent, runs
 * the request, copies the client's unexpired cookies into the WebView CookieManager and then shuts
 * the client's connections down. The collected maps are never cleared, so one task can be executed
 * more than once with the same inputs. POST failures come back as a JSON error object, while GET
 * failures come back as an empty string.
 */
package jp.selvonia.hotel2.net;

import android.net.Uri;
import android.net.Uri.Builder;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.HttpsURLConnection;

import jp.selvonia.hotel2.util.LogUtil;
import jp.selvonia.hotel2.util.ServerApiUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpTask {
    private final static String TAG = HttpTask.class.getSimpleName();

    /**
     * Used both to encode the POST form body and as the fallback charset when a GET response
     * declares none.
     */
    private static final String CHAR_SET = HTTP.UTF_8;

    /**
     * executePost puts exception messages under this key, the same key PurchaseHttpResponder
     * checks in server replies.
     */
    private static final String ERROR_KEY = "error";

    private final String uriString;

    /**
     * Each list element becomes its own pair under the shared name, so "id" mapped to ["a", "b"]
     * sends id=a and id=b; adding the same key again replaces the whole list.
     */
    private Map<String, List<String>> arrayParams = new HashMap<String, List<String>>();
    /**
     * One value per name: a repeated addParam replaces the earlier value, and HashMap iteration
     * means pairs are not sent in insertion order.
     */
    private Map<String, String> params = new HashMap<String, String>();
    private Map<String, String> headers = new HashMap<String, String>();

    /**
     * While null, the client keeps its default user agent.
     */
    private String userAgent = null;

    public HttpTask(String uriString) {
        this.uriString = uriString;
    }

    public HttpTask setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public HttpTask addParam(String key, String value) {
        params.put(key, value);
        return this;
    }
    public HttpTask addArrayParam(String key, List<String> listValue) {
        arrayParams.put(key, listValue);
        return this;
    }

    public HttpTask addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    /**
     * Returns null if the client cannot be built, the handler's string on success, or {"error":
     * message} when sending or cookie copying throws.
     */
    public String executePost() {
        LogUtil.d(TAG, "executePost");

        String result = null;
        DefaultHttpClient httpClient = null;

        try {
        	httpClient = createDefaultHttpClient();
        } catch (Exception e) {
            LogUtil.e(TAG, "executePost : " + e.getMessage());
            return result;
        }

        try {
        	if(userAgent != null)
        		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);

            result = httpClient.execute(newHttpPost(), new HttpPostResponseHandler());
            // get cookie and sync
            CookieStore cookieStore = httpClient.getCookieStore();
            // Expired cookies are dropped first, so only live ones reach the WebView
            // CookieManager.
            cookieStore.clearExpired(new Date());
            List<Cookie> cookies = cookieStore.getCookies();
            CookieManager cookieManager = CookieManager.getInstance();
            String cookieString;
            for (Cookie cookie : cookies) {
                // A cookie named sid with value x and domain d becomes "sid=x; domain=d", stored
                // under d as the URL.
                cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
                cookieManager.setCookie(cookie.getDomain(), cookieString);
                // The flush or sync runs once per cookie, not once after the loop, and never runs
                // when there are no cookies.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().flush();
                } else {
                    CookieSyncManager.getInstance().sync();
                }
            }
            LogUtil.d(TAG, "executePost : result=" + result);
        } catch (Exception e) {
            try {
				result = new JSONObject().put(ERROR_KEY, e.getMessage()).toString();
			} catch (JSONException e2) {
				LogUtil.e(TAG, "executePost : " + e.getMessage());
			}
        } finally {
            // The client is used for a single request, and shutting down here releases its pooled
            // connections on every path once the client exists.
            httpClient.getConnectionManager().shutdown();
        }

        return result;
    }
    
    /**
     * Returns "" if the client cannot be built or the request throws. If the exception comes
     * later, while cookies are copied, the body already assigned is returned.
     */
    public String executeGet() {
    	String result = "";
        DefaultHttpClient httpClient;

        try {
        	httpClient = createDefaultHttpClient();
        } catch (Exception e) {
            LogUtil.e(TAG, "executeGet : " + e.getMessage());
            return result;
        }

        try {
        	if(userAgent != null)
        		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);

            result = httpClient.execute(newHttpGet(), new ResponseHandler<String>() {
                @Override
                public String handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
                    String result = "";

                    // A 503 maps to the marker SERVICE_UNAVAILABLE, which VersionCheckAsyncTask
                    // compares against. Other non-200 codes give "". A 200 body is decoded with
                    // the entity's declared charset, or UTF-8 if it declares none.
                    int sc = response.getStatusLine().getStatusCode();
                    if (sc == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                        result = ServerApiUtil.SERVICE_UNAVAILABLE;
                    } else if (sc == HttpStatus.SC_OK) {
                        result = EntityUtils.toString(response.getEntity(), CHAR_SET);
                    } else {
                        LogUtil.e(TAG, "executeGet: http response status code = " + sc);
                    }
                    return result;
                }
            });
            // get cookie and sync
            CookieStore cookieStore = httpClient.getCookieStore();
            cookieStore.clearExpired(new Date());
            List<Cookie> cookies = cookieStore.getCookies();
            CookieManager cookieManager = CookieManager.getInstance();
            String cookieString;
            for (Cookie cookie : cookies) {
                cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
                cookieManager.setCookie(cookie.getDomain(), cookieString);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().flush();
                } else {
                    CookieSyncManager.getInstance().sync();
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.getClass().getName());
            LogUtil.e(TAG, e.getMessage());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return result;
    }

    /**
     * Scalar params go first, then every list element, all into one form body. If the charset is
     * rejected, both the entity and the header loop are skipped, and a bare POST is returned.
     */
    private HttpPost newHttpPost() {
        HttpPost httpPost = new HttpPost(uriString);

        try {
            List<NameValuePair> postParams = new ArrayList<NameValuePair>();
            for (Entry<String, String> entry : params.entrySet())
                postParams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            for (Entry<String, List<String>> arrayEntry : arrayParams.entrySet())
                for (String value : arrayEntry.getValue())
                    postParams.add(new BasicNameValuePair(arrayEntry.getKey(), value));
            
            HttpEntity entity = new UrlEncodedFormEntity(postParams, CHAR_SET);
            httpPost.setEntity(entity);

			for (Entry<String, String> entry : headers.entrySet())
				httpPost.setHeader(entry.getKey(), entry.getValue());

        } catch (UnsupportedEncodingException e) {
            LogUtil.e(TAG, e.getClass().getName());
            LogUtil.e(TAG, e.getMessage());
        }

        return httpPost;
    }
    
    /**
     * buildUpon keeps any query already in uriString, so a URI ending in ?v=1 plus param a=b
     * yields ?v=1&a=b; appendQueryParameter encodes each key and value.
     */
    private HttpGet newHttpGet() {
    	Builder builder = Uri.parse(uriString).buildUpon();
        for (Entry<String, String> entry : params.entrySet())
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        for (Entry<String, List<String>> arrayEntry : arrayParams.entrySet())
            for (String value : arrayEntry.getValue())
                builder.appendQueryParameter(arrayEntry.getKey(), value);

    	HttpGet httpGet = new HttpGet(builder.build().toString());
    	// setHeader replaces any same-named header, matching the one-value-per-name map.
    	for (Entry<String, String> entry : headers.entrySet()) {
    		httpGet.setHeader(entry.getKey(), entry.getValue());
		}
    	
    	return httpGet;
    }

	/**
	 * Any exception thrown while building makes both execute methods give up before sending.
	 */
	private DefaultHttpClient createDefaultHttpClient() throws Exception {
		DefaultHttpClient httpClient = new DefaultHttpClient();

		// Android 4.4 and below: install TLSSocketFactory as the HttpsURLConnection default
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
			TLSSocketFactory sf = new TLSSocketFactory();
			// This default is process-wide for HttpsURLConnection and is set again on every call
			// on these versions.
			HttpsURLConnection.setDefaultSSLSocketFactory(sf);
			// This registers "https" on port 443 with the TLSSocketFactory above, and the same
			// host name check as Apache's default socket factory.
			SSLSocketFactory sslSocketFactory = new SSLSocketFactory(sf, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			// The registration lives in this client's own scheme registry, so it lasts only as
			// long as that one client.
			httpClient.getConnectionManager().getSchemeRegistry()
					.register(new org.apache.http.conn.scheme.Scheme("https", sslSocketFactory, 443));
		}
		return httpClient;
	}
}
