/*
 * Decodes a fixed set of menu icon drawables once and caches them as ImageBitmaps keyed by
 * resource id, publishing the cache through a read-only StateFlow. preload first checks without
 * locking whether every id is already cached, then switches to the IO dispatcher and rechecks
 * under the mutex. Only missing ids are decoded, and the whole map is replaced at the end. An icon
 * that fails to decode is logged and left out, so the map stays incomplete and a later preload
 * tries that id again.
 */
package com.selvero.xyxpos.pos

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import com.selvero.xyxpos.corebase.R as CoreBaseR

object MenuStaticIconStore {
    /**
     * 首页菜单图标是固定资源图，预先解码后按资源 id 缓存。
     */
    private val loadMutex = Mutex()

    private val mutableIcons = MutableStateFlow<Map<Int, ImageBitmap>>(emptyMap())

    internal val icons: StateFlow<Map<Int, ImageBitmap>> = mutableIcons.asStateFlow()

    /**
     * Icons from both menu lists plus the monitor icon, deduplicated, so this count is the size a
     * complete cache must reach.
     */
    private val menuIconResources = (menuEntries + waiterMenuEntries)
        .map { it.iconRes }
        .plus(CoreBaseR.drawable.core_dms_monitor)
        .distinct()
        .toIntArray()

    suspend fun preload(context: Context) {
        // A lock-free fast path: the cache counts as complete only when every id decoded
        // successfully.
        if (icons.value.size == menuIconResources.size) {
            // 固定图标表已经构建完成，无需再次解码。
            return
        }
        withContext(Dispatchers.IO) {
            loadMutex.withLock {
                val currentIcons = icons.value
                // Another caller may have filled the cache while this one waited for the lock.
                if (currentIcons.size == menuIconResources.size) return@withLock

                val resources = context.applicationContext.resources
                val loadedIcons = currentIcons
                    .toMutableMap()
                menuIconResources.forEach { resId ->
                    coroutineContext.ensureActive()
                    // Ids already decoded are carried over from the current map rather than
                    // decoded again.
                    if (resId in currentIcons) return@forEach

                    val bitmap = try {
                        BitmapFactory.Options().apply {
                            // 统一显式使用 ARGB_8888。
                            inPreferredConfig = Bitmap.Config.ARGB_8888
                            // 关闭密度缩放，按源图尺寸解码。
                            inScaled = false
                            if (resId == R.drawable.menu_logout ||
                                resId == CoreBaseR.drawable.core_dms_monitor
                            ) {
                                // 这两个图标按 1/4 降采样解码。
                                inSampleSize = 4
                            }
                        }.let { options ->
                            BitmapFactory.decodeResource(resources, resId, options)
                                ?: error("Required value was null.")
                        }
                            .asImageBitmap()
                    } catch (cancellation: CancellationException) {
                        // Cancellation is rethrown so it is not logged as a decode failure.
                        throw cancellation
                    } catch (throwable: Throwable) {
                        CoreLogger.e("MenuStaticIcon", "首页图标解码失败 resId=$resId", throwable)
                        null
                    }
                    bitmap?.let { loadedIcons[resId] = it }
                }
                // Checked again before publishing, so a cancelled run leaves the published map
                // unchanged.
                coroutineContext.ensureActive()
                // The whole value is replaced with a read-only copy, so collectors see one update
                // per run.
                mutableIcons.value = loadedIcons.toMap()
            }
        }
    }
}
