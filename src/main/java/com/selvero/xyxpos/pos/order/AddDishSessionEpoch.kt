package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

// 加菜会话 epoch：记录店铺 token、桌台与订单。
internal data class AddDishSessionEpoch(
    val shopToken: ShopDataScopeToken,
    val deskId: Long?,
    val orderId: Long?,
)
