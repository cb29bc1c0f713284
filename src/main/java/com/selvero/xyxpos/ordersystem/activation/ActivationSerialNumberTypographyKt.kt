package com.selvero.xyxpos.ordersystem.activation

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.corebase.R

/**
 * 激活串号使用的等宽字体。
 */
internal val ActivationSerialNumberFontFamily: FontFamily = FontFamily(
    Font(resId = R.font.jetbrains_mono_nl_regular, weight = FontWeight.Normal),
    Font(resId = R.font.jetbrains_mono_nl_bold, weight = FontWeight.Bold),
)
