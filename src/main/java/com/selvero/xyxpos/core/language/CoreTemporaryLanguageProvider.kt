/*
 * Renders content under a context and configuration overridden to one language, so resource
 * lookups inside use it while the stored app language is left unchanged.
 */
package com.selvero.xyxpos.core.language

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext

/**
 * Shows [content] in [language] without storing it; a null language leaves the app language.
 */
@Composable
fun CoreTemporaryLanguageProvider(
    language: AppLanguage?,
    content: @Composable () -> Unit,
) {
    // A null language skips wrapping.
    if (language == null) {
        content()
        return
    }
    val context = LocalContext.current
    // Remembered per context and language, so the wrapped context is rebuilt only when either
    // changes.
    val languageContext = remember(context, language) {
        LanguageManager.createTemporaryLanguageContext(context, language)
    }
    CompositionLocalProvider(
        LocalContext provides languageContext,
        LocalConfiguration provides languageContext.resources.configuration,
        content = content,
    )
}
