package com.selvero.xyxpos.login

import android.os.Bundle
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.base.ActivityBackgroundSpec
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.image.appBackgroundImageLoader
import com.selvero.xyxpos.login.bean.LoginRuntimeUiState
import kotlinx.coroutines.Job
import java.util.concurrent.atomic.AtomicBoolean

class LoginActivity : BaseActivity() {
    // 业务域特有参数
    private var refreshOnInitialEntry: Boolean = false
    private var loginRouteAttempt: LoginRouteAttempt? = null
    private val loginRouteAttemptLock = Any()
    // Activity内独立的Job管理
    private var runtimeLoadJob: Job? = null
    private var customerDisplayInitJob: Job? = null
    private var runtimeUiState by mutableStateOf(LoginRuntimeUiState())

    /**
     * The identity hash makes the token unique to this instance, so a newer LoginActivity's claim
     * is not released by an older one. Lifecycle callbacks run on the main thread, so no lazy
     * locking is needed.
     */
    private val customerDisplayOwnerToken by lazy(LazyThreadSafetyMode.NONE) {
        "${javaClass.name}@${System.identityHashCode(this)}"
    }

    companion object{// 静态属性
        private const val TAG = "LoginActivity"
        private const val TAG_LOGIN_TRACE = "LoginTrace"
        private const val TAG_REFRESH_TRACE = "RefreshTrace"
        private val loginPageVisited = AtomicBoolean(false)

        const val EXTRA_STAY_ON_LOGIN = "com.selvero.xyxpos.login.EXTRA_STAY_ON_LOGIN"

        private const val LOGIN_DESIGN_HEIGHT_TO_WIDTH_RATIO = 0.525f
        private const val LOGIN_FOOTER_SPACING_FRACTION = 0.04f
        private const val LOGIN_MIN_VERTICAL_SCALE = 0.78f
        private const val LOGIN_PANEL_HEIGHT_FRACTION = 0.5515873f
        private const val STAFF_SYNC_RETRY_DELAY_MILLIS = 2_000L
        private const val STAFF_SYNC_RETRY_COUNT = 6
    }

    override val activityBackgroundSpec: ActivityBackgroundSpec = ActivityBackgroundSpec(
        imageRes = com.selvero.xyxpos.core.R.mipmap.login_base_bg,
        imageInSampleSize = 2,
        scrimColor = Color(0x80000000),
        shadowGlowAlpha = 0.dp,
        shadowGlowColor = Color.Transparent,
        imageLoader = appBackgroundImageLoader,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // True only when the page was already shown earlier in this process and this is a fresh
        // creation, not a restore. The first visit gets false from getAndSet and marks the page as
        // visited.
        refreshOnInitialEntry = loginPageVisited.getAndSet(true) && savedInstanceState == null
        runtimeLoadJob = lifecycleScope.launchIsolated {
            // Loading waits for the first frame so the first draw is not delayed. Setting the
            // state then recomposes the screen.
            awaitActivityFirstFrame()
            val start = SystemClock.elapsedRealtime()
            runtimeUiState = loadLoginRuntimeUiState(this@LoginActivity)
            CoreLogger.perf(
                TAG_REFRESH_TRACE,
                "login_runtime_local_ready cost=${SystemClock.elapsedRealtime() - start}ms"
            )
        }
    }

    override fun onStart() {
        super.onStart()
        CustomerDisplayManager.claimOwner(
            activity = this,
            ownerToken = customerDisplayOwnerToken,
            allowInit = true
        )
        CustomerDisplayManager.showIdle()
        // Repeated onStart calls cancel the earlier init so that only one prepareAndInit is
        // pending.
        customerDisplayInitJob?.cancel()
        customerDisplayInitJob = lifecycleScope.launchIsolated {
            awaitActivityFirstFrame()
            // The activity may have stopped while waiting for the first frame. Init is skipped
            // then, so the display is not set up for an owner that is already suspended.
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@launchIsolated
            CustomerDisplayManager.prepareAndInit(
                activity = this@LoginActivity,
                ownerToken = customerDisplayOwnerToken
            )
        }
    }

    override fun onStop() {
        // Cancel first so a pending init cannot run after the owner is suspended.
        customerDisplayInitJob?.cancel()
        customerDisplayInitJob = null
        CustomerDisplayManager.suspendOwnerAfterStopped(customerDisplayOwnerToken)
        super.onStop()
    }

    override fun onDestroy() {
        runtimeLoadJob?.cancel()
        customerDisplayInitJob?.cancel()
        CustomerDisplayManager.releaseAfterOwnerDestroyed(customerDisplayOwnerToken)
        super.onDestroy()
    }

    @Composable
    override fun ScreenContent() {
        LoginContent()
    }

}
