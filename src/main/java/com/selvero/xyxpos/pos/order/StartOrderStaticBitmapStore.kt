/*
 * Decodes two drawable resources into ImageBitmaps and shares them through StateFlows that start
 * null. They become non-null only once preload succeeds. preload decodes on Dispatchers.Default
 * under a lock and checks each flow again inside it, so concurrent callers decode each image at
 * most once. Collectors see null until then.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.selvero.xyxpos.pos.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import com.selvero.xyxpos.core.R as CoreR

object StartOrderStaticBitmapStore {
    /**
     * Under BitmapFactory rules this divides each side by 4, so for example a 400x400 image
     * decodes to 100x100, one sixteenth of the pixels.
     */
    private const val MEMBER_ICON_SAMPLE_SIZE = 4

    private val preloadLock = Any()

    private val memberIconBitmap = MutableStateFlow<ImageBitmap?>(null)
    private val emptyPanelBitmap = MutableStateFlow<ImageBitmap?>(null)

    val memberIcon: StateFlow<ImageBitmap?> = memberIconBitmap.asStateFlow()
    val emptyPanel: StateFlow<ImageBitmap?> = emptyPanelBitmap.asStateFlow()

    suspend fun preload(context: Context) {
        // Checked without the lock; a race here only leads into the locked re-check below.
        if (memberIconBitmap.value != null && emptyPanelBitmap.value != null) return
        val appContext = context.applicationContext
        val resources = appContext.resources
        withContext(Dispatchers.Default) {
            synchronized(preloadLock) {
                if (memberIconBitmap.value == null) {
                    // If decoding returns null, checkNotNull throws IllegalStateException out of
                    // preload and the flow stays null, so a later call tries again.
                    memberIconBitmap.value = checkNotNull(
                        BitmapFactory.decodeResource(
                            resources,
                            CoreR.drawable.core_member_card,
                            BitmapFactory.Options().apply {
                                inSampleSize = MEMBER_ICON_SAMPLE_SIZE
                            },
                        ),
                    ).asImageBitmap()
                }
                if (emptyPanelBitmap.value == null) {
                    emptyPanelBitmap.value = checkNotNull(
                        BitmapFactory.decodeResource(
                            resources,
                            R.drawable.start_order_empty,
                        ),
                    ).asImageBitmap()
                }
            }
        }
    }

}
