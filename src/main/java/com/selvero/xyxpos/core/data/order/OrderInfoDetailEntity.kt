/*
 * Holds one order detail record with its goods and package item lists; auditName alone among
 * constructor parameters must be non-null.
 */
package com.selvero.xyxpos.core.data.order

data class OrderInfoDetailEntity(
    val id: Long?,
    val orderId: Long?,
    val source: String?,
    val lotNum: Int?,
    val lotTime: String?,
    val action: String?,
    val remark: String?,
    val approveStatus: String?,
    val auditName: String,
    val auditTime: String?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?,
    val updateBy: String?,
    val updateTime: String?,
    val sourceSn: String? = null
) {
    /**
     * Declared outside the constructor, so equals, hashCode, copy and toString ignore both lists.
     */
    var orderGoodsItems: List<OrderGoodsItemEntity> = emptyList()

    var orderPackageItems: List<OrderPackageItemEntity> = emptyList()
}
