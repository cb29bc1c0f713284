/*
 * Forwards a language change to the manager's immediate language update.
 */
package com.selvero.xyxpos.core.speech

import com.selvero.xyxpos.core.language.AppLanguage

/** 应用新的语言设置。 */
internal fun AruzeSpeechManager.applyLanguageUpdate(language: AppLanguage) {
    AruzeSpeechManager.updateLanguageNow(language)
}
