/*
 * Tagged logging facade: each level method forwards its message and fields, with this instance's
 * tag, to whichever dispatcher is installed process-wide.
 */
package net.allavan.app.native_.logging

class AppLog private constructor(private val tag: String) {
    fun debug(message: String, fields: Map<String, Any?> = emptyMap()) = emit(LogLevel.DEBUG, message, fields)
    fun info(message: String, fields: Map<String, Any?> = emptyMap())  = emit(LogLevel.INFO, message, fields)
    fun warn(message: String, fields: Map<String, Any?> = emptyMap())  = emit(LogLevel.WARN, message, fields)
    fun error(message: String, fields: Map<String, Any?> = emptyMap()) = emit(LogLevel.ERROR, message, fields)

    private fun emit(level: LogLevel, message: String, fields: Map<String, Any?>) {
        // Calls made before LogDispatcher.install do nothing, because shared() returns null until
        // then.
        LogDispatcher.shared()?.log(level, tag, message, fields)
    }

    companion object {
        fun tag(tag: String) = AppLog(tag)
    }
}
