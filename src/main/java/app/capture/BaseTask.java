/*
 * Base for the network tasks. The constructor builds TLS contexts from two bundled keystore
 * resources and initialises prefs and the URL builder. postJson then POSTs a JSON body to the base
 * URL for the stored API key, using the console context. applySsl installs that context's socket
 * factory on HTTPS connections, or the default factory when the context is null.
 */
package app.capture;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import pro.userx.R;

public class BaseTask {

    protected final Context context;
    protected SSLContext consoleSslContext;
    protected SSLContext cloudSslContext;

    /**
     * All setup runs in the constructor, so each task instance loads both keystores again.
     */
    public BaseTask(Context context) {
        this.context = context;
        initConsoleSsl();
        initCloudSsl();

        UserXPrefs.init(context);
        pro.userx.UrlBuilder.init(context);
    }

    /**
     * Skipped once getTime2 (server time when available, else the wall clock) passes the fixed
     * cutoff, which leaves cloudSslContext null. Otherwise the raw resource is loaded as a
     * default-type keystore with a null password. A trust manager is built from it and a TLS
     * context is created with no key managers. Failures are logged and the field stays null; the
     * stream is closed in finally.
     */
    private void initCloudSsl() {
        if (TimeUtils.getTime2() > 1639180800000L) {
            return;
        }

        InputStream is = null;
        try {
            is = context.getResources().openRawResource(R.raw.api_cloud);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(is, null);

            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            cloudSslContext = SSLContext.getInstance("TLS");
            cloudSslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        } catch (Exception e) {
            Logger.logErrorAlways("BaseTask", "Unable to init api_cloud ssl", e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works the same way as initCloudSsl with the console resource. This context is the one
     * postJson applies.
     */
    private void initConsoleSsl() {
        if (TimeUtils.getTime2() > 1639180800000L) {
            return;
        }

        InputStream is = null;
        try {
            is = context.getResources().openRawResource(R.raw.api_console);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(is, null);

            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            consoleSslContext = SSLContext.getInstance("TLS");
            consoleSslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        } catch (Exception e) {
            Logger.logErrorAlways("BaseTask", "Unable to init api_console ssl", e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the JSON body to the api call on the server for the stored key, with the headers every
     * such call sends, and returns the connection for reading the answer.
     */
    protected HttpURLConnection postJson(String call, String body) throws IOException {
        // The call is appended to the base URL as given, for example "api/getConfigs".
        URL url = new URL(pro.userx.UrlBuilder.buildBaseUrl(UserXPrefs.getApiKey()) + call);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // HttpsURLConnection accepts a socket factory only before the connection is made, so this
        // must come before connect().
        applySsl(urlConnection, consoleSslContext);
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.setRequestProperty("Accept", "application/json");
        urlConnection.setRequestProperty("Api-Key", UserXPrefs.getApiKey());
        // Every request carries this fixed SDK version header.
        urlConnection.setRequestProperty("Sdk-Version", String.valueOf(223));
        urlConnection.setDoOutput(true);
        urlConnection.setRequestProperty("Connection", "Close");
        urlConnection.setDoInput(true);

        // After connecting, the body is written and the stream closed. The caller reads the
        // answer, for example with getResponseCode, and IOExceptions reach the caller.
        urlConnection.connect();

        DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
        // The request body is encoded as UTF-8, sent as JSON per Content-Type.
        wr.write(body.getBytes("UTF-8"));
        wr.flush();
        wr.close();
        return urlConnection;
    }

    /**
     * HTTPS connections get the given context's factory, or the default one when it is null. Plain
     * HTTP connections are left unchanged and only logged.
     */
    protected void applySsl(HttpURLConnection urlConnection, SSLContext sslContext) {
        if (urlConnection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) urlConnection;
            SSLSocketFactory sslSocketFactory;
            if (sslContext == null) {
                Logger.logWarning("BaseTask", "SSLContext is null! Using default SSL socket factory");
                sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
            } else {
                Logger.logWarning("BaseTask", "Initialized secured SSL socket factory");
                sslSocketFactory = sslContext.getSocketFactory();
            }
            httpsURLConnection.setSSLSocketFactory(sslSocketFactory);
        } else {
            Logger.logWarning("BaseTask", "Using http connection!");
        }
    }
}
