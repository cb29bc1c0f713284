package com.selvero.xyxpos.core.preference

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's private SharedPreferences files, opened through the application context (or the given
 * context while the application is still being attached and has none).
 */
object CorePreferenceStorage {
    fun preferences(context: Context, name: String): SharedPreferences =
        (context.applicationContext ?: context).getSharedPreferences(name, Context.MODE_PRIVATE)
}
