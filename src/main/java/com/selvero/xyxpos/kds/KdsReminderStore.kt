/*
 * Stores each shop's KDS reminder records as one JSON array string in SharedPreferences, with one
 * key per shop. appendBusinessMessage turns an incoming KDS_ORDER_EVENT broadcast into a record
 * through buildRecord and adds it to the front of the array. load, clear and clearUpTo read or
 * trim that same array, and the two reset-snapshot methods pass the raw string to the shared reset
 * helpers. Every public method runs on Dispatchers.IO inside storeMutex and checks ShopDataScope
 * after taking the lock, so a shop switch that happens while waiting stops the operation.
 * readRecords and encodeRecords are the two ends of the storage format and must agree on field
 * names.
 */
package com.selvero.xyxpos.kds

import android.content.Context
import android.content.SharedPreferences
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderGoodsKdsProcess
import com.selvero.xyxpos.core.data.reset.captureResetJsonArray
import com.selvero.xyxpos.core.data.reset.clearResetJsonArray
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.kds.KdsNotice
import com.selvero.xyxpos.core.kds.KdsNoticeAction
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.preference.CorePreferenceStorage
import com.selvero.xyxpos.kds.bean.KdsReminderEventType
import com.selvero.xyxpos.kds.bean.KdsReminderRecord
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * A singleton, so storeMutex is one lock shared by every caller in the process.
 */
object KdsReminderStore {
    private const val PREFERENCES_NAME = "kds_reminder_records"
    private const val KEY_PREFIX = "shop_"
    private const val TAG = "KdsReminderStore"

    /** 每家店最多保留200条提醒 */
    private const val MAX_RECORD_COUNT = 200

    /** 保护KDS提醒记录的读取、判重、写入和重置重新校验。 */
    internal val storeMutex = Mutex()

    /**
     * 语义：把收到的 KDS 广播写入磁盘记录。
     */
    suspend fun appendBusinessMessage(
        context: Context,
        messageId: String,
        type: BusinessMessageType,
        shopId: Long,
        orderId: Long?,
        body: String,
        workResponsibilities: Set<KdsWorkResponsibility>
    ) {
        // 只保存当前店铺数据域内的通知。
        if (!ShopDataScope.contains(shopId)) return
        // buildRecord returns null for every type except KDS_ORDER_EVENT, so other messages are
        // dropped before any IO or locking.
        val record = buildRecord(
            messageId = messageId,
            type = type,
            orderId = orderId,
            body = body,
            workResponsibilities = workResponsibilities
        )
            // 当前KDS事件不属于提醒中心记录范围
            ?: return
        // Disk and parse failures are logged and swallowed, and the Boolean from withLock is
        // discarded, so callers cannot tell whether a record was written.
        runCatching {
            withContext(Dispatchers.IO) {
                storeMutex.withLock {
                    // 获取锁后、写入前再次确认当前店仍是同一家。
                    if (!ShopDataScope.contains(shopId)) return@withLock false
                    val prefs = preferences(context)
                    val current = readRecords(prefs, shopId)
                    // 按记录 ID 去重，已存在则不再写入
                    if (current.any { it.recordId == record.recordId }) return@withLock false
                    // Newest records go first. With 200 stored, the new record makes 201 and take
                    // drops the last, oldest entry.
                    val updated = (listOf(record) + current).take(MAX_RECORD_COUNT)
                    // apply() updates the in-memory preferences at once and writes to disk later,
                    // so the next read under the lock already sees this record.
                    prefs.edit().putString(storageKey(shopId), encodeRecords(updated)).apply()
                    true
                }
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            CoreLogger.e(TAG, "KDS提醒记录保存失败", error)
        }
    }

    /**
     * 语义：加载指定店铺的 KDS 提醒记录。
     */
    suspend fun load(context: Context, shopId: Long): List<KdsReminderRecord> {
        // Unlike appendBusinessMessage, which returns silently for a foreign shop, load fails
        // loudly: require rejects ids of zero or below, and the check inside the lock throws
        // IllegalStateException after a shop switch.
        require(shopId > 0) { "KDS提醒记录缺少有效店铺编号" }
        return withContext(Dispatchers.IO) {
            storeMutex.withLock {
                // 获取锁后必须确认顶层数据域还是同一家。
                check(ShopDataScope.contains(shopId)) { "店铺已切换，拒绝读取旧店KDS提醒" }
                readRecords(preferences(context), shopId)
            }
        }
    }

    /**
     * 语义：清空指定店铺的 KDS 提醒记录。
     */
    suspend fun clear(context: Context, shopId: Long) {
        require(shopId > 0) { "KDS提醒记录缺少有效店铺编号" }
        withContext(Dispatchers.IO) {
            storeMutex.withLock {
                // 清空必须绑定当前店；店铺已切换时拒绝清除。
                check(ShopDataScope.contains(shopId)) { "店铺已切换，拒绝清除旧店KDS提醒" }
                preferences(context)
                    .edit()
                    .remove(storageKey(shopId))
                    .apply()
            }
        }
    }

    /**
     * Removes the shop's records created at or before [upToNotifyTimeMs]; records that arrive
     * while the clear runs are kept.
     */
    suspend fun clearUpTo(context: Context, shopId: Long, upToNotifyTimeMs: Long) {
        require(shopId > 0) { "KDS提醒记录缺少有效店铺编号" }
        withContext(Dispatchers.IO) {
            storeMutex.withLock {
                check(ShopDataScope.contains(shopId)) { "店铺已切换，拒绝清除旧店KDS提醒" }
                val preferences = preferences(context)
                // createdAtMillis is set in buildRecord before the lock is taken. For stored times
                // 1000, 2000 and 3000 with upToNotifyTimeMs = 2000, only the 3000 record is kept.
                val kept = readRecords(preferences, shopId).filter { it.createdAtMillis > upToNotifyTimeMs }
                preferences.edit().apply {
                    // An empty result removes the key instead of storing "[]", leaving the same
                    // state as clear.
                    if (kept.isEmpty()) remove(storageKey(shopId)) else putString(storageKey(shopId), encodeRecords(kept))
                }.apply()
            }
        }
    }

    /** 重置前冻结KDS提醒数组。 */
    suspend fun captureResetSnapshot(context: Context, token: ShopDataScopeToken): String {
        return withContext(Dispatchers.IO) {
            storeMutex.withLock {
                // The snapshot is read under storeMutex, so no append or clear can change the
                // array while it is captured.
                ShopDataScope.withUnchanged(token) {
                    preferences(context).captureResetJsonArray(storageKey(token.shopId))
                }
            }
        }
    }

    /** 按冻结版本清除提醒数组。 */
    suspend fun clearResetSnapshot(
        context: Context,
        token: ShopDataScopeToken,
        frozen: String
    ): Boolean {
        return withContext(Dispatchers.IO) {
            storeMutex.withLock {
                ShopDataScope.withUnchanged(token) {
                    // This runs under the same lock as the appends, so it is serialised with them.
                    // The Boolean result comes straight from clearResetJsonArray.
                    preferences(context).clearResetJsonArray(storageKey(token.shopId), frozen)
                }
            }
        }
    }

    /**
     * 语义：把 KDS 广播映射成结构化提醒记录。
     */
    private fun buildRecord(
        messageId: String,
        type: BusinessMessageType,
        orderId: Long?,
        body: String,
        workResponsibilities: Set<KdsWorkResponsibility>
    ): KdsReminderRecord? {
        // When messageId is blank and orderId is null, the id becomes "KDS_ORDER_EVENT_0_"
        // followed by the current millis.
        val stableMessageId =
            messageId.trim().ifBlank { "${type.name}_${orderId ?: 0L}_${System.currentTimeMillis()}" }
        return when (type) {
            BusinessMessageType.KDS_ORDER_EVENT -> {
                // An exception from decode is caught neither here nor in appendBusinessMessage, so
                // it reaches the caller of appendBusinessMessage.
                val notice = KdsNotice.decode(body)
                // createdAtMillis is the local time of building, not a time from the notice.
                // dishName joins item names with the default ", " separator. toProcess is also
                // null when the notice has no items.
                KdsReminderRecord(
                    recordId = stableMessageId,
                    type = when (notice.action) {
                        KdsNoticeAction.NEW_ORDER -> KdsReminderEventType.NEW_ORDER
                        KdsNoticeAction.ADD_DISH -> KdsReminderEventType.ADD_DISH
                        KdsNoticeAction.ADVANCE -> KdsReminderEventType.STAGE_ADVANCE
                        KdsNoticeAction.ROLLBACK -> KdsReminderEventType.STAGE_ROLLBACK
                        KdsNoticeAction.URGE_ORDER -> KdsReminderEventType.URGE_ORDER
                        KdsNoticeAction.URGE_DISH -> KdsReminderEventType.URGE_DISH
                        KdsNoticeAction.REFUND_ORDER -> KdsReminderEventType.REFUND_ORDER
                        KdsNoticeAction.REFUND_DISH -> KdsReminderEventType.REFUND_DISH
                        KdsNoticeAction.CANCEL_ORDER -> KdsReminderEventType.CANCEL_ORDER
                        KdsNoticeAction.MOVE_TABLE -> KdsReminderEventType.MOVE_TABLE
                        KdsNoticeAction.CHANGE_REMARK -> KdsReminderEventType.CHANGE_REMARK
                        KdsNoticeAction.TIMEOUT_WARNING -> KdsReminderEventType.TIMEOUT_WARNING
                        KdsNoticeAction.TIMEOUT -> KdsReminderEventType.TIMEOUT
                        KdsNoticeAction.TIMEOUT_SERIOUS -> KdsReminderEventType.TIMEOUT_SERIOUS
                    },
                    orderId = orderId,
                    tableName = notice.tableName.trim(),
                    dishName = notice.items.joinToString { it.name },
                    targetTableName = notice.newTableName.trim(),
                    createdAtMillis = System.currentTimeMillis(),
                    workResponsibilities = workResponsibilities.toSet(),
                    // 所有菜品处于同一工序时才记录目标工序。
                    fromProcess = notice.fromProcess,
                    toProcess = notice.items
                        .map { it.process }
                        .distinct()
                        .singleOrNull()
                )
            }
            else -> null
        }
    }

    /** 读取当前店铺的 KDS 提醒数组。 */
    internal fun readRecords(preferences: SharedPreferences, shopId: Long): List<KdsReminderRecord> {
        // orEmpty makes a missing key and a stored null both take the blank branch.
        val raw = preferences.getString(storageKey(shopId), null).orEmpty()
        if (raw.isBlank()) {
            return emptyList()
        }
        return runCatching {
            val array = JSONArray(raw)
            val records = mutableListOf<KdsReminderRecord>()
            // Even if a longer array was stored, only the first MAX_RECORD_COUNT entries are
            // parsed.
            for (index in 0 until minOf(array.length(), MAX_RECORD_COUNT)) {
                // Entries that are not JSON objects are skipped, not treated as errors.
                val item = array.optJSONObject(index) ?: continue
                val recordId = item.optString("recordId").trim()
                // valueOf throws for an unknown or missing name, which turns into null here and
                // skips the entry.
                val type = runCatching { KdsReminderEventType.valueOf(item.optString("type")) }
                    .onFailure { if (it is CancellationException) throw it }
                    .getOrNull()
                if (recordId.isBlank() || type == null) continue
                // A missing "workResponsibilities" array, or a value matching no storage value or
                // more than one, skips only this entry. It does not fail the whole list.
                val workResponsibilities = runCatching {
                    item.getJSONArray("workResponsibilities").let { responsibilitiesArray ->
                        (0 until responsibilitiesArray.length()).map { responsibilityIndex ->
                            val value = responsibilitiesArray.getString(responsibilityIndex)
                            // single throws when zero or several entries share the value, and the
                            // surrounding runCatching turns that into a skip.
                            KdsWorkResponsibility.entries.single { it.storageValue == value }
                        }
                    }.toSet()
                }
                    .onFailure { if (it is CancellationException) throw it }
                    .getOrNull() ?: continue
                // encodeRecords writes JSONObject.NULL for a null orderId, optLong reads that as
                // 0, and takeIf turns it back into null. A stored 0 also reads as null.
                records += KdsReminderRecord(
                    recordId = recordId,
                    type = type,
                    orderId = item.optLong("orderId").takeIf { it > 0L },
                    tableName = item.optString("tableName").trim(),
                    dishName = item.optString("dishName"),
                    targetTableName = item.optString("targetTableName"),
                    createdAtMillis = item.optLong("createdAtMillis"),
                    workResponsibilities = workResponsibilities,
                    // 字段缺失或为 null 时读为 null。
                    fromProcess = if (item.isNull("fromProcess")) {
                        null
                    } else {
                        // Unlike the fields above, an exception thrown here is not caught per
                        // entry. It reaches the outer getOrElse and empties the whole list.
                        OrderGoodsKdsProcess.fromStorageValue(item.getString("fromProcess"))
                    },
                    toProcess = if (item.isNull("toProcess")) {
                        null
                    } else {
                        OrderGoodsKdsProcess.fromStorageValue(item.getString("toProcess"))
                    }
                )
            }
            // The returned records keep the stored order, newest first.
            records
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            CoreLogger.e(TAG, "KDS提醒记录解析失败", error)
            // Any failure outside the per-entry guards, such as a malformed top-level array, makes
            // the whole shop list read as empty.
            emptyList()
        }
    }

    /** 编码 KDS 提醒记录数组。 */
    internal fun encodeRecords(records: List<KdsReminderRecord>): String {
        // These keys must match those readRecords looks up. Null processes and null orderId are
        // written as JSONObject.NULL, so isNull and optLong read them back as absent.
        return JSONArray().apply {
            records.forEach { record ->
                put(
                    JSONObject()
                        .put("recordId", record.recordId)
                        .put("type", record.type.name)
                        .put("orderId", record.orderId ?: JSONObject.NULL)
                        .put("tableName", record.tableName)
                        .put("dishName", record.dishName)
                        .put("targetTableName", record.targetTableName)
                        .put("fromProcess", record.fromProcess?.storageValue ?: JSONObject.NULL)
                        .put("toProcess", record.toProcess?.storageValue ?: JSONObject.NULL)
                        .put(
                            "workResponsibilities",
                            JSONArray(record.workResponsibilities.map { it.storageValue })
                        )
                        .put("createdAtMillis", record.createdAtMillis)
                )
            }
        }.toString()
    }

    /**
     * Every method here uses this one preferences file, with records kept apart by the per-shop
     * key from storageKey.
     */
    internal fun preferences(context: Context) =
        CorePreferenceStorage.preferences(context.applicationContext, PREFERENCES_NAME)

    /** 当前店铺的 KDS 提醒存储键。 */
    internal fun storageKey(shopId: Long) = "$KEY_PREFIX$shopId"
}
