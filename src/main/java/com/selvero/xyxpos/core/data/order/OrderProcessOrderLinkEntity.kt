/*
 * Links one process to one order within a dept, labelled with a relationType.
 */
package com.selvero.xyxpos.core.data.order

data class OrderProcessOrderLinkEntity(
    val deptId: Long,
    val processId: Long,
    val orderId: Long,
    val relationType: String,
)
