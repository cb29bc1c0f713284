/*
 * Fixed sample desks, two sharing one area and one in another, used for move-desk previews.
 */
package com.selvero.xyxpos.pos.dialog

import com.selvero.xyxpos.pos.bean.order.OrderMoveDeskUiState

object OrderMoveDeskPreviewData{
    val desks = listOf(
        OrderMoveDeskUiState(11, "A01" , "大厅" ),
        OrderMoveDeskUiState(12, "A02" , "大厅" ),
        OrderMoveDeskUiState(21, "B01" , "包间" )
    )
}
