/*
 * Draws one navigation icon inside a Wear Material 3 IconButton. The button's touch area is fixed
 * at WearDesignTokens.MIN_TAP_TARGET_DP, while the icon is sized by the caller and tinted with the
 * muted ink token.
 */
package net.allavan.app.wear.ui.face

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material3.Icon
import androidx.wear.compose.material3.IconButton
import net.allavan.app.wear.ui.theme.WearDesignTokens

/** Circular nav button: 44 dp touch target around an icon of [iconSize]. */
@Composable
fun WFaceNavButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    iconSize: Dp,
    modifier: Modifier = Modifier,
) {
    // Only the button gets the tap-target size and the icon is sized on its own, so a small icon
    // still gets a full-size touch area.
    IconButton(onClick = onClick, modifier = modifier.size(WearDesignTokens.MIN_TAP_TARGET_DP.dp)) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = WearDesignTokens.inkMute,
            modifier = Modifier.size(iconSize),
        )
    }
}
