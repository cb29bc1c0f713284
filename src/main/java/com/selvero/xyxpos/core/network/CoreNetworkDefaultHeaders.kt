package com.selvero.xyxpos.core.network

import android.content.Context
import com.selvero.xyxpos.core.language.LanguageManager

/**
 * Headers that follow the device's current state: its bound shop and its language.
 */
object CoreNetworkDefaultHeaders {
    private const val HEADER_SHOP_ID = "Shop-Id"
    private const val HEADER_LANGUAGE = "Accept-Language"

    /** Reads [shopIdProvider] and the language on every call, so each request gets current values. */
    fun provider(context: Context, shopIdProvider: () -> Long?): () -> Map<String, String> {
        val appContext = context.applicationContext
        return {
            buildMap {
                shopIdProvider()?.takeIf { it > 0L }?.let { put(HEADER_SHOP_ID, it.toString()) }
                put(HEADER_LANGUAGE, LanguageManager.currentLocale(appContext).toLanguageTag())
            }
        }
    }
}
