/*
 * Formats the pickup-call message for a number in a chosen app language.
 */
package com.selvero.xyxpos.core.pickup

import android.content.Context
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.language.AppLanguage

object PickupCallText {
    /**
     * Resolves the resource through a context made for that language.
     */
    fun sentence(context: Context, language: AppLanguage, number: String): String {
        return PickupLanguageContext.create(context, language)
            .getString(R.string.pickup_call_message, number)
    }
}
