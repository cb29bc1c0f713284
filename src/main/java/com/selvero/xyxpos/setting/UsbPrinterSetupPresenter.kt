/*
 * Overlays a full-screen Compose USB printer setup dialog on the resumed BaseActivity when the
 * shared request queue holds a request whose token matches the current shop data token. start
 * registers lifecycle callbacks and collects the queue, combined with the shop binding generation,
 * on the main thread, so each change re-runs refresh. Resume records the host activity, and pause
 * or destroy removes the overlay; stop undoes start.
 */
package com.selvero.xyxpos.setting

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.base.awaitNextDraw
import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.print.usb.UsbPrinterSetupRequest
import com.selvero.xyxpos.core.print.usb.UsbPrinterSetupRequests
import com.selvero.xyxpos.core.screenlock.AppScreenLockStore
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.setting.dialog.UsbPrinterSetupHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import java.lang.ref.WeakReference

class UsbPrinterSetupPresenter(
    private val application: Application,
    private val scope: CoroutineScope,
) : Application.ActivityLifecycleCallbacks {
    /**
     * A weak reference keeps the presenter from holding a finished activity in memory.
     */
    private var foreground = WeakReference<ComponentActivity>(null)
    private var showing: UsbPrinterSetupRequest? = null
    private var view: ComposeView? = null
    private var observer: Job? = null
    private var drawing: Job? = null

    fun start() {
        application.registerActivityLifecycleCallbacks(this)
        observer = scope.launchIsolated(context = Dispatchers.Main.immediate) {
            // The generation value is dropped, so combining with it only makes a shop rebinding
            // trigger refresh even when the queue is unchanged.
            UsbPrinterSetupRequests.queue.state.combine(ShopDataScope.bindingGenerationState) { requests, _ ->
                requests
            }.collectIsolated { refresh() }
        }
    }

    fun stop() {
        observer?.cancel()
        observer = null
        clearView()
        foreground.clear()
        application.unregisterActivityLifecycleCallbacks(this)
    }

    private fun refresh() {
        val activity = foreground.get() ?: return
        val token = ShopDataScope.captureTokenOrNull()
        val request = UsbPrinterSetupRequests.queue.state.value.firstOrNull { it.token == token }
        // A request that is already attached is left alone, but one still waiting for its draw has
        // a null view and is started again.
        if (request == showing && view != null) return
        clearView()
        // clearView has already run, so a lock, a finishing activity or no matching request leaves
        // nothing on screen.
        if (request == null || activity.isFinishing || activity.isDestroyed || AppScreenLockStore.isLocked()) return
        showing = request
        drawing = scope.launchIsolated(context = Dispatchers.Main.immediate) {
            activity.window.decorView.awaitNextDraw()
            // The activity or the request may have changed while waiting for the draw.
            if (foreground.get() !== activity || showing != request) return@launchIsolated
            val parent = requireNotNull(activity.findViewById<ViewGroup>(android.R.id.content))
            val composeView = ComposeView(activity).apply {
                id = View.generateViewId()
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
                // -1 is MATCH_PARENT for both sizes, so the overlay covers the whole content area.
                parent.addView(this, ViewGroup.LayoutParams(-1, -1))
                setContent { OrderSystemTheme { UsbPrinterSetupHost(request) } }
            }
            view = composeView
        }
    }

    private fun clearView() {
        // Cancelling the pending draw job first keeps a wait that is still running from attaching
        // a view after it was cleared.
        drawing?.cancel()
        drawing = null
        view?.let { (it.parent as? ViewGroup)?.removeView(it) }
        view = null
        showing = null
    }

    override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit

    override fun onActivityResumed(activity: Activity) {
        // Only BaseActivity instances become the host, and other activities leave the previous
        // reference as it was.
        if (activity is BaseActivity) {
            foreground = WeakReference(activity)
            refresh()
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // Pauses of activities other than the recorded host are ignored.
        if (foreground.get() === activity) {
            clearView()
            foreground.clear()
        }
    }

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit

    /**
     * Destruction is treated like a pause, so a host that is destroyed still drops its overlay and
     * its reference.
     */
    override fun onActivityDestroyed(activity: Activity) = onActivityPaused(activity)
}
