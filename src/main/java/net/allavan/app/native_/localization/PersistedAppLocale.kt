/*
 * Holds a stored locale tag and whether the user chose it.
 */
package net.allavan.app.native_.localization

data class PersistedAppLocale(val locale: String, val isUserSelected: Boolean)
