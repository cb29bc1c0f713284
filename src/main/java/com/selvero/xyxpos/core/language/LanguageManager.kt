package com.selvero.xyxpos.core.language

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import com.selvero.xyxpos.core.preference.CorePreferenceStorage
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app language. The chosen language is stored; until one is chosen the app follows the system.
 * Contexts get the language by being wrapped with it ([attachApplication]); a language can also be
 * used for a single context without being stored ([createTemporaryLanguageContext]).
 */
object LanguageManager {
    private const val PREFS_NAME = "app_language"
    private const val KEY_LANGUAGE = "language"

    private val listeners = CopyOnWriteArrayList<(AppLanguage) -> Unit>()

    fun getCurrentLanguage(context: Context): AppLanguage =
        CorePreferenceStorage.preferences(context, PREFS_NAME).getString(KEY_LANGUAGE, null)
            ?.let { stored -> AppLanguage.entries.firstOrNull { it.name == stored } }
            ?: AppLanguage.FOLLOW_SYSTEM

    /** The system's language as an app language; FOLLOW_SYSTEM when the app does not offer it. */
    fun getSystemLanguage(context: Context): AppLanguage = AppLanguage.fromLocale(systemLocale())

    /** Wraps the application's base context so its resources use the current language. */
    fun attachApplication(base: Context): Context {
        val locale = localeOf(getCurrentLanguage(base))
        Locale.setDefault(locale)
        return withLocale(base, locale)
    }

    /**
     * Stores and applies [language]. An activity passed in is recreated so it shows the language
     * at once; listeners hear of the change.
     */
    fun applyLanguage(context: Context, language: AppLanguage) {
        commit(context, language)
        (context as? Activity)?.recreate()
    }

    /** Stores the language chosen during activation, once the device is activated. */
    fun commitLanguageAfterActivation(context: Context, language: AppLanguage) {
        commit(context, language)
    }

    /** A reassigned device starts again from the system language. */
    fun clearPersistedLanguageForDeviceReassignment(context: Context) {
        CorePreferenceStorage.preferences(context, PREFS_NAME).edit().remove(KEY_LANGUAGE).commit()
        applyToApplication(context, AppLanguage.FOLLOW_SYSTEM)
    }

    fun createTemporaryLanguageContext(context: Context, language: AppLanguage): Context =
        withLocale(context, localeOf(language))

    fun getTemporaryLanguageString(context: Context, language: AppLanguage, resId: Int, vararg args: Any): String =
        createTemporaryLanguageContext(context, language).getString(resId, *args)

    fun registerLanguageChangedListener(listener: (AppLanguage) -> Unit) {
        listeners += listener
    }

    /** Applies the stored language to the application's resources. */
    internal fun applyStoredLanguage(context: Context) {
        applyToApplication(context, getCurrentLanguage(context))
    }

    /** The locale the app's texts currently use. */
    internal fun currentLocale(context: Context): Locale = localeOf(getCurrentLanguage(context))

    private fun commit(context: Context, language: AppLanguage) {
        CorePreferenceStorage.preferences(context, PREFS_NAME).edit().putString(KEY_LANGUAGE, language.name).commit()
        applyToApplication(context, language)
        listeners.forEach { it(language) }
    }

    @Suppress("DEPRECATION")
    private fun applyToApplication(context: Context, language: AppLanguage) {
        val locale = localeOf(language)
        Locale.setDefault(locale)
        val resources = context.applicationContext.resources
        val configuration = Configuration(resources.configuration).apply { setLocale(locale) }
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    private fun localeOf(language: AppLanguage): Locale = language.locale ?: systemLocale()

    private fun systemLocale(): Locale = Resources.getSystem().configuration.locales[0] ?: Locale.getDefault()

    private fun withLocale(context: Context, locale: Locale): Context {
        val configuration = Configuration(context.resources.configuration).apply { setLocale(locale) }
        return context.createConfigurationContext(configuration)
    }
}
