/*
 * Publishes an ORDER_REMARK_CHANGED business message for a committed mutation. Its JSON body
 * carries the order id and a table name. The table name is resolved from the order's desk record
 * to a desk id, and then to the desk row in the token's shop.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import org.json.JSONObject

internal suspend fun OrderSyncTaskService.dispatchRemarkChangedNotice(
    receipt: OrderMutationCommitResult,
    publicationRepository: LocalTableOrderRepository,
    envelope: OrderMutationEnvelope,
    shopToken: ShopDataScopeToken,
    source: CommittedMutationPublicationSource,
    database: CoreRoomDatabase,
) {
    dispatchBusinessMessage(
        type = BusinessMessageType.ORDER_REMARK_CHANGED,
        body = JSONObject()
            .put("orderId", receipt.orderId)
            .put(
                "tableName",
                publicationRepository.loadDeskRecordByOrderId(receipt.orderId)?.deskId
                    ?.let { deskId ->
                        database.deskInfoDao().getById(deskId.toLong(), shopToken.shopId)
                    }?.name
                    ?: "",
            )
            .toString(),
        orderId = receipt.orderId,
        businessKey = "remark_notice_${envelope.commandId}",
        shopId = shopToken.shopId,
        expectedShopToken = shopToken,
        sourceRequest = source.transportRequest,
        database = database,
    )
}
