/*
 * Picks the remark text for the selected order line or dish. The selected item's remark comes
 * first, then the dish's remark argument, then its plain remark text.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.pos.bean.order.OrderDishUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState

object OrderDishRemarkResolver {
    fun resolveForOrderDetail(
        selectedItems: List<StartOrderSelectedItemUiState>,
        selectedLineId: Long?,
        dishes: List<OrderDishUiState>,
        selectedDishId: String?
    ): String {
        val selectedItemRemark = selectedItems
            .firstOrNull { it.lineId == selectedLineId }
            ?.remarkText
        return resolve(
            selectedItemRemark = selectedItemRemark,
            selectedDish = dishes.firstOrNull { it.id == selectedDishId }
        )
    }

    fun resolve(
        selectedItemRemark: String?,
        selectedDish: OrderDishUiState?
    ): String {
        // Plain remarkText is used only when remarkTextResId is null, so a dish with a resource id
        // and no argument resolves to an empty string.
        return selectedItemRemark
            ?: selectedDish?.remarkTextArgument
            ?: selectedDish?.remarkText?.takeIf { selectedDish.remarkTextResId == null }
            ?: ""
    }
}
