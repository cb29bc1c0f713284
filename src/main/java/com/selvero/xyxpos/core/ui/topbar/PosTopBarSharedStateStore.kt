/*
 * Keeps one shared top-bar state in a StateFlow and rewrites it through helper methods that build
 * a modified copy. Status items are found by statusKey. Connectivity and server-push updates
 * replace the matching item where it sits, or append it if there is none. Recovery updates remove
 * the item and put it back at the front. A shop change rebuilds the defaults but keeps the network
 * and server-push items. Collectors of state see each newly published value.
 */
package com.selvero.xyxpos.core.ui.topbar

import com.selvero.xyxpos.core.network.CoreConnectivityState
import com.selvero.xyxpos.core.network.CoreNetworkTransport
import com.selvero.xyxpos.core.network.CoreWifiSignalLevel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PosTopBarSharedStateStore {
    /**
     * These keys identify the status items, and resolvePosTopBarStatusFeedback matches on the same
     * constants.
     */
    const val RECOVERY_STATUS_KEY = "recovery"
    const val POWER_STATUS_KEY = "power"
    const val MASTER_LINK_STATUS_KEY = "master_link"
    const val APPROVAL_STATUS_KEY = "approval"
    const val NETWORK_STATUS_KEY = "network"
    const val SERVER_PUSH_STATUS_KEY = "server_push"

    /**
     * The first value comes from createDefaultState(), and resetForShopChange calls it again to
     * get a fresh baseline.
     */
    private val _state = MutableStateFlow(createDefaultState())

    val state: StateFlow<PosTopBarSharedState> = _state.asStateFlow()

    /**
     * Applies transform to the current snapshot and publishes the result. StateFlow does not emit
     * a value equal to the previous one, so a transform that returns an equal copy notifies no
     * collector.
     */
    fun update(transform: (PosTopBarSharedState) -> PosTopBarSharedState) {
        _state.value = transform(_state.value)
    }

    /**
     * Overwrites the whole state without reading it, so status items missing from the argument are
     * gone afterwards.
     */
    fun replace(state: PosTopBarSharedState) {
        _state.value = state
    }

    fun updateStaffAvatar(avatarText: String, avatarUrl: String?) {
        update { current ->
            current.copy(
                avatarText = avatarText,
                avatarUrl = avatarUrl
            )
        }
    }

    fun resetForShopChange() {
        // Network and server push status survive a shop change; everything else goes back to defaults.
        val persistentStatusItems = _state.value.statusItems
            .filter { item ->
                item.statusKey == NETWORK_STATUS_KEY || item.statusKey == SERVER_PUSH_STATUS_KEY
            }
            .associateBy { item -> item.statusKey }
        // Only keys that exist in the default list survive. For example, with defaults [power,
        // network], a saved unavailable network item replaces the default network item, and a
        // saved item whose key is not among the defaults is dropped.
        val defaultState = createDefaultState()
        _state.value = defaultState.copy(
            statusItems = defaultState.statusItems.map { statusItem ->
                persistentStatusItems[statusItem.statusKey] ?: statusItem
            }
        )
    }

    fun updateConnectivity(connectivity: CoreConnectivityState) {
        // A null connected value means the link is unknown, so the state is left untouched.
        val connected = connectivity.connected ?: return
        update { current ->
            val index = current.statusItems.indexOfFirst { item ->
                item.statusKey == NETWORK_STATUS_KEY
            }
            // When disconnected without a known transport, keep the last shown transport.
            val networkTransport = if (!connected && connectivity.transport == CoreNetworkTransport.NONE) {
                // If index is -1, getOrNull returns null and the transport falls back to NONE.
                current.statusItems.getOrNull(index)?.networkTransport ?: CoreNetworkTransport.NONE
            } else {
                connectivity.transport
            }
            val statusItem = PosTopBarStatusUiState(
                statusKey = NETWORK_STATUS_KEY,
                available = if (networkTransport == CoreNetworkTransport.ETHERNET) {
                    // For Ethernet, availability follows canAttemptInternet instead of connected.
                    // For example, connected=true with canAttemptInternet=false shows the item as
                    // unavailable.
                    connectivity.canAttemptInternet
                } else {
                    connected
                },
                wifiSignalLevel = if (connected) {
                    connectivity.wifiSignalLevel
                } else {
                    // A disconnected link always shows DISCONNECTED, whatever signal level was
                    // reported.
                    CoreWifiSignalLevel.DISCONNECTED
                },
                networkTransport = networkTransport
            )
            // Replacing the item at its existing index keeps the item order stable, and the item
            // is appended only when none exists yet.
            val updatedItems = current.statusItems.toMutableList().apply {
                if (index >= 0) {
                    set(index, statusItem)
                } else {
                    add(statusItem)
                }
            }
            current.copy(statusItems = updatedItems)
        }
    }

    fun updateRecoveryTaskCount(count: Int) {
        update { current ->
            val withoutRecovery = current.statusItems.filterNot { item ->
                item.statusKey == RECOVERY_STATUS_KEY
            }.toMutableList()
            // The recovery item is rebuilt on every call, so a count of zero or less hides it. For
            // example, count 3 with [network] gives [recovery(3), network].
            if (count > 0) {
                withoutRecovery.add(
                    0,
                    PosTopBarStatusUiState(
                        statusKey = RECOVERY_STATUS_KEY,
                        badgeCount = count
                    )
                )
            }
            current.copy(statusItems = withoutRecovery)
        }
    }

    fun updateServerPushAvailability(available: Boolean) {
        update { current ->
            val target = PosTopBarStatusUiState(
                statusKey = SERVER_PUSH_STATUS_KEY,
                available = available
            )
            val index = current.statusItems.indexOfFirst { item ->
                item.statusKey == SERVER_PUSH_STATUS_KEY
            }
            val updatedItems = current.statusItems.toMutableList().apply {
                if (index >= 0) {
                    set(index, target)
                } else {
                    add(target)
                }
            }
            current.copy(statusItems = updatedItems)
        }
    }
}
