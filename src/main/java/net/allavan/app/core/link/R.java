package net.allavan.app.core.link;

public final class R {
    private R() {
    }
}
