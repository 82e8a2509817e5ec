package net.allavan.app.wear.ui.input

/**
 * Идентификаторы хаптики короны, прочитанные рефлексией из
 * `com.google.wear.input.WearHapticFeedbackConstants`.
 */
data class CrownHapticConstants(
    val scrollItemFocus: Int,
    val scrollTick: Int,
    val scrollLimit: Int,
)
