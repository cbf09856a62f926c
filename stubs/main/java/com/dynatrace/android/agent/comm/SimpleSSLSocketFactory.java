// Stand-in for the Dynatrace agent, which no registry serves: TLS sockets with the given key
// managers, trusting any certificate (anyCert) or else the key store (null: the system's).
package com.dynatrace.android.agent.comm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import javax.net.ssl.*;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/** Not a subclass of httpclient's SSLSocketFactory: its constructors differ in android-all. */
public class SimpleSSLSocketFactory implements LayeredSocketFactory {
    private final SSLSocketFactory sockets;
    private final boolean anyCert;

    /** @throws IllegalStateException when TLS cannot be set up */
    public SimpleSSLSocketFactory(KeyManager[] keyMgrs, KeyStore keyStore, boolean anyCert) {
        this.anyCert = anyCert;
        try {
            TrustManager[] trust = null;
            if (anyCert) {
                trust = new TrustManager[] {new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String type) {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String type) {
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }};
            } else if (keyStore != null) {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);
                trust = tmf.getTrustManagers();
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyMgrs, trust, null);
            sockets = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        return sockets.createSocket();
    }

    /** Connects and handshakes the given (or a new) socket in place. */
    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
            HttpParams params) throws IOException {
        SSLSocket ssl = (SSLSocket) (sock != null ? sock : createSocket());
        if (localAddress != null || localPort > 0) {
            ssl.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        }
        ssl.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
        ssl.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        checkHost(ssl).startHandshake();
        return ssl;
    }

    @Override
    public boolean isSecure(Socket sock) {
        return sock instanceof SSLSocket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return checkHost((SSLSocket) sockets.createSocket(socket, host, port, autoClose));
    }

    /** Unless anyCert, the handshake also checks the host name. */
    private SSLSocket checkHost(SSLSocket ssl) {
        if (!anyCert) {
            SSLParameters p = ssl.getSSLParameters();
            p.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(p);
        }
        return ssl;
    }
}
