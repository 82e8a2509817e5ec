/*
 * Describes an audio route by port type and name; deviceId defaults to -1.
 */
package net.allavan.app.native_.recording.reliability

data class RouteInfo(
    val portType: String,
    val portName: String,
    val deviceId: Int = -1,
)
