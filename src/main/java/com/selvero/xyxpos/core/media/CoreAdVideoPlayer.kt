/*
 * Plays one ad video at a time in a TextureView with the ijk player. All player work runs on a
 * private HandlerThread, and the caller's callbacks are delivered on the UI thread. play stores a
 * Request stamped with a new version from an atomic counter. That request is prepared once the
 * surface texture is available, either by play itself or later by onSurfaceTextureAvailable. Every
 * asynchronous step rechecks the version, so work from a replaced request, a destroyed surface or
 * a released view is dropped. Reported video sizes drive a matrix that fits or crops the picture.
 */
package com.selvero.xyxpos.core.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.atomic.AtomicInteger
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * 广告视频播放器
 *
 * @param context 承载视频画面的上下文
 */
class CoreAdVideoPlayer(
    context: Context
) : FrameLayout(context),
    TextureView.SurfaceTextureListener {
    private val texture = TextureView(context)
    /**
     * Player creation, control and release are posted to this thread's Handler, so they run one
     * after another in posting order.
     */
    private val thread = HandlerThread("AdVideoPlayer").apply { start() }
    private val worker = Handler(thread.looper)
    /**
     * Request generation, bumped by play, by surface destruction and by releasePlayer;
     * asynchronous work compares the value it captured against it.
     */
    private val version = AtomicInteger()

    private var player: IjkMediaPlayer? = null

    /** Whether the current and later videos play without sound. */
    @Volatile
    private var muted: Boolean = false
    private var surface: Surface? = null
    private var request: Request? = null
    private var prepared = false

    @Volatile
    private var paused = false

    @Volatile
    private var released = false

    /**
     * Written by the worker every 250 ms and volatile, so readers on other threads see the latest
     * value.
     */
    @Volatile
    private var position = 0L
    /**
     * Display width after applying the sample aspect ratio, hence a float; 0 means no size has
     * been reported yet.
     */
    private var videoWidth = 0f
    private var videoHeight = 0

    init {
        texture.surfaceTextureListener = this
        addView(texture, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * 绑定并准备一段新的广告视频
     *
     * 新的播放请求会推进版本号，避免旧的异步准备或回调污染当前播放
     *
     * @param url 广告视频地址 本地路径或 URI
     * @param looping true 循环播放，false 播放一次
     * @param fitCenter true 按比例完整容纳画面，false 按比例铺满视图
     */
    fun play(
        url: String,
        looping: Boolean,
        fitCenter: Boolean = false,
        onPrepared: () -> Unit = {},
        onCompletion: () -> Unit,
        onError: () -> Unit
    ) {
        // After release the worker thread has quit, so reuse fails at once with
        // IllegalStateException.
        check(!released)
        position = 0
        paused = false
        videoWidth = 0f
        videoHeight = 0
        val next = Request(version.incrementAndGet(), url, looping, fitCenter, onPrepared, onCompletion, onError)
        request = next
        // If the surface is not ready yet, onSurfaceTextureAvailable prepares the stored request
        // later.
        texture.surfaceTexture?.takeIf { texture.isAvailable }?.let { prepare(next, it) }
    }

    /**
     * 设置视频是否静音，立即作用于当前播放器，并用于之后准备的播放器
     *
     * @param muted true 静音，false 正常音量
     */
    fun setMuted(muted: Boolean) {
        this.muted = muted
        val volume = if (muted) 0f else 1f
        // The flag is stored for players prepared later, and the volume change is posted so it
        // reaches whichever player is current on the worker.
        worker.post { player?.setVolume(volume, volume) }
    }

    /**
     * 判断指定请求是否仍是当前有效请求
     *
     * @param current 异步任务发起时捕获的版本号
     */
    private fun current(current: Int) = !released && version.get() == current

    /**
     * 创建 IJK 播放器并启动视频准备流程
     *
     * @param next 待播放的请求快照
     * @param textureSurface 当前可用的 Surface 纹理
     */
    private fun prepare(
        next: Request,
        textureSurface: SurfaceTexture
    ) {
        worker.post {
            // Drops requests superseded between posting and running; releaseCurrent then frees the
            // previous player and Surface before new ones are built.
            if (!current(next.version)) return@post
            releaseCurrent()
            try {
                val nextSurface = Surface(textureSurface)
                surface = nextSurface
                val media = createIjkPlayer()
                player = media
                media.setSurface(nextSurface)
                media.setLooping(next.looping)
                val volume = if (muted) 0f else 1f
                media.setVolume(volume, volume)
                media.setOnPreparedListener {
                    // player === media ignores a late prepared callback from a player that has
                    // already been replaced.
                    if (current(next.version) && player === media) {
                        try {
                            prepared = true
                            CoreLogger.i(
                                TAG,
                                "stage=prepared version=${next.version} url=${next.url} duration=${media.duration}"
                            )
                            post { if (current(next.version)) next.prepared() }
                            // A pause issued before preparation is honored here, because control
                            // drops actions until prepared is set.
                            if (!paused) media.start()
                            observePosition(media, next)
                        } catch (exception: Exception) {
                            CoreLogger.e(TAG, "stage=start_failed version=${next.version} url=${next.url}", exception)
                            post { if (current(next.version)) next.failed() }
                        }
                    }
                }
                media.setOnVideoSizeChangedListener { _, width, height, sarNum, sarDen ->
                    post {
                        if (current(next.version)) {
                            // Pixel width is scaled by the sample aspect ratio, so 720 pixels wide
                            // with SAR 4:3 gives a display width of 960.
                            videoWidth = if (sarNum > 0 && sarDen > 0) width * sarNum.toFloat() / sarDen else width.toFloat()
                            videoHeight = height
                            updateTransform()
                        }
                    }
                }
                // Callbacks are posted to the UI thread and the version is checked again there,
                // since a newer request may start in between.
                media.setOnCompletionListener { post { if (current(next.version)) next.completed() } }
                media.setOnErrorListener { _, what, extra ->
                    CoreLogger.e(TAG, "stage=error version=${next.version} url=${next.url} what=$what extra=$extra")
                    post { if (current(next.version)) next.failed() }
                    // Returning true marks the error as handled, so the player does not also
                    // report completion.
                    true
                }
                media.setOnInfoListener { _, what, extra ->
                    CoreLogger.i(TAG, "stage=info version=${next.version} url=${next.url} what=$what extra=$extra")
                    false
                }
                CoreLogger.i(TAG, "stage=prepare_start version=${next.version} url=${next.url}")
                val uri = Uri.parse(next.url)
                // http and https go through CoreAdHttpDataSource, and Android resource, content
                // and file URIs through the application context; anything else, such as a path
                // with no scheme, is passed as a string.
                when (uri.scheme) {
                    "http", "https" -> media.setDataSource(CoreAdHttpDataSource(uri))
                    "android.resource", "content", "file" -> media.setDataSource(context.applicationContext, uri)
                    else -> media.setDataSource(next.url)
                }
                // setDataSource can take time, so the version is checked again before the
                // asynchronous prepare starts.
                if (current(next.version)) media.prepareAsync() else releaseCurrent()
            } catch (exception: Exception) {
                // Any setup failure frees the partly built player and reports failed only to a
                // request that is still current.
                CoreLogger.e(TAG, "stage=prepare_failed version=${next.version} url=${next.url}", exception)
                releaseCurrent()
                post { if (current(next.version)) next.failed() }
            }
        }
    }

    private fun createIjkPlayer(): IjkMediaPlayer {
        return try {
            IjkMediaPlayer()
        } catch (error: LinkageError) {
            // A native library load failure is a LinkageError, not an Exception; wrapping it lets
            // the catch in prepare turn it into the onError callback.
            throw IllegalStateException("IJK 原生库加载失败", error)
        }.apply {
            // Enables MediaCodec hardware decoding with automatic rotation and resolution-change
            // handling, and sets the FFmpeg fflags option +ignidx so the container index is
            // ignored.
            setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1)
            setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1)
            setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 1)
            setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "+ignidx")
        }
    }

    /**
     * 周期刷新视频播放位置
     */
    private fun observePosition(
        media: IjkMediaPlayer,
        next: Request
    ) {
        // Reschedules itself every 250 ms until the request changes or this player is replaced; a
        // failed position read stops the polling and reports failure.
        worker.postDelayed({
            if (current(next.version) && player === media) {
                try {
                    position = media.currentPosition
                    observePosition(media, next)
                } catch (exception: Exception) {
                    CoreLogger.e(TAG, "stage=position_failed version=${next.version} url=${next.url}", exception)
                    post { if (current(next.version)) next.failed() }
                }
            }
        }, 250L)
    }

    /**
     * 读取最近一次有效播放位置
     */
    fun currentPositionMillis(): Long = position

    /**
     * 读取当前 TextureView 正在合成的帧时间戳
     */
    fun currentFrameTimestampNanos(): Long? = texture.surfaceTexture?.takeIf { texture.isAvailable }?.timestamp

    /**
     * 读取当前广告 TextureView 已解码并完成变换的画面
     */
    fun captureCurrentFrame(): Bitmap? = try {
        if (texture.isAvailable) texture.bitmap else null
    } catch (exception: RuntimeException) {
        CoreLogger.e(TAG, "广告过渡帧读取失败 request=$request", exception)
        null
    }

    /**
     * 暂停当前广告播放
     */
    fun pausePlayback() {
        paused = true
        control("pause") {
            if (it.isPlaying) it.pause()
        }
    }

    /**
     * 继续广告播放
     */
    fun resumePlayback() {
        // Clearing the flag lets onPrepared start the video when resume arrives before preparation
        // has finished.
        paused = false
        control("resume") {
            it.start()
        }
    }

    /**
     * 在播放器自己的工作线程中执行控制动作
     *
     * @param action 日志用动作名称
     * @param block 对当前播放器执行的控制动作
     */
    private fun control(
        action: String,
        block: (IjkMediaPlayer) -> Unit
    ) {
        // The version is captured on the calling thread, so an action issued for one request never
        // reaches the player of a later request.
        val current = version.get()
        worker.post {
            if (!current(current) || !prepared) return@post
            try {
                player?.let(block)
            } catch (exception: Exception) {
                CoreLogger.e(TAG, "stage=$action version=$current request=$request", exception)
            }
        }
    }

    /**
     * 释放播放器持有的原生资源和 Surface
     */
    fun releasePlayer() {
        if (released) return
        released = true
        // Bumping the version invalidates pending callbacks and position polls before the release
        // runs.
        version.incrementAndGet()
        request = null
        worker.post {
            try {
                releaseCurrent()
            } finally {
                // quitSafely still runs the messages already due and then stops the thread;
                // delayed position polls are discarded.
                thread.quitSafely()
            }
        }
    }

    /**
     * 释放当前播放器和 Surface，但保留 View 本身
     */
    private fun releaseCurrent() {
        // The field is cleared first, so player === media checks in late callbacks no longer
        // match.
        val media = player
        player = null
        prepared = false
        if (media != null) {
            try {
                media.release()
            } catch (exception: Exception) {
                CoreLogger.e(TAG, "stage=release_failed", exception)
            }
        }
        surface?.release()
        surface = null
    }

    override fun onSurfaceTextureAvailable(
        value: SurfaceTexture,
        width: Int,
        height: Int
    ) {
        request?.let { prepare(it, value) }
    }

    override fun onSurfaceTextureSizeChanged(
        value: SurfaceTexture,
        width: Int,
        height: Int
    ) = updateTransform()

    override fun onSurfaceTextureUpdated(value: SurfaceTexture) = Unit

    /**
     * The stored request gets a fresh version, so its in-flight work is dropped while the same
     * request can be prepared again when a new surface arrives.
     */
    override fun onSurfaceTextureDestroyed(value: SurfaceTexture): Boolean {
        val current = version.incrementAndGet()
        request = request?.copy(version = current)
        // Returning false leaves releasing the SurfaceTexture to this code: the worker releases it
        // after the player stops drawing, or it is released here if the thread has quit and post
        // fails.
        if (!worker.post { releaseCurrent(); value.release() }) {
            value.release()
        }
        return false
    }

    /**
     * 根据视频源比例和显示模式刷新 TextureView 变换矩阵
     */
    private fun updateTransform() {
        val currentWidth = texture.width.toFloat()
        val currentHeight = texture.height.toFloat()
        // Nothing is done until both the view size and the video size are known; later size
        // callbacks and view resizes retry.
        if (currentWidth <= 0 || currentHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) return
        val fitCenter = request?.fitCenter == true
        // TextureView stretches the frame to the view, so each axis is scaled back. With a
        // 1000x500 view and a 500x500 video, fitCenter gives scale 1 and factors 0.5 by 1, a
        // centered image with side bars. Cropping gives scale 2 and factors 1 by 2, which cuts the
        // top and bottom.
        val scale = if (fitCenter) {
            minOf(currentWidth / videoWidth, currentHeight / videoHeight)
        } else {
            maxOf(currentWidth / videoWidth, currentHeight / videoHeight)
        }
        texture.setTransform(
            Matrix().apply {
                setScale(
                    scale * videoWidth / currentWidth,
                    scale * videoHeight / currentHeight,
                    currentWidth / 2f,
                    currentHeight / 2f
                )
            }
        )
    }

    /**
     * 一次广告视频播放请求
     *
     * @param version 请求代次
     * @param url 视频地址
     * @param looping true 循环播放，false 播放一次
     * @param fitCenter true 按比例完整容纳画面，false 按比例铺满视图
     * @param prepared 播放器准备完成后触发
     * @param completed 视频播放完成后触发
     * @param failed 视频准备或播放出错后触发
     */
    private data class Request(
        val version: Int,
        val url: String,
        val looping: Boolean,
        val fitCenter: Boolean,
        val prepared: () -> Unit,
        val completed: () -> Unit,
        val failed: () -> Unit
    )

    private companion object {
        const val TAG = "CoreAdVideoPlayer"
    }
}
