/*
 * Holds one selected line on the start-order screen as an immutable value: display texts, product
 * and order identifiers, package children, pricing inputs and weighing parameters. When not
 * passed, baseUnitPrice and originalUnitPrice default to the unitPrice given in the same call, and
 * selectionInventoryLimit defaults to -1. The only derived member is quantityText, recomputed on
 * each read. It shows the integer count for normal items and the decimal quantity plus unit for
 * weighed items, so which count field is read depends on weightDishes.
 */
package com.selvero.xyxpos.pos.bean.startorder

import com.selvero.xyxpos.core.data.order.OrderGoodsAmountCalculator
import com.selvero.xyxpos.pos.bean.order.OrderPackageChildUiState
import java.math.BigDecimal

/**
 * 开始点餐页中的已选商品在界面层使用的展示模型。
 *
 * 包含展示文本、商品基础信息、套餐子项以及称重参数。
 */
data class StartOrderSelectedItemUiState(
    /** 行的唯一标识。 */
    val lineId: Long,
    /** 配置识别键。 */
    val configurationKey: StartOrderConfigurationKey? = null,
    /** 已提交订单行的ID。 */
    val orderItemId: Long? = null,
    /** 套餐订单详情ID。 */
    val orderPackageItemId: Long? = null,
    /** 商品ID。 */
    val productId: Long,
    /** 商品名称。 */
    val name: String,
    /** 规格展示文本。 */
    val specText: String? = null,
    /** 做法展示文本。 */
    val practiceText: String? = null,
    /** 配料展示文本。 */
    val ingredientText: String? = null,
    /** 做法明细的JSON快照。 */
    val practiceItemsJson: String? = null,
    /** 配料明细的JSON快照。 */
    val ingredientItemsJson: String? = null,
    /** 单品备注。 */
    val remarkText: String? = null,
    /** 套餐子项。 */
    val packageChildren: List<OrderPackageChildUiState> = emptyList(),
    /** 普通商品数量。 */
    val count: Int,
    /** 行金额展示文本。 */
    val totalPriceText: String,
    /** 原行金额展示文本。 */
    val originalTotalPriceText: String? = null,
    /** 是否已完成全额退款。 */
    val fullyRefunded: Boolean = false,
    /** 商品规格ID。 */
    val specId: Long? = null,
    /** 当前已解析的单价。 */
    val unitPrice: BigDecimal = BigDecimal.ZERO,
    /** 规格基础单价，默认与单价相同。 */
    val baseUnitPrice: BigDecimal = unitPrice,
    /** 原始标价单价，默认与单价相同。 */
    val originalUnitPrice: BigDecimal = unitPrice,
    /** 折扣开关。 */
    val discountStatus: Boolean = false,
    /** 折扣率。 */
    val discountRate: Int? = null,
    /** 分类ID。 */
    val categoryId: Long = 0L,
    /** 商品编码。 */
    val code: String? = null,
    /** 商品单位ID。 */
    val unitId: Long? = null,
    /** 所属档口ID。 */
    val stallId: Long? = null,
    /** 做法金额。 */
    val practiceAmount: BigDecimal? = null,
    /** 配料金额。 */
    val ingredientAmount: BigDecimal? = null,
    /** 当前商品是否按重量计价。 */
    val weightDishes: Boolean = false,
    /** 重量计价数量。 */
    val quantity: BigDecimal? = null,
    /** 可选库存上限，默认为 -1。 */
    val selectionInventoryLimit: BigDecimal = BigDecimal.ONE.negate(),
    /** 单位名称。 */
    val unitName: String? = null,
    /** 不随重量缩放的固定做法加价。 */
    val weightFixedPracticeAmount: BigDecimal = BigDecimal.ZERO,
    /** 随重量缩放的单位做法加价。 */
    val weightScaledPracticeUnitAmount: BigDecimal = BigDecimal.ZERO,
) {
    /**
     * 数量展示文本。
     *
     * 重量商品以“数量 + 单位名称”展示；普通商品以“x 数量”展示。
     */
    val quantityText: String
        get() = if (!weightDishes) {
            "x${count}"
        } else {
            // A missing weight quantity is formatted as zero rather than failing, so a weighed
            // line with a null quantity still gets a label; the formatting itself comes from
            // OrderGoodsAmountCalculator.
            val quantityDisplay = OrderGoodsAmountCalculator.formatQuantity(quantity ?: BigDecimal.ZERO)
            // The unit name is trimmed, and blank parts are dropped before joining, so no stray
            // space appears. If formatQuantity returns "1.5" and unitName is " kg ", the result is
            // "1.5 kg"; with a null unitName it is just "1.5"; if both parts are blank, the result
            // is an empty string.
            listOf(quantityDisplay, unitName?.trim().orEmpty())
                .filter { it.isNotBlank() }
                .joinToString(" ")
        }
}
