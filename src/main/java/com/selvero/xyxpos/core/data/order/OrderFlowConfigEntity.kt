/*
 * Holds one order flow configuration: order type, pay model, auto-settle, payment timeout,
 * creator, department and auto-receiving and reception-pay flags.
 */
package com.selvero.xyxpos.core.data.order

data class OrderFlowConfigEntity @JvmOverloads constructor(
    val id: Long,
    val orderType: String?,
    val payModel: String?,
    val autoSettle: Boolean?,
    val payTimeoutMin: Int?,
    val createBy: String? = null,
    val createTime: String? = null,
    val autoReceiving:Boolean?=null,
    val deptId: Long? = null,
    // 前台收款标记，只随订单上报的流程配置携带，不落库。
    val receptionPay: Boolean? = null,
)
