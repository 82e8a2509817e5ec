package net.allavan.app.native_.sweeper

/**
 * The classified result of one delete, with its wire name.
 */
enum class DeleteOutcome(val wire: String) {
    /**
     * Keep these wire strings stable: they, not the enum names, are emitted.
     */
    Deleted("deleted"),

    SkippedActive("skippedActive"),

    IoUncertain("ioUncertain"),

    NotFound("notFound"),

    Failed("failed"),
}
