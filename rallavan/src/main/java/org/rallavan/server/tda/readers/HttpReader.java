/*
 * Fetches a URL asynchronously and streams the response body into a BytesPresenter chunk by chunk,
 * then sends a null. Each send call builds its own AsyncHttpClient on the Grizzly provider. Its
 * TLS context and hostname verifier defer to the platform defaults and print each check to
 * standard output. ForwardResponseToTDA holds both the presenter and the client, so it can send
 * the end marker and close the client when the exchange finishes or fails. send returns without
 * waiting, and the caller learns of completion only through that null.
 */
package org.rallavan.server.tda.readers;

import com.ning.http.client.AsyncHandler;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.FluentCaseInsensitiveStringsMap;
import com.ning.http.client.HttpResponseBodyPart;
import com.ning.http.client.HttpResponseHeaders;
import com.ning.http.client.HttpResponseStatus;
import com.ning.http.client.providers.grizzly.GrizzlyAsyncHttpProvider;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.rallavan.server.tda.BytesPresenter;

public class HttpReader {
	/**
	 * Bridges the client's callbacks to a presenter: each body part becomes one present call. A
	 * null follows when the exchange ends, so a presenter such as StringAssembler knows to hand on
	 * its text.
	 */
	public static final class ForwardResponseToTDA implements AsyncHandler<Void> {
		private final BytesPresenter h;
		/**
		 * The handler owns this client and closes it, one client per request.
		 */
		private final AsyncHttpClient cli;

		public ForwardResponseToTDA(BytesPresenter h, AsyncHttpClient cli) {
			this.h = h;
			this.cli = cli;
		}

		@Override
		public STATE onStatusReceived(HttpResponseStatus status) throws Exception {
			// Any status but 200 aborts with no body; onCompleted then sends the end marker and closes the client.
			if (status.getStatusCode() != 200) {
				return AsyncHandler.STATE.ABORT;
			}
			return AsyncHandler.STATE.CONTINUE;
		}

		@Override
		public STATE onHeadersReceived(HttpResponseHeaders headers) throws Exception {
			// Headers are ignored, so only the status and the body decide what the presenter sees.
			return AsyncHandler.STATE.CONTINUE;
		}

		@Override
		public STATE onBodyPartReceived(HttpResponseBodyPart part) throws Exception {
			// Chunk boundaries need not fall on character or JSON boundaries, which is why
			// downstream assembly waits for the null.
			h.present(part.getBodyPartBytes());
			return AsyncHandler.STATE.CONTINUE;
		}

		@Override
		public Void onCompleted() throws Exception {
			// The end marker goes out before the client is closed.
			h.present(null);
			this.cli.close();
			return null;
		}

		@Override
		public void onThrowable(Throwable t) {
			// The failure is only printed, and the presenter then receives the same null end
			// marker as after a normal finish.
			t.printStackTrace();
			// As for a failed status: the end marker with no more body, then close.
			try {
				h.present(null);
			} catch (Exception ex) {
				// If the presenter throws on the end marker, that is printed and the client is
				// still closed.
				ex.printStackTrace();
			}
			this.cli.close();
		}
	}

	/**
	 * GET variant: it returns once the request is handed to the client, and the response arrives
	 * later through ForwardResponseToTDA.
	 */
	public static void send(String url, final BytesPresenter h) throws Exception {
		AsyncHttpClient cli = new AsyncHttpClient(new GrizzlyAsyncHttpProvider(
					new AsyncHttpClientConfig.Builder()
						.setHostnameVerifier(createHostnameVerifier())
						.setSSLContext(createSslContext())
						.build()));
		cli.prepareGet(url).execute(new ForwardResponseToTDA(h, cli));		
	}

	/**
	 * POST variant: it sets the given headers and encodes the body with the platform default
	 * charset, since getBytes gets none; body must not be null.
	 */
	public static void send(String url, FluentCaseInsensitiveStringsMap headers, String body, final BytesPresenter h) throws Exception {
		AsyncHttpClient cli = new AsyncHttpClient(new GrizzlyAsyncHttpProvider(
				new AsyncHttpClientConfig.Builder()
					.setHostnameVerifier(createHostnameVerifier())
					.setSSLContext(createSslContext())
					.build()));
		cli.preparePost(url).setHeaders(headers).setBody(body.getBytes()).execute(new ForwardResponseToTDA(h, cli));
	}

	private static SSLContext createSslContext() throws Exception {
		// certificate checks are delegated to the platform's default trust store
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory load the platform's default trust material.
		tmf.init((KeyStore) null);
		X509TrustManager found = null;
		// If the factory returns more than one X509TrustManager, the last one is kept.
		for (TrustManager t : tmf.getTrustManagers())
			if (t instanceof X509TrustManager)
				found = (X509TrustManager) t;
		final X509TrustManager platform = found;

		// Wraps the platform manager so each check is printed to standard output before the
		// platform makes the same decision.
		X509TrustManager tm = new X509TrustManager() {

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType)
					throws CertificateException {
				System.out.println("checking client " + authType);
				platform.checkClientTrusted(chain, authType);
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType)
					throws CertificateException {
				System.out.println("checking server " + authType);
				platform.checkServerTrusted(chain, authType);
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				System.out.println("returning accepted issuers");
				return platform.getAcceptedIssuers();
			}
			
		};

		SSLContext ctx = SSLContext.getInstance("TLS");
		// No key managers are given, so this context offers no client certificate, and the null
		// SecureRandom selects the default source.
		ctx.init(null, new TrustManager[] { tm }, null);
		return ctx;
	}

	private static HostnameVerifier createHostnameVerifier() {
		// The default HttpsURLConnection verifier is captured once, when this verifier is built.
		final HostnameVerifier platform = HttpsURLConnection.getDefaultHostnameVerifier();
		return new HostnameVerifier() {
			
			@Override
			public boolean verify(String hostname, SSLSession session) {
				// The host name is printed, and the platform verifier's answer is returned
				// unchanged.
				System.out.println("verifying " + hostname);
				return platform.verify(hostname, session);
			}
		};
	}

}
