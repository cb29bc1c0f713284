package com.selvero.xyxpos.core.base

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.device.CoreMasterConnection
import com.selvero.xyxpos.core.input.CoreScannerInputManager
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.device.CoreMasterConnectionPresentation
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

/**
 * 所有页面的基类：在应用语言下创建，内容通过 [ScreenContent] 以 [OrderSystemTheme]
 * （按 [designWidthDp] 适配、跟随字号档位）绘制，并叠加页面背景、主机断连页和全局提示。
 */
abstract class BaseActivity : ComponentActivity() {

    /** The page background drawn under the content; null draws none. */
    protected open val activityBackgroundSpec: ActivityBackgroundSpec? = null

    /** The width (dp) the page is designed for; sdp/ssp scale against it. */
    protected open val designWidthDp: Float = 1920f

    /** False lets a subclass skip the Compose content (it then sets its own view). */
    protected open val shouldSetContentOnCreate: Boolean = true

    /**
     * Pages that take part in master recovery (settings, device assignment, activation) stay
     * usable while the master is unreachable; other pages show the master connection screen.
     */
    protected open val allowsMasterRecovery: Boolean = false

    /** True when the page shows the master connection state itself. */
    protected open val handlesMasterConnectionPresentation: Boolean = false

    /** Whether this page's first frame counts as the startup destination being shown. */
    protected open val marksStartupDestinationReady: Boolean = true

    private val firstFrame = CompletableDeferred<Unit>()

    private val pageTrace: CoreFlowTrace? by lazy(LazyThreadSafetyMode.NONE) {
        if (CoreFlowTrace.isEnabled) CoreFlowTrace.start("page", javaClass.simpleName) else null
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            LanguageManager.createTemporaryLanguageContext(newBase, LanguageManager.getCurrentLanguage(newBase))
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val composeContent = shouldSetContentOnCreate
        if (composeContent) {
            setContent { BaseContent() }
        }
        lifecycleScope.launch { reportFirstFrame(composeContent) }
    }

    /** Scanner keys go to [CoreScannerInputManager] first; keys it does not consume dispatch as usual. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        CoreScannerInputManager.dispatchKeyEvent(event) || super.dispatchKeyEvent(event)

    /** The page's Compose content. */
    @Composable
    protected abstract fun ScreenContent()

    /** Drawn above everything else on the page, the top bar included. */
    @Composable
    protected open fun FullScreenOverlay() = Unit

    @Composable
    private fun BaseContent() {
        OrderSystemTheme(designWidthDp = designWidthDp) {
            CompositionLocalProvider(LocalFlowTrace provides pageTrace) {
                Box(modifier = Modifier.fillMaxSize()) {
                    activityBackgroundSpec?.let { ActivityBackground(spec = it) }
                    ScreenContent()
                    MasterConnectionOverlay()
                    FullScreenOverlay()
                    CoreProminentNoticeManager.Host()
                }
            }
        }
    }

    @Composable
    private fun MasterConnectionOverlay() {
        if (handlesMasterConnectionPresentation || allowsMasterRecovery) return
        val connection by CoreMasterConnection.state.collectAsStateWithLifecycle()
        if (!connection.blocked) return
        val screen = CoreMasterConnectionPresentation.screen ?: return
        screen(connection.isPos) { CoreMasterConnection.openDeviceList?.invoke(this) }
    }

    /**
     * Only a page that shows Compose content reports its frame to the startup and transition
     * gates; a page that set its own view (the launcher frame) just completes its own wait.
     */
    private suspend fun reportFirstFrame(composeContent: Boolean) {
        window.decorView.awaitNextDraw()
        firstFrame.complete(Unit)
        if (!composeContent) return
        CoreLogger.perf("PageTrace", "first_frame page=${javaClass.simpleName}")
        CoreFirstFrameGate.markFirstFrame()
        if (marksStartupDestinationReady) CoreFirstFrameGate.markStartupDestinationFrame()
        // A page opened through JumpCenter ends the page transition it started.
        val routeId = intent?.getLongExtra(EXTRA_PAGE_TRANSITION_ID, -1L) ?: -1L
        if (routeId >= 0L) CorePageTransitionGate.markTransitionFinished(routeId)
    }

    /**
     * Suspends until this page has drawn its first frame (returns at once afterwards).
     */
    suspend fun awaitActivityFirstFrame() {
        firstFrame.await()
    }

    /**
     * Opens a system settings screen; false when no activity handles [action].
     */
    protected open fun openSystemSettings(action: String): Boolean {
        return try {
            startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (error: ActivityNotFoundException) {
            CoreLogger.w("BaseActivity", "system settings unavailable action=$action", error)
            false
        } catch (error: SecurityException) {
            CoreLogger.w("BaseActivity", "system settings refused action=$action", error)
            false
        }
    }

    private companion object {
        const val EXTRA_PAGE_TRANSITION_ID = "com.selvero.xyxpos.core.extra.PAGE_TRANSITION_ID"
    }
}
