/*
 * Checks runtime permissions at app start, then routes the device either to its business screen or
 * to activation. onCreate decides whether the page is needed at all. If every permission is
 * already granted, a plain background frame is drawn and routing starts after the first draw.
 * Otherwise a Compose PermissionPage is driven by permissionItems, which refreshPermissionState
 * rebuilds after each request result, each resume and each return from settings. Requests form a
 * chain: primary, then storage, then all-files access on Android 11+, then
 * completePermissionRequestIfReady. routeStarted makes navigation happen once; in review mode the
 * activity finishes with a result instead of routing.
 */
package com.selvero.xyxpos.ordersystem.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.cache.CoreCacheWarmupCoordinator
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.permission.CorePermissionManager
import com.selvero.xyxpos.core.permission.CorePermissionRequestCallback
import com.selvero.xyxpos.core.preference.CorePreferenceCache
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.login.LoginActivity
import com.selvero.xyxpos.ordersystem.R
import com.selvero.xyxpos.ordersystem.activation.ActivationActivity
import com.selvero.xyxpos.ordersystem.activation.ActivationCheckResult
import com.selvero.xyxpos.ordersystem.activation.ActivationRepository
import com.selvero.xyxpos.ordersystem.permission.AppPermissionHelper
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.JumpDispatchResult
import com.selvero.xyxpos.router.RouterConfig
import com.selvero.xyxpos.sync.model.SyncDeviceType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val LAUNCHER_FRAME_DISPLAY_MILLIS = 400L

class PermissionActivity : BaseActivity() {

    companion object {
        /**
         * Set to true on the LoginActivity intent, and only in the fallback route for device types
         * without a dedicated screen.
         */
        const val EXTRA_BACKGROUND_ACTIVATION_CHECK = "com.selvero.xyxpos.EXTRA_BACKGROUND_CHECK"

        private const val TAG = "PermissionActivity"
    }

    /**
     * Set when navigation begins in openNextPageAfterPermission or finishReview. Every completion
     * path checks it first, so a late permission callback, a resume or a second tap cannot start a
     * second route or finish twice.
     */
    private var routeStarted = false
    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity is started. When the user comes back from the all-files settings screen,
     * it re-reads grants and tries to complete.
     */
    private val fileSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        refreshPermissionState(this)
        completePermissionRequestIfReady()
    }

    /**
     * Read from the launching intent on every access. When true, the page is shown even if
     * everything is granted, and Continue ends with a result instead of routing.
     */
    private val reviewMode: Boolean
        get() = intent.getBooleanExtra("com.selvero.xyxpos.permissions.REVIEW", false)

    /**
     * Moves the public-file permission to the top of the list. In review mode it also lets the
     * screen finish on its own once public files become readable.
     */
    private val requestsPublicFiles: Boolean
        get() = intent.getBooleanExtra("com.selvero.xyxpos.permissions.REQUEST_PUBLIC_FILES", false)

    /**
     * Compose state: assigning a new list recomposes ScreenContent, so every refresh updates the
     * cards.
     */
    private var permissionItems by mutableStateOf<List<PermissionUiState>>(emptyList())

    // 权限已全部授予时不展示权限页内容，直接进入下一页。
    private var skipPermissionContent = false

    /**
     * Read during the base onCreate, so onCreate sets skipPermissionContent before calling super.
     */
    override val shouldSetContentOnCreate: Boolean
        get() = !skipPermissionContent

    override fun onCreate(savedInstanceState: Bundle?) {
        // Review mode never skips. For example, reviewMode=true with every permission granted
        // still shows the page.
        skipPermissionContent = !reviewMode && AppPermissionHelper.isAllGranted(this)
        // Fills the list before super.onCreate, so the page does not start from an empty list.
        if (!skipPermissionContent) refreshPermissionState(this)
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate so that setContentView acts on an already created activity.
        if (skipPermissionContent) showLauncherFrameThenOpenNextPage()
    }

    override fun onResume() {
        super.onResume()
        // Coming back from system settings passes through here, so grants made there are picked
        // up. It is skipped when routing is already under way, or when the draw listener drives
        // routing.
        if (!skipPermissionContent && !routeStarted) {
            refreshPermissionState(this)
            completePermissionRequestIfReady()
        }
    }

    @Composable
    override fun ScreenContent() {
        // MANAGE_EXTERNAL_STORAGE is built with required=false, so allGranted ignores it while
        // canContinue needs every item. Example: all runtime permissions granted but all-files
        // access missing gives allGranted=true and canContinue=false. Review mode forces
        // allGranted to true.
        val requiredItems = permissionItems.filter { it.required }
        PermissionPage(
            items = permissionItems,
            canContinue = permissionItems.all { it.granted },
            onRequestAll = ::requestAllPermissions,
            onOpenSettings = ::openPermissionSettings,
            onContinue = {
                if (reviewMode) {
                    finishReview()
                } else {
                    openNextPageAfterPermission()
                }
            },
            allGranted = if (reviewMode) true else requiredItems.all { it.granted },
            showReturn = reviewMode,
            onItemClick = ::requestPermission
        )
    }

    /**
     * Shows a plain View with the base background instead of the Compose page, so the launch looks
     * like a splash. Draw callbacks only come once the view is attached to a window, so routing
     * waits for attachment.
     */
    private fun showLauncherFrameThenOpenNextPage() {
        val frame = View(this).apply {
            setBackgroundResource(R.drawable.bg_base)
        }
        setContentView(frame, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // If setContentView has already attached the frame, the draw hook is added now. Otherwise
        // it waits for the attach callback, which removes itself so the hook is added once.
        if (frame.isAttachedToWindow) {
            waitForFirstDrawThenRoute(frame)
        } else {
            frame.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    frame.removeOnAttachStateChangeListener(this)
                    waitForFirstDrawThenRoute(frame)
                }

                override fun onViewDetachedFromWindow(v: View) = Unit
            })
        }
    }

    // 首帧绘制后延迟 400ms 再进入下一页，只触发一次。
    private fun waitForFirstDrawThenRoute(frame: View) {
        // onDraw runs on every frame. This flag, captured by the listener, lets only the first
        // draw post the delayed route.
        var routePosted = false
        val drawListener = object : ViewTreeObserver.OnDrawListener {
            override fun onDraw() {
                if (routePosted) return
                routePosted = true
                frame.postDelayed({
                    // Inside the posted lambda, `this` is still the draw listener. Removal happens
                    // here rather than in onDraw because an OnDrawListener may not be removed from
                    // within onDraw. The isAlive check avoids calling a dead observer, which
                    // throws.
                    val observer = frame.viewTreeObserver
                    if (observer.isAlive) {
                        observer.removeOnDrawListener(this)
                    }
                    // The activity may have been finished or destroyed during the delay. Routing
                    // from it would start activities from a dead screen.
                    if (!isFinishing && !isDestroyed) {
                        openNextPageAfterPermission()
                    }
                }, 400)
            }
        }
        frame.viewTreeObserver.addOnDrawListener(drawListener)
    }

    /**
     * Starts the request chain. Each step goes on only when the previous one was fully granted;
     * partial grants and denials just refresh the cards, and the user can retry.
     */
    internal fun requestAllPermissions() {
        val permissions = AppPermissionHelper.getPrimaryPermissions()
        CoreLogger.i(
            TAG,
            "request primary permissions start sdk=${Build.VERSION.SDK_INT}, " +
                "targetSdk=${applicationInfo.targetSdkVersion}, permissions=$permissions"
        )
        CorePermissionManager.requestRuntimePermissions(
            activity = this,
            permissions = permissions,
            callback = object : CorePermissionRequestCallback {
                override fun onGranted(
                    grantedPermissions: List<String>,
                    allGrantedInRequest: Boolean
                ) {
                    CoreLogger.i(TAG, "request primary granted permissions=$grantedPermissions, allGranted=$allGrantedInRequest")
                    refreshPermissionState(this@PermissionActivity)
                    if (!allGrantedInRequest) return
                    // A true result means storage was already granted, so the chain goes on at
                    // once. A false result means a storage request is pending, and its own
                    // callback continues the chain.
                    if (!requestStoragePermissionsIfNeeded()) return
                    requestFileAccessOrContinue()
                }

                override fun onDenied(deniedPermissions: List<String>, permanentlyDenied: Boolean) {
                    CoreLogger.w(TAG, "request primary denied permissions=$deniedPermissions, doNotAskAgain=$permanentlyDenied")
                    refreshPermissionState(this@PermissionActivity)
                }
            }
        )
    }

    /**
     * Returns true only when all storage permissions are already granted. Otherwise it launches
     * the request and returns false, so the caller must not continue.
     */
    private fun requestStoragePermissionsIfNeeded(): Boolean {
        val storagePermissions = AppPermissionHelper.getStoragePermissions()
        val allStorageGranted = CorePermissionManager.areGranted(this, storagePermissions)
        CoreLogger.i(TAG, "request storage permissions check permissions=$storagePermissions, allGranted=$allStorageGranted")
        if (allStorageGranted) {
            refreshPermissionState(this)
            return true
        }

        CorePermissionManager.requestRuntimePermissions(
            activity = this,
            permissions = storagePermissions,
            callback = object : CorePermissionRequestCallback {
                override fun onGranted(
                    grantedPermissions: List<String>,
                    allGrantedInRequest: Boolean
                ) {
                    CoreLogger.i(TAG, "request storage granted permissions=$grantedPermissions, allGranted=$allGrantedInRequest")
                    refreshPermissionState(this@PermissionActivity)
                    if (allGrantedInRequest) {
                        requestFileAccessOrContinue()
                    }
                }

                override fun onDenied(deniedPermissions: List<String>, permanentlyDenied: Boolean) {
                    CoreLogger.w(TAG, "request storage denied permissions=$deniedPermissions, doNotAskAgain=$permanentlyDenied")
                    refreshPermissionState(this@PermissionActivity)
                    // After "don't ask again" no dialog can be shown, so the user is sent to the
                    // settings page for the denied permissions.
                    if (permanentlyDenied) {
                        CorePermissionManager.openRuntimePermissionSettings(this@PermissionActivity, deniedPermissions)
                    }
                }
            }
        )
        return false
    }

    /**
     * Opens settings for the whole required set rather than for one permission.
     */
    internal fun openPermissionSettings() {
        val permissions = AppPermissionHelper.getRequiredPermissions()
        CoreLogger.i(TAG, "open permission settings permissions=$permissions")
        CorePermissionManager.openRuntimePermissionSettings(this, permissions)
    }

    /**
     * Handles a card click. MANAGE_EXTERNAL_STORAGE is not granted through a runtime dialog, so it
     * goes to the file-access screen. An ungranted permission is requested on its own. An already
     * granted one opens its settings page, which matches the card's manage label.
     */
    internal fun requestPermission(permission: String) {
        if (permission == Manifest.permission.MANAGE_EXTERNAL_STORAGE) {
            openFileAccessSettings()
            return
        }
        if (!CorePermissionManager.isGranted(this, permission)) {
            CorePermissionManager.requestRuntimePermissions(this, listOf(permission), object : CorePermissionRequestCallback {
                override fun onGranted(grantedPermissions: List<String>, allGrantedInRequest: Boolean) {
                    refreshPermissionState(this@PermissionActivity)
                    completePermissionRequestIfReady()
                }

                override fun onDenied(deniedPermissions: List<String>, permanentlyDenied: Boolean) {
                    CoreLogger.w(TAG, "permission denied permissions=$deniedPermissions doNotAskAgain=$permanentlyDenied")
                    refreshPermissionState(this@PermissionActivity)
                    if (permanentlyDenied) {
                        CorePermissionManager.openRuntimePermissionSettings(this@PermissionActivity, deniedPermissions)
                    }
                }
            })
        } else {
            CorePermissionManager.openRuntimePermissionSettings(this, listOf(permission))
        }
    }

    /**
     * Tries the app-specific all-files page first. If no activity handles it, the generic system
     * list is tried next. If that also fails, or the first launch fails for another reason, an
     * error notice is shown. Any settings screen that does open returns through
     * fileSettingsLauncher.
     */
    private fun openFileAccessSettings() {
        try {
            fileSettingsLauncher.launch(CorePermissionManager.allFilesAccessSettingsIntent(this))
        } catch (error: ActivityNotFoundException) {
            CoreLogger.e(TAG, "应用专属文件授权页不存在，尝试系统文件授权列表", error)
            try {
                fileSettingsLauncher.launch(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
            } catch (fallbackError: Exception) {
                CoreLogger.e(TAG, "系统文件权限设置不可用", fallbackError)
                CoreProminentNoticeManager.showError(getString(com.selvero.xyxpos.core.R.string.permission_settings_unavailable))
            }
        } catch (error: Exception) {
            CoreLogger.e(TAG, "打开系统文件授权失败", error)
            CoreProminentNoticeManager.showError(getString(com.selvero.xyxpos.core.R.string.permission_settings_unavailable))
        }
    }

    private fun requestFileAccessOrContinue() {
        refreshPermissionState(this)
        // All-files access only exists from Android 11 (R). Below that the storage runtime
        // permissions are enough, so the chain goes straight to completion.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !CorePermissionManager.canManageAllFiles()) {
            openFileAccessSettings()
            return
        }
        completePermissionRequestIfReady()
    }

    /**
     * The shared end point of every grant path. In review mode it finishes on its own only when
     * public files were asked for and are now readable; otherwise the user has to press Continue.
     * In normal mode it routes once every displayed permission is granted.
     */
    private fun completePermissionRequestIfReady() {
        if (routeStarted || isFinishing) return
        if (reviewMode) {
            if (requestsPublicFiles && CorePermissionManager.canReadPublicFiles(this)) finishReview()
            return
        }
        if (!AppPermissionHelper.areDisplayedPermissionsGranted(this)) return
        openNextPageAfterPermission()
    }

    /**
     * The result is RESULT_OK only when public files are readable, whatever else was granted.
     * Setting routeStarted blocks a second finish from a pending callback.
     */
    private fun finishReview() {
        if (routeStarted) return
        routeStarted = true
        setResult(
            if (CorePermissionManager.canReadPublicFiles(this)) RESULT_OK else RESULT_CANCELED
        )
        finish()
    }

    /**
     * Rebuilds the card list from the displayed permissions. sortedWith is stable, so only the
     * public-file permission moves and the others keep the helper's order. required is false only
     * for MANAGE_EXTERNAL_STORAGE.
     */
    private fun refreshPermissionState(context: Context) {
        permissionItems = AppPermissionHelper.getDisplayedPermissions()
            .sortedWith(
                compareBy<String> {
                    val publicFilePermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Manifest.permission.MANAGE_EXTERNAL_STORAGE
                    } else {
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    }
                    // Example on Android 11+ with requestsPublicFiles: [CAMERA,
                    // MANAGE_EXTERNAL_STORAGE] gets keys [1, 0], which sorts to
                    // [MANAGE_EXTERNAL_STORAGE, CAMERA]. On older versions READ_EXTERNAL_STORAGE
                    // is the one moved up.
                    if (requestsPublicFiles && it == publicFilePermission) 0 else 1
                }
            )
            .map { permission ->
            PermissionUiState(
                permission = permission,
                granted = AppPermissionHelper.isPermissionGranted(context, permission),
                required = permission != Manifest.permission.MANAGE_EXTERNAL_STORAGE
            )
        }
    }

    /**
     * Also reachable from the Continue button, so it checks the full set again. When blocked, it
     * logs the missing required permissions and refreshes the cards instead of routing.
     */
    internal fun openNextPageAfterPermission() {
        if (routeStarted) return
        if (!AppPermissionHelper.isAllGranted(this)) {
            val required = AppPermissionHelper.getRequiredPermissions()
            val storage = AppPermissionHelper.getStoragePermissions()
            val primary = AppPermissionHelper.getPrimaryPermissions()
            val missing = required.filter { !CorePermissionManager.isGranted(this, it) }
            CoreLogger.w(
                TAG,
                "startup_route blocked: required=${required.size} primary=${primary.size} storage=${storage.size} missing=${missing.size} list=$missing"
            )
            refreshPermissionState(this)
            return
        }
        // Set before the coroutine starts, so calls that arrive while the cached reads run return
        // at the top.
        routeStarted = true

        lifecycleScope.launchIsolated {
            // Preference and activation reads run on the IO dispatcher. The Triple holds the
            // cached active flag, the locally assigned device type (which may be null) and whether
            // offline continuation is allowed.
            val cachedState = withContext(Dispatchers.IO) {
                val active = CorePreferenceCache.getCachedActivationActive(this@PermissionActivity)
                val localDeviceType = ActivationRepository.loadLocalAssignedDeviceType(this@PermissionActivity)
                Triple(
                    active,
                    localDeviceType,
                    ActivationRepository.canContinueOffline(this@PermissionActivity)
                )
            }
            val cachedActive = cachedState.first
            val localDeviceType = cachedState.second
            val trustedOfflineIdentity = cachedState.third
            CoreLogger.i(
                TAG,
                "startup_route cachedActive=$cachedActive localDeviceType=$localDeviceType " +
                    "trustedOfflineIdentity=$trustedOfflineIdentity"
            )
            routeWithLocalAssignment(cachedActive, localDeviceType, trustedOfflineIdentity)
        }
    }

    private suspend fun routeWithLocalAssignment(
        cachedActive: Boolean,
        localDeviceType: SyncDeviceType?,
        trustedOfflineIdentity: Boolean
    ) {
        // All three are needed to route from local data. Example: active=true with SELF_ORDER but
        // no offline identity still goes to activation.
        if (!cachedActive || localDeviceType == null || !trustedOfflineIdentity) {
            openActivationActivity()
            return
        }

        // Passes true only for device types outside the four with dedicated screens, which are the
        // types that fall through to LoginActivity in dispatchToBusinessRoute.
        CoreCacheWarmupCoordinator.prepareForConfirmedDevice(
            localDeviceType !in setOf(
                SyncDeviceType.SUB_DEVICE,
                SyncDeviceType.SELF_ORDER,
                SyncDeviceType.AD_DISPLAY,
                SyncDeviceType.DINING_QUEUE
            )
        )

        // Types that need verification wait for the online check; all others are routed straight
        // from the cached assignment.
        if (StartupActivationVerificationPolicy.requiresVerification(localDeviceType)) {
            verifyActivationBeforeBusinessRoute(localDeviceType)
            return
        }

        dispatchToBusinessRoute(localDeviceType)
    }

    /** 进入业务页面前先等待线上激活校验完成。 */
    private fun verifyActivationBeforeBusinessRoute(localDeviceType: SyncDeviceType) {
        CoreLogger.i(
            TAG,
            "startup_route verify cached activation before destination=$localDeviceType"
        )
        lifecycleScope.launchIsolated {
            // Three outcomes: Active re-reads the assignment; Inactive goes to activation; Failed
            // falls back to the offline identity when it is still allowed.
            when (val result = ActivationRepository.verifyActivationBeforeStartupRoute(this@PermissionActivity)) {
                is ActivationCheckResult.Active -> {
                    // The route uses the freshly loaded type, not the cached one passed in, which
                    // is only logged. A missing assignment after verification sends the user to
                    // activation.
                    val verifiedLocalDeviceType = loadCurrentLocalAssignment() ?: run {
                        CoreLogger.w(
                            TAG,
                            "startup_route -> ActivationActivity " +
                                "reason=missing_local_assignment_after_verification"
                        )
                        openActivationActivity()
                        return@launchIsolated
                    }
                    CoreLogger.i(
                        TAG,
                        "startup_route activation verified " +
                            "cachedDestination=$localDeviceType localDestination=$verifiedLocalDeviceType"
                    )
                    dispatchToBusinessRoute(verifiedLocalDeviceType)
                }

                is ActivationCheckResult.Inactive -> {
                    CoreLogger.i(
                        TAG,
                        "startup_route -> ActivationActivity (inactive after verification)"
                    )
                    // Opens activation inside the binding generation reported by the Inactive
                    // result.
                    ShopDataScope.withActiveBindingGeneration(result.bindingGeneration) {
                        openActivationActivity()
                    }
                }

                is ActivationCheckResult.Failed -> {
                    // canContinueOffline is checked again here rather than reusing the earlier
                    // flag, so the fallback uses the state after verification.
                    if (ActivationRepository.canContinueOffline(this@PermissionActivity)) {
                        val verifiedLocalDeviceType = loadCurrentLocalAssignment() ?: run {
                            CoreLogger.w(
                                TAG,
                                "startup_route -> ActivationActivity " +
                                    "reason=offline_identity_without_local_assignment"
                            )
                            openActivationActivity()
                            return@launchIsolated
                        }
                        CoreLogger.w(
                            TAG,
                            "startup_route activation verify failed, " +
                                "continue cached destination=$verifiedLocalDeviceType"
                        )
                        dispatchToBusinessRoute(verifiedLocalDeviceType)
                    } else {
                        CoreLogger.w(
                            TAG,
                            "startup_route -> ActivationActivity " +
                                "(verification failed without offline identity): ${result.message}"
                        )
                        openActivationActivity()
                    }
                }
            }
        }
    }

    /**
     * Returns null when no shop data scope token can be captured or offline continuation is not
     * allowed. After the read, requireUnchanged checks against the captured token that the scope
     * did not change while loading.
     */
    private suspend fun loadCurrentLocalAssignment(): SyncDeviceType? =
        withContext(Dispatchers.IO) {
            val scopeToken = ShopDataScope.captureTokenOrNull() ?: return@withContext null
            if (!ActivationRepository.canContinueOffline(this@PermissionActivity)) return@withContext null
            ActivationRepository.loadLocalAssignedDeviceType(this@PermissionActivity)
                .also { ShopDataScope.requireUnchanged(scopeToken) }
        }

    private fun openActivationActivity() {
        // finish removes this screen, so Back from activation does not return to it.
        startActivity(Intent(this, ActivationActivity::class.java))
        finish()
    }

    private suspend fun dispatchToBusinessRoute(localDeviceType: SyncDeviceType) {
        val scopeToken = ShopDataScope.captureToken()
        // Every type except DINING_QUEUE first looks for a pending initial import. When one is
        // restored, the lambda opens ActivationActivity with the skip-check extra and finishes,
        // and routing stops.
        if (localDeviceType != SyncDeviceType.DINING_QUEUE) {
            val restoredImport = resumePendingInitialImport(this, scopeToken) {
                startActivity(
                    Intent(this, ActivationActivity::class.java)
                        .putExtra(
                            "com.selvero.xyxpos.ordersystem.activation.EXTRA_SKIP_ACTIVATION_CHECK_AFTER_ASSIGNMENT",
                            true
                        )
                )
                finish()
            }
            if (restoredImport) return
        }
        // A router dispatch that does not report STARTED falls back to activation, which already
        // calls finish. The early returns skip the trailing finish so finish is not called twice.
        when (localDeviceType) {
            SyncDeviceType.SUB_DEVICE -> {
                CoreLogger.i(TAG, "startup_route -> KdsActivity")
                if (
                    JumpCenter.dispatch(
                        this,
                        RouterConfig.kdsMainActivityUri(),
                        postLoginDestinationBundle()
                    ) != JumpDispatchResult.STARTED
                ) {
                    openActivationActivity()
                    return
                }
            }

            SyncDeviceType.SELF_ORDER -> {
                CoreLogger.i(TAG, "startup_route -> SelfChooseActivity")
                if (
                    JumpCenter.dispatch(
                        this,
                        RouterConfig.selfOrderChooseActivityUri(),
                        postLoginDestinationBundle()
                    ) != JumpDispatchResult.STARTED
                ) {
                    openActivationActivity()
                    return
                }
            }

            SyncDeviceType.AD_DISPLAY -> {
                if (!dispatchToAdvertisementHome()) return
            }

            SyncDeviceType.DINING_QUEUE -> {
                if (!dispatchToDiningQueueHome()) return
            }

            else -> {
                CoreLogger.i(TAG, "startup_route -> LoginActivity")
                startActivity(
                    Intent(this, LoginActivity::class.java)
                        .putExtra(EXTRA_BACKGROUND_ACTIVATION_CHECK, true)
                )
            }
        }
        // Reached only after a successful start, so this screen leaves the back stack.
        finish()
    }

    /**
     * Returns whether the router started the screen. On false, activation has already been opened
     * and this activity finished, so the caller returns without calling finish.
     */
    private fun dispatchToDiningQueueHome(): Boolean {
        val started = JumpCenter.dispatch(
            context = this,
            uri = RouterConfig.diningQueueTerminalActivityUri(),
            bundle = postLoginDestinationBundle()
        ) == JumpDispatchResult.STARTED
        if (!started) openActivationActivity()
        return started
    }

    private fun dispatchToAdvertisementHome(): Boolean {
        CoreLogger.i(TAG, "startup_route -> AdMainActivity")
        val started = JumpCenter.dispatch(
            context = this,
            uri = RouterConfig.adMainActivityUri(),
            bundle = postLoginDestinationBundle()
        ) == JumpDispatchResult.STARTED
        if (!started) openActivationActivity()
        return started
    }

    /**
     * A new bundle is built for each dispatch and carries only the post-login destination flag.
     */
    private fun postLoginDestinationBundle(): Bundle = Bundle().apply {
        putBoolean("com.selvero.xyxpos.core.app.EXTRA_POST_LOGIN_DESTINATION", true)
    }

    override val allowsMasterRecovery: Boolean
        get() = true
}
