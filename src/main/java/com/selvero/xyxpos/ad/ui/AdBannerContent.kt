/*
 * Hosts a CoreSelfBanner view in Compose and ties its playback to the surrounding lifecycle owner.
 * Display items become banner items whenever the inputs change, and the AndroidView update block
 * pushes them into the view. That block then resumes the banner or stops it, depending on whether
 * the owner is at least RESUMED. A one-slot array holds the live view so the lifecycle observer
 * can reach it; factory sets it and onRelease clears it.
 */
package com.selvero.xyxpos.ad.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.selvero.xyxpos.ad.bean.AdDisplayItemUiState
import com.selvero.xyxpos.core.media.CoreSelfBanner

@Composable
fun AdBannerContent(
    items: List<AdDisplayItemUiState>,
    modifier: Modifier = Modifier,
    muted: Boolean = false,
    centerGraphicsWhenSingle: Boolean = false
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // This is a plain array, not Compose state, so swapping the view causes no recomposition. The
    // observer ignores events while the slot is empty.
    val bannerRef = remember { arrayOfNulls<CoreSelfBanner>(1) }
    // This is rebuilt only when items, muted or the centring flag change, which reruns update with
    // new data. A lone image is shown whole and centred when centerGraphicsWhenSingle is set.
    val bannerItems = remember(items, muted, centerGraphicsWhenSingle) {
        val created = AdBannerItemFactory.create(items)
        // The size is counted after the factory runs, so an empty list can also be centred when
        // the default playlist falls back to a single item.
        val centerSingle = centerGraphicsWhenSingle && created.size == 1
        created.map { item ->
            val placed = if (centerSingle && !item.isVideo) item.copy(fitCenter = true) else item
            if (muted) placed.copy(isMuted = true) else placed
        }
    }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            val banner = bannerRef[0] ?: return@LifecycleEventObserver
            when (event) {
                Lifecycle.Event.ON_RESUME -> banner.resume()
                Lifecycle.Event.ON_PAUSE -> banner.pause()
                Lifecycle.Event.ON_STOP -> banner.stop()
                Lifecycle.Event.ON_DESTROY -> banner.release()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // This runs when the composable leaves or the lifecycle owner changes, removing the old
        // observer and stopping playback. Releasing the view is left to onRelease.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            bannerRef[0]?.stop()
        }
    }

    AndroidView(
        factory = { context ->
            CoreSelfBanner(context).also { banner ->
                bannerRef[0] = banner
            }
        },
        modifier = modifier.fillMaxSize(),
        update = { banner ->
            banner.setData(bannerItems)
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                // New data therefore plays at once only on a resumed screen; otherwise it stays
                // stopped until ON_RESUME reaches the observer.
                banner.resume()
            } else {
                banner.stop()
            }
        },
        onRelease = { banner ->
            banner.release()
            if (bannerRef[0] === banner) bannerRef[0] = null
        }
    )
}
