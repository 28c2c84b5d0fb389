/*
 * Sets up TLS trust for HttpsURLConnection or OkHttpClient.Builder objects in two modes, and
 * checks WebView SSL errors. ignoreSsl installs a trust manager that accepts a server only when
 * the Base64 form of its first certificate's public key equals RSA_PUBLIC_KEY, and sets a hostname
 * verifier that returns true. ignoreSslForExtranet installs a trust manager that defers to the
 * platform's default trust store and leaves hostname verification unchanged. handleSslError
 * applies the same key comparison to the certificate in a WebView error and lets the page load
 * when the keys match. No state is shared apart from the constant key.
 */
package tech.belnevex.core.utils;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.webkit.SslErrorHandler;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import madp.okhttp3.OkHttpClient;

public class SslUtils {
    private static final String TAG = "SslUtils";
    
    /**
     * Base64 text, with no line breaks, of the encoded key that certificates are compared against.
     * It must use the same form that getEncoded() produces after Base64.NO_WRAP, or no comparison
     * can match.
     */
    public static final String RSA_PUBLIC_KEY = "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEA1SvYZbP7V6VNYMEu2tpyEYny+jyVhsOmbHzTIhh2PWU64ZR85rDTOdmDFHPrvO04MoxYPLi+ZH+FmtYKprFDB6+6zxH91RswFtJJlRWe4zmSWENvB+c4J5w6Ss7e1KH2IvJl8PL+OhO6fta5P4iSqqTiBnr8mikUJJD8xehm9/GjeNJAs0SlrWJnrfgFvhkyKIBal/hTaRAIq6nySKutHx7781lBM4d2Po+MZPqeL4V0Gs1ur4aDCDt1QAjNZL83EoKHTDwEeUz6YyFCsQmgRDill9SosyqXVHYSl62AZKdP3pMk2hFgp4OrpmQHGsUAQXRJC5qYh4UOI4zLciLyNDlAGO2yo3iN5VjtF2R84nJ4LIP5jc/veq4Dx1hGIlXUoLHnvQj/a7+VXx2pTmvviqAF3Hx1XJYeKCK0b30gzudAVVyxns6BGWUYPSkrgQ4VlFWAIBHCKWXKVfswH33lgD6SxPU+crnGtvVwZsM4934wy+pPpZQH/vtlU5YxcrPqeYl+nTcISSX/DMEZmbeW1c7gfrXJP+Lo8hBscbPwhqWO++VTvuIDEcrUeTdyepCeLLZdpZtsfuD+Zqw5qL/KKtCt62UilvKd8i01Rn2tnF93wwrJ10SLDactCPHlFI0e8ZSSSzoPe2IxViCGPrmbd+VMIXDrg/11KS8QuXOpuhECAwEAAQ==";

    /**
     * 固定网络请求证书
     *
     * @param o HttpsURLConnection 或者 OkHttpClient.Builder
     * @throws Exception
     */
    private static void applyPinnedSsl(Object o) throws Exception {
        // The same instance goes into the SSLContext and to OkHttp's builder, because OkHttp takes
        // the trust manager together with the socket factory.
        final X509TrustManager xtm = new PinnedTrustManager();
        TrustManager[] trustManagers = new TrustManager[]{xtm};
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Passing null key managers means no client certificate is offered.
        sslContext.init(null, trustManagers, new SecureRandom());
        // Only the setter calls are caught here, so failures from getInstance or init above reach
        // the caller. An object of neither type is left unchanged and raises no error.
        try {
            if (o instanceof HttpsURLConnection) {
                ((HttpsURLConnection) o).setSSLSocketFactory(sslContext.getSocketFactory());
            } else if (o instanceof OkHttpClient.Builder) {
                ((OkHttpClient.Builder) o).sslSocketFactory(sslContext.getSocketFactory(), xtm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides trust from the public key of the first certificate in the chain.
     */
    static class PinnedTrustManager implements TrustManager,X509TrustManager {
        public PinnedTrustManager(){

        }
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Returns an empty array, so no acceptable issuers are advertised.
            return new X509Certificate[0];
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            Log.i(TAG, "checkServerTrusted: devlog 信任所有Server chain = " + chain + ", authType = " + authType);
            // Encodes the key the same way RSA_PUBLIC_KEY was encoded, so equal strings mean the
            // exact same key.
            String pem = Base64.encodeToString(((RSAPublicKey) chain[0].getPublicKey()).getEncoded(), Base64.NO_WRAP);
            if (!RSA_PUBLIC_KEY.equals(pem)) {
                // Throwing here aborts the handshake.
                throw new CertificateException("通讯异常,证书不合法");
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        }
    }

    /**
     * https请求使用系统默认证书校验
     *
     * @param o HttpsURLConnection 或者 OkHttpClient.Builder
     * @throws Exception
     */
    private static void applySystemSsl(Object o) throws Exception {
        // Follows the same steps as applyPinnedSsl, but uses a trust manager backed by the
        // platform store.
        final X509TrustManager xtm = new SystemTrustManager();
        TrustManager[] trustManagers = new TrustManager[]{xtm};
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagers, new SecureRandom());
        try {
            if (o instanceof HttpsURLConnection) {
                ((HttpsURLConnection) o).setSSLSocketFactory(sslContext.getSocketFactory());
            } else if (o instanceof OkHttpClient.Builder) {
                ((OkHttpClient.Builder) o).sslSocketFactory(sslContext.getSocketFactory(), xtm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the platform's default X509TrustManager. It is created on first use and then reused by
     * all three methods.
     */
    static class SystemTrustManager implements TrustManager,X509TrustManager {
        private X509TrustManager delegate;

        public SystemTrustManager(){

        }

        /**
         * Synchronized so that concurrent handshakes create the delegate at most once. If the
         * lookup throws, delegate stays null and the next call tries again.
         */
        private synchronized X509TrustManager delegate() throws CertificateException {
            if (delegate == null) {
                delegate = platformTrustManager();
            }
            return delegate;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            try {
                return delegate().getAcceptedIssuers();
            } catch (CertificateException e) {
                // The interface method cannot throw CertificateException, so it reports no
                // accepted issuers when no platform manager can be found.
                return new X509Certificate[0];
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate().checkServerTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate().checkClientTrusted(chain, authType);
        }
    }

    /**
     * Initializing the factory with a null KeyStore loads the system's default trusted CAs. The
     * method returns the first X509TrustManager among the results.
     */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            // Wraps the failure so that callers, including checkServerTrusted, receive a
            // CertificateException.
            throw new CertificateException(e);
        }
        throw new CertificateException("No X509TrustManager available");
    }

    /**
     * 使用固定证书校验，并忽略主机名校验
     *
     * @param o HttpsURLConnection 或者 OkHttpClient.Builder
     * @throws Exception
     */
    public static void ignoreSsl(Object o) throws Exception {
        Log.d(TAG, "ignoreSsl: object = " + o);
        // Accepts every hostname, so the key match in PinnedTrustManager is the check that
        // remains.
        final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                return true;
            }
        };
        // 固定证书
        applyPinnedSsl(o);
        // Runs after applyPinnedSsl, so an exception thrown there skips setting the verifier.
        if (o instanceof HttpsURLConnection) {
            ((HttpsURLConnection) o).setHostnameVerifier(hostnameVerifier);
        } else if (o instanceof OkHttpClient.Builder) {
            ((OkHttpClient.Builder) o).hostnameVerifier(hostnameVerifier);
        }
    }

    /**
     * 外网https请求使用系统默认证书及主机名校验
     *
     * @param o HttpsURLConnection 或者 OkHttpClient.Builder
     * @throws Exception
     */
    public static void ignoreSslForExtranet(Object o) throws Exception {
        Log.d(TAG, "ignoreSslForExtranet: object = " + o);
        // 系统默认证书校验，主机名校验保持默认
        applySystemSsl(o);
    }

    /**
     * 证书公钥与固定公钥一致时继续加载
     */
    public static boolean handleSslError(SslErrorHandler handler, SslError error) {
        // saveState puts the certificate into a Bundle. The DER bytes are read from its
        // "x509-certificate" entry and parsed again to get the public key. If either is null, the
        // method returns false.
        Bundle bundle = SslCertificate.saveState(error.getCertificate());
        if (bundle == null){
            return false;
        }
        byte[] bytes = bundle.getByteArray("x509-certificate");
        if (bytes == null){
            return false;
        }
        try {
            PublicKey publicKey = CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(bytes)).getPublicKey();
            // Uses the same Base64 key comparison as PinnedTrustManager.
            if (!RSA_PUBLIC_KEY.equals(Base64.encodeToString(((RSAPublicKey) publicKey).getEncoded(), Base64.NO_WRAP))) {
                return false;
            }
            // Proceeds only when the keys match, and returns true to show the error was handled.
            // On a mismatch or a parse failure it returns false without calling the handler, so
            // the caller must decide what to do.
            handler.proceed();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
