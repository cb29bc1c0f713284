package com.selvero.xyxpos.setting

import androidx.compose.runtime.Composable

/** Shared composable lambdas used by the setting screen placeholders. */
internal object `ComposableSingletonsSettingScreenPlaceholdersKt` {

    /**
     * Empty content that draws nothing when passed as a slot.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val emptyContent: @Composable () -> Unit = {}
}
