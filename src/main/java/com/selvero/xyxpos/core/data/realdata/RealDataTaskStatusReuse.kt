/*
 * Decides whether a recorded sync status can stand in for rerunning a request. reusableRowCount
 * returns the stored rowCount only when the status succeeded, its applyVersion matches, and its
 * appliedPayloadHash equals payloadFingerprint of the current body. In every other case it returns
 * null.
 */
package com.selvero.xyxpos.core.data.realdata

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializerFeature
import java.security.MessageDigest

/**
 * 同步状态复用必须比较请求内容指纹。
 *
 * 只有状态成功、版本一致且记录的请求哈希与当前请求完全一致时，才复用状态中的行数。
 */
object RealDataTaskStatusReuse {
    fun payloadFingerprint(body: JSONObject): String {
        // Sorting keys makes equal content in any key order hash the same, and writing null
        // entries keeps an explicit null distinct from a missing key.
        val rawJson = JSON.toJSONString(body, SerializerFeature.MapSortField, SerializerFeature.WriteMapNullValue)
        // The result is lowercase hex, two characters per byte, so 64 characters in all.
        return MessageDigest.getInstance("SHA-256")
            .digest(rawJson.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    fun reusableRowCount(
        status: JSONObject,
        body: JSONObject,
        applyVersion: Int
    ): Int? {
        if (!status.getBooleanValue("success") || status.getIntValue("applyVersion") != applyVersion) return null
        val previousPayloadHash = status["appliedPayloadHash"] as? String
        // A missing, non-string or blank hash never allows reuse.
        if (previousPayloadHash.isNullOrBlank() || previousPayloadHash != payloadFingerprint(body)) return null
        return status.getIntValue("rowCount")
    }
}
