/*
 * Turns an Instant into the face's strings in a zone that defaults to the system zone. It produces
 * a fixed English three-letter weekday, a zero-padded 24-hour HH:mm, and month.day with unpadded
 * numbers.
 */
package net.allavan.app.wear.ui.face

import java.time.Instant
import java.time.ZoneId
import java.util.Locale

object WFaceClockFormatter {
    private val symbols = listOf("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT")

    fun weekday(now: Instant, zone: ZoneId = ZoneId.systemDefault()): String {
        val value = now.atZone(zone).dayOfWeek.value
        // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday), and % 7 maps Sunday to index 0
        // (SUN). For example, Thursday is 4, which gives THU.
        return symbols[value % 7]
    }

    fun time(now: Instant, zone: ZoneId = ZoneId.systemDefault()): String {
        val local = now.atZone(zone)
        // Locale.ROOT keeps ASCII digits under any device locale, so 9:05 gives "09:05".
        return String.format(Locale.ROOT, "%02d:%02d", local.hour, local.minute)
    }

    /** 中心上行「月.日 星期」(如 9.21 THU);星期标签不本地化。 */
    fun topRow(now: Instant, zone: ZoneId = ZoneId.systemDefault()): String {
        val local = now.atZone(zone)
        return "${local.monthValue}.${local.dayOfMonth} ${weekday(now, zone)}"
    }
}
