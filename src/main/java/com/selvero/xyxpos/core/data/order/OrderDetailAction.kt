package com.selvero.xyxpos.core.data.order

/** 订单详情页操作类型：新建订单或继续点单。 */
enum class OrderDetailAction {
    /** 新建订单（首次点单） */
    CREATE,

    /** 继续点单（追加菜品） */
    ADD
}
