/*
 * Flattens a PrintRequest into fields of a JSONObject supplied by the caller and rebuilds a
 * request from the same keys. PrintQueueTaskStore uses it so that the request fields sit beside
 * the task fields in one stored object. The payload is tagged with a type marker that tells
 * readFrom how to restore it.
 */
package com.selvero.xyxpos.core.print.persistence

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.print.model.KdsPrintAction
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.model.PrinterSceneType
import com.selvero.xyxpos.core.print.request.PrintRequest

/** 打印请求的本地持久化 JSON 编解码器。 */
object PrintRequestJsonCodec {
    /**
     * These keys share an object with the task store's keys, such as shopId and queueId, so they
     * must not collide with them.
     */
    private const val KEY_REQUEST_ID = "requestId"
    private const val KEY_DOCUMENT_TYPE = "documentType"
    private const val KEY_SCENE_TYPE = "sceneType"
    private const val KEY_SOURCE_ID = "sourceId"
    private const val KEY_COPIES_OVERRIDE = "copiesOverride"
    private const val KEY_PAYLOAD_TYPE = "payloadType"
    private const val KEY_PAYLOAD = "payload"
    private const val PAYLOAD_TYPE_STRING = "STRING"
    private const val PAYLOAD_TYPE_LINES = "LINES"
    private const val PAYLOAD_TYPE_NONE = "NONE"

    fun writeTo(
        json: JSONObject,
        request: PrintRequest,
    ) {
        // Existing values under these keys are overwritten.
        json[KEY_REQUEST_ID] = request.requestId
        json[KEY_DOCUMENT_TYPE] = request.documentType.name
        json[KEY_SCENE_TYPE] = request.sceneType.name
        json[KEY_SOURCE_ID] = request.sourceId
        json[KEY_COPIES_OVERRIDE] = request.copiesOverride
        json["kdsPrintAction"] = request.kdsPrintAction?.name
        // A String is stored as is, and a List becomes an array of strings with null elements
        // stored as ""; for example, listOf("A", null, 3) becomes ["A","","3"]. Any other payload
        // is marked NONE and its value is not stored.
        when (val payload = request.payload) {
            is String -> {
                json[KEY_PAYLOAD_TYPE] = PAYLOAD_TYPE_STRING
                json[KEY_PAYLOAD] = payload
            }

            is List<*> -> {
                json[KEY_PAYLOAD_TYPE] = PAYLOAD_TYPE_LINES
                json[KEY_PAYLOAD] = com.alibaba.fastjson.JSONArray().apply {
                    payload.forEach { line -> add(line?.toString().orEmpty()) }
                }
            }

            else -> json[KEY_PAYLOAD_TYPE] = PAYLOAD_TYPE_NONE
        }
    }

    /**
     * A blank request id gives null, which the store turns into an error. Unknown document or
     * scene names fall back to UNKNOWN, but an unknown kdsPrintAction name throws.
     */
    fun readFrom(json: JSONObject): PrintRequest? {
        val requestId = json.getString(KEY_REQUEST_ID).orEmpty()
        if (requestId.isBlank()) return null
        return PrintRequest(
            requestId = requestId,
            documentType = runCatching {
                PrinterDocumentType.valueOf(json.getString(KEY_DOCUMENT_TYPE).orEmpty())
            }.getOrDefault(PrinterDocumentType.UNKNOWN),
            sceneType = runCatching {
                PrinterSceneType.valueOf(json.getString(KEY_SCENE_TYPE).orEmpty())
            }.getOrDefault(PrinterSceneType.UNKNOWN),
            sourceId = json.getLong(KEY_SOURCE_ID),
            payload = when (json.getString(KEY_PAYLOAD_TYPE)) {
                PAYLOAD_TYPE_STRING -> json.getString(KEY_PAYLOAD).orEmpty()
                PAYLOAD_TYPE_LINES -> json.getJSONArray(KEY_PAYLOAD)?.map { line -> line?.toString().orEmpty() }.orEmpty()
                else -> null
            },
            copiesOverride = json.getInteger(KEY_COPIES_OVERRIDE),
            kdsPrintAction = json.getString("kdsPrintAction")?.let(KdsPrintAction::valueOf),
        )
    }
}
