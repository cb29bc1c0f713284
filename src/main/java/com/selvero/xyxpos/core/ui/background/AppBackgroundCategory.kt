/*
 * Categories that group the background presets; each preset names one category.
 */
package com.selvero.xyxpos.core.ui.background

enum class AppBackgroundCategory { FOOD, CAFE, BAKERY, BAR, GENERAL }
