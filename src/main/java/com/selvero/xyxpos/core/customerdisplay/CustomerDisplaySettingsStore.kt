package com.selvero.xyxpos.core.customerdisplay

import android.content.Context

/**
 * 顾客屏设置的本地存储（SharedPreferences）。
 */
object CustomerDisplaySettingsStore {
    private const val PREFS_NAME = "customer_display_settings"
    private const val KEY_CONTENT_MODE = "content_mode"

    /** An unknown or missing stored value reads as COMBINED_CONTENT. */
    fun readMode(context: Context): CustomerDisplayContentMode {
        val stored = preferences(context).getString(KEY_CONTENT_MODE, null)
        return CustomerDisplayContentMode.entries.firstOrNull { it.name == stored }
            ?: CustomerDisplayContentMode.COMBINED_CONTENT
    }

    /** Written synchronously, so a read right after sees the new mode. */
    fun saveMode(context: Context, mode: CustomerDisplayContentMode) {
        preferences(context).edit().putString(KEY_CONTENT_MODE, mode.name).commit()
    }

    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
