/*
 * Keeps one shared preview lambda that renders SelfAdScreen with a no-op callback.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:backing-property-naming")
internal object ComposableSingletonsSelfAdScreenKt {
    val adScreenPreview: @Composable (() -> Unit) = {
        SelfAdScreen({})
    }
}
