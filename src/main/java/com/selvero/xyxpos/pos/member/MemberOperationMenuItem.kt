/*
 * One menu entry: an action, its label text, and whether it is enabled (true by default).
 */
package com.selvero.xyxpos.pos.member

import androidx.annotation.StringRes

internal data class MemberOperationMenuItem(
    val action: MemberOperationAction,
    @StringRes val textResId: Int,
    val enabled: Boolean = true
)
