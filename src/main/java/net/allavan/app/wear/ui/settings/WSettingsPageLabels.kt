/*
 * Holds composable label lambdas with a RowScope receiver, so each can be passed where a row
 * content slot is expected. Each reads its text from string resources when composed, so the text
 * follows the current locale.
 */
package net.allavan.app.wear.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.Hyphens
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.Text
import net.allavan.app.wear.R

object WSettingsPageLabels {
  /**
   * Uses the small label style with automatic hyphenation, so long words in the reauth text can
   * break across lines on a narrow screen.
   */
  internal val reauthLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.w_settings_reauth),
        style = MaterialTheme.typography.labelSmall.copy(hyphens = Hyphens.Auto),
    )
  }

  internal val lowDataTitle: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.w_settings_low_data_title))
  }

  internal val lowDataSubtitle: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.w_settings_low_data_subtitle))
  }
}
