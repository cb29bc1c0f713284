package com.selvero.xyxpos.sync.order

import java.math.BigDecimal

/**
 * 订单同步明细
 */
data class OrderSyncItem(
    /** id */
    val id: Long,
    /** 商品 id */
    val goodsId: Long?,
    /** 分类 id */
    val categoryId: Long?,
    /** 商品编码 */
    val code: String?,
    /** 档口 id */
    val stallId: Long?,
    /** 菜品名称 */
    val name: String?,
    /** 规格名称 */
    val specName: String?,
    /** 售价 */
    val price: BigDecimal?,
    /** 打折价格 */
    val discountPrice: BigDecimal?,
    /** 是否打折 */
    val discountStatus: Boolean?,
    /** 是否使用规格 */
    val hasSpecification: Boolean?,
    /** 是否配料 */
    val hasIngredient: Boolean?,
    /** 是否做法 */
    val hasPractice: Boolean?,
    /** 做法是否必选 */
    val requiredPractice: Boolean?,
    /** 做法多选 */
    val practiceMultiple: Boolean?,
    /** 称重菜品 */
    val weightDishes: Boolean?,
    /** 独享菜品 */
    val exclusive: Boolean?,
    /** 临时变价 */
    val tempPriceChange: Boolean?,
    /** 使用折扣 */
    val usedDiscount: Boolean?,
    /** 配餐菜品 */
    val serveMeal: Boolean?,
    /** 配料限额 */
    val ingredientLimit: Boolean?,
    /** 折扣率 */
    val discountRate: Int?,
    /** VIP 价格 */
    val vipPrice: BigDecimal?,
    /** 单位 id */
    val unitId: Long?,
    /** 菜品描述 */
    val description: String?,
    /** 配料 */
    val ingredientItems: String?,
    /** 做法 */
    val practiceItems: String?,
    /** 菜品封面 */
    val cover: String?,
    /** 规格 id */
    val specId: Long?,
    /** 做法金额 */
    val practiceAmount: BigDecimal?,
    /** 配料金额 */
    val ingredientAmount: BigDecimal?,
    /** 备注 */
    val remark: String?,
    /** 订单 id */
    val orderId: Long,
    /** 订单明细 id */
    val detailId: Long?,
    /** 出品流程 */
    val kdsProcess: String?,
    /** 点菜数量 */
    val quantity: BigDecimal?,
    /** 退菜数量 */
    val refundCount: BigDecimal?,
    /** 做菜需要的时间 */
    val makeTime: Int?,
    /** 最多点菜数量 */
    val maxCount: Int?,
    /** 日期区间 */
    val dateRange: String?,
    /** 星期区间 */
    val weekRange: String?,
    /** 时间区间 */
    val timeRange: String?,
    /** 最少点菜数量 */
    val minCount: Int?,
    /** 递增数量 */
    val incrementCount: Int?,
    /** 分类名称 */
    val categoryName: String?,
    /** 单位名称 */
    val unitName: String?,
    /** 出餐截止时间 */
    val mealEndTime: String?,
    /** 已出餐数 */
    val mealedCount: BigDecimal?,
    /** 加急状态 */
    val rushStatus: Boolean?,
    /** 加急时间 */
    val rushTime: String?,
    /** 部门 id */
    val deptId: Long?,
    /** 创建者 */
    val createBy: String?,
    /** 修改者 */
    val updateBy: String?,
    /** 创建时间 */
    val createTime: String?,
    /** 修改时间 */
    val updateTime: String?
)
