package com.selvero.xyxpos.core.preference

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's private SharedPreferences files, always opened through the application context.
 */
object CorePreferenceStorage {
    fun preferences(context: Context, name: String): SharedPreferences =
        context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)
}
