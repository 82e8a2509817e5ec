/*
 * Renders the watch settings screen as a scrolling Wear Compose list and routes each tap either to
 * a caller callback or to the system app-details settings page. The caller owns all displayed
 * state (low-data flag, cached permission states, listening flag), and the page only reports
 * changes back. A listening-derived lock gates the permission and re-authorize rows. The page
 * keeps two pieces of local state: the re-authorize dialog flag, which the button sets and the
 * dialog clears, and a toast controller. A failed settings launch is reported through that
 * controller, and its collected `current` value drives the toast overlay.
 */
package net.allavan.app.wear.ui.settings

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.unit.dp
import androidx.wear.compose.foundation.LocalScreenIsActive
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.rememberScalingLazyListState
import androidx.wear.compose.material3.ButtonDefaults
import androidx.wear.compose.material3.Button
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.ScreenScaffold
import androidx.wear.compose.material3.SwitchButton
import androidx.wear.compose.material3.SwitchButtonDefaults
import androidx.wear.compose.material3.Text
import androidx.wear.compose.material3.TimeText
import androidx.wear.compose.material3.curvedText
import androidx.wear.compose.material3.timeTextCurvedText
import androidx.wear.compose.material3.timeTextSeparator
import net.allavan.app.wear.R
import net.allavan.app.wear.ui.common.WConfirmDialog
import net.allavan.app.wear.ui.common.WToast
import net.allavan.app.wear.ui.common.WToastController
import net.allavan.app.wear.ui.theme.WearDesignTokens

/**
 * The watch settings page. Four rows:
 *
 *  1. Low-data Mode switch — reflects [lowDataModeEnabled]; tapping toggles it via
 *     [onLowDataModeChange].
 *  2. Microphone permission row — status label reflecting the cached
 *     [micPermissionState]; tap launches the system app-details settings (see
 *     [openSystemAppSettings]); `emphasized` when not granted.
 *  3. Notification permission row — same, reflecting
 *     [notificationPermissionState].
 *  4. Re-authorize button — opens a confirm dialog; confirming calls
 *     [onReauthTap].
 *
 * While listening the permission rows and the re-authorize button are disabled
 * and dimmed.
 */
@Composable
fun WSettingsPage(
    isListening: Boolean,
    lowDataModeEnabled: Boolean,
    onLowDataModeChange: (Boolean) -> Unit,
    micPermissionState: WPermissionState,
    notificationPermissionState: WPermissionState,
    onReauthTap: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Computed once per composition and applied to the two permission rows and the re-authorize
    // button; the low-data switch ignores it, so that switch stays usable while listening.
    val locked = WSettingsLockPolicy.isLocked(isListening)

    // Local feedback when no activity can handle the app-details settings Intent.
    val toastController = remember { WToastController() }
    // Resolved here because `openSystemAppSettings` runs inside a plain click lambda, where the
    // composable `stringResource` cannot be called.
    val settingsOpenFailed = stringResource(R.string.w_settings_open_failed)

    // Re-authorize confirms first; the confirm path forwards to [onReauthTap].
    var reauthConfirmVisible by remember { mutableStateOf(false) }
    // Captured during composition so the non-composable onClick lambdas can start the settings
    // Intent with it.
    val context = LocalContext.current

    // The toast and confirm dialog are declared after the scaffold inside this Box, so they draw
    // over the list rather than scrolling with it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // The same state object is handed to both `ScreenScaffold` and `ScalingLazyColumn`, so the
        // scaffold follows the list's actual scroll position.
        val pageListState = rememberScalingLazyListState()
        // Read outside the `TimeText` lambda because that lambda builds curved content rather than
        // composable content, so resources cannot be resolved inside it.
        val title = stringResource(R.string.w_settings_title)
        val screenIsActive = LocalScreenIsActive.current
        // Return to the top of the list whenever the screen becomes inactive.
        LaunchedEffect(screenIsActive) {
            // The effect restarts each time `screenIsActive` changes, but only the switch to
            // inactive scrolls; becoming active, including the first composition, leaves the
            // position alone.
            if (!screenIsActive) {
                pageListState.scrollToItem(0)
            }
        }

        // Horizontal padding is fixed at 13dp, while top and bottom padding come from the metrics
        // object; `scrollIndicator = null` shows no position indicator.
        ScreenScaffold(
            scrollState = pageListState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 13.dp,
                top = WSettingsPageMetrics.contentTopPaddingDp.dp,
                end = 13.dp,
                bottom = WSettingsPageMetrics.contentBottomPaddingDp.dp,
            ),
            timeText = {
                TimeText { time ->
                    timeTextCurvedText(time)
                    // Produces the curved header "time, separator, page title" along the top edge
                    // of the round screen.
                    timeTextSeparator()
                    curvedText(title)
                }
            },
            scrollIndicator = null,
        ) { contentPadding ->
            ScalingLazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = pageListState,
                contentPadding = contentPadding,
                autoCentering = null,
                rotaryScrollableBehavior = null,
            ) {
                // Auto-centering and rotary scrolling are both turned off for this list, so the
                // first row sits at the top padding instead of the centre, and crown input does
                // not move it.
                item {
                    // The page holds no copy of the checked value: `onLowDataModeChange` receives
                    // the requested value, and the switch only moves once the caller passes a new
                    // `lowDataModeEnabled` back in.
                    SwitchButton(
                        checked = lowDataModeEnabled,
                        onCheckedChange = onLowDataModeChange,
                        // Pill shape.
                        shape = RoundedCornerShape(WSettingsPageMetrics.switchRowCornerRadiusDp.dp),
                        colors = SwitchButtonDefaults.switchButtonColors(
                            uncheckedTrackColor = WearDesignTokens.trackToggleOff,
                            uncheckedThumbColor = WearDesignTokens.inkSoft,
                            checkedSecondaryContentColor = WearDesignTokens.inkSoft,
                        ),
                        label = WSettingsPageLabels.lowDataTitle,
                        secondaryLabel = WSettingsPageLabels.lowDataSubtitle,
                    )
                }
                item {
                    // Microphone row: the label shows the cached state; a tap opens
                    // the system app-details settings. Not granted = emphasized,
                    // granted = quiet. Dimmed and disabled while listening.
                    val micRendering = WPermissionRendering.of(micPermissionState)
                    // The disabled colours match the enabled ones, so the only visual sign of the
                    // lock is the `lockedAlpha` fade; `enabled = !locked` separately blocks the
                    // tap.
                    Button(
                        onClick = {
                            openSystemAppSettings(context, toastController, settingsOpenFailed)
                        },
                        modifier = Modifier
                            .width(WSettingsPageMetrics.actionButtonWidthDp.dp)
                            .heightIn(min = WSettingsPageMetrics.actionButtonHeightDp.dp)
                            .alpha(if (locked) WSettingsPageMetrics.lockedAlpha else 1f),
                        enabled = !locked,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = WearDesignTokens.bgElevated,
                            contentColor = if (micRendering.emphasized) {
                                // When not granted, the row uses full-strength ink to draw
                                // attention to it.
                                WearDesignTokens.ink
                            } else {
                                // When granted, the row uses the softer ink so it reads as
                                // settled.
                                WearDesignTokens.inkSoft
                            },
                            disabledContainerColor = WearDesignTokens.bgElevated,
                            disabledContentColor = if (micRendering.emphasized) {
                                WearDesignTokens.ink
                            } else {
                                WearDesignTokens.inkSoft
                            },
                        ),
                    ) {
                        // The state label is passed as a format argument into the row string.
                        // Automatic hyphenation lets long translated labels break inside words
                        // within the fixed button width.
                        Text(
                            text = stringResource(
                                R.string.w_settings_perm_mic,
                                permissionStateLabel(micPermissionState),
                            ),
                            style = MaterialTheme.typography.labelSmall.copy(
                                hyphens = Hyphens.Auto,
                            ),
                        )
                    }
                }
                item {
                    // Notification row — the same status label and system
                    // app-details action as the mic row above.
                    val notificationRendering =
                        WPermissionRendering.of(notificationPermissionState)
                    // Same action as the mic row: both rows open the single app-details page,
                    // because no per-permission settings screen is targeted.
                    Button(
                        onClick = {
                            openSystemAppSettings(context, toastController, settingsOpenFailed)
                        },
                        modifier = Modifier
                            .width(WSettingsPageMetrics.actionButtonWidthDp.dp)
                            .heightIn(min = WSettingsPageMetrics.actionButtonHeightDp.dp)
                            .alpha(if (locked) WSettingsPageMetrics.lockedAlpha else 1f),
                        enabled = !locked,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = WearDesignTokens.bgElevated,
                            contentColor = if (notificationRendering.emphasized) {
                                // Emphasized branch, chosen by `WPermissionRendering.of` from the
                                // notification state.
                                WearDesignTokens.ink
                            } else {
                                // Quiet branch, used when the rendering is not emphasized.
                                WearDesignTokens.inkSoft
                            },
                            disabledContainerColor = WearDesignTokens.bgElevated,
                            disabledContentColor = if (notificationRendering.emphasized) {
                                WearDesignTokens.ink
                            } else {
                                WearDesignTokens.inkSoft
                            },
                        ),
                    ) {
                        // Built the same way as the mic label, with only the resource and the
                        // state swapped.
                        Text(
                            text = stringResource(
                                R.string.w_settings_perm_notification,
                                permissionStateLabel(notificationPermissionState),
                            ),
                            style = MaterialTheme.typography.labelSmall.copy(
                                hyphens = Hyphens.Auto,
                            ),
                        )
                    }
                }
                // Re-authorize button. Tapping opens the confirm dialog below;
                // dimmed and disabled while listening, like the permission rows.
                item {
                    // The tap only raises the dialog flag. `onReauthTap` is never called from
                    // here, only from the dialog's confirm path.
                    Button(
                        onClick = { reauthConfirmVisible = true },
                        modifier = Modifier
                            .width(WSettingsPageMetrics.actionButtonWidthDp.dp)
                            .heightIn(min = WSettingsPageMetrics.actionButtonHeightDp.dp)
                            .alpha(if (locked) WSettingsPageMetrics.lockedAlpha else 1f),
                        enabled = !locked,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = WearDesignTokens.bgElevated,
                            contentColor = WearDesignTokens.accent,
                            disabledContainerColor = WearDesignTokens.bgElevated,
                            disabledContentColor = WearDesignTokens.accent,
                        ),
                        content = WSettingsPageLabels.reauthLabel,
                    )
                }
            }
        }

        // The settings-open fallback toast.
        val toastText by toastController.current.collectAsState()
        // `toastText` is recollected from the controller's `current` flow. `dismiss` is handed
        // over as the dismiss callback so the controller's state changes when the toast goes away.
        WToast(
            message = toastText,
            onDismissed = toastController::dismiss,
        )

        // Re-authorize confirm dialog. Cancel only closes it; Confirm closes it and
        // forwards to `onReauthTap`.
        WConfirmDialog(
            visible = reauthConfirmVisible,
            title = stringResource(R.string.w_reauth_confirm_title),
            description = stringResource(R.string.w_reauth_confirm_desc),
            onConfirm = {
                reauthConfirmVisible = false
                onReauthTap()
            },
            onDismiss = { reauthConfirmVisible = false },
            isDestructive = false,
        )
    }
}

/**
 * Opens the system app-details settings page for this app via
 * ACTION_APPLICATION_DETAILS_SETTINGS (package URI). If no activity can handle
 * the Intent, the [ActivityNotFoundException] is caught and [message] is shown
 * through [toastController] instead.
 */
private fun openSystemAppSettings(
    context: Context,
    toastController: WToastController,
    message: String,
) {
    // Only `ActivityNotFoundException` is caught. Any other exception from `startActivity`
    // propagates to the click handler's caller.
    try {
        // The `package:` URI built from this app's own package name makes the settings app open
        // this app's detail page, rather than a list of all apps.
        context.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            ),
        )
    } catch (_: ActivityNotFoundException) {
        // The toast text comes from the pre-resolved string, since this function is not composable
        // and cannot look up resources itself.
        toastController.show(message)
    }
}

/**
 * The status label for one system-permission row, reflecting the cached
 * [WPermissionState].
 */
@Composable
private fun permissionStateLabel(state: WPermissionState): String = when (state) {
    // The `when` has no else branch, so it must stay exhaustive over `WPermissionState`; adding a
    // state stops compilation until a label is mapped here.
    WPermissionState.Granted -> stringResource(R.string.w_settings_perm_granted)
    WPermissionState.NotDetermined ->
        stringResource(R.string.w_settings_perm_not_determined)
    // Denied and NotDetermined get separate labels, though both render through the same row and
    // open the same settings page.
    WPermissionState.Denied -> stringResource(R.string.w_settings_perm_denied)
}
