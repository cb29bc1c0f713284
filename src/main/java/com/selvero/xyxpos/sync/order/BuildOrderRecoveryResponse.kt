/*
 * Builds the answer to a peer's request to recover one order, as an order sync envelope.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig

import org.json.JSONObject

/**
 * The order id is read with getLong, which throws when "orderId" is missing or not numeric. The
 * lambda only receives the id after the exchange has run the validate check. It yields null when
 * no bundle exists for that id. Otherwise it stamps the envelope with the order's updateTime
 * (empty when null), this device's sn and display name, the shop's master data version and the
 * leader fence.
 */
internal suspend fun buildOrderRecoveryResponse(
    body: JSONObject,
    token: ShopDataScopeToken,
    validate: () -> Unit,
    repository: LocalTableOrderRepository,
    config: SyncLocalDeviceConfig,
    database: CoreRoomDatabase,
    fence: SyncLeaderFenceToken
) = OrderRecoveryExchange.buildResponse(
    orderId = body.getLong("orderId"),
    token = token,
    validateOrigin = validate
) { validatedOrderId ->
    repository.loadOrderSyncBundle(validatedOrderId)?.let { bundle ->
        OrderSyncCodec.buildEnvelope(
            bundle = bundle,
            sourceSn = config.sn,
            sourceDisplayName = config.displayName,
            sentAt = bundle.order.updateTime.orEmpty(),
            masterDataVersion = MasterDataVersionStore.requestVersion(database, token),
            leaderFence = fence
        )
    }
}
