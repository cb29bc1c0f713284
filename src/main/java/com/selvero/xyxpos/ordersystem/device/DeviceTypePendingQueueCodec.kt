/*
 * Validates and decodes the persisted queue of pending device type uploads for one shop scope.
 * decode parses the stored corrupt-body list and the queue body with fastjson, then splits rows
 * into kept and removed. It runs requireValid on each kept row, so only valid rows become batch
 * records. Parse and validation failures are logged through logFailure and counted as unresolved
 * rather than rethrown.
 */
package com.selvero.xyxpos.ordersystem.device

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger

object DeviceTypePendingQueueCodec {
    private const val TAG = "DeviceTypeUpload"

    /**
     * Throws IllegalArgumentException on the first rule broken. shopId must be a positive id equal
     * to the token's, deviceId must be positive, sn and the source sn must both be non-blank and
     * equal ignoring case, requestId must be non-blank, and targetType must resolve through
     * BackendDeviceType. An explicit sourceSn argument takes precedence over the row's own
     * sourceSn field. decode passes none, so stored rows must carry their own.
     */
    fun requireValid(
        request: JSONObject,
        token: ShopDataScopeToken,
        sourceSn: String? = null
    ) {
        require(request.positiveId("shopId") == token.shopId)
        require(request.positiveId("deviceId") != null)
        val targetSn = request["sn"] as? String
        val normalizedSourceSn = sourceSn ?: request["sourceSn"] as? String
        require(
            !targetSn.isNullOrBlank() &&
                !normalizedSourceSn.isNullOrBlank() &&
                normalizedSourceSn.equals(targetSn, ignoreCase = true)
        )
        require(!(request["requestId"] as? String).isNullOrBlank())
        require(
            BackendDeviceType.fromValue(request["targetType"] as? String) != null
        )
    }

    internal fun decode(
        snapshot: DeviceTypePendingStorageSnapshot,
        token: ShopDataScopeToken,
        foreign: Set<String>
    ): DeviceTypePendingDecodedQueue {
        // If the stored list is not a JSON array of strings, the whole raw text is kept as a
        // single corrupt entry so that it is not lost.
        val corrupt = try {
            val items = requireNotNull(JSON.parseArray(snapshot.corruptBodies)).toList()
            require(items.all { it is String })
            items.map { it as String }
        } catch (e: Exception) {
            logFailure(token, "corrupt_bodies", snapshot.corruptBodies, e)
            listOf(snapshot.corruptBodies)
        }
        val queue = try {
            requireNotNull(JSON.parseArray(snapshot.body)).toList()
        } catch (e: Exception) {
            logFailure(token, "queue", snapshot.body, e)
            // An unparseable queue body yields no rows. The body joins the corrupt list after
            // deduplication, and the unresolved count equals that list's size. For example, one
            // prior corrupt body plus the new one gives 2.
            return DeviceTypePendingDecodedQueue(
                rows = emptyList(),
                batch = DeviceTypePendingBatch(emptyList(), (corrupt + snapshot.body).distinct().size),
                corruptBodies = (corrupt + snapshot.body).distinct(),
                removedRows = emptyList()
            )
        }
        // The unresolved count starts from the corrupt bodies already on record, so the batch is
        // fully resolved only when there are none and every kept row validates.
        var invalid = corrupt.size
        val rows = mutableListOf<Any>()
        val records = mutableListOf<JSONObject>()
        val removed = mutableListOf<Any>()
        // Example: corrupt bodies [a], plus one row for another shop, one valid row and one row
        // without requestId, give one removed row, two kept rows, one record and an unresolved
        // count of 2.
        queue.forEachIndexed { index, value ->
            val row = value as? JSONObject
            val shopId = row?.get("shopId").positiveLongOrNull()
            val sn = row?.get("sn") as? String
            // Rows of another shop or of a foreign device are dropped from the queue.
            when {
                shopId != null && shopId != token.shopId -> removed += value
                // Foreign membership is an exact, case-sensitive string match, unlike the
                // ignore-case sn check in requireValid.
                sn != null && sn in foreign -> removed += value
                else -> {
                    // Invalid rows stay in rows so the queue keeps them, and only records excludes
                    // them. A non-object value, or a row whose shopId is missing or not positive,
                    // lands here and then fails validation.
                    rows += value
                    try {
                        requireNotNull(row)
                        requireValid(row, token)
                        records += row
                    } catch (e: Exception) {
                        invalid += 1
                        logFailure(
                            token,
                            "row[$index]",
                            JSON.toJSONString(value),
                            e
                        )
                    }
                }
            }
        }
        return DeviceTypePendingDecodedQueue(
            rows = rows,
            batch = DeviceTypePendingBatch(records, invalid),
            corruptBodies = corrupt,
            removedRows = removed
        )
    }

    private fun JSONObject.positiveId(key: String): Long? =
        get(key).positiveLongOrNull()

    /**
     * Accepts integral numbers and numeric strings. It returns null for zero, negatives,
     * unparsable strings and other types such as Double. For example, "12" gives 12 and 0 gives
     * null.
     */
    private fun Any?.positiveLongOrNull(): Long? = when (this) {
        is Byte -> toLong()
        is Short -> toLong()
        is Int -> toLong()
        is Long -> this
        is String -> toLongOrNull()
        else -> null
    }?.takeIf { it > 0L }

    private fun logFailure(
        token: ShopDataScopeToken,
        location: String,
        body: String,
        failure: Exception
    ) {
        // Logs the token, location, full body and stack trace together in one message.
        CoreLogger.network(
            TAG,
            "用途责任解码失败 token=$token location=$location body=$body\n${failure.stackTraceToString()}",
            null,
            true
        )
    }
}
