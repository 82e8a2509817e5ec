/*
 * Builds the user-visible strings for the dead man switch channel and notification from string
 * resources, and turns the heartbeat's elapsed milliseconds into a minute count.
 */
package net.allavan.app.wear.recording

import android.content.Context

import net.allavan.app.wear.R

/// 手表端 dead man switch 通知文案，取自 wear 应用字符串资源。
object WearDeadManSwitchCopy {

    /// 通知渠道名称，仅在 Android 8+ 用于在系统设置里呈现。
    fun channelName(ctx: Context): String {
        return ctx.getString(R.string.dead_man_switch_channel_name)
    }

    fun channelDescription(ctx: Context): String {
        return ctx.getString(R.string.dead_man_switch_channel_description)
    }

    fun title(ctx: Context): String {
        return ctx.getString(R.string.dead_man_switch_title)
    }

    fun body(ctx: Context, elapsedMs: Long): String {
        // Integer division truncates, so 150_000 ms gives 2 and 59_999 ms gives 0. Negative input
        // clamps to 0, and both of those fall to the just-now text.
        val minutes = (elapsedMs / 60_000L).coerceAtLeast(0L)
        if (minutes < 1L) {
            return ctx.getString(R.string.dead_man_switch_body_just_now)
        }
        val template = ctx.getString(R.string.dead_man_switch_body_minutes)
        // The template uses a literal {minutes} placeholder rather than format arguments.
        return template.replace("{minutes}", minutes.toString())
    }
}
