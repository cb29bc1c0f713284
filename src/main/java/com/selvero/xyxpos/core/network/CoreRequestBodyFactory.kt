package com.selvero.xyxpos.core.network

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializerFeature
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * JSON request bodies. Values are serialised when the body is made, so later changes to them do
 * not reach the request; an object that appears twice is written twice, never as a reference.
 */
object CoreRequestBodyFactory {
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    fun json(value: Any?): RequestBody =
        jsonText(JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect))

    fun jsonText(text: String): RequestBody = text.toRequestBody(JSON_MEDIA_TYPE)

    fun jsonMap(vararg fields: Pair<String, Any?>): RequestBody = json(linkedMapOf(*fields))

    /** Like [json], and null fields are written too, so the body is a full snapshot. */
    fun jsonSnapshot(value: Any?): RequestBody = jsonText(
        JSON.toJSONString(
            value,
            SerializerFeature.DisableCircularReferenceDetect,
            SerializerFeature.WriteMapNullValue,
        ),
    )
}
