/*
 * Builds one composable lambda, once and with a fixed key, that lays out the three device setting
 * cards in a single column. The overview and business cards are fed by one shared demo state. No
 * callback is wired to a real action, so the cards can be viewed in isolation. Change tracking is
 * off, and the block reads no outer values.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.selforder.bean.SelfSettingDeviceUiState

internal object `ComposableSingletonsSelfSettingDeviceCardsKt` {
    // Sample device setting cards stacked in a column, with no-op callbacks.
    @Suppress("UNCHECKED_CAST")
    internal val settingDeviceCardsPreview: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1300069578,
        false,
    ) @Composable {
        // Background comes before padding in the modifier chain, so the color also fills the
        // padding area around the cards.
        Column(
            modifier = Modifier
                .background(Color(0xFFFFF7EC))
                .padding(13.sdp()),
            verticalArrangement = Arrangement.spacedBy(12.sdp()),
        ) {
            // The overview card and the business card read this same state object, so both show
            // the same device values. The reset card takes no state and only gets a callback.
            val state = SelfSettingDeviceUiState(
                displayName = "Kiosk 01",
                serialNumber = "SELF-0001",
                deviceTypeCode = "SELF_SERVICE",
                deviceTypeText = "自助点餐机",
                roleText = "主机",
                online = true,
                isHost = true,
                bindingIdentityTrusted = true,
            )
            SelfSettingDeviceOverviewCard(
                state = state,
                onManageDevicesClick = {},
            )
            SelfSettingBusinessBasicCard(
                state = state,
                onDeviceTypeClick = {},
                onDeviceNameClick = {},
            )
            SelfSettingDataResetCard(
                onClick = {},
            )
        }
    } as Function2<Composer, Int, Unit>
}
