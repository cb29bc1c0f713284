/*
 * Converts per-target sync outbox rejections to and from a versioned fastjson envelope holding a
 * format marker and a rejections array. encode writes one entry per target, sorted by targetSn.
 * decode is lenient and yields an empty list on any problem, while decodeTerminalMetadataStrict
 * returns null for unversioned text and throws on a declared but malformed envelope.
 * decodeFailClosed builds on decode and substitutes a synthetic local rejection when a
 * NEEDS_REVIEW state decodes to nothing.
 */
package com.selvero.xyxpos.core.data.sync

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

/**
 * 同步出站目标级拒绝状态的 JSON 编解码器。
 */
object SyncOutboxTargetFailureCodec {
    /**
     * Synthetic target that decodeFailClosed uses for a rejection not tied to any real device.
     */
    const val LOCAL_OUTBOX_REJECTION_TARGET = "__local_outbox__"
    /**
     * Both decoders reject an envelope whose format value differs from this marker.
     */
    private const val FORMAT = "target_rejections_v1"

    fun encode(rejections: Collection<SyncOutboxTargetRejection>): String {
        // Blank targets are dropped, and the first entry per target wins in the collection's
        // iteration order, then sorting makes output independent of input order, e.g. [B, A, B']
        // encodes as [A, B].
        val items = rejections.asSequence()
            .filter { rejection -> rejection.targetSn.isNotBlank() }
            .distinctBy { rejection -> rejection.targetSn }
            .sortedBy { rejection -> rejection.targetSn }
            .map { rejection ->
                JSONObject(true).apply {
                    put("targetSn", rejection.targetSn)
                    put("errorCode", rejection.errorCode)
                    put("message", rejection.message)
                    put("rejectedAtMillis", rejection.rejectedAtMillis)
                }
            }
            .toCollection(JSONArray())
        // JSONObject(true) keeps insertion order, so format is written before rejections and item
        // fields keep the order above.
        return JSONObject(true).apply {
            put("format", FORMAT)
            put("rejections", items)
        }.toJSONString()
    }

    fun decode(value: String?): List<SyncOutboxTargetRejection> {
        if (value.isNullOrBlank()) return emptyList()
        // Any parse exception, including on non-object JSON, falls back to an empty list via
        // getOrDefault.
        return runCatching {
            val json = JSON.parseObject(value)
            if (json.getString("format") != FORMAT) return@runCatching emptyList()
            json.getJSONArray("rejections").orEmpty()
                .mapNotNull { item ->
                    val objectItem = item as? JSONObject ?: return@mapNotNull null
                    // Trimming happens before deduplication, so " A" and "A" count as one target
                    // and the first is kept; non-object items and blank targets are skipped.
                    val targetSn = objectItem.getString("targetSn").orEmpty().trim()
                    if (targetSn.isBlank()) return@mapNotNull null
                    // A missing errorCode or message becomes empty, and a missing timestamp reads
                    // as 0 while a negative one is clamped to 0.
                    SyncOutboxTargetRejection(
                        targetSn = targetSn,
                        errorCode = objectItem.getString("errorCode").orEmpty(),
                        message = objectItem.getString("message").orEmpty(),
                        rejectedAtMillis = objectItem.getLongValue("rejectedAtMillis").coerceAtLeast(0L),
                    )
                }
                .distinctBy { rejection -> rejection.targetSn }
        }.getOrDefault(emptyList())
    }

    /**
     * 非版本化格式的内容返回 null；格式已声明但内容损坏或不合法时抛出 IllegalArgumentException。
     */
    fun decodeTerminalMetadataStrict(value: String?): List<SyncOutboxTargetRejection>? {
        val metadata = value?.trim().orEmpty()
        if (metadata.isEmpty()) return null
        // The cheap text check only routes values that look versioned to parsing; it can pass text
        // whose format field holds another value, which then throws below.
        if (!metadata.startsWith("{") || !metadata.contains("\"format\"") || !metadata.contains(FORMAT)) {
            return null
        }
        val root = runCatching { JSON.parseObject(metadata) }
            .getOrElse { throw IllegalArgumentException("Outbox terminal rejection metadata is corrupted", it) }
        if (root.getString("format") != FORMAT) {
            throw IllegalArgumentException("Outbox terminal rejection format is invalid")
        }
        val array = root.getJSONArray("rejections")
            ?: throw IllegalArgumentException("Outbox terminal rejection items are missing")
        // Unlike decode, a single bad item fails the whole call, and errorCode is also required
        // here.
        val rejections = MutableList(array.size) { index ->
            val item = array[index] as? JSONObject
                ?: throw IllegalArgumentException("Outbox terminal rejection item is invalid index=$index")
            val targetSn = item.getString("targetSn").orEmpty().trim()
            val errorCode = item.getString("errorCode").orEmpty().trim()
            if (targetSn.isBlank()) {
                throw IllegalArgumentException("Outbox terminal rejection target is blank index=$index")
            }
            if (errorCode.isBlank()) {
                throw IllegalArgumentException("Outbox terminal rejection code is blank index=$index")
            }
            // getLong yields null for an absent field, so a missing timestamp is rejected instead
            // of read as 0.
            val rejectedAt = item.getLong("rejectedAtMillis")
            if (rejectedAt == null || rejectedAt < 0L) {
                throw IllegalArgumentException("Outbox terminal rejection timestamp is invalid index=$index")
            }
            SyncOutboxTargetRejection(
                targetSn = targetSn,
                errorCode = errorCode,
                message = item.getString("message").orEmpty(),
                rejectedAtMillis = rejectedAt,
            )
        }
        // Duplicate targets are an error here, whereas decode silently keeps the first.
        if (rejections.distinctBy { it.targetSn }.size != rejections.size) {
            throw IllegalArgumentException("Outbox terminal rejection contains duplicate targets")
        }
        return rejections
    }

    /**
     * For state NEEDS_REVIEW and value "garbage", decode gives nothing, so one entry for the local
     * outbox target is returned with the clamped updatedAtMillis; other states return the decoded
     * list unchanged.
     */
    fun decodeFailClosed(
        state: String,
        value: String?,
        updatedAtMillis: Long,
    ): List<SyncOutboxTargetRejection> {
        val decoded = decode(value)
        if (decoded.isNotEmpty() || state != "NEEDS_REVIEW") return decoded
        return listOf(
            SyncOutboxTargetRejection(
                targetSn = LOCAL_OUTBOX_REJECTION_TARGET,
                errorCode = "OUTBOX_REJECTION_METADATA_INVALID",
                message = "terminal rejection metadata is missing or corrupted",
                rejectedAtMillis = updatedAtMillis.coerceAtLeast(0L),
            ),
        )
    }

    /**
     * A null array becomes an empty list, so a missing rejections field decodes to no items.
     */
    private fun JSONArray?.orEmpty(): List<Any?> =
        if (this == null) emptyList() else List(size) { index -> get(index) }
}
