/*
 * Checks whether a start-order page load, started under given version counters, table name and
 * shop token, still matches the live Compose state, and applies it only then. The caller passes
 * the values captured at request time together with the live state holders. With a loaded page,
 * the page and its bookkeeping fields are copied in one mutable snapshot. Without one, only
 * restored open-desk info is merged into the current page.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.Snapshot

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.pos.bean.startorder.StartOrderOpenDeskInfoUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderPageUiState

import kotlinx.coroutines.CoroutineScope

/**
 * Publishes the loaded start-order page only if the request still matches the current
 * versions, table and shop; returns whether it was published.
 */
private class StartOrderPublishCheck(
    private val requestMasterVersion: Int,
    private val requestInventoryVersion: Int,
    private val requestTableName: String,
    private val requestShopToken: ShopDataScopeToken,
    private val loadedStartOrderPageState: StartOrderPageUiState?,
    private val masterDataRefreshVersionDelegate: MutableState<Int>,
    private val inventoryRefreshVersionDelegate: MutableState<Int>,
    private val currentTableNameDelegate: MutableState<String>,
    private val latestRestoredOpenDeskInfoDelegate: State<StartOrderOpenDeskInfoUiState?>,
    private val currentOrderIdDelegate: MutableState<Long?>,
    private val startOrderPageStateDelegate: MutableState<StartOrderPageUiState>,
    private val startOrderContentReadyDelegate: MutableState<Boolean>,
    private val loadedStartTableNameDelegate: MutableState<String?>,
    private val loadedStartMasterVersionDelegate: MutableState<Int>,
    private val loadedStartInventoryVersionDelegate: MutableState<Int>
) : suspend (CoroutineScope) -> Boolean {
    /**
     * The scope argument is not used. The result depends only on the captured request values and
     * the current state holders.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        // Any changed counter, another table or a new shop token means the context moved on since
        // the request started. For example, request master version 3 against a holder now at 4
        // yields false and writes nothing.
        if (requestMasterVersion != masterDataRefreshVersionDelegate.value ||
            requestInventoryVersion != inventoryRefreshVersionDelegate.value ||
            requestTableName != currentTableNameDelegate.value ||
            requestShopToken != ShopDataScope.captureToken()
        ) {
            return false
        }
        val pageState = loadedStartOrderPageState
        if (pageState != null) {
            // Apply all loaded-page fields atomically
            Snapshot.withMutableSnapshot {
                // Open-desk info and whether an order id exists are read now, not when the page
                // was loaded, so the newest values override the loaded page.
                // Without restored open-desk info the loaded page keeps its own.
                startOrderPageStateDelegate.value =
                    latestRestoredOpenDeskInfoDelegate.value?.let { restoredInfo ->
                        pageState.withOpenDeskInfo(
                            restoredInfo,
                            currentOrderIdDelegate.value != null
                        )
                    } ?: pageState
                startOrderContentReadyDelegate.value = true
                // The recorded table and versions tie the shown content to the request that
                // produced it.
                loadedStartTableNameDelegate.value = requestTableName
                loadedStartMasterVersionDelegate.value = requestMasterVersion
                loadedStartInventoryVersionDelegate.value =
                    requestInventoryVersion
            }
        } else {
            // With no loaded page, the ready flag and loaded markers keep their old values. The
            // current page only absorbs restored open-desk info when present, outside any snapshot
            // block.
            latestRestoredOpenDeskInfoDelegate.value?.let { restoredInfo ->
                startOrderPageStateDelegate.value =
                    startOrderPageStateDelegate.value.withOpenDeskInfo(
                        restoredInfo,
                        currentOrderIdDelegate.value != null
                    )
            }
        }
        // True even if nothing was written because both the page and the restored info were null.
        return true
    }
}
