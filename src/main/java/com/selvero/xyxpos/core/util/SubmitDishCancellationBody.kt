/*
 * Cancels a quantity of one dish or package item. It finds the item within the token's shop and
 * then its order, and submits a CANCEL_DISH mutation against the order's current revision. After
 * that it refreshes the table caches and can queue a kitchen cancellation print tied to the
 * committed command id. It returns false only when the item or its order is not found, and then
 * nothing is submitted.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.DishCancellationInput
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.order.OrderProcessDescriptionPolicy
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun submitDishCancellationBody(
    commandDatabase: CoreRoomDatabase,
    packageItem: Boolean,
    itemId: Long,
    token: ShopDataScopeToken,
    repository: LocalTableOrderRepository,
    reason: String?,
    printKitchenTicket: Boolean,
    quantity: Int,
    returnInventory: Boolean,
    damagedQuantity: Int
): Boolean {
    // Only one of the two lookups runs, chosen by packageItem, and the other entity stays null.
    val goodsEntity = if (!packageItem) {
        commandDatabase.orderGoodsItemDao().getById(itemId, token.shopId)
    } else {
        null
    }
    val packageEntity = if (packageItem) {
        commandDatabase.orderPackageItemDao().getById(itemId, token.shopId)
    } else {
        null
    }
    val orderId = goodsEntity?.orderId ?: packageEntity?.orderId ?: return false
    val order = repository.loadOrderById(orderId) ?: return false
    // The normalized reason feeds both the print lines and the mutation's splitDiscardReason, so
    // the ticket and the stored record carry the same text.
    val normalizedReason = OrderProcessDescriptionPolicy.normalizeReason(reason)
    // Kitchen print lines are built before the mutation so they reflect the item as it was
    val printLines = if (printKitchenTicket) {
        if (packageItem) {
            // packageEntity cannot be null here: with packageItem true the goods lookup is
            // skipped, so orderId can only have come from packageEntity.
            OrderUtil.buildCancelPackagePrintLines(orderId, requireNotNull(packageEntity), quantity, normalizedReason)
        } else {
            OrderUtil.buildCancelDishPrintLines(orderId, goodsEntity, quantity, normalizedReason)
        }
    } else {
        null
    }
    val submitted = OrderUtil.submitAuthoritativeOrder(
        database = commandDatabase,
        request = OrderMutationRequest(
            type = OrderMutationType.CANCEL_DISH,
            orderId = orderId,
            baseOrderRevision = order.revision ?: 0,
            tableName = OrderUtil.resolveOrderTableName(orderId),
            items = emptyList(),
            orderSource = order.orderSource ?: "CASHIER",
            splitDiscardReason = normalizedReason,
            dishCancellationInput = DishCancellationInput(
                itemId = itemId,
                packageItem = packageItem,
                quantity = quantity,
                returnInventory = returnInventory,
                damagedQuantity = damagedQuantity
            )
        ),
        expectedShopToken = token
    ).second
    OrderUtil.refreshCommittedTableCaches("cancel_dish", token, listOf(orderId))
    // The print is queued only after the submission and cache refresh, so a submission that throws
    // leaves no kitchen ticket queued.
    printLines?.let { lines ->
        OrderUtil.submitKitchenCancelDishPrint(orderId, lines, submitted.commandId)
    }
    return true
}
