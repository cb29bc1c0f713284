/*
 * Prints the receipt for a store order list item, and starts printing only after the shop-scope
 * check for the given token has returned.
 */
package com.selvero.xyxpos.pos.orderlist

import android.content.Context

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListItemUiState

internal suspend fun PrintStoreOrderReceiptChecked(
    refundShopToken: ShopDataScopeToken,
    context: Context,
    item: StoreOrderListItemUiState
) {
                                            ShopDataScope.requireUnchanged(refundShopToken)
                                            // Only the item's id is passed to the printer call, so
                                            // no other field of the list item affects what gets
                                            // printed.
                                            printStoreOrderReceipt(context, item.id)
}
