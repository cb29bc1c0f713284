/*
 * Builds per-shop directories for cached online ad media: a private one under the app's files
 * directory and an older shared one on external storage. Both reject a shopId of zero or below.
 */
package com.selvero.xyxpos.core.data.ad

import android.content.Context
import android.os.Environment

import java.io.File

object AdMediaCacheDirectory {

    fun online(context: Context, shopId: Long): File {
        require(shopId > 0) { "广告缓存缺少真实店铺" }
        return File(context.applicationContext.filesDir, "advertisements/online/shop_$shopId")
    }

    fun previousSharedOnline(shopId: Long): File {
        require(shopId > 0)
        @Suppress("DEPRECATION")
        return File(Environment.getExternalStorageDirectory(), "Advertisements/online/shop_$shopId")
    }
}
