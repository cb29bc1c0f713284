/*
 * Wraps the category settings button in a composable lambda whose click does nothing.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.Composable

internal val categorySettingsButtonLambda: @Composable () -> Unit = {
    StartOrderCategorySettingsButton(onClick = {})
}
