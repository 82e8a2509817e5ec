@file:JvmName("WearDeadManSwitchNotifierKt")

package net.allavan.app.wear.recording

import net.allavan.app.native_.logging.AppLog

/**
 * Shared by the receiver, notifier and copy in this package. internal keeps it inside the module.
 */
internal val log = AppLog.tag("wear.dead_man_switch")
