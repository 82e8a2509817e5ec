package net.allavan.app.core.common;

public final class R {
    private R() {
    }
}
