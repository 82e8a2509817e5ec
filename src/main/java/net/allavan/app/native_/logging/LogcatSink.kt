/*
 * Writes each event to logcat under one prefix tag, mapping levels to Android priorities and
 * bracketing the event's own tag.
 */
package net.allavan.app.native_.logging

import android.util.Log

class LogcatSink(
    private val prefix: String = "allavan",
    private val emit: (Int, String, String) -> Unit = { lvl, tag, msg -> Log.println(lvl, tag, msg) },
) : LogSink {
    override fun write(event: LogEvent) {
        val lvl = when (event.level) {
            LogLevel.TRACE -> Log.VERBOSE
            LogLevel.DEBUG -> Log.DEBUG
            LogLevel.INFO  -> Log.INFO
            LogLevel.WARN  -> Log.WARN
            LogLevel.ERROR -> Log.ERROR
        }
        // Fields append as space-separated key=value, e.g. tag net, message up, id=7 logs "[net]
        // up id=7".
        val tail = if (event.fields.isEmpty()) "" else
            " " + event.fields.entries.joinToString(" ") { (k, v) -> "$k=$v" }
        emit(lvl, prefix, "[${event.tag}] ${event.message}$tail")
    }
}
