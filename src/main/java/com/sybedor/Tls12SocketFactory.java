/*
 * Wraps a platform TLS socket factory so that every SSLSocket it creates has TLSv1.2 as its only
 * enabled protocol. The constructor loads the default trust manager, builds a TLS context from it,
 * and keeps that context's factory as the delegate. All socket creation and cipher-suite calls
 * forward to the delegate, and each created socket passes through enableTls12.
 */
package com.sybedor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class Tls12SocketFactory extends SSLSocketFactory {
    public final SSLSocketFactory delegate;
    public TrustManager[] trustManagers;

    public Tls12SocketFactory() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        // Must run before init, because it fills trustManagers.
        this.loadTrustManagers();
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and a null random source
        // selects the default one.
        ctx.init(null, this.trustManagers, null);
        this.delegate = ctx.getSocketFactory();
    }

    public final void loadTrustManagers() throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default certificate store.
        tmf.init((KeyStore)null);
        TrustManager[] trustManagers = tmf.getTrustManagers();
        // Exactly one X509 trust manager is required; anything else throws IllegalStateException
        // and aborts construction.
        if(trustManagers.length == 1 && trustManagers[0] instanceof X509TrustManager) {
            this.trustManagers = trustManagers;
        } else {
            throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
        }
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    @Override
    public final Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTls12(this.delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public final Socket createSocket() throws IOException {
        // Unconnected sockets are restricted too, before any handshake can happen.
        return enableTls12(this.delegate.createSocket());
    }

    @Override
    public final Socket createSocket(String host, int port) throws IOException {
        return enableTls12(this.delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls12(this.delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public final Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls12(this.delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls12(this.delegate.createSocket(address, port, localAddress, localPort));
    }

    public static Socket enableTls12(Socket socket) {
        // Null and non-SSL sockets are returned unchanged.
        if(socket != null && socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket)socket;
            String[] protocols = new String[]{"TLSv1.2"};
            // setEnabledProtocols throws IllegalArgumentException if the socket does not support
            // TLSv1.2.
            sslSocket.setEnabledProtocols(protocols);
        }

        return socket;
    }
}
