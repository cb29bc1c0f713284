/*
 * Records pending release work in the shop-scoped key-value table and replays it later. enqueue
 * writes one row per distinct target, keyed under a prefix built from the shop and current sync
 * environment. recover reads every row under that prefix and checks that each belongs to the token
 * and source. It releases targets whose transaction is no longer active and deletes a row only
 * after release returns true, so unfinished rows wait for the next recover.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONArray
import org.json.JSONObject

object MasterSwitchReleaseStore {

    internal fun prefix(shopId: Long): String =
        "master.switch.release.$shopId.${CoreSyncEnvironment.current}."

    /**
     * The name-based UUID is deterministic, so the same transaction, source and target always map
     * to one key. JSON array encoding keeps the fields apart, so ("a","bc") and ("ab","c") give
     * different keys.
     */
    internal fun key(shopId: Long, transactionId: String, sourceSn: String, targetSn: String): String =
        prefix(shopId) + UUID.nameUUIDFromBytes(
            JSONArray().put(transactionId).put(sourceSn).put(targetSn).toString().toByteArray(Charsets.UTF_8),
        )

    fun enqueue(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        id: String,
        source: String,
        targets: List<String>,
    ) {
        require(id.isNotBlank() && source.isNotBlank() && targets.none(String::isBlank))
        ShopScopedDatabaseTransaction.run(database, token, {}) {
            targets.distinct().forEach { targetSn ->
                val row = CoreKeyValueEntity(
                    key(token.shopId, id, source, targetSn),
                    JSONObject()
                        .put("shopId", token.shopId)
                        .put("environment", CoreSyncEnvironment.current)
                        .put("transactionId", id)
                        .put("sourceSn", source)
                        .put("targetSn", targetSn)
                        .toString(),
                )
                val old = database.coreKeyValueDao().getByKey(row.key)
                // An existing row must carry exactly the same JSON; any difference throws
                // IllegalStateException out of enqueue.
                check(old == null || old.value == row.value) {
                    "切主释放身份冲突 old=$old row=$row"
                }
                // An identical existing row is left as is, so repeating enqueue with the same
                // arguments adds nothing.
                if (old == null) database.coreKeyValueDao().insertOrReplace(row)
            }
        }
    }

    suspend fun recover(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        source: String,
        isActive: (String) -> Boolean,
        validate: () -> Unit,
        release: suspend (String, String) -> Boolean,
    ): Unit = coroutineScope {
        // validate runs here once and again for each row, so a scope change during recovery makes
        // the later rows fail and stay stored.
        validate(); ShopDataScope.requirePublishedBinding(token)
        val rows = database.coreKeyValueDao().getByKeyPrefix(prefix(token.shopId))
        // At most four releases run at the same time
        val semaphore = Semaphore(4)
        // Row failures are caught inside each async, so one bad row does not cancel its siblings
        // before awaitAll.
        rows.map { row -> async {
            semaphore.withPermit {
                try {
                    validate()
                    val json = JSONObject(row.value)
                    val transactionId = json.getString("transactionId")
                    val targetSn = json.getString("targetSn")
                    // The key is recomputed from the stored fields, so a row whose key and
                    // contents disagree is logged and kept.
                    require(json.getLong("shopId") == token.shopId &&
                        json.getString("sourceSn") == source &&
                        json.getString("environment") == CoreSyncEnvironment.current &&
                        row.key == key(token.shopId, transactionId, source, targetSn)) {
                        "切主释放归属不匹配 row=$row token=$token source=$source"
                    }
                    if (!isActive(transactionId) && release(transactionId, targetSn)) {
                        ShopScopedDatabaseTransaction.run(database, token, validate) {
                            // Deleting by both key and value removes only the exact record read
                            // above.
                            database.coreKeyValueDao().deleteByKeyAndValue(row.key, row.value)
                        }
                    }
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so the generic catch below does not swallow it.
                    throw error
                } catch (error: Exception) {
                    CoreLogger.e("MasterSwitchRelease", "原准备释放未完成，等待下次真实恢复 token=$token row=$row", error)
                }
            }
        } }.awaitAll()
    }
}
