package com.selvero.xyxpos.core.data.order

/**
 * 订单上报聚合请求。
 */
data class OrderReportRequest(
    val orderInfo: OrderInfoEntity,
    val details: List<OrderInfoDetailEntity>,
    val goodsItems: List<OrderGoodsItemEntity>,
    val packageItems: List<OrderPackageItemEntity>,
    val payments: List<OrderPaymentEntity>,
    val taxRecords: List<OrderTaxRecordEntity>,
    val additionalRecords: List<OrderAdditionalRecordEntity>,
    val deskRecord: OrderReportDeskRecord?,
    val orderFlowConfig: OrderFlowConfigEntity?,
    val dishReturnRecords: List<OrderReportDishReturnRecord>,
)
