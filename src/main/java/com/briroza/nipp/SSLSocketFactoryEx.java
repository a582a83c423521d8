/*
 * Creates TLS sockets whose trust manager runs no checks and lists no accepted issuers, so any
 * server certificate chain is accepted during the handshake. Both createSocket overrides use the
 * SSLContext built in the constructor, so the truststore handed to the parent plays no part in
 * these sockets.
 */
package com.briroza.nipp;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * 接受服务器证书的 SSLSocketFactory
 */
public class SSLSocketFactoryEx extends SSLSocketFactory {
	/**
	 * SSLContext.getInstance throws a checked exception in a field initializer, which is why the
	 * constructor must declare throws Exception; init below must run before any createSocket call.
	 */
	private SSLContext sslContext = SSLContext.getInstance("TLS");

	public SSLSocketFactoryEx(KeyStore truststore) throws Exception {
		super(truststore);
		TrustManager tm = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		sslContext.init(null, new TrustManager[] { tm }, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
}
