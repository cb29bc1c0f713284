/*
 * Binds a printer to a scene type per department, with a dispatch policy and item filters. The
 * stall and KDS-action fields hold JSON array text, so by default all items print and no stalls
 * are selected.
 */
package com.selvero.xyxpos.core.print.persistence

data class PrinterSceneBindingEntity(
    val deptId: Long,
    val id: Long,
    val printerId: Long,
    val sceneType: String,
    val enabled: Boolean,
    val dispatchPolicy: String,
    val splitByComboItem: Boolean = false,
    val printDishCode: Boolean = false,
    val printItemsMode: String = "ALL",
    val selectedStallIds: String = "[]",
    // KDS 触发打印的动作，JSON 数组形式
    val kdsPrintActions: String = "[\"GARNISH_COMPLETE\",\"COOKING_COMPLETE\",\"PASS_COMPLETE\"]"
)
