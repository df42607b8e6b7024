/*
 * Authenticator that answers every password request with a user name from the request's clientName
 * and a password from its buildName.
 */
package com.sybedor;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public final class ProxyAuthenticator extends Authenticator {
    public final DownloadRequest credentials;

    public ProxyAuthenticator(DownloadRequest credentials) {
        this.credentials = credentials;
    }

    @Override
    public final PasswordAuthentication getPasswordAuthentication() {
        // Both fields are read on each request, so later changes to them take effect. A null
        // buildName throws here.
        return new PasswordAuthentication(this.credentials.clientName, this.credentials.buildName.toCharArray());
    }
}
