/*
 * Holds one log record and serializes it as a single JSON Lines entry: fixed ts, level, tag and
 * message keys, then each field in map order, ending with a newline.
 */
package net.allavan.app.native_.logging

data class LogEvent(
    val epochMs: Long,
    val level: LogLevel,
    val tag: String,
    val message: String,
    val fields: Map<String, Any?>,
) {
    fun toJsonl(): String {
        val sb = StringBuilder("{\"ts\":").append(epochMs)
            .append(",\"level\":").append(quote(level.wire))
            .append(",\"tag\":").append(quote(tag))
            .append(",\"message\":").append(quote(message))
        fields.forEach { (k, v) ->
            sb.append(',').append(quote(k)).append(':').append(encode(v))
        }
        sb.append("}\n")
        return sb.toString()
    }

    /**
     * Numbers and booleans are written bare and null as JSON null; anything else becomes its
     * toString() in quotes, e.g. a list turns into a quoted string.
     */
    private fun encode(v: Any?): String = when (v) {
        null -> "null"
        is Number, is Boolean -> v.toString()
        else -> quote(v.toString())
    }

    private fun quote(s: String): String {
        val out = StringBuilder("\"")
        for (c in s) when (c) {
            '"' -> out.append("\\\"")
            '\\' -> out.append("\\\\")
            '\n' -> out.append("\\n")
            '\r' -> out.append("\\r")
            '\t' -> out.append("\\t")
            else -> out.append(c)
        }
        out.append('"')
        return out.toString()
    }
}
