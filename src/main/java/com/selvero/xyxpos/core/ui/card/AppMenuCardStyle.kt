package com.selvero.xyxpos.core.ui.card

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * 首页功能卡片样式。
 */
enum class AppMenuCardStyle {
    DEFAULT,
    WHITE,
    GRADIENT,
}

/**
 * The home menu card style; read from and written to SharedPreferences off the main thread.
 */
object AppMenuCardStyleStore {
    private const val PREFS_NAME = "app_menu_card_style"
    private const val KEY_STYLE = "style"

    private val _style = MutableStateFlow(AppMenuCardStyle.DEFAULT)
    val style: StateFlow<AppMenuCardStyle> = _style.asStateFlow()

    suspend fun load(context: Context) {
        val stored = withContext(Dispatchers.IO) {
            context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_STYLE, null)
        }
        _style.value = AppMenuCardStyle.entries.firstOrNull { it.name == stored } ?: AppMenuCardStyle.DEFAULT
    }

    /**
     * The style is stored first, so a failed write leaves the shown style unchanged.
     */
    suspend fun apply(context: Context, style: AppMenuCardStyle) {
        withContext(Dispatchers.IO) {
            val saved = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_STYLE, style.name).commit()
            check(saved) { "menu card style not saved" }
        }
        _style.value = style
    }
}
