/*
 * Holds one order record as an immutable data class. Most fields are nullable, so an order can be
 * built or parsed with only some values known. The fastjson annotations on the getters of the two
 * soft-delete fields keep those fields out of serialized JSON, while every other property is
 * written.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.annotation.JSONField
import java.math.BigDecimal

/**
 * Only the non-null defaults fill in omitted values: currencyPoint 2, currencyCalculation "ROUND",
 * reported false, isDeleted false and deletedAt 0. Defaulted parameters such as orderMethod sit
 * before required ones, so omitting them needs named arguments. The generated equals and copy
 * still include isDeleted and deletedAt, even though they are not serialized.
 */
data class OrderInfoEntity(
    val id: Long?,
    val orderSn: String?,
    val takeNo: String?,
    val orderType: String?,
    val orderMethod: String? = null,  // 下单方式
    val diningType: String? = null,
    val orderStatus: String?,
    val orderSource: String?,
    val vipMemId: Long?,
    val phone: String?,
    val totalAmount: BigDecimal?,
    val couponAmount: BigDecimal?,
    val discountAmount: BigDecimal?,
    val payAmount: BigDecimal?,
    val eraseAmount: BigDecimal?,
    val changeAmount: BigDecimal?,
    val actualAmount: BigDecimal?,
    val discountType: String?,
    val discountValue: BigDecimal?,
    val discountDiffAmount: BigDecimal?,
    val serviceRate: BigDecimal?,
    val serviceFee: BigDecimal?,
    val mealEndTime: String?,
    val remark: String?,
    val payType: String?,
    val deskRecordId: Long?,
    val deskId: Long? = null,
    val deskAreaId: Long? = null,
    val taxNo: String?,
    val serviceStaffId: Long?,
    val serviceStaffName: String? = null,
    val additionalFeeItem: String?,
    val reason: String?,
    val settleAmount: BigDecimal?,
    val settleTime: String?,
    val deptId: Long?,
    val revision: Int?,
    val createBy: String?,
    val createTime: String?,
    val updateBy: String?,
    val updateTime: String?,
    val orderMode: String? = null,  // 订单模式
    val additionalFee: BigDecimal? = null,  // 附加费
    val taxAmount: BigDecimal? = null,  // 税费
    val goodsIncome: BigDecimal? = null,  // 商品收入
    val calculate: Boolean? = null,  // 是否计算过
    val currencyPoint: Int = 2,  // 小数点位数，默认 2 位
    val currencyCalculation: String = "ROUND",  // 金额计算方式，默认 ROUND
    val receptionPay: Boolean? = null,
    val billingDate: String? = null,  // 营业日期
    val handoverId: Long? = null,  // 交接单 ID
    val reported: Boolean = false,  // 是否已上报
    val deviceSn: String? = null,  // 终端设备 SN
    val autoSettle: Boolean? = null,  // 是否自动结算
    val settleUserId: Long? = null,  // 结算用户 ID
    val settleSource: String? = null,  // 结账来源
    val locked: Boolean? = null,  // 是否锁定
    @get:JSONField(serialize = false)
    val isDeleted: Boolean = false,  // 软删除标记，不参与序列化
    @get:JSONField(serialize = false)
    val deletedAt: Long = 0L,  // 软删除时间戳，不参与序列化
)
