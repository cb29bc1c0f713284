/*
 * Builds a kitchen print request for one order batch, or returns null when that batch has nothing
 * this station should print. It checks batch approval and the time window, then loads goods and
 * package items with their KDS state, filters them by batch, stall scope and work responsibility,
 * looks up the desk name, and builds the payload. The shop scope token is checked at the start and
 * again before every return.
 */
package com.selvero.xyxpos.core.print.request

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.KdsOrderReadinessPolicy
import com.selvero.xyxpos.core.data.order.KdsStateProjection
import com.selvero.xyxpos.core.data.order.KdsStateStore
import com.selvero.xyxpos.core.data.order.OrderGoodsKdsProcess
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderInitialKdsProcessPolicy
import com.selvero.xyxpos.core.data.order.OrderPackageGoodsSnapshotParser
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.kds.KdsItemScopePolicy
import com.selvero.xyxpos.core.kds.KdsOrderTimeWindow
import com.selvero.xyxpos.core.kds.KdsStationSettings
import com.selvero.xyxpos.core.kds.KdsSystemWorkRegistry
import com.selvero.xyxpos.core.kds.KdsWorkScopePolicy
import com.selvero.xyxpos.core.print.execute.EscPosPrintRenderer
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.model.PrinterSceneType

import org.json.JSONException

object KdsOrderPrintRequestFactory {
    @Throws(JSONException::class)
    fun create(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        order: OrderInfoEntity,
        detailId: Long,
        settings: KdsStationSettings,
        requestId: String,
    ): PrintRequest? {
        ShopDataScope.requireUnchanged(token)
        // An order without an id fails here with IllegalArgumentException.
        val orderId = requireNotNull(order.id)
        // The order must belong to the token's shop and the detail id must be positive, otherwise
        // this throws IllegalArgumentException.
        require(order.deptId == token.shopId && detailId > 0L) {
            "KDS票据订单归属无效 order=$order detailId=$detailId token=$token"
        }
        val detail = database.orderInfoDetailDao().getById(detailId, token.shopId)
        // The detail can be null. An unapproved or missing batch produces no ticket.
        if (!KdsOrderReadinessPolicy.isApprovedBatch(detail, orderId, token.shopId)) {
            ShopDataScope.requireUnchanged(token)
            return null
        }

        val batchDate = KdsOrderTimeWindow.resolveBatchMillis(detail?.createTime, detail?.lotTime)
        // The window starts displayRangeMillis before now, so the result depends on the clock at
        // call time.
        val windowStart = System.currentTimeMillis() - settings.displayRangeMillis()
        if (!KdsOrderTimeWindow.includes(batchDate, windowStart)) {
            ShopDataScope.requireUnchanged(token)
            return null
        }

        // KDS state is loaded once for this order and shared by both the goods and package
        // projections.
        val stateMap = KdsStateStore.loadForOrders(database, token.shopId, listOf(orderId))
        val systemRoles = KdsSystemWorkRegistry.readSummary(CoreDatabaseManager.applicationContext).responsibilities
        // This process applies only to items that have no stored process and are not marked
        // served.
        val initialProcess = OrderInitialKdsProcessPolicy.resolve(systemRoles)
        // Stored process wins; otherwise a served item counts as completed, else the initial process applies.
        fun goodsIncluded(rawProcess: String?, serveMeal: Boolean?): Boolean {
            val process = when {
                !rawProcess.isNullOrBlank() -> OrderGoodsKdsProcess.fromStorageValue(rawProcess)
                serveMeal == true -> OrderGoodsKdsProcess.COMPLETED
                else -> initialProcess
            }
            return KdsWorkScopePolicy.includes(process, settings.workResponsibilities)
        }
        // A null quantity counts as zero, so the package is skipped.
        fun packageQuantity(value: Int?): Boolean = (value ?: 0) > 0

        val goodsItems = KdsStateProjection.goods(
            database.orderGoodsItemDao().getByOrderId(orderId, token.shopId),
            stateMap,
        )
            .filter { it.detailId == detailId && KdsItemScopePolicy.includes(it.stallId, settings) && goodsIncluded(it.kdsProcess, it.serveMeal) }
            .filter { (it.quantity?.signum() ?: 0) == 1 }

        val packageItems = KdsStateProjection.packages(
            database.orderPackageItemDao().getByOrderId(orderId, token.shopId),
            stateMap,
        )
            .filter { it.detailId == detailId && goodsIncluded(it.kdsProcess, it.serveMeal) }
            .mapNotNull { item ->
                if (!packageQuantity(item.quantity)) return@mapNotNull null
                val scopedItems = OrderPackageGoodsSnapshotParser.parse(item.items)
                    .filter { KdsItemScopePolicy.includes(it.stallId, settings) }
                // A package with no in-scope inner items is dropped. Otherwise it is copied with
                // only the station's items re-encoded, so the ticket lists just those.
                scopedItems.takeIf { it.isNotEmpty() }
                    ?.let { item.copy(items = OrderPackageGoodsSnapshotParser.encode(it)) }
            }

        // Nothing is left for this station in this batch, so there is no ticket.
        if (goodsItems.isEmpty() && packageItems.isEmpty()) {
            ShopDataScope.requireUnchanged(token)
            return null
        }

        // A desk record from another shop is ignored.
        val deskRecord = order.deskRecordId
            ?.let { database.deskRecordDao().getById(it) }
            ?.takeIf { it.deptId == token.shopId }
        // A positive desk id on the order wins. A null or 0 id falls back to the desk record's
        // desk id.
        val deskId = order.deskId?.takeIf { it > 0L } ?: deskRecord?.deskId
        // The name is empty when there is no desk id, the desk is missing, or it belongs to
        // another shop.
        val deskName = deskId
            ?.let { database.deskInfoDao().getById(it) }
            ?.takeIf { it.deptId == token.shopId }
            ?.name
            .orEmpty()
        // The payload is built here from the filtered lists and carried inside the request.
        val payload = EscPosPrintRenderer().freezeKdsOrderPayload(
            order = order,
            items = goodsItems,
            packages = packageItems,
            deskName = deskName,
        )
        ShopDataScope.requireUnchanged(token)
        // The source id is the order id, and both document and scene types are KITCHEN.
        return PrintRequest(
            requestId = requestId,
            documentType = PrinterDocumentType.KITCHEN,
            sceneType = PrinterSceneType.KITCHEN,
            sourceId = orderId,
            payload = payload,
        )
    }
}
