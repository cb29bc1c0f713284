/*
 * Holds a bottom action's label, enabled flag and click callback.
 */
package com.selvero.xyxpos.selforder.ui

data class SelfMemberLookupAction(
    val text: String,
    val enabled: Boolean = true,
    val onClick: () -> Unit
)
