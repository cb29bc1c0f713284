package com.selvero.xyxpos.setting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Shared composable lambdas used by the table clear setting section. */
internal object `ComposableSingletonsTableClearSettingSectionKt` {

    /**
     * Group heading for the table clear settings, built from a string resource only.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val tableClearGroupTitle: @Composable LazyItemScope.() -> Unit = {
        SettingGroupTitle(title = stringResource(id = R.string.setting_table_clear))
    }
}
