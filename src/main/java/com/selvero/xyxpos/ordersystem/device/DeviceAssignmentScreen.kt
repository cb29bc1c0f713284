/*
 * Renders the device-assignment page as one scrolling list built entirely from a
 * DeviceAssignmentUiState passed in by the caller. Every edit and button press is handed straight
 * back through the callback parameters, and this code keeps no state of its own. The list always
 * begins with the configuration card, the status card and a "Reachable Peers" label. After these
 * comes one peer section, chosen from peerDiscoveryReady and peerItems: a loading notice, an empty
 * notice, or one card per peer. A preview at the end renders the screen with a sample state.
 */
package com.selvero.xyxpos.ordersystem.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.CorePortraitContentScope
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.sync.model.LanDiscoveryState
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncPeerRole

/**
 * Stateless entry point: the caller owns uiState and must feed each callback's result back into a
 * new uiState for the screen to change. The modifier goes to the LazyColumn, with fillMaxSize and
 * padding added after whatever the caller supplied.
 */
@Composable
fun DeviceAssignmentScreen(
    uiState: DeviceAssignmentUiState,
    onDisplayNameChange: (String) -> Unit,
    onDeviceTypeChange: (SyncDeviceType) -> Unit,
    onLanBroadcastPortChange: (String) -> Unit,
    onActivateClick: () -> Unit,
    onRefreshClick: () -> Unit,
    onSetLocalMasterClick: () -> Unit,
    onAssignMasterClick: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The whole list is laid out inside CorePortraitContentScope with 640f, and the sizes below
    // are given through sdp within that scope.
    CorePortraitContentScope(640f) {
        LazyColumn(
            modifier = modifier
                .fillMaxSize()
                .padding(horizontal = sdp(32), vertical = sdp(24)),
            verticalArrangement = Arrangement.spacedBy(sdp(18))
        ) {
            // Fixed string keys let Compose keep each item's state when the peer section below it
            // switches between loading, empty and list.
            item(key = "device_assignment_config") {
                DeviceAssignmentConfigCard(
                    uiState = uiState,
                    onDisplayNameChange = onDisplayNameChange,
                    onDeviceTypeChange = onDeviceTypeChange,
                    onLanBroadcastPortChange = onLanBroadcastPortChange
                )
            }

            // The same uiState is passed here under the parameter name state, and only the
            // activate, refresh and set-local-master actions reach this card.
            item(key = "device_assignment_status") {
                DeviceAssignmentStatusCard(
                    state = uiState,
                    onActivateClick = onActivateClick,
                    onRefreshClick = onRefreshClick,
                    onSetLocalMasterClick = onSetLocalMasterClick
                )
            }

            // A corner radius of sdp(999) is far larger than half this label's height, so the
            // shape is clamped to fully rounded ends and the label draws as a pill.
            item(
                key = "device_assignment_peer_title",
                content = {
                    Surface(
                        shape = RoundedCornerShape(sdp(999)),
                        color = MaterialTheme.colorScheme.primaryContainer
                    ) {
                        Text(
                            text = "Reachable Peers",
                            modifier = Modifier.padding(horizontal = sdp(14), vertical = sdp(8)),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                    }
                }
            )

            // 发现尚未就绪且暂无设备时，设备列表按“加载中”展示。
            if (!uiState.peerDiscoveryReady && uiState.peerItems.isEmpty()) {
                // Reached only when discovery is not ready and no peers are known yet.
                item(
                    key = "device_assignment_peer_loading",
                    content = {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(sdp(18)),
                            color = MaterialTheme.colorScheme.surfaceContainerLow
                        ) {
                            Column(
                                modifier = Modifier.padding(sdp(20)),
                                verticalArrangement = Arrangement.spacedBy(sdp(10))
                            ) {
                                Text("Loading device list", style = MaterialTheme.typography.titleSmall)
                                Text(
                                    text = "LAN discovery is still starting, please wait",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                )
            } else if (uiState.peerItems.isEmpty()) {
                // Reached when peerItems is empty but discovery is ready, so the list is known to
                // be empty rather than still loading.
                item(
                    key = "device_assignment_peer_empty",
                    content = {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(sdp(18)),
                            color = MaterialTheme.colorScheme.surfaceContainerLow
                        ) {
                            Column(
                                modifier = Modifier.padding(sdp(20)),
                                verticalArrangement = Arrangement.spacedBy(sdp(10))
                            ) {
                                Text("No discoverable peers", style = MaterialTheme.typography.titleSmall)
                                Text(
                                    text = "Same account is required, devices should be in the same LAN",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                )
            } else {
                // Chosen whenever peerItems has entries, even if discovery is not ready yet. For
                // example, peerDiscoveryReady = false with two peers still shows two cards. Each
                // peer's sn is its list key, so sn values must be unique within peerItems, because
                // LazyColumn rejects duplicate keys.
                items(
                    items = uiState.peerItems,
                    key = { peer -> peer.sn }
                ) { peer ->
                    DeviceAssignmentPeerCard(
                        uiState = peer,
                        enabled = uiState.isReady && !uiState.isOperating,
                        onAssignMasterClick = onAssignMasterClick,
                        modifier = Modifier
                    )
                }
            }
        }
    }
}

/**
 * The sample state sets peerDiscoveryReady to true and has one peer, so the preview shows the
 * per-peer card branch rather than the loading or empty notices.
 */
@Preview(showBackground = true, device = Devices.PIXEL_4, name = "Device Assignment")
@Composable
private fun DeviceAssignmentScreenPreview() {
    // The preview is wrapped in OrderSystemTheme so that the MaterialTheme colours and typography
    // read by the screen come from the app theme.
    OrderSystemTheme {
        DeviceAssignmentScreen(
            uiState = DeviceAssignmentUiState(
                deviceType = SyncDeviceType.WAITER,
                displayName = "Lane-A Tablet",
                currentMasterText = "MASTER-01",
                peerItems = listOf(
                    DeviceAssignmentPeerUiState(
                        sn = "MASTER-01",
                        displayName = "Front Counter Master",
                        roleText = "MASTER",
                        deviceTypeText = "POS",
                        addressText = "192.168.1.8:18081",
                        isMaster = true
                    )
                ),
                peerDiscoveryReady = true,
                syncStatusText = "设备已激活，可以重新选择本机角色。"
            ),
            onDisplayNameChange = {},
            onDeviceTypeChange = {},
            onLanBroadcastPortChange = {},
            onActivateClick = {},
            onRefreshClick = {},
            onSetLocalMasterClick = {},
            onAssignMasterClick = {}
        )
    }
}
