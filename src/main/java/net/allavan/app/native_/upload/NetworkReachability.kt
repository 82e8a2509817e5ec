package net.allavan.app.native_.upload

/** Whether an upload could reach the server now. */
interface NetworkReachability {
    fun isReachable(): Boolean
}
