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
 * The LazyItemScope receiver lets these lambdas be passed directly as lazy-list item content.
 * Being object vals, each is created once and reused on every recomposition.
 */
@Suppress("unused")
object ComposableSingletonsSelfSettingScreen {
    /**
     * The three spacers are identical 12.sdp gaps but separate instances, so editing one height
     * leaves the other gaps unchanged.
     */
    internal val lambda_390492785: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.sdp()))
    }

    internal val lambda_505802991: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.sdp()))
    }

    internal val lambda_225685615: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.sdp()))
    }

    // Preview content with sample settings and no-op callbacks
    internal val lambda_650926046: @Composable () -> Unit = {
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
