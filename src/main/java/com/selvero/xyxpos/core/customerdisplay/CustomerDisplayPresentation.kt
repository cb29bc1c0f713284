/*
 * Shows customer-facing content on a secondary display, with text and resources localized to a
 * fixed display language. Callers push content through render(). It skips a payload equal to the
 * last one. When the screen stays in ad mode and the new playlist is non-empty, it swaps the
 * playlist on the existing banner. Otherwise it cancels pending work, bumps renderVersion, tears
 * down the old views and builds the view for the payload's mode. renderVersion is shared with
 * requestQrBitmap, so an async QR result that finishes after a later render is dropped. onCreate
 * must run before render() does anything, and onStop resets the state so the next render rebuilds
 * from scratch.
 */
package com.selvero.xyxpos.core.customerdisplay

import android.app.Presentation
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.Display
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.media.CoreSelfBanner
import com.selvero.xyxpos.core.ui.payment.createQrBitmapAsync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

internal class CustomerDisplayPresentation(
    context: Context,
    private val presentationDisplay: Display,
    private val displayLanguage: AppLanguage
) : Presentation(context, presentationDisplay) {
    /**
     * SupervisorJob keeps one failed child from cancelling the others. Main.immediate lets the QR
     * callback touch views. Full renders and onStop only cancel children, so the scope stays
     * usable.
     */
    private val renderScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate + CoreCoroutineFailures.handler("CustomerDisplayPresentation")
    )
    /**
     * Built in onCreate from the presentation display plus a configuration holding only the
     * display language's locale. Every view is created with it, so metrics and strings follow the
     * secondary display.
     */
    private lateinit var displayContentContext: Context
    private lateinit var displayViewport: CustomerDisplayViewport
    private lateinit var root: FrameLayout
    private lateinit var container: LinearLayout
    private lateinit var defaultBackgroundView: ImageView
    private lateinit var businessContent: CustomerDisplayPushStyleContent
    private lateinit var memberScanContent: CustomerDisplayMemberScanContent
    private lateinit var memberInfoContent: CustomerDisplayMemberInfoContent
    /**
     * Holds the drawable currently set on defaultBackgroundView, so configureBackground reloads
     * the image only when the mode's drawable differs.
     */
    private var currentBackgroundRes: Int = 0
    /**
     * Compared with equals in render to skip repeats. It is nulled in onStop so that even an
     * identical payload rebuilds after a stop.
     */
    private var lastRenderedPayload: CustomerDisplayPayload? = null
    private var currentAdBanner: CoreSelfBanner? = null
    /**
     * Incremented by every full render, in-place ad swap and onStop. For example, a QR job
     * launched at version 3 finishes after a render has moved the version to 4. It sees 3 != 4 and
     * discards its bitmap.
     */
    private var renderVersion: Long = 0L

    companion object {
        private const val TAG = "CustomerDisplay"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        // On API 28+ the window may lay out into the short-edge display cutout area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window?.let { targetWindow ->
                targetWindow.attributes = targetWindow.attributes.apply {
                    layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
            }
        }
        super.onCreate(savedInstanceState)
        // Only the first locale of the temporary language context is taken, so the display uses
        // exactly one locale.
        val displayLocale = LanguageManager.createTemporaryLanguageContext(context, displayLanguage)
            .resources
            .configuration
            .locales[0]
        val displayConfiguration = Configuration().apply { setLocale(displayLocale) }
        // The display context is created first so metrics match the presentation display; the
        // locale configuration is then layered on top of it.
        displayContentContext = context
            .createDisplayContext(presentationDisplay)
            .createConfigurationContext(displayConfiguration)
        displayViewport = presentationDisplay.createCustomerDisplayViewport(displayContentContext)
        val displayMetrics = displayContentContext.resources.displayMetrics
        CoreLogger.i(
            TAG,
            "客显内容上下文 displayId=${presentationDisplay.displayId} " +
                "viewport=${displayViewport.widthPixels}x${displayViewport.heightPixels} " +
                "contextSize=${displayMetrics.widthPixels}x${displayMetrics.heightPixels} densityDpi=${displayMetrics.densityDpi}"
        )
        // root stacks two full-size layers: the background image, added first so it sits
        // underneath, and the content container above it.
        root = FrameLayout(displayContentContext)
        defaultBackgroundView = ImageView(displayContentContext).apply {
            scaleType = ImageView.ScaleType.FIT_XY
            setImageResource(R.drawable.core_customer_display_default_background)
        }.also {
            currentBackgroundRes = R.drawable.core_customer_display_default_background
        }
        container = LinearLayout(displayContentContext).apply {
            orientation = LinearLayout.VERTICAL
            // The container stays transparent so the background image shows through every mode.
            this.setBackgroundColor(0)
            this.setPadding(0, 0, 0, 0)
        }
        businessContent = CustomerDisplayPushStyleContent(
            context = displayContentContext,
            viewport = displayViewport,
            requestQrBitmap = ::requestQrBitmap
        )
        memberScanContent = CustomerDisplayMemberScanContent(
            context = displayContentContext,
            viewport = displayViewport
        )
        memberInfoContent = CustomerDisplayMemberInfoContent(
            context = displayContentContext,
            viewport = displayViewport
        )
        root.addView(
            defaultBackgroundView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        root.addView(
            container,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        setContentView(root)
        // Runs only after every lateinit view above exists, because render() clears and refills
        // them.
        render(CustomerDisplayPayload())
    }

    /**
     * The language is fixed at construction and baked into displayContentContext, so this is how a
     * caller can tell whether the presentation matches a language.
     */
    fun usesLanguage(language: AppLanguage): Boolean {
        return displayLanguage == language
    }

    /**
     * Does nothing when no ad banner is on screen.
     */
    fun pauseAdPlayback() {
        currentAdBanner?.pause()
    }

    fun resumeAdPlayback() {
        currentAdBanner?.resume()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The bars can reappear transiently, so they are hidden again each time the window regains
        // focus.
        if (hasFocus) {
            enterImmersiveMode()
        }
    }

    fun render(payload: CustomerDisplayPayload) {
        // Guards against calls made before onCreate has built the views.
        if (!::container.isInitialized) {
            CoreLogger.w(TAG, "客显容器未初始化，跳过刷新 mode=${payload.mode}")
            return
        }
        if (payload == lastRenderedPayload) {
            return
        }
        // An AD-to-AD update with playable items reuses the existing banner and skips the teardown
        // below.
        if (replaceAdPlaylistInPlace(payload)) {
            return
        }
        // Cancelling and bumping the version together means an in-flight QR job is either
        // cancelled or sees a mismatched version.
        renderScope.coroutineContext.cancelChildren()
        renderVersion += 1L
        lastRenderedPayload = payload
        // The old banner is released and the business views are cleared before the container is
        // emptied, so no media keeps playing off-screen.
        clearAdMediaViews()
        businessContent.clear()
        container.removeAllViews()
        configureBackground(payload.mode)
        when (payload.mode) {
            CustomerDisplayMode.IDLE -> renderIdle()
            CustomerDisplayMode.ORDER -> renderOrder(payload)
            CustomerDisplayMode.SETTLEMENT -> renderSettlement(payload)
            CustomerDisplayMode.PAYMENT -> renderPayment(payload)
            CustomerDisplayMode.MEMBER_SCAN_LOGIN -> renderMemberScanLogin(payload)
            CustomerDisplayMode.MEMBER_INFO -> renderMemberInfo(payload)
            CustomerDisplayMode.RESULT -> renderResult(payload)
            CustomerDisplayMode.AD -> renderAd(payload)
        }
    }

    override fun onStop() {
        renderScope.coroutineContext.cancelChildren()
        renderVersion += 1L
        lastRenderedPayload = null
        clearAdMediaViews()
        // This guard allows a stop that arrives before onCreate finished initializing the content.
        if (::businessContent.isInitialized) {
            businessContent.clear()
        }
        super.onStop()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every touch is reported as handled.
        return true
    }

    private fun renderIdle() {
        container.gravity = Gravity.NO_GRAVITY
    }

    private fun enterImmersiveMode() {
        // API 30+ uses the insets controller; older releases fall back to the deprecated system UI
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window?.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
            return
        }
        @Suppress("DEPRECATION")
        window?.decorView?.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    private fun renderOrder(payload: CustomerDisplayPayload) {
        renderBusinessContent(payload)
    }

    private fun renderSettlement(payload: CustomerDisplayPayload) {
        renderBusinessContent(payload)
    }

    private fun renderPayment(payload: CustomerDisplayPayload) {
        renderBusinessContent(payload)
    }

    private fun renderMemberScanLogin(payload: CustomerDisplayPayload) {
        container.addView(
            memberScanContent.create(payload),
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        )
    }

    private fun renderMemberInfo(payload: CustomerDisplayPayload) {
        container.addView(
            memberInfoContent.create(payload),
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        )
    }

    private fun renderResult(payload: CustomerDisplayPayload) {
        renderBusinessContent(payload)
    }

    private fun renderBusinessContent(payload: CustomerDisplayPayload) {
        container.addView(
            businessContent.create(payload),
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        )
    }

    /**
     * Captures the version at request time so the result can be checked against it when the bitmap
     * arrives.
     */
    private fun requestQrBitmap(imageView: ImageView, qrContent: String, qrSize: Int) {
        val expectedRenderVersion = renderVersion
        renderScope.launch {
            val bitmap = createQrBitmapAsync(qrContent, qrSize)
            // Skip stale results: the screen was re-rendered or the view was detached meanwhile.
            if (expectedRenderVersion != renderVersion || imageView.parent == null) {
                return@launch
            }
            // On a failed generation the ImageView keeps whatever it already showed.
            if (bitmap == null) {
                CoreLogger.w(TAG, "客显二维码生成失败")
                return@launch
            }
            imageView.setImageBitmap(bitmap)
        }
    }

    private fun renderAd(payload: CustomerDisplayPayload) {
        container.gravity = Gravity.NO_GRAVITY
        // If the payload yields no banner items, nothing is added and only the default background
        // is visible.
        renderAdMediaIfPossible(payload)
    }

    private fun configureBackground(mode: CustomerDisplayMode) {
        // IDLE and AD share the default background. Every other mode uses the business background.
        val backgroundRes = when (mode) {
            CustomerDisplayMode.IDLE,
            CustomerDisplayMode.AD -> R.drawable.core_customer_display_default_background
            else -> R.drawable.core_customer_display_business_background
        }
        if (backgroundRes != currentBackgroundRes) {
            defaultBackgroundView.setImageResource(backgroundRes)
            currentBackgroundRes = backgroundRes
        }
        defaultBackgroundView.visibility = View.VISIBLE
        container.setBackgroundColor(0)
        container.setPadding(0, 0, 0, 0)
    }

    private fun renderAdMediaIfPossible(payload: CustomerDisplayPayload): Boolean {
        val bannerItems = CustomerDisplayBannerItemFactory.create(payload.mediaItems)
        if (bannerItems.isEmpty()) {
            return false
        }
        // Stored so pause, resume, in-place replacement and release can reach the live banner.
        val banner = CoreSelfBanner(displayContentContext).also {
            currentAdBanner = it
        }
        banner.setData(bannerItems)
        // A height of 0 with weight 1 makes the banner fill the vertical container.
        container.addView(
            banner,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        )
        return true
    }

    private fun replaceAdPlaylistInPlace(payload: CustomerDisplayPayload): Boolean {
        // In-place replacement applies only when the previous and the new payload are both AD, a
        // banner exists and the new items are non-empty. For example, AD with an empty new list
        // returns false, and render then clears the banner, leaving only the background.
        if (lastRenderedPayload?.mode != CustomerDisplayMode.AD || payload.mode != CustomerDisplayMode.AD) {
            return false
        }
        val banner = currentAdBanner ?: return false
        val bannerItems = CustomerDisplayBannerItemFactory.create(payload.mediaItems)
        if (bannerItems.isEmpty()) {
            return false
        }
        // The version still advances, so any pending QR job is dropped even though no views are
        // rebuilt.
        renderScope.coroutineContext.cancelChildren()
        renderVersion += 1L
        lastRenderedPayload = payload
        banner.setData(bannerItems)
        return true
    }

    private fun clearAdMediaViews() {
        // The banner is released before the reference is cleared, so pause and resume become
        // no-ops afterwards.
        currentAdBanner?.release()
        currentAdBanner = null
    }
}
