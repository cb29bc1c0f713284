/*
 * Builds the opening start-order page for a table from a goods cache snapshot. It keeps sellable
 * goods and enabled packages, merges them into one product list, and derives categories and a
 * lookup index from that list. The page starts with nothing selected.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.goods.GoodsInfoCacheSnapshot
import com.selvero.xyxpos.core.data.goods.isStandaloneSaleAvailable
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.pos.bean.startorder.StartOrderOpenDeskInfoUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderPageUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductIndexUiState

import java.math.BigDecimal

fun OrderPageStateFactory.buildStartOrderPageUiState(
    snapshot: GoodsInfoCacheSnapshot,
    tableName: String,
    currentStaff: PosStaffAccount,
): StartOrderPageUiState {
    val goodsList = snapshot.goods.filter { it.isStandaloneSaleAvailable() }
    val packageList = snapshot.packages.filter { it.isEnabledPackage() }
    // Goods come before packages, so when ids collide distinctBy keeps the goods entry and drops
    // the package.
    val productUiStateList = (goodsList.map { goods ->
        goods.toStartOrderProductUiState(snapshot)
    } + packageList.map { pack ->
        pack.toStartOrderProductUiState(snapshot)
    }).distinctBy { it.id }
    val categories = OrderPageStateFactory.buildStartOrderCategories(productUiStateList, snapshot.categories)
    // Uses the same deduplicated products and categories the page holds, so index lookups match
    // what is shown.
    val index = StartOrderProductIndexUiState.create(
        products = productUiStateList,
        categories = categories
    )
    return StartOrderPageUiState(
        tableName,
        currentStaff.name,
        openDeskInfo = StartOrderOpenDeskInfoUiState(
            serviceStaffId = currentStaff.id.takeIf { it > 0L },
            serviceStaffText = currentStaff.name,
            remarkText = ""
        ),
        selectedCount = 0,
        totalAmountText = CoreMoneyFormatter.format(BigDecimal.ZERO, true),
        printGuestTicket = true,
        printKitchenTicket = true,
        categories = categories,
        products = productUiStateList,
        productIndex = index
    )
}
