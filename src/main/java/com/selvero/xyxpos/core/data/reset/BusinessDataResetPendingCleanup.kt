/*
 * Records, per shop, which pending background work existed when a business reset was taken, and
 * later clears exactly that frozen set. This work is print queues, QRIS sessions, order and desk
 * reports, auto table-clear tasks and an optional extension document. capture builds a JSON record
 * under a versioned per-shop key, narrowing each store's snapshot by an optional table selection,
 * and returns the entity without saving it. resume reloads that record and verifies it belongs to
 * the shop and to the reset id committed under a separate key. It then runs the extension cleaner,
 * the per-store clear steps, cache refreshes and notifications, and finally deletes the record.
 */
package com.selvero.xyxpos.core.data.reset

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.desk.DeskStatusReportQueue
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.order.AutoTableClearTaskStore
import com.selvero.xyxpos.core.data.order.OrderReportQueue
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.payment.QrisPendingSessionStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.persistence.PendingPrintTaskStore
import com.selvero.xyxpos.core.print.persistence.PrintQueueTaskStore
import com.selvero.xyxpos.core.util.DeskInfoUtil

import java.util.concurrent.CancellationException

import org.json.JSONException
import org.json.JSONObject

object BusinessDataResetPendingCleanup {
    /**
     * Shared by capture and resume, so changing this format leaves records written under the old
     * key unread by resume.
     */
    private fun storageKey(shopId: Long): String {
        return "business_reset_pending_cleanup:v1:$shopId"
    }

    fun capture(
        shopId: Long,
        resetId: String,
        extensionSnapshot: String?,
        tables: TableDataResetSelection? = null,
    ): CoreKeyValueEntity {
        // capture may only run for the shop currently in scope; otherwise require throws
        // IllegalArgumentException before any store is read.
        require(ShopDataScope.requireCurrentShopId() == shopId) { "营业清理快照店铺不匹配" }
        val root = JSONObject()
            .put("shopId", shopId)
            .put("resetId", resetId)
        // When null, the key is absent, so resume skips the extension step and no cleaner needs to
        // be registered.
        extensionSnapshot?.let { root.put("localExtension", it) }
        val autoTable = AutoTableClearTaskStore.captureResetSnapshot(
            context = CoreDatabaseManager.applicationContext,
            shopId = shopId,
        )
        // Tasks for occupied desks, and tasks whose desk cannot be parsed, are kept out of the snapshot.
        val selectedAutoTable = autoTable.filter { raw ->
            val selected = tables?.occupiedDeskIds.orEmpty()
            selected.isEmpty() || try {
                !selected.contains(JSONObject(raw).getLong("deskId"))
            } catch (cause: JSONException) {
                CoreLogger.e(
                    "BusinessDataReset",
                    "保留无法识别桌台的清台待办 shopId=$shopId raw=$raw",
                    cause,
                )
                false
            }
        }
        // Each task text is stored as both key and value of this object.
        root.put(
            "autoTableClear",
            JSONObject(selectedAutoTable.associateWith { it }),
        )
        // With a selection, filterTasks narrows the snapshot; without one, the whole snapshot is
        // kept.
        root.put(
            "printQueue",
            JSONObject(PrintQueueTaskStore.captureResetSnapshot().let { raw -> tables?.filterTasks(raw, true) ?: raw }),
        )
        root.put(
            "pendingPrint",
            JSONObject(
                PendingPrintTaskStore.captureResetSnapshot()
                    .let { raw -> tables?.filterTasks(raw, true) ?: raw },
            ),
        )
        root.put(
            "qris",
            JSONObject(
                QrisPendingSessionStore.captureResetSnapshot()
                    .let { raw -> tables?.filterTasks(raw) ?: raw },
            ),
        )
        // Without a selection every queued order is kept; with one, only keys for which
        // containsOrder returns true.
        val orderTasks = OrderReportQueue.captureResetSnapshot(shopId).filterKeys { key ->
            tables == null || tables.containsOrder(key)
        }
        root.put("orderReport", JSONObject(orderTasks))
        // A key that is not a number parses to null, which is never in the set, so it is kept. For
        // example, key "12" is dropped when desk 12 is occupied, while key "x" stays.
        val deskTasks = DeskStatusReportQueue.captureResetSnapshot(shopId).filterKeys { deskId ->
            tables == null || deskId.toLongOrNull() !in tables.occupiedDeskIds
        }
        root.put("deskReport", JSONObject(deskTasks))
        // The entity is only built here; storing it is left to the caller.
        return CoreKeyValueEntity(storageKey(shopId), root.toString())
    }

    suspend fun resume(
        token: ShopDataScopeToken,
        extensionCleaner: BusinessDataResetLocalExtensionCleaner?,
    ) {
        val database = CoreDatabaseManager.database
        val dao = database.coreKeyValueDao()
        // No record means no cleanup is pending, and resume returns without touching any store.
        val entity = ShopDataScope.withUnchanged(token) {
            dao.getByKey(storageKey(token.shopId))
        } ?: return
        val root = JSONObject(entity.value)
        // Checked again after parsing, so the record is not acted on if the shop scope changed
        // meanwhile.
        ShopDataScope.requireUnchanged(token)
        // A missing committed marker yields null, which never equals the stored resetId, so the
        // check fails and nothing is cleared.
        val committed = dao.getByKey("business_reset_committed:${token.shopId}")?.value
        check(
            root.getLong("shopId") == token.shopId &&
                root.getString("resetId") == committed,
        ) {
            "营业清理记录与已提交重置不一致 shopId=${token.shopId} record=${entity.value}"
        }
        var extensionFailure: Throwable? = null
        // Extension errors are held rather than thrown here, so they surface through the first
        // cleanup step instead of preventing the step list from being built.
        try {
            if (root.has("localExtension")) {
                val document = root.get("localExtension") as? String
                    ?: error("营业扩展清理快照不是原始文本")
                val cleaner = checkNotNull(extensionCleaner) { "营业扩展清理器尚未注册" }
                check(cleaner.clear(token, document)) {
                    "营业扩展清理未确认落盘 shopId=${token.shopId}"
                }
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            extensionFailure = cause
        }
        // Steps that only refresh caches or notify report true unconditionally, while the store
        // steps return their own results. The record is deleted by its key together with the exact
        // value that was read.
        ShopDataScope.withUnchanged(token) {
            completeFrozenResetCleanup(
                listOf(
                    { extensionFailure?.let { throw it }; true },
                    {
                        PrintQueueTaskStore.clearResetSnapshot(root.getJSONObject("printQueue").stringEntries())
                    },
                    {
                        PendingPrintTaskStore.clearResetSnapshot(root.getJSONObject("pendingPrint").stringEntries())
                    },
                    {
                        QrisPendingSessionStore.clearResetSnapshot(root.getJSONObject("qris").stringEntries())
                    },
                    {
                        OrderReportQueue.clearResetSnapshot(
                            token.shopId,
                            root.getJSONObject("orderReport").stringEntries(),
                        )
                    },
                    {
                        DeskStatusReportQueue.clearResetSnapshot(
                            token.shopId,
                            root.getJSONObject("deskReport").stringEntries(),
                        )
                    },
                    {
                        AutoTableClearTaskStore.clearResetSnapshot(
                            context = CoreDatabaseManager.applicationContext,
                            shopId = token.shopId,
                            frozen = root.getJSONObject("autoTableClear").stringEntries().keys,
                        )
                    },
                    { GoodsInventoryManager.refreshCache(database, token); true },
                    { DeskInfoUtil.refreshAllCachesBlocking(); true },
                    { OrderSyncBridge.publishRecoveredLocalProjection(token) },
                    { OrderSyncBridge.notifyRemoteHandoverChanged(); true },
                    { OrderSyncBridge.notifyInventoryChanged(); true },
                ),
            ) { dao.deleteByKeyAndValue(entity.key, entity.value) }
        }
    }

    /**
     * Every value must be a raw string; any other JSON type makes error throw
     * IllegalStateException naming the key.
     */
    private fun JSONObject.stringEntries(): Map<String, String> {
        return keys().asSequence().associateWith { key ->
            get(key) as? String ?: error("营业清理快照字段不是原始文本 key=$key")
        }
    }
}
