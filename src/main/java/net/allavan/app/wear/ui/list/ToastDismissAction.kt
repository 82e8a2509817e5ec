/*
 * Wraps a toast controller as a plain no-argument function that dismisses its toast.
 */
package net.allavan.app.wear.ui.list

import net.allavan.app.wear.ui.common.WToastController

internal class ToastDismissAction(private val toast: WToastController) : () -> Unit {
    override operator fun invoke() = toast.dismiss()
}
