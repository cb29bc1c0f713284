package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatus

/**
 * 扫码定位的订单目标；终态订单可携带列表状态以定位列表分页。
 */
data class ScannedOrderDestination(
    val orderId: Long,
    val listStatus: StoreOrderStatus?,
)
