package com.selvero.xyxpos.pos.bean.order

/**
 * 订单审批列表单个待审批项的页面状态
 * 表示一条“待审批订单”在 UI 层需要展示的完整信息
 */
data class OrderApproveItemUiState(

    /** 订单详情 ID */
    val detailId: Long,

    /** 订单 ID */
    val orderId: Long,

    /** 订单唯一标识 */
    val orderIdentifier: String,

    /** 当前审批项的动作文案资源ID */
    val actionTextResId: Int,

    /** 当前审批项包含的菜品列表 */
    val dishes: List<OrderApproveDishUiState>,

    /** 当前审批项总数量 */
    val totalCount: Int,

    /** 当前审批项总金额 */
    val totalAmountText: String,

    /** 订单来源编号 */
    val sourceSn: String?,

    /** 创建时间毫秒值 */
    val createdAtMillis: Long?,

    /** 库存状态 */
    val inventoryStatus: OrderApproveInventoryStatus = OrderApproveInventoryStatus.SUFFICIENT,

    /** 是否首批 */
    val firstBatch: Boolean = true,

    /** 是否后台审批流程 */
    val backendApproval: Boolean = false,

    /** 订单备注 */
    val orderRemark: String? = null,

    /** 当前审批项是否允许审批操作 */
    val canApprove: Boolean = true,

    /** 当前审批项批次备注 */
    val batchRemark: String? = null
)
