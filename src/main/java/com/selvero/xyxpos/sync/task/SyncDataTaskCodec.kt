/*
 * Turns text content into a chunked transfer plan and converts task messages to and from JSON. A
 * plan's metadata records byte count, chunk count, chunk size and an MD5 checksum of the UTF-8
 * bytes, and its task id is either random or derived from a namespace and a SHA-256 of the
 * content. encodePlanMessages emits START, one CHUNK per index, then COMPLETE. Each message
 * carries a taskKind field that decodeMessage uses to choose which payload key to read back.
 */
package com.selvero.xyxpos.sync.task

import android.util.Base64
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlin.math.ceil

/** JSON and Base64 helper for sync data task messages. */
object SyncDataTaskCodec {
    /**
     * These keys are shared by the encoders and decodeMessage, so renaming one changes the wire
     * format in both directions.
     */
    private const val KEY_KIND = "taskKind"
    private const val KEY_META = "meta"
    private const val KEY_CHUNK = "chunk"
    private const val KEY_COMPLETE = "complete"
    private const val KEY_RESULT = "result"
    /**
     * The key is wrapped in double quotes so the substring test matches the JSON key form rather
     * than a bare occurrence of the word.
     */
    private const val TASK_KIND_DISCRIMINATOR = "\"$KEY_KIND\""
    private const val LOWERCASE_HEX_DIGITS = "0123456789abcdef"
    private const val MAX_TASK_NAMESPACE_LENGTH = 32

    /** Default chunk size: 32 KiB of raw bytes. */
    private const val DEFAULT_CHUNK_SIZE_BYTES = 32 * 1024

    /**
     * This is a plain substring test with no parsing. A body with the quoted text anywhere, even
     * inside a value, passes, and decodeMessage still decides whether it is a task message.
     */
    fun containsTaskDiscriminator(body: String): Boolean = body.contains(TASK_KIND_DISCRIMINATOR)

    /**
     * The taskId default is evaluated on each call, so sending the same content twice without an
     * id gives two different tasks.
     */
    fun buildPlan(
        fileName: String,
        content: String,
        contentType: String,
        chunkSize: Int = DEFAULT_CHUNK_SIZE_BYTES,
        taskId: String = UUID.randomUUID().toString(),
    ): SyncDataTaskPlan {
        val contentBytes = content.toByteArray(StandardCharsets.UTF_8)
        return buildPlan(fileName, contentBytes, contentType, chunkSize, taskId)
    }

    /**
     * Equal content and namespace yield an equal task id, and the namespace defaults to the
     * content type.
     */
    fun buildStablePlan(
        fileName: String,
        content: String,
        contentType: String,
        taskNamespace: String = contentType,
        chunkSize: Int = DEFAULT_CHUNK_SIZE_BYTES,
    ): SyncDataTaskPlan {
        val contentBytes = content.toByteArray(StandardCharsets.UTF_8)
        val taskId = stableTaskId(taskNamespace, contentBytes)
        return buildPlan(fileName, contentBytes, contentType, chunkSize, taskId)
    }

    private fun buildPlan(
        fileName: String,
        contentBytes: ByteArray,
        contentType: String,
        chunkSize: Int,
        taskId: String,
    ): SyncDataTaskPlan {
        require(chunkSize > 0) { "Task chunk size must be positive" }
        require(taskId.isNotBlank()) { "Task id must not be blank" }
        // The count rounds up so a partial last chunk is counted: 70000 bytes at 32768 per chunk
        // gives 2.14, so 3 chunks. Empty content gives 0, which is raised to 1.
        val totalChunks = (ceil(contentBytes.size / chunkSize.toDouble()).toInt()).coerceAtLeast(1)
        val meta = SyncDataTaskMeta(
            taskId = taskId,
            fileName = fileName,
            contentType = contentType,
            totalBytes = contentBytes.size,
            totalChunks = totalChunks,
            chunkSize = chunkSize,
            checksum = md5(contentBytes),
        )
        return SyncDataTaskPlan(meta = meta, contentBytes = contentBytes)
    }

    fun stableTaskId(namespace: String, content: String): String {
        return stableTaskId(namespace, content.toByteArray(StandardCharsets.UTF_8))
    }

    private fun stableTaskId(namespace: String, contentBytes: ByteArray): String {
        // "Order Sync!" becomes "order_sync" because runs of other characters collapse to one
        // underscore and the edges are trimmed. A name with no usable characters becomes "task",
        // and the cut to 32 characters happens after trimming.
        val safePrefix = namespace
            .lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9_]+"), "_")
            .trim('_')
            .ifBlank { "task" }
            .take(MAX_TASK_NAMESPACE_LENGTH)
        // The 32-byte digest becomes 64 hex characters after the hyphen.
        val digest = MessageDigest.getInstance("SHA-256").digest(contentBytes)
        return "$safePrefix-${toLowercaseHex(digest)}"
    }

    /**
     * The sequence is lazy: each message is built only when iterated, in the order START, chunks 0
     * to totalChunks-1, then COMPLETE. Iterating again rebuilds them all.
     */
    fun encodePlanMessages(plan: SyncDataTaskPlan): Sequence<String> = sequence {
        yield(encodeStart(plan.meta))
        repeat(plan.meta.totalChunks) { chunkIndex ->
            yield(encodeChunk(plan.buildChunk(chunkIndex)))
        }
        yield(encodeComplete(SyncDataTaskComplete(plan.meta.taskId)))
    }

    /**
     * Each encoder writes the kind name under taskKind and the payload under its own key.
     */
    fun encodeStart(meta: SyncDataTaskMeta): String {
        return JSON.toJSONString(mapOf(KEY_KIND to SyncDataTaskMessageKind.START.name, KEY_META to meta))
    }

    fun encodeChunk(chunk: SyncDataTaskChunk): String {
        return JSON.toJSONString(mapOf(KEY_KIND to SyncDataTaskMessageKind.CHUNK.name, KEY_CHUNK to chunk))
    }

    fun encodeComplete(complete: SyncDataTaskComplete): String {
        return JSON.toJSONString(mapOf(KEY_KIND to SyncDataTaskMessageKind.COMPLETE.name, KEY_COMPLETE to complete))
    }

    fun encodeResult(result: SyncDataTaskResult): String {
        return JSON.toJSONString(mapOf(KEY_KIND to SyncDataTaskMessageKind.RESULT.name, KEY_RESULT to result))
    }

    fun decodeMessage(body: String): SyncDataTaskMessage? {
        val root = runCatching { JSON.parseObject(body) }.getOrNull() ?: return null
        // A missing taskKind becomes an empty string and matches no kind. Matching is exact and
        // case-sensitive, and no match returns null.
        val kind = root.getString(KEY_KIND).orEmpty()
            .let { candidate -> SyncDataTaskMessageKind.entries.firstOrNull { it.name == candidate } }
            ?: return null
        // A known kind whose payload object is missing does not return null; its parse helper
        // throws IllegalArgumentException instead.
        return when (kind) {
            SyncDataTaskMessageKind.START -> SyncDataTaskMessage(kind, meta = root.parseStart())
            SyncDataTaskMessageKind.CHUNK -> SyncDataTaskMessage(kind, chunk = root.parseChunk())
            SyncDataTaskMessageKind.COMPLETE -> SyncDataTaskMessage(kind, complete = root.parseComplete())
            SyncDataTaskMessageKind.RESULT -> SyncDataTaskMessage(kind, result = root.parseResult())
        }
    }

    private fun JSONObject.parseStart(): SyncDataTaskMeta {
        val meta = getJSONObject(KEY_META) ?: throw IllegalArgumentException("Missing task metadata")
        // Absent strings become empty and absent numbers become 0, so no field is validated here.
        return SyncDataTaskMeta(
            taskId = meta.getString("taskId").orEmpty(),
            fileName = meta.getString("fileName").orEmpty(),
            contentType = meta.getString("contentType").orEmpty(),
            totalBytes = meta.getIntValue("totalBytes"),
            totalChunks = meta.getIntValue("totalChunks"),
            chunkSize = meta.getIntValue("chunkSize"),
            checksum = meta.getString("checksum").orEmpty(),
        )
    }

    private fun JSONObject.parseChunk(): SyncDataTaskChunk {
        val chunk = getJSONObject(KEY_CHUNK) ?: throw IllegalArgumentException("Missing task chunk")
        return SyncDataTaskChunk(
            taskId = chunk.getString("taskId").orEmpty(),
            chunkIndex = chunk.getIntValue("chunkIndex"),
            totalChunks = chunk.getIntValue("totalChunks"),
            dataBase64 = chunk.getString("dataBase64").orEmpty(),
        )
    }

    private fun JSONObject.parseComplete(): SyncDataTaskComplete {
        val complete = getJSONObject(KEY_COMPLETE) ?: throw IllegalArgumentException("Missing task completion")
        return SyncDataTaskComplete(taskId = complete.getString("taskId").orEmpty())
    }

    private fun JSONObject.parseResult(): SyncDataTaskResult {
        val result = getJSONObject(KEY_RESULT) ?: throw IllegalArgumentException("Missing task result")
        // Absent fields mostly default to empty, false or 0. The exceptions are retryable, which
        // throws when missing, and orderId, orderRevision, detailId and paymentId, which stay
        // null.
        return SyncDataTaskResult(
            success = result.getBooleanValue("success"),
            taskId = result.getString("taskId").orEmpty(),
            message = result.getString("message").orEmpty(),
            receivedBytes = result.getIntValue("receivedBytes"),
            retryable = result.getBoolean("retryable")
                ?: throw IllegalArgumentException("Missing task retryable result"),
            errorCode = result.getString("errorCode").orEmpty(),
            leaderSn = result.getString("leaderSn").orEmpty(),
            leaderEpoch = result.getLongValue("leaderEpoch"),
            leaderLeaseId = result.getString("leaderLeaseId").orEmpty(),
            commandId = result.getString("commandId").orEmpty(),
            orderId = result.getLong("orderId"),
            orderRevision = result.getInteger("orderRevision"),
            detailId = result.getLong("detailId"),
            paymentId = result.getLong("paymentId"),
            pendingApproval = result.getBooleanValue("pendingApproval"),
            affectedOrderIds = result.getJSONArray("affectedOrderIds")
                ?.map { (it as Number).toLong() }
                ?: emptyList(),
        )
    }

    fun decodeChunkBytes(chunk: SyncDataTaskChunk): ByteArray {
        // Only the standard alphabet and '=' are accepted, so whitespace and URL-safe '-' or '_'
        // fail with the task and chunk named. An empty string passes and decodes to no bytes.
        require(chunk.dataBase64.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '+' || it == '/' || it == '=' }) {
            "Invalid Base64 alphabet taskId=${chunk.taskId} chunkIndex=${chunk.chunkIndex}"
        }
        return Base64.decode(chunk.dataBase64, Base64.NO_WRAP)
    }

    fun md5(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("MD5").digest(bytes)
        return toLowercaseHex(digest)
    }

    private fun toLowercaseHex(bytes: ByteArray): String {
        val hex = CharArray(bytes.size * 2)
        bytes.forEachIndexed { index, value ->
            val byte = value.toInt() and 0xff
            hex[index * 2] = LOWERCASE_HEX_DIGITS[byte ushr 4]
            hex[index * 2 + 1] = LOWERCASE_HEX_DIGITS[byte and 0x0f]
        }
        return String(hex)
    }
}
