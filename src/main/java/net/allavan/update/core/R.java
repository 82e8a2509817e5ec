package net.allavan.update.core;

public final class R {
    private R() {
    }
}
