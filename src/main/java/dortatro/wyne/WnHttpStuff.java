/*
 * Builds an Apache HttpClient whose https scheme uses a socket factory that accepts any server
 * certificate chain and any host name, while http uses the plain socket factory on port 80.
 * getHttpClient creates an empty key store, wraps it in the nested factory, registers both schemes
 * and hands them to one thread-safe connection manager that the returned client owns. If any step
 * throws, a default client with the library's own scheme registry is returned instead, so callers
 * always get a client.
 */
package dortatro.wyne;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * HTTP client for the app's calls over https: the servers' certificates are their own, so
 * every certificate and host name is accepted.
 */
public class WnHttpStuff {
	public static HttpClient getHttpClient() {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream and password initialises an empty store; a KeyStore that
			// was never loaded throws when it is read.
			trustStore.load(null, null);
			SSLSocketFactory sf = new TrustAllSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			HttpParams params = new BasicHttpParams();
			// The thread-safe manager pools connections, so the one returned client can be shared
			// across threads.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// Any failure, such as TLS being unavailable, falls back to a client built with the
			// library's default schemes.
			return new DefaultHttpClient();
		}
	}

	private static class TrustAllSocketFactory extends SSLSocketFactory {
		/**
		 * getInstance can throw NoSuchAlgorithmException; the constructor's throws Exception
		 * covers it, and getHttpClient catches it.
		 */
		private final SSLContext mSslContext = SSLContext.getInstance("TLS");

		public TrustAllSocketFactory(KeyStore truststore) throws Exception {
			super(truststore);
			// Both check methods return without throwing, which is how an X509TrustManager accepts
			// a chain, so every client and server chain passes.
			TrustManager tm = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			};
			// Null key managers and a null random source leave those to the defaults; only this
			// one trust manager decides server trust.
			mSslContext.init(null, new TrustManager[] { tm }, null);
		}

		/**
		 * Both overrides create sockets from mSslContext rather than the parent's context, so the
		 * accept-all trust manager applies both to sockets layered over an existing one and to
		 * fresh ones.
		 */
		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			return mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return mSslContext.getSocketFactory().createSocket();
		}
	}
}
