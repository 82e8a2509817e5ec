package net.allavan.app.native_.sweeper

/**
 * The cleanup tier the free-space watermark maps to.
 */
enum class DiskTier(val wire: String) {
    /** Free space at or below the blocked threshold. */
    Blocked("blocked"),

    /** Free space inside the warning band. */
    Warning("warning"),

    /** Free space above the warning threshold. */
    Normal("normal"),
}
