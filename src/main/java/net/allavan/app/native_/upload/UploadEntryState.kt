/*
 * Lists queue entry states with their wire strings; fromWire returns the first exact,
 * case-sensitive match, or null.
 */
package net.allavan.app.native_.upload

/** 队列条目状态；对外使用 wire 字符串值。 */
enum class UploadEntryState(val wire: String) {
    Pending("pending"),
    Uploading("uploading"),
    Completed("completed"),
    FailedRecoverable("failed_recoverable"),
    FailedPermanent("failed_permanent"),
    ;

    companion object {
        /** 解析 wire 字符串；未知状态返回 null。 */
        fun fromWire(wire: String): UploadEntryState? = entries.firstOrNull { it.wire == wire }
    }
}
