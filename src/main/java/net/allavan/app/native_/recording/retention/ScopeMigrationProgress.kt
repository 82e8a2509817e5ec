/*
 * Scope migration progress whose defaults mean no cursor, not done, and nothing pending or
 * blocked.
 */
package net.allavan.app.native_.recording.retention

data class ScopeMigrationProgress(
    val cursorPath: String? = null,
    val done: Boolean = false,
    val pending: List<String> = emptyList(),
    val blocked: List<String> = emptyList(),
    val unresolved: Int = 0
)
