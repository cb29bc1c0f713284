/*
 * Turns the active shop token and a per-shop revision map into a comparable key, and decides from
 * two keys whether the handover detail must reload. A missing token or a non-positive shop id
 * yields a null key. Both `shouldRefreshHandoverDetail` and the key check then treat null as "do
 * not refresh".
 */
package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.core.data.handover.HandoverDataRevision
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal fun resolveHandoverDetailRefreshKey(
    runtimeShopToken: ShopDataScopeToken?,
    revisionByShop: Map<Long, HandoverDataRevision>,
): HandoverDetailRefreshKey? {
    val activeToken = runtimeShopToken ?: return null
    if (activeToken.shopId <= 0L) return null
    // A shop with no recorded revision falls back to a default `HandoverDataRevision()`, so a key
    // is still produced.
    return HandoverDetailRefreshKey(
        shopId = activeToken.shopId,
        bindingGeneration = activeToken.generation,
        revision = revisionByShop[activeToken.shopId] ?: HandoverDataRevision(),
    )
}

/**
 * 返回到详情后只有同一绑定代内 handover 聚合真的变化，才追加刷新。
 */
internal fun shouldRefreshHandoverDetail(
    appliedKey: HandoverDetailRefreshKey?,
    observedKey: HandoverDetailRefreshKey?,
): Boolean =
    appliedKey != null &&
        observedKey != null &&
        appliedKey.shopId == observedKey.shopId &&
        appliedKey.bindingGeneration == observedKey.bindingGeneration &&
        appliedKey.revision != observedKey.revision

/**
 * 未指定期望 revision，或期望 revision 与当前 revision 相同时，详情快照视为稳定。
 */
internal fun isHandoverDetailSnapshotStable(
    expectedRevision: HandoverDataRevision?,
    currentRevision: HandoverDataRevision?,
): Boolean = expectedRevision == null || expectedRevision == currentRevision
