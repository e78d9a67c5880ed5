package com.taltalia.everyday.manage.jiaheng.api;

import android.content.Context;
import android.content.pm.PackageManager;

import com.taltalia.everyday.manage.jiaheng.R;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.a_2;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import a.a.a.a.e.c.d;
import a.a.a.a.e.c.e;
import a.a.a.a.e.c.i;
import a.a.a.a.e.d.g;

public class ApiClient extends a_2 {
    public static String baseUrl = "https://api.example";

    private static ApiClient secureInstance = null;
    private static ApiClient plainInstance = null;
    private static PersistentCookieStore cookieStore;
    private ApiClient() { super(); }
    private ApiClient(i params) { super(params); }


    public static ApiClient getSecureInstance(Context context) {
        if (secureInstance == null) {
            KeyStore trustStore = null;
            try {
                trustStore = KeyStore.getInstance("BKS");
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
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

            i params = new i();
            params.a(new e("http", d.a(), 80));
            g socketFactory = null;
            try {
                socketFactory = new g(trustStore);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            }
            params.a(new e("https", socketFactory, 443));

            secureInstance = new ApiClient(params);
            secureInstance.a(3);
            secureInstance.a(SocketTimeoutException.class);
            secureInstance.a(3, 300);
            String versionName = "";
            try {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            secureInstance.a(String.format("EverydayManage %s {%s, %s, %s, android %s}",
                    versionName,
                    android.os.Build.MANUFACTURER,
                    android.os.Build.MODEL,
                    android.os.Build.VERSION.SDK_INT,
                    android.os.Build.VERSION.RELEASE));
            cookieStore = new PersistentCookieStore(context);
            secureInstance.a(cookieStore);
        }
        return secureInstance;
    }

    public static ApiClient getPlainInstance(Context context) {
        if (plainInstance == null) {
            plainInstance = new ApiClient();
            plainInstance.a(3);
            plainInstance.a(SocketTimeoutException.class);
            plainInstance.a(3, 300);
        }
        return plainInstance;
    }

    public void clearCookies() {
        cookieStore.clear();
    }

    public boolean isCookieStoreEmpty(Context context) {
        return cookieStore.getCookies().size() == 0;
    }

}
