/*
 * Registered in CoreNetwork's Retrofit after ScalarsConverterFactory, so it only sees answer types
 * that factory did not claim, and it encodes every request body.
 */
package com.selvero.xyxpos.core.network

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import java.lang.reflect.Type
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Reads fastjson [JSONObject] and [JSONArray] answers, and writes any typed `@Body` as a JSON body
 * the way [CoreRequestBodyFactory.json] does. An empty body fails as a PARSE error.
 */
internal object CoreFastJsonConverterFactory : Converter.Factory() {
    /**
     * Returning null for any other type lets Retrofit try the next registered factory.
     */
    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit,
    ): Converter<ResponseBody, *>? = when (type) {
        // The body is read in full and closed by use; a null parse result becomes the PARSE error
        // instead of a null answer.
        JSONObject::class.java -> Converter<ResponseBody, JSONObject> { body ->
            JSON.parseObject(body.use { it.string() }) ?: throw emptyBody()
        }
        JSONArray::class.java -> Converter<ResponseBody, JSONArray> { body ->
            JSON.parseArray(body.use { it.string() }) ?: throw emptyBody()
        }
        else -> null
    }

    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<out Annotation>,
        methodAnnotations: Array<out Annotation>,
        retrofit: Retrofit,
    ): Converter<*, RequestBody> = Converter<Any, RequestBody> { value -> CoreRequestBodyFactory.json(value) }

    private fun emptyBody() = CoreNetworkException(CoreNetworkErrorType.PARSE, message = "empty backend response")
}
