/*
 * Picks a language from the runtime config or the persisted user choice, builds a Context with
 * that locale, and formats strings from it.
 */
package net.allavan.app.native_.localization

import android.content.Context
import android.content.res.Configuration

import androidx.annotation.StringRes

import java.util.Locale

import net.allavan.app.native_.runtime.NativeRuntimeConfig

/**
 * Resolves native-shell copy for the effective locale: the user-selected locale from
 * [NativeRuntimeConfig] when set, otherwise the user-selected locale persisted by [AppLocaleStore].
 */
object NativeCopy {
    private val supportedLanguageCodes: Set<String> = setOf("en", "zh", "ja", "ko")

    fun resolveLanguageCode(raw: String?): String? {
        // Keeps the part before the first '-' or '_': "zh_Hant-TW" gives "zh", while "pt-BR" gives
        // "pt", which is unsupported, so null.
        val primary = raw?.trim()?.lowercase()?.split('-', '_')?.firstOrNull()?.takeIf { it.isNotEmpty() }
        return primary?.takeIf { it in supportedLanguageCodes }
    }

    fun localizedContext(ctx: Context): Context {
        val runtimeLocale = NativeRuntimeConfig.appLocale
        val effectiveLocale = if (runtimeLocale != null && NativeRuntimeConfig.appLocaleIsUserSelected) {
            runtimeLocale
        } else {
            AppLocaleStore.from(ctx).load()?.takeIf { it.isUserSelected }?.locale
        }
        // With no usable language, the caller's context and device configuration are returned
        // unchanged.
        val language = resolveLanguageCode(effectiveLocale) ?: return ctx
        val configuration = Configuration(ctx.resources.configuration)
        // Only the language code is applied, so any region or script in the stored tag is dropped.
        configuration.setLocale(Locale(language))
        return ctx.createConfigurationContext(configuration)
    }

    fun string(ctx: Context, @StringRes resId: Int, vararg args: Pair<String, String>): String {
        var template = localizedContext(ctx).getString(resId)
        // Replaces each literal "{key}" in order, so a value containing a later pair's placeholder
        // is replaced too.
        args.forEach { (key, value) -> template = template.replace("{$key}", value) }
        return template
    }
}
