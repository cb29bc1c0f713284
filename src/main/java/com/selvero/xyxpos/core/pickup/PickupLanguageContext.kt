/*
 * Builds a Context whose resources resolve in the given AppLanguage and keeps the rest of the
 * current configuration, with Locale.ROOT as the fallback entry. A language whose locale is null
 * makes requireNotNull throw.
 */
package com.selvero.xyxpos.core.pickup

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import com.selvero.xyxpos.core.language.AppLanguage
import java.util.Locale

object PickupLanguageContext {
    fun create(context: Context, language: AppLanguage): Context {
        val configuration = Configuration(context.resources.configuration).apply {
            setLocales(
                LocaleList(requireNotNull(language.locale), Locale.ROOT),
            )
        }
        return context.createConfigurationContext(configuration)
    }
}
