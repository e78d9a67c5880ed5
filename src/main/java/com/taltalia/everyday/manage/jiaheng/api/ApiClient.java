/*
 * Builds and caches two AsyncHttpClient singletons. The secure one checks HTTPS connections
 * against a BKS trust store bundled as a raw resource; the plain one uses the library's defaults.
 * The secure one also sends a user agent describing the app version and device, and it keeps
 * cookies in a PersistentCookieStore that clearCookies and isCookieStoreEmpty read. Each getter
 * creates its instance on the first call and returns that same object afterwards, ignoring later
 * context arguments.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import android.content.Context;
import android.content.pm.PackageManager;

import com.taltalia.everyday.manage.jiaheng.R;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

public class ApiClient extends AsyncHttpClient {
    public static String baseUrl = "https://api.example";

    /**
     * Kept in static fields so every caller shares one client and its settings.
     */
    private static ApiClient secureInstance = null;
    private static ApiClient plainInstance = null;
    /**
     * Set only when the secure instance is built, so clearCookies and isCookieStoreEmpty depend on
     * getSecureInstance having run first.
     */
    private static PersistentCookieStore cookieStore;
    private ApiClient() { super(); }
    /**
     * Lets the secure client replace the default scheme registry with one that carries the
     * trust-store socket factory.
     */
    private ApiClient(SchemeRegistry schemeRegistry) { super(schemeRegistry); }


    public static ApiClient getSecureInstance(Context context) {
        if (secureInstance == null) {
            KeyStore trustStore = null;
            try {
                // BKS is the Bouncy Castle keystore type, which Android supports.
                trustStore = KeyStore.getInstance("BKS");
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
            // Reads the trust store from the app's raw resources; load then fills trustStore with
            // the certificates it holds.
            InputStream in = context.getResources().openRawResource(R.raw.mytruststore);
            try {
                trustStore.load(in, "TRUSTSTORE_PASSWORD".toCharArray());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            }

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            // Plain HTTP stays registered on port 80 next to HTTPS on 443, so both kinds of URL
            // work with this client.
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            SSLSocketFactory socketFactory = null;
            try {
                // An SSLSocketFactory built from a trust store accepts only server certificates
                // that chain to the certificates in that store.
                socketFactory = new SSLSocketFactory(trustStore);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            }
            schemeRegistry.register(new Scheme("https", socketFactory, 443));

            secureInstance = new ApiClient(schemeRegistry);
            // At most 3 requests run at once. A socket timeout counts as retryable, and each
            // request is tried again up to 3 times with a 300 ms pause between tries.
            secureInstance.setMaxConnections(3);
            secureInstance.allowRetryExceptionClass(SocketTimeoutException.class);
            secureInstance.setMaxRetriesAndTimeout(3, 300);
            // Stays empty if the package lookup fails, so the user agent is still built.
            String versionName = "";
            try {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // For example, version 2.1 on an API 28 device running Android 9 gives "EverydayManage
            // 2.1 {maker, model, 28, android 9}".
            secureInstance.setUserAgent(String.format("EverydayManage %s {%s, %s, %s, android %s}",
                    versionName,
                    android.os.Build.MANUFACTURER,
                    android.os.Build.MODEL,
                    android.os.Build.VERSION.SDK_INT,
                    android.os.Build.VERSION.RELEASE));
            // Cookies from responses are saved by the store and sent on later requests, even after
            // the app restarts.
            cookieStore = new PersistentCookieStore(context);
            secureInstance.setCookieStore(cookieStore);
        }
        return secureInstance;
    }

    public static ApiClient getPlainInstance(Context context) {
        if (plainInstance == null) {
            // Built with the library's default scheme registry, so it gets none of the bundled
            // trust store, user agent or cookie store that the secure instance has; only the
            // connection and retry limits match.
            plainInstance = new ApiClient();
            plainInstance.setMaxConnections(3);
            plainInstance.allowRetryExceptionClass(SocketTimeoutException.class);
            plainInstance.setMaxRetriesAndTimeout(3, 300);
        }
        return plainInstance;
    }

    // Each request keeps its connection in a context of its own; cookies and the rest come from the
    // shared one, its parent.
    @Override
    protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
        return super.sendRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
    }

    /**
     * Empties the shared store, so later requests from the secure client carry no cookies until a
     * response sets new ones.
     */
    public void clearCookies() {
        cookieStore.clear();
    }

    /**
     * True when the shared store holds no cookies at all.
     */
    public boolean isCookieStoreEmpty(Context context) {
        return cookieStore.getCookies().size() == 0;
    }

}
