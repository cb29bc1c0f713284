package com.selvero.xyxpos.core.data.order

/**
 * 订单选项读取失败。
 */
class OrderOptionReadException(message: String, cause: Throwable? = null) :
    IllegalArgumentException(message, cause)
