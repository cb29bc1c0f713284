package com.selvero.xyxpos.core.data.desk

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * 桌台当前状态及其进行中的桌位记录。
 */
internal data class DeskRuntimeSnapshot(
    val scope: ShopDataScopeToken,
    val desk: DeskInfoEntity?,
    val activeRecord: DeskRecordEntity?
)
