/*
 * Fetches the system configuration over the network and reduces it to a URL prefix. fetchUrlPrefix
 * runs the blocking service call on the IO dispatcher and passes the body text to parseUrlPrefix,
 * which throws IllegalStateException on a missing data object or a blank prefix.
 */
package com.selvero.xyxpos.core.data.systemconfig

import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import com.selvero.xyxpos.core.network.blockingGetNetwork
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SystemConfigRemoteRepository {

    private val apiService by lazy {
        CoreNetwork.createService(
            SystemConfigApiService::class.java,
            CoreNetwork.currentBaseUrl()
        )
    }

    suspend fun fetchUrlPrefix(): String = withContext(Dispatchers.IO) {
        parseUrlPrefix(apiService.getInfo().blockingGetNetwork().string())
    }

    internal fun parseUrlPrefix(rawBody: String): String {
        val response = CoreResponseBodyParser.requireSuccess(rawBody)
        val data = response.body.getJSONObject("data")
            ?: throw IllegalStateException(
                response.msg.ifBlank {
                    "系统配置信息为空"
                }
            )
        // Trimming runs before trimEnd, so "abc/ " becomes "abc"; a value made only of slashes
        // ends blank and throws.
        return data.getString("urlPrefix")
            .orEmpty()
            .trim()
            .trimEnd('/')
            .ifBlank {
                throw IllegalStateException(response.msg.ifBlank { "会员注册链接为空" })
            }
    }
}
