/*
 * A full-size banner view that cycles through a list of image and video items. Images load through
 * Glide into a bottom image view, and videos play in a player hosted by a middle container, with a
 * top cover image hiding each change of item. setData installs a list and posts a dispatch, which
 * waits for layout and then routes the current item to showImage or showVideo. Their callbacks end
 * in scheduleNext, which advances the index and dispatches again. Every delayed runnable and async
 * callback captures playToken and does nothing once the token has moved on. pause, stop and
 * release cancel handler tasks, and resume continues according to how the current video ended.
 */
package com.selvero.xyxpos.core.media

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.image.CorePublicMediaOptions

class CoreSelfBanner @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * key is what the playback policy matches items by across data updates. resId and
     * fallbackResId are compared with Resources.ID_NULL, so their default of 0 means none.
     * durationMillis and durationSeconds are always passed together to the policy to get a hold
     * time.
     */
    data class BannerItem(
        val key: String,
        val url: String = "",
        val previewUrl: String = "",
        val isVideo: Boolean = false,
        val durationSeconds: Int = DEFAULT_IMAGE_DURATION_SECONDS,
        val durationMillis: Long? = null,
        val resId: Int = 0,
        val fallbackResId: Int = 0,
        val fitCenter: Boolean = false,
        /** A video item with this set plays without sound. */
        val isMuted: Boolean = false,
    )

    /**
     * With these values a URL gets one retry before the banner moves on, and waiting for layout
     * stops after 12 × 80 ms = 960 ms.
     */
    private companion object {
        const val DEFAULT_IMAGE_DURATION_SECONDS = 3
        const val PLAYBACK_CHECK_INTERVAL_MILLIS = 1_000L
        const val RENDER_CHECK_INTERVAL_MILLIS = 80L
        const val VIDEO_RETRY_COUNT = 1
        const val MAX_READY_RETRY_COUNT = 12
        const val READY_RETRY_DELAY_MILLIS = 80L
    }

    /**
     * All delayed work is posted to the main looper, so the flags and the token below are only
     * touched on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val imageView = ImageView(context).apply {
        setBackgroundColor(Color.BLACK)
        scaleType = ImageView.ScaleType.CENTER_CROP
    }
    private val playerContainer = FrameLayout(context).apply {
        setBackgroundColor(Color.BLACK)
        visibility = INVISIBLE
    }
    /**
     * This view is added last in init, so it covers both the image view and the player while
     * visible.
     */
    private val transitionCover = ImageView(context).apply {
        setBackgroundColor(Color.BLACK)
        scaleType = ImageView.ScaleType.CENTER_CROP
        visibility = GONE
    }

    private var items: List<BannerItem> = emptyList()
    private var currentIndex = 0
    // Incremented whenever playback restarts so stale callbacks can be ignored.
    private var playToken = 0
    private var paused = false
    private var released = false
    /**
     * These flags record a video ending or erroring while paused, because the callbacks then only
     * set them. resume reads them to decide whether to advance or retry.
     */
    private var videoCompleted = false
    private var videoFailed = false
    /**
     * The count is cleared by a full reset in setData. An entry is also removed once a video shows
     * a first frame with progress, which gives that URL its retry back.
     */
    private val videoFailureCountByUrl = mutableMapOf<String, Int>()
    private var player: CoreAdVideoPlayer? = null
    private var videoStartedAtMillis = 0L
    private var videoStartupTimeout: CoreVideoStartupTimeout? = null
    private val videoPlaybackWatchdog = CoreVideoPlaybackWatchdog()
    private var advanceRunnable: Runnable? = null
    private var renderCheckRunnable: Runnable? = null
    private var readyRunnable: Runnable? = null
    /**
     * This holds the last loaded image or the final frame of a completed video. It is kept so the
     * previous picture stays visible while the next item loads, both in the cover and as the image
     * fallback.
     */
    private var lastDisplayedBitmap: Bitmap? = null

    /**
     * Children stack in the order they are added: the image at the bottom, then the player
     * container, then the cover.
     */
    init {
        setBackgroundColor(Color.BLACK)
        addView(imageView, fullSizeLayoutParams())
        addView(playerContainer, fullSizeLayoutParams())
        addView(transitionCover, fullSizeLayoutParams())
    }

    /**
     * The equality check uses data-class equals, so an identical list is ignored unless the banner
     * was released. When the policy keeps the current playback, only the list and index are
     * swapped and nothing restarts. Otherwise everything resets, and the pause state survives, so
     * a paused banner's posted dispatch returns early until resume. A released banner comes back
     * to life here.
     */
    fun setData(newItems: List<BannerItem>) {
        if (!released && items == newItems) return
        val wasPaused = paused
        val nextItems = newItems.toList()
        val transition = CoreSelfBannerPlaybackPolicy.resolveDataUpdate(
            previousItems = items,
            previousIndex = currentIndex,
            nextItems = nextItems,
            keySelector = BannerItem::key
        )
        if (!released && transition.preserveCurrentPlayback) {
            items = nextItems
            currentIndex = transition.currentIndex
            return
        }
        cancelPendingTasks()
        // The token is bumped before the player is released, so late callbacks from the old player
        // fail their token checks.
        playToken += 1
        releaseVideoPlayer()
        items = nextItems
        currentIndex = transition.currentIndex
        videoFailureCountByUrl.clear()
        videoCompleted = false
        videoFailed = false
        released = false
        paused = wasPaused
        if (items.isEmpty()) {
            clearViews()
            return
        }
        post {
            dispatchCurrentWhenReady()
        }
    }

    /**
     * The player is paused rather than released, and the startup timeout receives the pause
     * instant so the paused interval can be accounted for. Cancelling tasks drops any pending
     * advance, and resume rebuilds it.
     */
    fun pause() {
        if (paused || released) {
            return
        }
        paused = true
        videoStartupTimeout?.pause(SystemClock.uptimeMillis())
        cancelPendingTasks()
        player?.pausePlayback()
    }

    /**
     * The list and index are kept, but the player is gone. A later resume therefore takes its last
     * branch and shows the current item again from the start.
     */
    fun stop() {
        if (released) return
        pause()
        playToken += 1
        releaseVideoPlayer()
    }

    /**
     * A completed video advances at once. A failed video goes through the retry-or-hold path. A
     * live player continues after the watchdog is reset and the startup timeout is resumed.
     * Anything else, including every image and a video without a player, is redisplayed from the
     * start, so an image gets its full duration again.
     */
    fun resume() {
        if (released || !paused || items.isEmpty()) {
            return
        }
        paused = false
        val item = items.getOrNull(currentIndex)
        val currentPlayer = player
        when {
            item?.isVideo == true && videoCompleted -> {
                scheduleNext(0L)
            }
            item?.isVideo == true && videoFailed -> {
                handleVideoFailure(item, playToken)
            }
            item?.isVideo == true && currentPlayer != null -> {
                videoPlaybackWatchdog.reset()
                videoStartupTimeout?.resume(SystemClock.uptimeMillis())
                currentPlayer.resumePlayback()
                scheduleRenderCheck(currentPlayer, playToken)
            }
            else -> dispatchCurrentWhenReady()
        }
    }

    /**
     * This is terminal until setData is called again. Glide requests on both image views are
     * cleared, and clearViews drops the remembered bitmap.
     */
    fun release() {
        if (released) return
        released = true
        paused = true
        playToken += 1
        cancelPendingTasks()
        releaseVideoPlayer()
        Glide.with(imageView.context.applicationContext).clear(imageView)
        Glide.with(transitionCover.context.applicationContext).clear(transitionCover)
        clearViews()
    }

    /**
     * Detaching stops playback and releases the player. Attaching resumes whenever the paused flag
     * is set, including a pause that came from the caller rather than from detaching.
     */
    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (paused && !released) {
            resume()
        }
    }

    /**
     * This retries every 80 ms while the view is unattached or has zero size. On the twelfth retry
     * it shows the item anyway. The captured token makes a retry from an older restart drop out.
     */
    private fun dispatchCurrentWhenReady(retryCount: Int = 0) {
        if (released || paused || items.isEmpty()) return
        // Wait a bounded number of times for the view to be attached and laid out.
        if (!isReadyForPlayback() && retryCount < MAX_READY_RETRY_COUNT) {
            val token = playToken
            readyRunnable = Runnable {
                if (token == playToken) {
                    dispatchCurrentWhenReady(retryCount + 1)
                }
            }.also {
                mainHandler.postDelayed(it, READY_RETRY_DELAY_MILLIS)
            }
            return
        }
        showCurrentItem()
    }

    /**
     * coerceIn keeps the index in range if the list was replaced by a shorter one. The token bump
     * gives each shown item a fresh token, which invalidates every callback from the previous
     * item.
     */
    private fun showCurrentItem() {
        if (released || paused || items.isEmpty()) return
        cancelPendingTasks()
        val item = items[currentIndex.coerceIn(0, items.lastIndex)]
        val token = playToken + 1
        playToken = token
        if (item.isVideo) {
            showVideo(item, token)
        } else {
            showImage(item, token)
        }
    }

    /**
     * The player is only paused, so obtainPlayer can reuse it for the next video. The fallback is
     * shown before loading, so the last picture or the fallback resource is visible while the
     * request runs.
     */
    private fun showImage(item: BannerItem, token: Int) {
        player?.pausePlayback()
        Glide.with(imageView).clear(imageView)
        logImageStage("image_start", item, token)
        playerContainer.visibility = INVISIBLE
        imageView.visibility = VISIBLE
        imageView.scaleType = if (item.fitCenter) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
        Glide.with(transitionCover).clear(transitionCover)
        transitionCover.visibility = GONE
        showImageFallback(item)

        // A resource id takes precedence over the URL. If there is no resource and the URL is
        // blank, the fallback is held for the failure time before advancing.
        val model: Any = when {
            item.resId != Resources.ID_NULL -> item.resId
            item.url.isBlank() -> {
                scheduleNext(CoreSelfBannerPlaybackPolicy.resolveFailureHoldMillis(item.durationMillis, item.durationSeconds))
                return
            }
            else -> item.url
        }
        // Decoding is capped to the view size once it is laid out. RGB_565 uses two bytes per
        // pixel instead of four.
        val requestOptions = RequestOptions()
            .set(CorePublicMediaOptions.DIRECT_DOWNLOAD, true)
            .format(DecodeFormat.PREFER_RGB_565)
            .apply {
                if (width > 0 && height > 0) {
                    override(width, height)
                }
                if (item.fallbackResId != Resources.ID_NULL) {
                    placeholder(item.fallbackResId)
                    error(item.fallbackResId)
                }
            }

        Glide.with(imageView)
            .asBitmap()
            .load(model)
            .apply(requestOptions)
            .listener(object : RequestListener<Bitmap> {
                // Returning true for a stale token stops Glide from setting the bitmap on the view
                // and skips the advance. Returning false lets Glide display it.
                override fun onResourceReady(
                    resource: Bitmap,
                    model: Any,
                    target: Target<Bitmap>,
                    dataSource: DataSource,
                    isFirstResource: Boolean,
                ): Boolean {
                    if (!isActiveToken(token)) return true
                    logImageStage("image_ready", item, token)
                    // A copy is kept because Glide may reuse its pooled bitmap after the request
                    // is cleared. A bitmap with a null config is copied as ARGB_8888.
                    lastDisplayedBitmap = resource.copy(resource.config ?: Bitmap.Config.ARGB_8888, false)
                    scheduleNext(CoreSelfBannerPlaybackPolicy.resolveImageDurationMillis(item.durationMillis, item.durationSeconds))
                    return false
                }

                // Returning true keeps Glide from applying its error drawable, so
                // showImageFallback decides what stays on screen.
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>,
                    isFirstResource: Boolean,
                ): Boolean {
                    if (!isActiveToken(token)) return true
                    CoreLogger.e("CoreSelfBanner", "stage=image_failed token=$token key=${item.key} url=${item.url}", e)
                    showImageFallback(item)
                    scheduleNext(CoreSelfBannerPlaybackPolicy.resolveFailureHoldMillis(item.durationMillis, item.durationSeconds))
                    return true
                }
            })
            .into(imageView)
    }

    /**
     * A blank URL is treated as a failure, so it gets one retry and then a hold. The cover stays
     * over the player until render checks see a first frame. The startup timeout starts at the
     * same instant as the elapsed time used in logs.
     */
    private fun showVideo(item: BannerItem, token: Int) {
        videoCompleted = false
        videoFailed = false
        videoPlaybackWatchdog.reset()
        if (item.url.isBlank()) {
            handleVideoFailure(item, token)
            return
        }
        showTransitionCover(item, token)
        imageView.visibility = VISIBLE
        playerContainer.visibility = VISIBLE
        val currentPlayer = obtainPlayer()
        currentPlayer.visibility = VISIBLE
        currentPlayer.setMuted(item.isMuted)
        videoStartedAtMillis = SystemClock.uptimeMillis()
        videoStartupTimeout = CoreVideoStartupTimeout(nowMillis = videoStartedAtMillis)
        logVideoStage("prepare_start", item, token)
        // Each callback checks the token, the released flag and the player instance, so events
        // from a replaced or released player are ignored. While paused, completion and error only
        // set their flags.
        currentPlayer.play(
            url = item.url,
            looping = false,
            fitCenter = item.fitCenter,
            onPrepared = {
                if (token != playToken || released || player !== currentPlayer) return@play
                videoStartupTimeout?.onPrepared(SystemClock.uptimeMillis())
                logVideoStage("prepared", item, token)
            },
            onCompletion = {
                if (token != playToken || released || player !== currentPlayer) return@play
                videoCompleted = true
                cancelPendingTasks()
                logVideoStage("completed", item, token)
                if (!paused) {
                    // The captured final frame becomes the cover for the next item.
                    currentPlayer.captureCurrentFrame()?.let { frame ->
                        lastDisplayedBitmap = frame
                    }
                    scheduleNext(0L)
                }
            },
            onError = {
                if (token != playToken || released || player !== currentPlayer) return@play
                videoFailed = true
                logVideoStage("player_error", item, token)
                if (!paused) {
                    handleVideoFailure(item, token)
                }
            }
        )
        scheduleRenderCheck(currentPlayer, token)
    }

    /**
     * At most one player exists. It is created lazily and becomes the container's only child.
     */
    private fun obtainPlayer(): CoreAdVideoPlayer {
        return player ?: CoreAdVideoPlayer(context).also {
            player = it
            playerContainer.removeAllViews()
            playerContainer.addView(it, fullSizeLayoutParams())
        }
    }

    /**
     * The player is fully released and the cover shown. For example, a URL with count 0 gets count
     * 1, and the same item is dispatched again under a new token. A second failure finds count 1
     * and holds before advancing. The count persists, so that URL gets no retry on later cycles
     * unless it once played or the data was reset.
     */
    private fun handleVideoFailure(item: BannerItem, token: Int) {
        if (!isActiveToken(token)) return
        cancelPendingTasks()
        releaseVideoPlayer()
        showTransitionCover(item, token)
        val failureCount = videoFailureCountByUrl[item.url] ?: 0
        if (failureCount < VIDEO_RETRY_COUNT) {
            videoFailureCountByUrl[item.url] = failureCount + 1
            dispatchCurrentWhenReady()
        } else {
            scheduleNext(CoreSelfBannerPlaybackPolicy.resolveFailureHoldMillis(item.durationMillis, item.durationSeconds))
        }
    }

    // Polls the player: first until a frame is rendered (startup timeout), then for stalled playback.
    private fun scheduleRenderCheck(targetPlayer: CoreAdVideoPlayer, token: Int) {
        // Polling runs every 80 ms while the startup timeout is live. It switches to every second
        // for stall checks once a frame is seen.
        renderCheckRunnable?.let(mainHandler::removeCallbacks)
        val runnable = object : Runnable {
            override fun run() {
                if (!isActiveToken(token)) return
                if (player !== targetPlayer) return

                val now = SystemClock.uptimeMillis()
                val startupTimeout = videoStartupTimeout
                val currentPosition = targetPlayer.currentPositionMillis()
                val frameTimestampNanos = targetPlayer.currentFrameTimestampNanos()
                // A first frame counts as seen only when the player is prepared, the position is
                // past 0 and a positive frame timestamp exists. Clearing the timeout switches
                // phases in this same run, and removing the URL's count restores its retry.
                if (startupTimeout?.prepared == true &&
                    currentPosition > 0L &&
                    frameTimestampNanos != null &&
                    frameTimestampNanos > 0L
                ) {
                    videoStartupTimeout = null
                    items.getOrNull(currentIndex)?.let { item ->
                        logVideoStage("first_frame_progress", item, token)
                    }
                    videoFailureCountByUrl.remove(items.getOrNull(currentIndex)?.url.orEmpty())
                    transitionCover.visibility = GONE
                }

                if (videoStartupTimeout == null) {
                    val stalled = videoPlaybackWatchdog.hasStalled(
                        nowMillis = now,
                        positionMillis = currentPosition,
                        frameTimestampNanos = frameTimestampNanos
                    )
                    if (!stalled) {
                        mainHandler.postDelayed(this, PLAYBACK_CHECK_INTERVAL_MILLIS)
                        return
                    }
                    items.getOrNull(currentIndex)?.let { item ->
                        logVideoStage("playback_stalled", item, token)
                        handleVideoFailure(item, token)
                    }
                    return
                }

                // The log stage tells whether preparing or rendering the first frame ran out of
                // time. In either case the failure path takes over.
                if (startupTimeout?.hasTimedOut(now) == true) {
                    items.getOrNull(currentIndex)?.let { item ->
                        logVideoStage(
                            if (startupTimeout.prepared) "first_frame_timeout" else "prepare_timeout",
                            item,
                            token
                        )
                        handleVideoFailure(item, token)
                    }
                    return
                }

                mainHandler.postDelayed(this, RENDER_CHECK_INTERVAL_MILLIS)
            }
        }
        renderCheckRunnable = runnable
        mainHandler.postDelayed(runnable, RENDER_CHECK_INTERVAL_MILLIS)
    }

    /**
     * The elapsed time is measured from the last showVideo, so it is only meaningful for the
     * current video.
     */
    private fun logVideoStage(stage: String, item: BannerItem, token: Int) {
        val elapsed = SystemClock.uptimeMillis() - videoStartedAtMillis
        CoreLogger.i(
            "CoreSelfBanner",
            "stage=$stage token=$token elapsedMs=$elapsed key=${item.key} url=${item.url} positionMs=${player?.currentPositionMillis()} frameTimestampNanos=${player?.currentFrameTimestampNanos()} paused=$paused failures=${videoFailureCountByUrl[item.url] ?: 0}"
        )
    }

    private fun logImageStage(stage: String, item: BannerItem, token: Int) {
        CoreLogger.i(
            "CoreSelfBanner",
            "stage=$stage token=$token index=$currentIndex count=${items.size} key=${item.key} url=${item.url} durationMillis=${item.durationMillis} durationSeconds=${item.durationSeconds}"
        )
    }

    /**
     * A single-item list keeps its index, so that item replays. Otherwise the index wraps, for
     * example index 2 of 3 becomes 0. A newer schedule replaces the pending one, and a negative
     * delay is treated as 0.
     */
    private fun scheduleNext(delayMillis: Long) {
        if (released || paused || items.isEmpty()) return
        advanceRunnable?.let(mainHandler::removeCallbacks)
        advanceRunnable = Runnable {
            if (released || paused || items.isEmpty()) return@Runnable
            currentIndex = if (items.size == 1) currentIndex else (currentIndex + 1) % items.size
            dispatchCurrentWhenReady()
        }.also {
            mainHandler.postDelayed(it, delayMillis.coerceAtLeast(0L))
        }
    }

    /**
     * The remembered bitmap wins and no preview is loaded. Otherwise the cover shows the fallback
     * resource or nothing, then loads the preview URL if there is one.
     */
    private fun showTransitionCover(item: BannerItem, token: Int) {
        Glide.with(transitionCover).clear(transitionCover)
        transitionCover.scaleType = if (item.fitCenter) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
        lastDisplayedBitmap?.let {
            transitionCover.setImageBitmap(it)
            transitionCover.visibility = VISIBLE
            return
        }
        if (item.fallbackResId != Resources.ID_NULL) {
            transitionCover.setImageResource(item.fallbackResId)
        } else {
            transitionCover.setImageDrawable(null)
        }
        transitionCover.visibility = VISIBLE
        if (item.previewUrl.isBlank()) return
        val previewOptions = RequestOptions()
            .set(CorePublicMediaOptions.DIRECT_DOWNLOAD, true)
            .apply {
                if (item.fallbackResId != Resources.ID_NULL) {
                    placeholder(item.fallbackResId)
                    error(item.fallbackResId)
                }
            }
        Glide.with(transitionCover)
            .asBitmap()
            .load(item.previewUrl)
            .apply(previewOptions)
            .listener(object : RequestListener<Bitmap> {
                // A stale or paused token blocks the preview from being set. A failed load returns
                // true, so the placeholder set at request start stays.
                override fun onResourceReady(
                    resource: Bitmap,
                    model: Any,
                    target: Target<Bitmap>,
                    dataSource: DataSource,
                    isFirstResource: Boolean,
                ): Boolean {
                    return !isActiveToken(token)
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>,
                    isFirstResource: Boolean,
                ): Boolean = true
            })
            .into(transitionCover)
    }

    /**
     * If there is neither a remembered bitmap nor a fallback resource, the image view is left as
     * it is.
     */
    private fun showImageFallback(item: BannerItem) {
        val fallback = lastDisplayedBitmap
        when {
            fallback != null -> imageView.setImageBitmap(fallback)
            item.fallbackResId != Resources.ID_NULL -> imageView.setImageResource(item.fallbackResId)
        }
    }

    /**
     * Clearing the timeout before release means a new video always starts with a fresh one.
     * Dropping the reference makes the next video create a new player.
     */
    private fun releaseVideoPlayer() {
        videoStartupTimeout = null
        player?.releasePlayer()
        player?.let(playerContainer::removeView)
        player = null
        playerContainer.visibility = INVISIBLE
    }

    /**
     * Only handler tasks are cancelled here. Glide and player callbacks still arrive and are
     * filtered by their token checks.
     */
    private fun cancelPendingTasks() {
        advanceRunnable?.let(mainHandler::removeCallbacks)
        renderCheckRunnable?.let(mainHandler::removeCallbacks)
        readyRunnable?.let(mainHandler::removeCallbacks)
        advanceRunnable = null
        renderCheckRunnable = null
        readyRunnable = null
    }

    /**
     * Dropping the remembered bitmap means a new list never shows a picture from the old one.
     */
    private fun clearViews() {
        imageView.setImageDrawable(null)
        imageView.visibility = VISIBLE
        transitionCover.setImageDrawable(null)
        transitionCover.visibility = GONE
        playerContainer.visibility = INVISIBLE
        lastDisplayedBitmap = null
    }

    private fun isReadyForPlayback(): Boolean {
        return isAttachedToWindow && this.windowToken != null && width > 0 && height > 0
    }

    /**
     * Paused counts as inactive. An image result arriving while paused is therefore discarded and
     * shown again on resume.
     */
    private fun isActiveToken(token: Int): Boolean {
        return token == playToken && !released && !paused
    }

    private fun fullSizeLayoutParams(): LayoutParams {
        return LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }
}
