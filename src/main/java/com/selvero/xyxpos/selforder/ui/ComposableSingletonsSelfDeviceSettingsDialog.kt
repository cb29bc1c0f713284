package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.bean.SelfDeviceSettingsUiState
import com.selvero.xyxpos.selforder.bean.SelfStoreDeviceUiState

internal object ComposableSingletonsSelfDeviceSettingsDialog {
    /**
     * The LazyItemScope receiver means these lambdas run only as lazy list item content. This
     * spacer and spacerBelowRetryMessage each add 4 scaled dp around the retry message.
     */
    internal val spacerAboveRetryMessage: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(sdp(4)))
    }

    /**
     * Red full-width warning asking the user to try again later, at 12 scaled sp.
     */
    internal val tryAgainLaterText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.self_please_try_again_later),
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFFD92D20),
            fontSize = ssp(12),
        )
    }

    internal val spacerBelowRetryMessage: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(sdp(4)))
    }

    /**
     * The preview covers both row states. The first device is this online host, and the second an
     * offline device of the shop.
     */
    internal val settingsDialogPreview: @Composable () -> Unit = {
        // The first two state flags keep their default values
        val state = SelfDeviceSettingsUiState(
            devices = listOf(
                SelfStoreDeviceUiState(
                    name = "Kiosk 01",
                    serialNumber = "SELF-0001",
                    deviceTypeText = "自助点餐机",
                    roleText = "主机",
                    online = true,
                    isCurrentDevice = true,
                    isHost = true,
                ),
                SelfStoreDeviceUiState(
                    name = "Kitchen KDS",
                    serialNumber = "KDS-0002",
                    deviceTypeText = "KDS 厨显",
                    roleText = "分机",
                    online = false,
                    isCurrentDevice = false,
                    isHost = false,
                ),
            ),
        )
        SelfDeviceSettingsDialogContent(
            state = state,
            onDismiss = {},
            onRefresh = {},
        )
    }
}
