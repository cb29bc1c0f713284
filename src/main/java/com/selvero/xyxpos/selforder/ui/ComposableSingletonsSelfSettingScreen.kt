/*
 * Keeps reusable composable lambdas for the setting screen in one object. Three are lazy list item
 * bodies that each add a 12 sdp vertical gap. The fourth is a preview that renders
 * SelfSettingScreen with sample setting items, a filled device state and empty callbacks.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.selforder.SelfOrderPreviewData
import com.selvero.xyxpos.selforder.bean.SelfSettingDeviceUiState

/**
 * Suppresses unused warnings for this object's members.
 */
@Suppress("unused")
object ComposableSingletonsSelfSettingScreen {
    /**
     * The LazyItemScope receiver lets this lambda be passed directly as the content of a lazy list
     * item.
     */
    internal val deviceOverviewSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.sdp()))
    }

    /**
     * Gives the same 12 sdp gap as the other spacer items, held as its own instance.
     */
    internal val businessBasicSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.sdp()))
    }

    /**
     * Third identical 12 sdp spacer item.
     */
    internal val dataResetSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.sdp()))
    }

    // Preview content with sample settings and no-op callbacks
    internal val settingScreenPreview: @Composable () -> Unit = {
        SelfSettingScreen(
            SelfOrderPreviewData.settingItems,
            SelfSettingDeviceUiState(
                "Kiosk 01",
                "SELF-0001",
                "SELF_SERVICE",
                "自助点餐机",
                "主机",
                true,
                true,
                true
            ),
            true,
            { },
            { },
            { },
            { },
            { },
            { }
        )
    }
}
