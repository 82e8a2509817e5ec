package net.allavan.app.core.capture;

public final class R {
    private R() {
    }
}
