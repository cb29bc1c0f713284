/*
 * Describes one selectable device purpose: its backend type code, display texts and icon resource.
 */
package com.selvero.xyxpos.core.ui.device

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class CoreDevicePurposeOption(
    val backendCode: String,
    @StringRes val titleResId: Int,
    val subtitle: String,
    @DrawableRes val imageResId: Int,
)
