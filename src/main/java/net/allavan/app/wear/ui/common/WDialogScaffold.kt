package net.allavan.app.wear.ui.common

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.ScalingLazyListScope
import androidx.wear.compose.foundation.lazy.rememberScalingLazyListState
import androidx.wear.compose.foundation.rotary.RotaryScrollableDefaults
import androidx.wear.compose.material3.Dialog
import androidx.wear.compose.material3.FilledIconButton
import androidx.wear.compose.material3.FilledTonalIconButton
import androidx.wear.compose.material3.IconButtonDefaults
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.ScreenScaffold
import androidx.wear.compose.material3.ScrollIndicator
import androidx.wear.compose.material3.Text
import kotlin.Pair
import net.allavan.app.wear.R
import net.allavan.app.wear.ui.input.CrownHapticsProbe
import net.allavan.app.wear.ui.theme.WearDesignTokens

/** Marge latérale (fraction de [Configuration.screenWidthDp]) du titre de dialogue (12 %). */
const val W_TITLE_PADDING_FRACTION = 0.12f

// ── Enveloppe générique ──────────────────────────────────────────────────────────

/**
 * Dialog M3 centré partagé par les dialogues de confirmation / picker / filtre
 * du module Wear : un `ScreenScaffold` avec `ScrollIndicator` qui enveloppe un
 * `ScalingLazyColumn` centré.
 *
 * Le contenu est une suite d'items de [ScalingLazyListScope] : typiquement
 * [WDialogTitle], [WDialogBodyText] puis [WDialogConfirmDismissButtons] ou
 * [WDialogConfirmButton].
 *
 * Le `contentPadding` fourni par `ScreenScaffold` est transmis tel quel au
 * `ScalingLazyColumn`.
 */
@Composable
fun WDialogScaffold(visible: Boolean, onDismissRequest: () -> Unit, content: ScalingLazyListScope.() -> Unit) {
    // One list state drives the scaffold, the scroll indicator, the column and the crown
    // behaviour. Giving any of them its own state would let the indicator or the rotary scrolling
    // drift from the visible list.
    Dialog(visible = visible, onDismissRequest = onDismissRequest) {
        val listState = rememberScalingLazyListState()
        ScreenScaffold(
            scrollState = listState,
            scrollIndicator = { ScrollIndicator(state = listState) },
        ) { padding ->
            ScalingLazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = padding,
                horizontalAlignment = Alignment.CenterHorizontally,
                // Espacement uniforme entre les items : aucun item ne porte
                // d'espacement propre.
                verticalArrangement =
                    Arrangement.spacedBy(
                        space = 4.dp,
                        alignment = Alignment.CenterVertically,
                    ),
                rotaryScrollableBehavior =
                    RotaryScrollableDefaults.behavior(
                        scrollableState = listState,
                        hapticFeedbackEnabled = CrownHapticsProbe.available,
                    ),
                content = content,
            )
        }
    }
}

/**
 * Marges latérales du titre de dialogue : [W_TITLE_PADDING_FRACTION] de la
 * largeur d'écran de chaque côté.
 */
@Composable
fun Modifier.wTitleHorizontalInset(): Modifier {
    // This reads the whole screen width, not the width of the parent. On a 192 dp screen each side
    // gets 192 × 0.12 = 23.04 dp, which leaves about 145.9 dp for the text.
    val configuration = LocalConfiguration.current
    return padding(horizontal = (configuration.screenWidthDp * W_TITLE_PADDING_FRACTION).dp)
}

// ── Sous-composables réutilisables ──────────────────────────────────────────────

/**
 * Titre de dialogue : `titleMedium` 15 sp / w650, `ink`, centré.
 */
@Composable
fun WDialogTitle(
    text: String,
) = Text(
    text = text,
    modifier = Modifier.fillMaxWidth().wTitleHorizontalInset(),
    textAlign = TextAlign.Center,
    style =
        MaterialTheme.typography.titleMedium.copy(
            color = WearDesignTokens.ink,
            fontSize = WDialogScaffoldMetrics.titleFontSize.sp,
            fontWeight = FontWeight(WDialogScaffoldMetrics.titleFontWeight),
            letterSpacing = WDialogScaffoldMetrics.titleTracking.sp,
        ),
)

/**
 * Corps de texte de dialogue / consigne de confirmation :
 * `bodyMedium` 12 sp / leading 17.4 sp, `inkMute`, centré.
 */
@Composable
fun WDialogBodyText(
    text: String,
) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
        style =
            MaterialTheme.typography.bodyMedium.copy(
                color = WearDesignTokens.inkMute,
                fontSize = WDialogScaffoldMetrics.bodyFontSize.sp,
                fontWeight = FontWeight(WDialogScaffoldMetrics.bodyFontWeight),
                lineHeight = WDialogScaffoldMetrics.bodyLineHeight.sp,
            ),
    )
}

// ── Ligne boutons Annuler / Confirmer ───────────────────────────────────────────

/**
 * Paires `(container, content)` du bouton de confirmation : destructive
 * `destructive`/`ink`, sinon `accent`/`onAccent`.
 */
fun confirmButtonColorTokens(isDestructive: Boolean): Pair<Color, Color> =
    if (isDestructive) {
        // The first element of the pair is the container colour and the second is the content
        // colour. Callers destructure the pair in that order.
        WearDesignTokens.destructive to WearDesignTokens.ink
    } else {
        WearDesignTokens.accent to WearDesignTokens.onAccent
    }

/**
 * Ligne commune bouton secondaire gauche (annuler) / bouton primaire droite
 * (confirmer). Les deux boutons partagent la même enveloppe tactile 48×48 dp.
 */
@Composable
fun WDialogConfirmDismissButtons(onConfirm: () -> Unit, onDismiss: () -> Unit, isDestructive: Boolean = false) {
    // stringResource is composable and cannot be called inside the semantics lambda, so both
    // labels are resolved here first.
    val cancelSemantics = stringResource(R.string.w_confirm_cancel)
    val confirmSemantics = stringResource(R.string.w_dialog_confirm_action)
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icons carry no description, so contentDescription is the buttons' only label for
        // accessibility services. The cancel button stays on the left and the confirm button on
        // the right.
        FilledTonalIconButton(
            onClick = onDismiss,
            modifier =
                Modifier
                    .size(WDialogScaffoldMetrics.buttonSize.dp)
                    .semantics {
                        contentDescription = cancelSemantics
                    },
            colors =
                IconButtonDefaults.filledTonalIconButtonColors(
                    contentColor = WearDesignTokens.ink,
                ),
            content = dialogCloseIcon,
        )
        // The row is 48 + 8 + 48 = 104 dp wide and sits centred by Arrangement.Center. The top
        // padding of 8 dp adds to the 4 dp gap the scaffold puts between items.
        Spacer(modifier = Modifier.width(8.dp))
        // If isDestructive is true, the container uses `destructive` with `ink` content. Otherwise
        // it uses `accent` with `onAccent`.
        val (containerColor, contentColor) = confirmButtonColorTokens(isDestructive)
        FilledIconButton(
            onClick = onConfirm,
            modifier =
                Modifier
                    .size(WDialogScaffoldMetrics.buttonSize.dp)
                    .semantics { contentDescription = confirmSemantics },
            colors =
                IconButtonDefaults.filledIconButtonColors(
                    containerColor = containerColor,
                    contentColor = contentColor,
                ),
            content = dialogCheckIcon,
        )
    }
}

/**
 * Action unique d'un dialogue de confirmation : bouton circulaire 48 dp,
 * fond accent, contenu onAccent, centré.
 */
@Composable
fun WDialogConfirmButton(onConfirm: () -> Unit) {
    // The label comes from the same string resource as the confirm button in
    // WDialogConfirmDismissButtons. Both confirm buttons therefore announce identically.
    val confirmSemantics = stringResource(R.string.w_dialog_confirm_action)
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The single confirm action never takes the destructive colours, so it always renders
        // accent/onAccent.
        val (containerColor, contentColor) = confirmButtonColorTokens(false)
        FilledIconButton(
            onClick = onConfirm,
            modifier =
                Modifier
                    .size(WDialogScaffoldMetrics.buttonSize.dp)
                    .semantics { contentDescription = confirmSemantics },
            colors =
                IconButtonDefaults.filledIconButtonColors(
                    containerColor = containerColor,
                    contentColor = contentColor,
                ),
            content = dialogCheckIconAlt,
        )
    }
}
