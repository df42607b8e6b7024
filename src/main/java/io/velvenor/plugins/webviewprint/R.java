package io.velvenor.plugins.webviewprint;

public final class R {
    private R() {
    }
}
