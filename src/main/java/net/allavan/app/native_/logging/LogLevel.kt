package net.allavan.app.native_.logging

/**
 * Severity of a log event; [wire] is what the log file's "level" field holds.
 */
enum class LogLevel(val wire: String) {
    TRACE("trace"),
    DEBUG("debug"),
    INFO("info"),
    WARN("warn"),
    ERROR("error"),
}
