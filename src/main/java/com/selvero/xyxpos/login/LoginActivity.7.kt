package com.selvero.xyxpos.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.battery.CoreBatteryIndicator
import com.selvero.xyxpos.core.ui.battery.rememberCoreBatteryState
import com.selvero.xyxpos.core.ui.topbar.PosTopBarSharedStateStore

class LoginActivity : BaseActivity() {
    // Header of the login screen: brand section on the left, server push, battery and network status on the right.
    @Composable
    fun LoginHeader(
        shopName: String,
        shopSubtitle: String?,
        syncRoleText: String,
        showServerPush: Boolean?,
    ) {
        // Each change in the shared top-bar state recomposes the header.
        val sharedState by PosTopBarSharedStateStore.state.collectAsStateWithLifecycle()
        val batteryState = rememberCoreBatteryState()
        // A missing "server_push" item or a null availability counts as unavailable, so the
        // offline cloud icon is shown until the store reports otherwise.
        val serverPushAvailable = sharedState.statusItems.firstOrNull { it.statusKey == "server_push" }?.available == true
        // As with server push, a missing or null "network" entry shows the Wi-Fi-off icon.
        val networkAvailable = sharedState.statusItems.firstOrNull { it.statusKey == "network" }?.available == true

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // The weight lets the brand section take the leftover width, so the status chips keep
            // their natural size at the right edge.
            BrandSection(
                shopName = shopName,
                shopSubtitle = shopSubtitle,
                syncRoleText = syncRoleText,
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 24.sdp()),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(24.sdp()),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The flag is nullable, and null hides the chip just as false does.
                if (showServerPush == true) {
                    StatusIconChip {
                        Icon(
                            imageVector = if (serverPushAvailable) {
                                Icons.Default.Cloud
                            } else {
                                Icons.Default.CloudOff
                            },
                            contentDescription = null,
                            modifier = Modifier.size(30.sdp()),
                            tint = Color.White,
                        )
                    }
                }
                // Devices without a battery get no battery chip, and the remaining chips close the
                // gap.
                if (batteryState.present) {
                    StatusIconChip {
                        CoreBatteryIndicator(
                            modifier = Modifier
                                .width(32.sdp())
                                .height(18.sdp()),
                            state = batteryState,
                        )
                    }
                }
                // The network chip is always shown, unlike the server-push and battery chips.
                StatusIconChip {
                    Icon(
                        imageVector = if (networkAvailable) {
                            Icons.Default.Wifi
                        } else {
                            Icons.Default.WifiOff
                        },
                        contentDescription = null,
                        modifier = Modifier.size(30.sdp()),
                        tint = Color.White,
                    )
                }
            }
        }
    }
}
