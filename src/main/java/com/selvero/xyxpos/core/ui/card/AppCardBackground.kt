/*
 * Stores the chosen card shade and maps it to colours. init() loads the saved level into a
 * StateFlow, and setLevel() updates that flow and then the preferences. Each colour function turns
 * a level into its tint for neutral cards, unavailable products or a table state.
 */
package com.selvero.xyxpos.core.ui.card

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 卡片底色深浅档位（设置-通用）。
 */
enum class AppCardBackgroundLevel {
    DEFAULT,
    DEEP,
    DEEPEST;

    /**
     * A getter that always returns DEFAULT; it is not a fourth entry, so entries still lists three
     * levels.
     */
    companion object {
        /** The standard level is the default one. */
        val STANDARD: AppCardBackgroundLevel get() = DEFAULT
    }
}

val LocalAppCardBackgroundLevel = staticCompositionLocalOf { AppCardBackgroundLevel.DEFAULT }

/**
 * Keeps the chosen card background level in memory and in SharedPreferences.
 */
object AppCardBackgroundStore {
    private const val PREFS_NAME = "app_card_background"
    private const val KEY_LEVEL = "level"

    private val _level = MutableStateFlow(AppCardBackgroundLevel.DEFAULT)
    val level: StateFlow<AppCardBackgroundLevel> = _level.asStateFlow()

    /**
     * Set by init(); until then setLevel() changes only the in-memory level and writes nothing.
     */
    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        val app = context.applicationContext ?: context
        appContext = app
        // A missing or unrecognised stored name falls back to DEFAULT.
        val stored = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_LEVEL, null)
        _level.value = AppCardBackgroundLevel.entries.firstOrNull { it.name == stored } ?: AppCardBackgroundLevel.DEFAULT
    }

    fun setLevel(level: AppCardBackgroundLevel) {
        // The flow changes before the asynchronous apply(), so the new level shows even if the
        // disk write later fails.
        _level.value = level
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()?.putString(KEY_LEVEL, level.name)?.apply()
    }
}

// Card colours per level: each deeper level darkens the tint a step.

private fun AppCardBackgroundLevel.pick(default: Long, deep: Long, deepest: Long): Color = when (this) {
    // The when covers every entry with no else, so adding a level forces a new colour parameter
    // here.
    AppCardBackgroundLevel.DEFAULT -> Color(default)
    AppCardBackgroundLevel.DEEP -> Color(deep)
    AppCardBackgroundLevel.DEEPEST -> Color(deepest)
}

fun AppCardBackgroundLevel.neutralCardColor(): Color = pick(0xFFFFFFFF, 0xFFF1F3F5, 0xFFE2E6EA)

/**
 * Renamed on the JVM because this function and the extension above would otherwise share one JVM
 * signature.
 */
@JvmName("neutralCardColorOf")
fun neutralCardColor(level: AppCardBackgroundLevel): Color = level.neutralCardColor()

fun soldOutProductCardColor(level: AppCardBackgroundLevel): Color = level.pick(0xFFF2F2F2, 0xFFE4E4E4, 0xFFD4D4D4)

fun disabledProductCardColor(level: AppCardBackgroundLevel): Color = level.pick(0xFFF5F5F5, 0xFFE8E8E8, 0xFFDADADA)

fun AppCardBackgroundLevel.pendingOrderTableColor(): Color = pick(0xFFFFEFE5, 0xFFFFDFCC, 0xFFFFCFB2)

fun AppCardBackgroundLevel.inUseTableColor(): Color = pick(0xFFE6F2FE, 0xFFD3E8FC, 0xFFBEDCFA)

fun AppCardBackgroundLevel.mutedTableColor(): Color = pick(0xFFEDF0F4, 0xFFDFE3E9, 0xFFD0D6DE)

fun AppCardBackgroundLevel.reservedTableColor(): Color = pick(0xFFE9F9EA, 0xFFD5F3D7, 0xFFC0ECC3)
