package com.selvero.xyxpos.core.ui.font

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 应用内字号档位；[scaleFactor] 乘在 ssp 上。
 */
enum class AppFontScaleLevel(val scaleFactor: Float) {
    DEFAULT(1f),
    LARGE(1.15f),
    EXTRA_LARGE(1.3f),
}

/**
 * Keeps the chosen font level in memory and in SharedPreferences; [init] loads it at startup.
 */
object AppFontScaleStore {
    private const val PREFS_NAME = "app_font_scale"
    private const val KEY_LEVEL = "level"

    private val _level = MutableStateFlow(AppFontScaleLevel.DEFAULT)
    val level: StateFlow<AppFontScaleLevel> = _level.asStateFlow()

    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        val app = context.applicationContext ?: context
        appContext = app
        val stored = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_LEVEL, null)
        _level.value = AppFontScaleLevel.entries.firstOrNull { it.name == stored } ?: AppFontScaleLevel.DEFAULT
    }

    fun setLevel(level: AppFontScaleLevel) {
        _level.value = level
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()?.putString(KEY_LEVEL, level.name)?.apply()
    }
}
