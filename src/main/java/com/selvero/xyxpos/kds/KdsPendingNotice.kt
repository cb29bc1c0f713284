package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.kds.KdsNotice

/**
 * KDS 页面侧的通知暂存，携带所属业务数据的 token。
 */
internal data class KdsPendingNotice(
    val token: ShopDataScopeToken,
    val notice: KdsNotice
)
