package net.allavan.app.wear.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.wear.compose.foundation.requestFocusOnHierarchyActive
import androidx.wear.compose.foundation.rotary.RotaryScrollableDefaults
import androidx.wear.compose.foundation.rotary.rotaryScrollable
import androidx.wear.compose.material3.AppScaffold
import androidx.wear.compose.material3.Button
import androidx.wear.compose.material3.ButtonDefaults
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.ScreenScaffold
import androidx.wear.compose.material3.Text
import net.allavan.app.wear.R
import net.allavan.app.wear.ui.common.wTitleHorizontalInset
import net.allavan.app.wear.ui.input.CrownHapticsProbe
import net.allavan.app.wear.ui.theme.WearDesignTokens

/**
 * Stateless screen that renders one layout per PairingUiState. Every button calls onStartPairing;
 * the screen never changes state itself.
 */
@Composable
fun PairingScreen(state: PairingUiState, onStartPairing: () -> Unit) {
    // One ScrollState is shared by the scaffold, the rotary behavior and verticalScroll; giving
    // any of them a separate state would desync them.
    val scrollState = rememberScrollState()
    // Remembered so the same FocusRequester survives recomposition; rotaryScrollable takes its
    // focus through it.
    val focusRequester = remember { FocusRequester() }
    // Rotary input drives the same scrollState as verticalScroll, so crown turns and touch
    // scrolling move one position. Crown haptics are turned on only when
    // CrownHapticsProbe.available is true.
    val scrollBehavior =
        RotaryScrollableDefaults.behavior(
            scrollableState = scrollState,
            hapticFeedbackEnabled = CrownHapticsProbe.available,
        )
    // Built once per composition and shared by all three buttons so they look the same.
    val accentColors = ButtonDefaults.buttonColors(
        containerColor = WearDesignTokens.accent,
        contentColor = WearDesignTokens.onAccent,
    )
    AppScaffold {
        // ScreenScaffold shares scrollState so its scroll indicator follows the content. In the
        // Box below, contentPadding comes after verticalScroll, so the padding scrolls with the
        // content instead of shrinking the viewport.
        ScreenScaffold(scrollState = scrollState) { contentPadding ->
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background)
                        // Request rotary focus only while this hierarchy is active.
                        .requestFocusOnHierarchyActive()
                        .rotaryScrollable(behavior = scrollBehavior, focusRequester = focusRequester)
                        .verticalScroll(scrollState)
                        .padding(contentPadding),
                contentAlignment = Alignment.Center,
            ) {
                // Waiting, ShowingSas and Success show no button, so the user has no action on
                // this screen in those states.
                when (state) {
                    is PairingUiState.NeedsPairing -> {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                text = stringResource(R.string.pairing_needed_title),
                                modifier = Modifier.wTitleHorizontalInset(),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Text(
                                text = stringResource(R.string.pairing_needed_hint),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Button(
                                onClick = onStartPairing,
                                colors = accentColors,
                                content = PairingButtonLabels.pairingStartLambda,
                            )
                        }
                    }
                    is PairingUiState.Paired -> {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                text = stringResource(R.string.pairing_already_paired),
                                modifier = Modifier.wTitleHorizontalInset(),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            // A paired device can still start pairing again, through the same
                            // callback as the first pairing.
                            Button(
                                onClick = onStartPairing,
                                colors = accentColors,
                                content = PairingButtonLabels.pairingRepairLambda,
                            )
                        }
                    }
                    is PairingUiState.Waiting -> {
                        Text(
                            text = stringResource(R.string.pairing_waiting),
                            textAlign = TextAlign.Center,
                        )
                    }
                    is PairingUiState.ShowingSas -> {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                text = stringResource(R.string.pairing_sas_prompt),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.titleSmall,
                            )
                            // The digits are shown exactly as the state holds them; any grouping
                            // or padding has to be done before they reach this screen.
                            Text(
                                text = state.digits,
                                style = MaterialTheme.typography.numeralSmall,
                            )
                        }
                    }
                    is PairingUiState.Success -> {
                        Text(
                            text = stringResource(R.string.pairing_success),
                            textAlign = TextAlign.Center,
                        )
                    }
                    is PairingUiState.Failed -> {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                text = stringResource(R.string.pairing_failed),
                                textAlign = TextAlign.Center,
                            )
                            // Retry is the same onStartPairing call as the start buttons; only the
                            // label differs.
                            Button(
                                onClick = onStartPairing,
                                colors = accentColors,
                                content = PairingButtonLabels.pairingRetryLambda,
                            )
                        }
                    }
                }
            }
        }
    }
}
