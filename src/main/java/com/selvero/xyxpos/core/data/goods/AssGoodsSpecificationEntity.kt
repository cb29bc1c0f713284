/*
 * Immutable record pairing a goodsId with a specificationId, carrying nullable BigDecimal prices
 * and discount fields.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

/**
 * Only status has a default (true), so omitting status differs from passing null.
 */
data class AssGoodsSpecificationEntity(
    val id: Long,
    val deptId: Long,
    val goodsId: Long,
    val cover: String?,
    val specificationId: Long,
    val price: BigDecimal?,
    val vipPrice: BigDecimal?,
    val discountStatus: Boolean?,
    val discountRate: Int?,
    val costPrice: BigDecimal?,
    val status: Boolean? = true,
    val stockStrategy: String?,
    val createBy: String?,
    val createTime: String?
)
