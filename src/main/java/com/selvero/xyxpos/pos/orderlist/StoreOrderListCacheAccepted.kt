/*
 * Decides whether a newly built order-list snapshot is accepted by StoreOrderRuntimeData and
 * returns that Boolean. If the snapshot is unchanged and a ready one already exists, it only calls
 * markListUiStateVerified; otherwise it stores nextSnapshot via updateListUiState. Both paths
 * carry the same three expected revision tokens.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListUiState

internal fun storeOrderListCacheAccepted(
    snapshotChanged: Boolean,
    hasReadySnapshot: Boolean,
    currentShopId: Long?,
    nextSnapshot: StoreOrderListUiState,
    expectedOrderRevision: Long,
    expectedQueryWindowToken: Long,
    expectedPricingRevision: Long,
): Boolean {
    // The store's answer from either branch is returned unchanged.
    return if (!snapshotChanged && hasReadySnapshot) {
        StoreOrderRuntimeData.markListUiStateVerified(
            shopId = currentShopId,
            expectedOrderRevision = expectedOrderRevision,
            expectedQueryWindowToken = expectedQueryWindowToken,
            expectedPricingRevision = expectedPricingRevision,
        )
    } else {
        StoreOrderRuntimeData.updateListUiState(
            shopId = currentShopId,
            uiState = nextSnapshot,
            expectedOrderRevision = expectedOrderRevision,
            expectedQueryWindowToken = expectedQueryWindowToken,
            expectedPricingRevision = expectedPricingRevision,
        )
    }
}
