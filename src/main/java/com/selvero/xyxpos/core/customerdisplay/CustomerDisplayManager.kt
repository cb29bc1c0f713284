package com.selvero.xyxpos.core.customerdisplay

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.view.Display
import com.selvero.xyxpos.core.data.ad.AdMaterialEntity
import com.selvero.xyxpos.core.data.ad.AdMediaLocalResolver
import com.selvero.xyxpos.core.data.ad.AdPlaybackSchedulePolicy
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.core.util.ADManagerUtil
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * 顾客屏（副屏）管理：有演示类副屏时，在其上显示 [CustomerDisplayPresentation]。
 *
 * The screen belongs to one owner at a time — the login, table, order or member page in front —
 * identified by a token. The owner claims it on start, creates the presentation after its first
 * frame ([prepareAndInit]) and releases it when destroyed. Pages publish content (order,
 * settlement, payment, member info, results) whoever owns the screen; the last content is kept and
 * shown again when a new presentation is created. Results are held for [RESULT_HOLD_MILLIS]:
 * content published meanwhile waits and is shown when the hold ends. The content mode setting
 * decides whether ads fill the idle screen (COMBINED_CONTENT), replace all content (AD_ONLY) or are
 * never shown (ORDER_ONLY). All state changes run on the main thread.
 */
object CustomerDisplayManager {
    private const val TAG = "CustomerDisplay"
    private const val RESULT_HOLD_MILLIS = 5_000L
    private const val DEFAULT_AD_IMAGE_SECONDS = 5

    /** Whether a presentation display was found; [detectionCompleted] is false until first checked. */
    data class CapabilityState(
        val detectionCompleted: Boolean = false,
        val available: Boolean = false
    )

    private val mutableCapabilityState = MutableStateFlow(CapabilityState())
    val capabilityState: StateFlow<CapabilityState> = mutableCapabilityState.asStateFlow()

    private val mainHandler = Handler(Looper.getMainLooper())
    private val memberTokens = AtomicLong(0L)

    private var ownerToken: String? = null
    private var ownerActivity: WeakReference<Activity>? = null
    private var presentation: CustomerDisplayPresentation? = null
    private var contentMode = CustomerDisplayContentMode.COMBINED_CONTENT
    private var adMedia: List<CustomerDisplayMedia> = emptyList()

    /** The content pages asked for last; what is rendered may differ (hold, content mode). */
    private var content = CustomerDisplayPayload()
    private var contentMemberToken: Long? = null
    private var stoppedOwnerToken: String? = null
    private var stoppedContent: CustomerDisplayPayload? = null
    private var resultHold: CustomerDisplayResultHold? = null
    private var pendingContent: CustomerDisplayPayload? = null
    private val endResultHold = Runnable { finishResultHold() }

    /**
     * Makes [ownerToken] the owner. Returns true only when its stopped content was restored, so
     * the caller may show idle otherwise. [interruptResultHold] ends a running result hold first;
     * [allowInit] checks for a customer display right away instead of after the first frame.
     */
    fun claimOwner(
        activity: Activity,
        ownerToken: String,
        interruptResultHold: Boolean = false,
        restoreContentOnStart: Boolean = false,
        allowInit: Boolean = false
    ): Boolean {
        checkMainThread()
        this.ownerToken = ownerToken
        ownerActivity = WeakReference(activity)
        if (interruptResultHold) finishResultHold()
        if (allowInit && !mutableCapabilityState.value.detectionCompleted) {
            findPresentationDisplay(activity)
        }
        val restored = restoreContentOnStart && stoppedOwnerToken == ownerToken && stoppedContent != null
        if (restored) {
            publish(requireNotNull(stoppedContent), contentMemberToken)
        }
        stoppedOwnerToken = null
        stoppedContent = null
        return restored
    }

    /**
     * Creates (or re-creates for a new owner or language) the presentation on the first
     * presentation display and renders the current content. Does nothing for a stale owner.
     */
    suspend fun prepareAndInit(activity: Activity, ownerToken: String) {
        val appContext = activity.applicationContext
        val mode = withContext(Dispatchers.IO) { CustomerDisplaySettingsStore.readMode(appContext) }
        val media = withContext(Dispatchers.IO) { loadAdMedia(appContext) }
        withContext(Dispatchers.Main.immediate) {
            if (this@CustomerDisplayManager.ownerToken != ownerToken || activity.isFinishing || activity.isDestroyed) {
                return@withContext
            }
            contentMode = mode
            adMedia = media
            val display = findPresentationDisplay(activity)
            if (display == null) {
                dismissPresentation()
                return@withContext
            }
            val language = LanguageManager.getCurrentLanguage(activity)
            val current = presentation
            val reusable = current != null && current.isShowing && current.display?.displayId == display.displayId &&
                current.ownerActivity === activity && current.usesLanguage(language)
            if (!reusable) {
                dismissPresentation()
                val created = CustomerDisplayPresentation(activity, display, language).also { it.setOwnerActivity(activity) }
                try {
                    created.show()
                    presentation = created
                    CoreLogger.i(TAG, "顾客屏已显示 displayId=${display.displayId} owner=$ownerToken")
                } catch (error: Exception) {
                    CoreLogger.e(TAG, "顾客屏显示失败 displayId=${display.displayId}", error)
                    return@withContext
                }
            }
            render()
        }
    }

    /** Keeps the owner's content so the same owner can restore it when it starts again. */
    fun suspendOwnerAfterStopped(ownerToken: String) = onMain {
        if (this.ownerToken != ownerToken) return@onMain
        stoppedOwnerToken = ownerToken
        stoppedContent = resultHold?.let { pendingContent ?: it.fallbackPayload } ?: content
        presentation?.pauseAdPlayback()
    }

    fun releaseAfterOwnerDestroyed(ownerToken: String) = onMain {
        if (this.ownerToken != ownerToken) return@onMain
        dismissPresentation()
        this.ownerToken = null
        ownerActivity = null
    }

    fun pauseAdPlaybackForTransition(ownerToken: String) = onMain {
        if (this.ownerToken == ownerToken) presentation?.pauseAdPlayback()
    }

    fun resumeAdPlaybackAfterTransition(ownerToken: String) = onMain {
        if (this.ownerToken == ownerToken) presentation?.resumeAdPlayback()
    }

    /** Drops the presentation and all content, e.g. when the device changes purpose. */
    fun release() = onMain {
        dismissPresentation()
        clearContent()
        ownerToken = null
        ownerActivity = null
    }

    /** Content and ads of the previous shop are dropped; the ads are reloaded for the new shop. */
    fun clearForShopChange() = onMain {
        clearContent()
        adMedia = emptyList()
        render()
        val context = ownerActivity?.get()?.applicationContext ?: return@onMain
        reloadInBackground(context)
    }

    /** Re-reads the content mode and the ads, then renders again. */
    fun refreshContentMode(context: Context) {
        reloadInBackground(context.applicationContext)
    }

    fun showIdle() = onMain { publish(CustomerDisplayPayload(), null) }

    fun showOrder(payload: CustomerDisplayPayload) = onMain {
        publish(payload.copy(mode = CustomerDisplayMode.ORDER), null)
    }

    fun showSettlement(payload: CustomerDisplayPayload) = onMain {
        publish(payload.copy(mode = CustomerDisplayMode.SETTLEMENT), null)
    }

    fun showPayment(payload: CustomerDisplayPayload) = onMain {
        publish(payload.copy(mode = CustomerDisplayMode.PAYMENT), null)
    }

    fun showPaymentResult(title: String, message: String, success: Boolean) = onMain {
        hold(
            CustomerDisplayPayload(
                mode = CustomerDisplayMode.RESULT,
                title = title,
                message = message,
                resultType = if (success) CustomerDisplayResultType.PAYMENT_SUCCESS else CustomerDisplayResultType.PAYMENT_FAILURE
            )
        )
    }

    fun showOrderResult(
        title: String,
        message: String,
        orderReference: String,
        success: Boolean,
        orderReferenceType: CustomerDisplayOrderReferenceType,
        addition: Boolean = false
    ) = onMain {
        hold(
            CustomerDisplayPayload(
                mode = CustomerDisplayMode.RESULT,
                title = title,
                message = message,
                tableName = orderReference,
                orderReferenceType = orderReferenceType,
                resultType = when {
                    !success -> CustomerDisplayResultType.ORDER_FAILURE
                    addition -> CustomerDisplayResultType.ORDER_ADD_SUCCESS
                    else -> CustomerDisplayResultType.ORDER_SUCCESS
                }
            )
        )
    }

    fun showOrderCompletion(
        welcomeText: String,
        messageText: String,
        orderReference: String,
        orderReferenceType: CustomerDisplayOrderReferenceType
    ) = onMain {
        hold(
            CustomerDisplayPayload(
                mode = CustomerDisplayMode.RESULT,
                title = welcomeText,
                message = messageText,
                tableName = orderReference,
                orderReferenceType = orderReferenceType,
                resultType = CustomerDisplayResultType.ORDER_COMPLETED
            )
        )
    }

    /** Phone and card number are masked before they reach the customer screen. */
    fun showMemberInfo(
        memberName: String,
        phone: String,
        memberId: String,
        balance: String,
        payableAmount: String = "",
        gender: CustomerDisplayMemberGender = CustomerDisplayMemberGender.UNKNOWN,
        birthday: String = "",
        ownerToken: Long,
        email: String = "",
        address: String = ""
    ) = onMain {
        publish(
            CustomerDisplayPayload(
                mode = CustomerDisplayMode.MEMBER_INFO,
                memberName = memberName,
                maskedMemberPhone = CustomerDisplayPrivacyMasker.maskPhone(phone),
                memberCardNo = CustomerDisplayPrivacyMasker.maskMemberCardNumber(memberId),
                memberBalanceText = balance,
                memberAmountDueText = payableAmount,
                memberGender = gender,
                memberBirthdayText = birthday,
                memberEmailText = email,
                memberAddressText = address
            ),
            ownerToken
        )
    }

    /** A fresh token for one page's member content. */
    fun createMemberContentToken(): Long = memberTokens.incrementAndGet()

    /** Returns to idle only when member info of [ownerToken] is what is shown. */
    fun clearMemberInfoIfVisible(ownerToken: Long) = onMain {
        if (contentMemberToken == ownerToken && content.mode == CustomerDisplayMode.MEMBER_INFO) {
            publish(CustomerDisplayPayload(), null)
        }
    }

    /** Like [clearMemberInfoIfVisible], also covering the member scan-to-login screen. */
    fun clearMemberFlowIfVisible(ownerToken: Long) = onMain {
        val memberFlow = content.mode == CustomerDisplayMode.MEMBER_INFO ||
            content.mode == CustomerDisplayMode.MEMBER_SCAN_LOGIN
        if (contentMemberToken == ownerToken && memberFlow) {
            publish(CustomerDisplayPayload(), null)
        }
    }

    fun onMemberContentDisposed(ownerToken: Long) = onMain {
        clearMemberFlowIfVisible(ownerToken)
        if (contentMemberToken == ownerToken) contentMemberToken = null
    }

    /** Ends a running result hold now and shows the content published meanwhile, if any. */
    fun interruptResultHoldForLatestContent() = onMain { finishResultHold() }

    private fun publish(payload: CustomerDisplayPayload, memberToken: Long?) {
        if (resultHold != null) {
            // Shown when the hold ends.
            pendingContent = payload
            contentMemberToken = memberToken
            return
        }
        content = payload
        contentMemberToken = memberToken
        render()
    }

    private fun hold(result: CustomerDisplayPayload) {
        val fallback = pendingContent ?: CustomerDisplayPayload()
        resultHold = CustomerDisplayResultHold(
            payload = result,
            fallbackPayload = fallback,
            restorePendingPayload = pendingContent != null
        )
        if (pendingContent == null) contentMemberToken = null
        pendingContent = null
        content = result
        mainHandler.removeCallbacks(endResultHold)
        mainHandler.postDelayed(endResultHold, RESULT_HOLD_MILLIS)
        render()
    }

    private fun finishResultHold() {
        val hold = resultHold ?: return
        mainHandler.removeCallbacks(endResultHold)
        resultHold = null
        content = pendingContent ?: hold.fallbackPayload
        pendingContent = null
        render()
    }

    private fun clearContent() {
        mainHandler.removeCallbacks(endResultHold)
        resultHold = null
        pendingContent = null
        content = CustomerDisplayPayload()
        contentMemberToken = null
        stoppedOwnerToken = null
        stoppedContent = null
    }

    /** Applies the content mode to the current content and hands it to the presentation. */
    private fun render() {
        val target = presentation ?: return
        val showAds = contentMode != CustomerDisplayContentMode.ORDER_ONLY && adMedia.isNotEmpty()
        val rendered = when {
            contentMode == CustomerDisplayContentMode.AD_ONLY || content.mode == CustomerDisplayMode.IDLE ->
                if (showAds) {
                    CustomerDisplayPayload(mode = CustomerDisplayMode.AD, mediaItems = adMedia)
                } else {
                    CustomerDisplayPayload()
                }
            else -> content
        }
        try {
            target.render(rendered)
        } catch (error: Exception) {
            CoreLogger.e(TAG, "顾客屏渲染失败 mode=${rendered.mode}", error)
        }
    }

    private fun reloadInBackground(context: Context) {
        Thread({
            val mode = runCatching { CustomerDisplaySettingsStore.readMode(context) }
                .getOrDefault(CustomerDisplayContentMode.COMBINED_CONTENT)
            val media = loadAdMedia(context)
            onMain {
                contentMode = mode
                adMedia = media
                render()
            }
        }, "CustomerDisplayReload").start()
    }

    private fun findPresentationDisplay(context: Context): Display? {
        val displayManager = context.getSystemService(DisplayManager::class.java)
        val display = displayManager?.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            ?.firstOrNull { it.displayId != Display.DEFAULT_DISPLAY }
        mutableCapabilityState.value = CapabilityState(detectionCompleted = true, available = display != null)
        return display
    }

    private fun dismissPresentation() {
        val current = presentation ?: return
        presentation = null
        try {
            current.dismiss()
        } catch (error: Exception) {
            CoreLogger.w(TAG, "顾客屏关闭失败 error=${error.message.orEmpty()}")
        }
    }

    /**
     * Ads enabled now, for this device (by serial) or, when none target it, for every device;
     * materials in sort order. Reads the database; call it off the main thread.
     */
    private fun loadAdMedia(context: Context): List<CustomerDisplayMedia> = try {
        if (ShopDataScope.currentShopIdOrNull() == null) {
            emptyList()
        } else {
            val now = System.currentTimeMillis()
            val zone = CoreTimeManager.currentShopTimeZone()
            val plans = ADManagerUtil.loadCacheList().flatMap { it.plans }
                .filter { AdPlaybackSchedulePolicy.isEnabled(it.plan, now, zone) }
            val deviceSn = DeviceIdentifierUtils.cachedDeviceSn().trim()
            val targeted = plans.filter { it.plan.targetSrc?.trim().equals(deviceSn, ignoreCase = true) && deviceSn.isNotEmpty() }
            val chosen = targeted.ifEmpty { plans.filter { it.plan.targetSrc.isNullOrBlank() } }
            chosen.flatMap { plan ->
                plan.adMaterials
                    .filter { it.status != false }
                    .sortedWith(compareBy<AdMaterialEntity> { it.sortOrder ?: Int.MAX_VALUE }.thenBy { it.id })
                    .mapNotNull { it.toMedia(context) }
            }.distinctBy { it.key }
        }
    } catch (error: Exception) {
        CoreLogger.e(TAG, "读取顾客屏广告失败", error)
        emptyList()
    }

    private fun AdMaterialEntity.toMedia(context: Context): CustomerDisplayMedia? {
        val remote = url.resolveRemoteUrl()
        val source = AdMediaLocalResolver.resolvePreferredUri(context, this).ifBlank { remote }
        if (source.isBlank()) return null
        val video = type.orEmpty().lowercase(Locale.US).let { it.contains("video") || it == "2" } ||
            listOf(".mp4", ".mov", ".m4v", ".avi", ".webm").any(url.orEmpty().lowercase(Locale.US).substringBefore('?')::endsWith)
        return CustomerDisplayMedia(
            uri = source,
            isVideo = video,
            durationSeconds = duration?.takeIf { it > 0 } ?: DEFAULT_AD_IMAGE_SECONDS,
            key = id.toString(),
            previewUri = thumbnailUrl.resolveRemoteUrl()
        )
    }

    private fun String?.resolveRemoteUrl(): String {
        val value = this?.trim().orEmpty()
        if (value.isEmpty()) return ""
        return PosNetworkConfig.resolveImageUrl(value) ?: value
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    private fun checkMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "CustomerDisplayManager.claimOwner must run on the main thread" }
    }
}
