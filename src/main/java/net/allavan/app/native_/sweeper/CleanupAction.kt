/*
 * The two actions a cleanup decision can carry; CacheClearPlanner counts only Delete.
 */
package net.allavan.app.native_.sweeper

enum class CleanupAction { Keep, Delete }
