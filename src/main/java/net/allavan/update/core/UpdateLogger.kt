/*
 * Structured logging contract for the update module: each call takes an event name plus a field
 * map that defaults to empty, and NONE discards everything.
 */
package net.allavan.update.core

/**
 * 更新模块日志合同。
 *
 * [event] 为事件名，[fields] 为结构化上下文；[NONE] 为不做任何事的实现。
 */
interface UpdateLogger {
    fun info(event: String, fields: Map<String, Any?> = emptyMap())

    fun warn(event: String, fields: Map<String, Any?> = emptyMap())

    /**
     * Throwable defaults to null, so an error can be logged without an exception.
     */
    fun error(event: String, fields: Map<String, Any?> = emptyMap(), throwable: Throwable? = null)

    companion object {
        /** no-op 日志。 */
        val NONE: UpdateLogger = object : UpdateLogger {
            override fun info(event: String, fields: Map<String, Any?>) {}

            override fun warn(event: String, fields: Map<String, Any?>) {}

            override fun error(event: String, fields: Map<String, Any?>, throwable: Throwable?) {}
        }
    }
}
