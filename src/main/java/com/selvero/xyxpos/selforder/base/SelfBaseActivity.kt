/*
 * Base for self-order kiosk screens: it keeps the screen awake and visible over the lock screen,
 * scales Compose content to a fixed design width for each orientation, and runs an idle timer that
 * leads back to the choose page. Back presses, idle timeouts and subclass navigation all pass
 * through requestSelfNavigation. It either runs the action at once or, when confirmation is
 * enabled and work is pending, stores the action and shows a dialog. The dialog either drops the
 * stored action and restarts the timer, or runs the action. The timer restarts on resume and on
 * each touch-down, and stops on pause, on destroy and while the dialog is up.
 */
package com.selvero.xyxpos.selforder.base

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.ui.adapt.LocalComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.rememberComposeAutoSize
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.RouterConfig
import com.selvero.xyxpos.selforder.bean.SelfNavigationConfirmUiState
import com.selvero.xyxpos.selforder.data.SelfDeviceSettingsStore
import com.selvero.xyxpos.selforder.ui.SelfNavigationConfirmDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

abstract class SelfBaseActivity : BaseActivity() {
    protected open val selfConfirmNavigationEnabled: Boolean = false
    protected open val selfIdleTimeoutEnabled: Boolean = false

    private var idleTimeoutJob: Job? = null

    /**
     * Non-null while the confirm dialog is showing; because it is Compose state, setting it
     * recomposes ScreenContent. It also gates the idle timer, which is neither started nor reset
     * while it is non-null.
     */
    private var navigationConfirmState by mutableStateOf<SelfNavigationConfirmUiState?>(null)

    /**
     * Held until the user answers the dialog; either answer clears it, and onDestroy clears it
     * too.
     */
    private var confirmNavigationAction: (() -> Unit)? = null

    /**
     * Evaluated inside the IO block in resetSelfIdleTimer; a stored value of 30 seconds yields
     * 30_000 ms.
     */
    protected open val selfIdleTimeoutMillis: Long
        get() = SelfDeviceSettingsStore.idleTimeoutSeconds(this) * 1_000L

    protected open fun hasPendingSelfWork(): Boolean = false

    protected open fun handleSelfBackPressed() {
        requestSelfFinish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureSelfScreenWakeBehavior()
        // The callback is enabled from the start, so every back press reaches
        // handleSelfBackPressed, which by default asks to finish through the confirmation path.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    handleSelfBackPressed()
                }
            },
        )
    }

    private fun configureSelfScreenWakeBehavior() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
    }

    @Composable
    protected abstract fun SelfScreenContent()

    @Composable
    final override fun ScreenContent() {
        val configuration = LocalConfiguration.current
        val baseAutoSize = LocalComposeAutoSize.current
        val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Only the width varies with orientation (1280 dp in landscape, 430 dp in portrait); the
        // font scale factor is carried over from the outer provider.
        val composeAutoSize = rememberComposeAutoSize(
            if (isLandscape) {
                SELF_LANDSCAPE_DESIGN_WIDTH_DP
            } else {
                SELF_PORTRAIT_DESIGN_WIDTH_DP
            },
            baseAutoSize.fontScaleFactor,
        )

        CompositionLocalProvider(
            LocalComposeAutoSize provides composeAutoSize,
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                SelfScreenContent()
                // Drawn in the same Box after the content, so the dialog sits on top of it.
                navigationConfirmState?.let { confirmState ->
                    SelfNavigationConfirmDialog(
                        confirmState,
                        { continueCurrentSelfPage() },
                        { confirmLeaveSelfPage() },
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        resetSelfIdleTimer()
    }

    override fun onPause() {
        stopSelfIdleTimer()
        super.onPause()
    }

    override fun onDestroy() {
        stopSelfIdleTimer()
        confirmNavigationAction = null
        super.onDestroy()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Only ACTION_DOWN counts as activity, so a drag resets the timer once. Touches while the
        // dialog is open do not restart it.
        if (event.action == MotionEvent.ACTION_DOWN && navigationConfirmState == null) {
            resetSelfIdleTimer()
        }
        return super.dispatchTouchEvent(event)
    }

    protected fun requestSelfFinish() {
        requestSelfNavigation {
            finish()
        }
    }

    protected fun requestSelfNavigation(action: () -> Unit) {
        // Both conditions must hold, otherwise the action runs immediately. Opening the dialog
        // stops the timer so a timeout cannot fire behind it.
        if (selfConfirmNavigationEnabled && hasPendingSelfWork()) {
            confirmNavigationAction = action
            navigationConfirmState = buildNavigationConfirmState()
            stopSelfIdleTimer()
        } else {
            action()
        }
    }

    /**
     * Cancels any running job first, so at most one timer exists. The coroutine waits for the
     * first frame, reads the timeout off the main thread with a floor of 5000 ms (a setting of
     * 2000 becomes 5000), and rechecks the dialog before each wait.
     */
    fun resetSelfIdleTimer() {
        if (!selfIdleTimeoutEnabled || navigationConfirmState != null) return
        stopSelfIdleTimer()
        idleTimeoutJob = lifecycleScope.launchIsolated {
            awaitActivityFirstFrame()
            if (navigationConfirmState != null) return@launchIsolated
            val timeout = withContext(Dispatchers.IO) {
                selfIdleTimeoutMillis.coerceAtLeast(MIN_IDLE_TIMEOUT_MILLIS)
            }
            if (navigationConfirmState != null) return@launchIsolated
            delay(timeout)
            handleSelfIdleTimeout()
        }
    }

    private fun stopSelfIdleTimer() {
        idleTimeoutJob?.cancel()
        idleTimeoutJob = null
    }

    /**
     * Routed through requestSelfNavigation, so with pending work the user sees the dialog instead
     * of being sent away.
     */
    protected open fun handleSelfIdleTimeout() {
        requestSelfNavigation {
            navigateToSelfChoosePage()
        }
    }

    internal fun continueCurrentSelfPage() {
        confirmNavigationAction = null
        navigationConfirmState = null
        resetSelfIdleTimer()
    }

    /**
     * The action is read before the state is cleared, so it runs with the dialog already
     * dismissed. With no stored action it falls back to the choose page.
     */
    internal fun confirmLeaveSelfPage() {
        val action = confirmNavigationAction
        confirmNavigationAction = null
        navigationConfirmState = null
        if (action != null) {
            action.invoke()
        } else {
            navigateToSelfChoosePage()
        }
    }

    protected fun navigateToSelfChoosePage(
        suppressTransition: Boolean = false,
    ): Boolean {
        // Returns false without navigating once the activity is closing or gone.
        if (isFinishing || isDestroyed) return false

        // CLEAR_TOP together with SINGLE_TOP lets Android reuse an existing choose activity in the
        // task, dropping the activities above it, instead of stacking a new one.
        val launched = JumpCenter.dispatchAndFinish(
            this,
            RouterConfig.selfOrderChooseActivityUri(),
            flags = intArrayOf(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            ),
        )
        // The transition is removed only when the launch succeeded and the caller asked for it.
        if (launched && suppressTransition) {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
        return launched
    }

    private fun buildNavigationConfirmState(): SelfNavigationConfirmUiState {
        return SelfNavigationConfirmUiState(
            getString(com.selvero.xyxpos.selforder.R.string.self_delicious_food_is_waiting_for_your_choice),
            getString(com.selvero.xyxpos.selforder.R.string.self_in_order_not_to_miss_your_carefully_selected_delicacies_please),
            getString(com.selvero.xyxpos.core.R.string.core_common_exit),
            getString(com.selvero.xyxpos.selforder.R.string.self_continue),
            10,
        )
    }

    /**
     * Same orientation rule as ScreenContent, but read from resources rather than the Compose
     * configuration local.
     */
    protected final override val designWidthDp: Float
        get() {
            val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            return if (isLandscape) {
                SELF_LANDSCAPE_DESIGN_WIDTH_DP
            } else {
                SELF_PORTRAIT_DESIGN_WIDTH_DP
            }
        }

    private companion object {
        const val SELF_PORTRAIT_DESIGN_WIDTH_DP = 430f
        const val SELF_LANDSCAPE_DESIGN_WIDTH_DP = 1280f
        /**
         * Lower bound applied to the configured idle timeout.
         */
        const val MIN_IDLE_TIMEOUT_MILLIS = 5_000L
    }
}
