package com.selvero.xyxpos.core.language

import androidx.annotation.StringRes
import com.selvero.xyxpos.core.R
import java.util.Locale

/**
 * Languages the app offers. [locale] is null for FOLLOW_SYSTEM, which uses the system's language;
 * [nativeLabelResId] names each language in itself.
 */
enum class AppLanguage(
    val locale: Locale?,
    @StringRes val nativeLabelResId: Int,
) {
    FOLLOW_SYSTEM(null, R.string.core_language_follow_system),
    ENGLISH(Locale.ENGLISH, R.string.core_language_english),
    SIMPLIFIED_CHINESE(Locale.SIMPLIFIED_CHINESE, R.string.core_language_simplified_chinese),
    INDONESIAN(Locale("in", "ID"), R.string.core_language_indonesian),
    RUSSIAN(Locale("ru", "RU"), R.string.core_language_russian),
    FRENCH(Locale.FRANCE, R.string.core_language_french),
    SPANISH(Locale("es", "ES"), R.string.core_language_spanish),
    THAI(Locale("th", "TH"), R.string.core_language_thai),
    ARABIC(Locale("ar"), R.string.core_language_arabic),
    VIETNAMESE(Locale("vi", "VN"), R.string.core_language_vietnamese);

    companion object {
        /** Every concrete language, without FOLLOW_SYSTEM. */
        val supportedLanguages: List<AppLanguage> = entries.filter { it != FOLLOW_SYSTEM }

        /**
         * The language of [locale], matched by language code (Indonesian also under its old code
         * "in"); FOLLOW_SYSTEM when none matches.
         */
        fun fromLocale(locale: Locale): AppLanguage {
            val code = locale.language.let { if (it == "id") "in" else it }
            return supportedLanguages.firstOrNull { it.locale?.language == code } ?: FOLLOW_SYSTEM
        }
    }
}
