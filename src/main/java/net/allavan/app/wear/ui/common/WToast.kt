package net.allavan.app.wear.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.wear.compose.material3.ColorScheme
import androidx.wear.compose.material3.ConfirmationDialog
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.curvedText

import net.allavan.app.wear.ui.theme.WearDesignTokens

// One hour: long enough that the dialog's own timeout never fires in practice.
private const val LIBRARY_TIMEOUT_SENTINEL_MS = 3_600_000L

/** The current color scheme with its background replaced by the deep scrim. */
fun toastColorScheme(base: ColorScheme): ColorScheme =
    base.copy(background = WearDesignTokens.scrimDeep)

/**
 * A transient, centered notice over the current screen, built on `ConfirmationDialog`.
 *
 * While `message` is non-null the dialog is shown; when it becomes null the dialog
 * begins its fade-out. The last non-null message is remembered so the fade-out does
 * not read a null text.
 */
@Composable
fun WToast(message: String?, onDismissed: () -> Unit) {
    // Remembered across recompositions, so the text survives after message turns null.
    var current by remember { mutableStateOf("") }
    // Written during composition, so each recomposition with a non-null message refreshes the
    // text.
    if (message != null) current = message

    MaterialTheme(colorScheme = toastColorScheme(MaterialTheme.colorScheme)) {
        // Visibility follows message, not current, so clearing message hides the dialog while
        // current keeps the text.
        val shown = message != null
        // Both tap and dismiss request only call onDismissed; the dialog hides once the caller
        // sets message to null.
        ConfirmationDialog(
            visible = shown,
            onDismissRequest = onDismissed,
            curvedText = { curvedText(current) },
            // Tap anywhere to dismiss, with no ripple.
            modifier = Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismissed,
            ),
            durationMillis = LIBRARY_TIMEOUT_SENTINEL_MS,
        ) {
        }
    }
}

/** 빈 토스트 콘텐츠. */
internal val emptyToastContent: @Composable () -> Unit = {}
