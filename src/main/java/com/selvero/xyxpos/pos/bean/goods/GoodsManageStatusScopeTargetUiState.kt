/*
 * Immutable data linking one specification to its goods, with all specification ids and two
 * enabled flags.
 */
package com.selvero.xyxpos.pos.bean.goods

data class GoodsManageStatusScopeTargetUiState(
    val goodsId: Long,
    val goodsName: String,
    val specificationId: Long,
    val specificationName: String,
    val allSpecificationIds: List<Long>,
    val currentEnabled: Boolean,
    val singleSpecificationEnabled: Boolean
)
