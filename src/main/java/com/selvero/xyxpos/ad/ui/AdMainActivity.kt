/*
 * Runs the full-screen advertisement display. It first checks that the device is assigned as an ad
 * display, then restores and reloads the playlist and imports media from a mounted USB drive.
 * Lifecycle-bound coroutines, each started after the first frame, poll the dining queue, collect
 * pickup calls and clear queue state when the shop data scope changes. Cache listeners, resumes
 * and USB imports all reload through loadAdvertisements. USB import goes from detection to
 * progress to a result dialog that closes itself, with a permission path that resumes the import
 * once access is granted. Compose state fields drive ScreenContent.
 */
package com.selvero.xyxpos.ad.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.ad.R
import com.selvero.xyxpos.ad.bean.AdFileSyncUiState
import com.selvero.xyxpos.ad.bean.AdScreenUiState
import com.selvero.xyxpos.ad.data.AdFileSyncProgress
import com.selvero.xyxpos.ad.data.AdFileSyncRepository
import com.selvero.xyxpos.ad.data.AdFileSyncResult
import com.selvero.xyxpos.ad.data.AdRepository
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.cache.CoreCacheWarmupCoordinator
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.ad.AdvertisementShopTimeZoneStore
import com.selvero.xyxpos.core.data.realdata.RealDataSyncRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardCall
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardView
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.permission.CorePermissionDefaults
import com.selvero.xyxpos.core.permission.CorePermissionManager
import com.selvero.xyxpos.core.pickup.CdsScreenAssignments
import com.selvero.xyxpos.core.pickup.CdsScreenPurpose
import com.selvero.xyxpos.core.pickup.PickupLocalSettings
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.ui.dialog.CorePermissionPromptDialog
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.core.util.ADManagerUtil
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.RouterConfig
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop

class AdMainActivity : BaseActivity() {

    override val handlesMasterConnectionPresentation: Boolean
        get() = true

    /**
     * Kept as a separate Lazy so onDestroy can check isInitialized and close the repository only
     * if it was created. Reading repository there would build one just to close it. The
     * cache-updated callback goes through requestAdvertisementLoad, so it waits for the first
     * frame.
     */
    private val repositoryDelegate = lazy(LazyThreadSafetyMode.NONE) {
        AdRepository(
            context = applicationContext,
            onMediaCacheUpdated = {
            // 广告媒体缓存更新后重新加载本页播放清单。
            requestAdvertisementLoad(source = "ad_media_cache_updated")
            }
        )
    }
    internal val repository by repositoryDelegate
    /**
     * Created on the first USB detection or import.
     */
    private val fileSyncRepository by lazy(LazyThreadSafetyMode.NONE) {
        AdFileSyncRepository(this)
    }

    internal var uiState by mutableStateOf(AdScreenUiState())
    internal var diningQueue by mutableStateOf<DiningQueueBoardView?>(null)
    internal var diningCall by mutableStateOf<DiningQueueBoardCall?>(null)
    /**
     * Plain field, not Compose state; cleared together with diningQueue and diningCall whenever
     * the shop data scope changes.
     */
    internal var lastDiningCall: String? = null
    internal var diningCallJob: Job? = null
    /**
     * Emits each later change of the bound shop's data scope; the value current on collection is
     * skipped, so collecting does not clear the board by itself.
     */
    private val shopDataChanged = ShopDataScope.bindingGenerationState.drop(1)
    internal var syncState by mutableStateOf<AdFileSyncUiState?>(null)
    /**
     * While this job is active, startUsbSync returns at once, so two imports never run together.
     */
    private var usbSyncJob: Job? = null
    /**
     * Cancelled at the start of each new import so an older timer cannot hide the new dialog.
     */
    private var usbResultDismissJob: Job? = null
    /**
     * Counts hidden taps toward SETTINGS_CLICK_THRESHOLD; reset to 0 when settings open.
     */
    private var settingClickCount by mutableIntStateOf(0)
    /**
     * Cancelled and cleared on pause, and cancelled on destroy.
     */
    internal var scheduleJob: Job? = null
    private var startupLoadJob: Job? = null
    private var resumeWorkJob: Job? = null
    private var shopIdentityJob: Job? = null
    /**
     * False until the first onResume. The first resume skips the playlist reload because the
     * startup job in onCreate already loads it.
     */
    private var resumedBefore = false
    private var playlistLoadJob: Job? = null
    /**
     * Set when the startup auto-import begins. It is reset only when that silent import stops for
     * lack of permission, so a later resume can try again.
     */
    private var startupUsbSyncTriggered = false
    /**
     * While true, the permission dialog is shown and startUsbSync returns early.
     */
    private var showUsbStoragePermissionPrompt by mutableStateOf(false)

    /**
     * The result code is ignored. Coming back from any settings screen re-checks file access and
     * starts the import if it is now granted.
     */
    private val usbPermissionSettings =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            resumeUsbSyncIfAuthorized()
        }

    private val usbRuntimePermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            if (!resumeUsbSyncIfAuthorized()) {
                // An empty map, as when the request is cancelled, does nothing. Otherwise the
                // first permission that was denied with no rationale to show opens the app details
                // screen. Example: {read=false} with no rationale opens settings. If a rationale
                // would be shown, nothing more happens.
                grants
                    .takeUnless(Map<String, Boolean>::isEmpty)
                    ?.firstNotNullOfOrNull { (permission, granted) ->
                        permission.takeIf { !granted && !shouldShowRequestPermissionRationale(it) }
                    }
                    ?.let {
                        openUsbPermissionSettings(
                            listOf(CorePermissionManager.applicationDetailsSettingsIntent(this))
                        )
                    }
            }
        }

    /**
     * Held as a field so onDestroy removes the same instance it registered.
     */
    private val adCacheChangedListener: () -> Unit = {
        // 广告缓存变化后，待首帧完成再刷新清单。
        requestAdvertisementLoad(source = "ad_cache_changed")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Seeds items before super.onCreate so the first composition already has a playlist. The
        // process-wide runtime cache is tried first, then the repository cache; if both are null,
        // items keep their default. The fallback creates the repository.
        AdRuntimePlaylistCache.peek()
            ?.let { uiState = uiState.copy(items = it) }
            ?: repository.peekCachedPlaylist()
                ?.let { uiState = uiState.copy(items = it) }
        super.onCreate(savedInstanceState)
        // When false, the check has already dispatched to another screen and finished this one, so
        // no setup below runs.
        if (!ensureAdDeviceOrReturnAssignment()) return
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemBars()

        lifecycleScope.launchIsolated {
            awaitActivityFirstFrame()
            // Polls the dining queue board while STARTED; leaving STARTED cancels the poll, which
            // clears the board and call.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                pollDiningQueue(this@AdMainActivity)
            }
        }
        lifecycleScope.launchIsolated {
            awaitActivityFirstFrame()
            repeatOnLifecycle(Lifecycle.State.STARTED) { collectPickupCalls() }
        }
        // Clearing runs only while RESUMED; drop(1) on shopDataChanged means entering RESUMED does
        // not clear anything.
        lifecycleScope.launchIsolated {
            awaitActivityFirstFrame()
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                shopDataChanged.collect {
                    diningQueue = null
                    diningCall = null
                    lastDiningCall = null
                }
            }
        }
        // 冷启动先用本机 SN 还原已保存的取餐屏配置。
        startupLoadJob =
            lifecycleScope.launchIsolated {
                awaitActivityFirstFrame()
                // Only the serial number of the saved config is used here, to restore the pickup
                // screen for this device.
                val config = SyncLocalConfigStore(applicationContext).load("")
                // A failed restore is logged and startup goes on. Cancellation is rethrown so the
                // job stops instead of carrying on.
                try {
                    PickupLocalSettings.loadScreen(applicationContext, config.sn)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    CoreLogger.e("AdPickup", "本机取餐屏配置读取失败 sn=${config.sn}", e)
                }
                // The listener is added only after the first frame. It is followed by the warmup
                // continuation, the first playlist load and then the launch intent, so a USB
                // import requested by the intent starts after the load has been launched.
                ADManagerUtil.addCacheChangeListener(adCacheChangedListener)
                CoreCacheWarmupCoordinator.continuePostLoginWorkAfterDestinationFirstFrame()
                loadAdvertisements(source = SOURCE_ON_CREATE)
                handleIntent(intent)
            }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Unlike the launch intent, a new intent is handled at once, without waiting for a frame.
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Re-checked on every resume, so a device reassigned while paused is redirected.
        if (!ensureAdDeviceOrReturnAssignment()) return
        val resumed = resumedBefore
        resumedBefore = true
        hideSystemBars()
        // Only one resume job runs. It tries the one-time startup USB import, and on later resumes
        // it reloads the playlist.
        resumeWorkJob?.cancel()
        resumeWorkJob =
            lifecycleScope.launchIsolated {
                awaitActivityFirstFrame()
                tryStartupUsbSync()
                if (resumed) loadAdvertisements(source = "on_resume")
            }
        // At most one identity refresh is active; without a captured scope token none starts.
        if (shopIdentityJob?.isActive == true) return
        val scopeToken = ShopDataScope.captureTokenOrNull() ?: return
        shopIdentityJob =
            lifecycleScope.launchIsolated(Dispatchers.IO) {
                awaitActivityFirstFrame()
                runCatching {
                    // Builds with a fixed device purpose restore the stored shop time zone. Other
                    // builds refresh the shop identity from the backend on the IO dispatcher.
                    if (resources.getBoolean(com.selvero.xyxpos.core.R.bool.ad_fixed_device_purpose)) {
                        AdvertisementShopTimeZoneStore.restore(scopeToken)
                    } else {
                        RealDataSyncRepository().refreshAdvertisementShopIdentity(scopeToken)
                    }
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    CoreLogger.e(
                        "AdMainActivity",
                        "广告门店时区刷新失败 token=$scopeToken，保留本地播放并在下次进入恢复",
                        error
                    )
                }
            }
    }

    override fun onPause() {
        // Only resume and schedule work stop here. A playlist load or USB import already running
        // keeps going.
        resumeWorkJob?.cancel()
        resumeWorkJob = null
        scheduleJob?.cancel()
        scheduleJob = null
        super.onPause()
    }

    override fun onDestroy() {
        startupLoadJob?.cancel()
        resumeWorkJob?.cancel()
        playlistLoadJob?.cancel()
        scheduleJob?.cancel()
        ADManagerUtil.removeCacheChangeListener(adCacheChangedListener)
        // Closes the repository only if some code path has created it.
        if (repositoryDelegate.isInitialized()) repository.close()
        super.onDestroy()
    }

    internal fun currentPickupScreen(token: ShopDataScopeToken): PickupScreenConfig? {
        // Returns the local pickup screen config only when it belongs to the token's shop. A
        // screen saved for another shop yields null.
        return PickupRuntime.localScreen.value
            ?.takeIf { it.shopId == token.shopId }
            ?.config
    }

    internal fun screenPurpose(token: ShopDataScopeToken): CdsScreenPurpose? {
        // Passes the shop-matched pickup config and the current board's config to
        // CdsScreenAssignments.owner; with no board, null is passed for it.
        return CdsScreenAssignments.owner(currentPickupScreen(token), diningQueue?.config)
    }

    private fun handleIntent(intent: Intent?) {
        // A missing intent or a missing extra both count as false.
        if (intent?.getBooleanExtra(EXTRA_TRIGGER_USB_SYNC, false) == true) {
            startUsbSync()
        }
    }

    /**
     * Returns true only when a saved sync config exists and its device type is AD_DISPLAY. With no
     * saved config the purpose is null, which also redirects. Callers must return at once on
     * false, since the activity is finishing.
     */
    private fun ensureAdDeviceOrReturnAssignment(): Boolean {
        val syncConfigStore = SyncLocalConfigStore(applicationContext)
        val purpose = if (syncConfigStore.hasSavedConfig()) {
            syncConfigStore.load(getString(com.selvero.xyxpos.core.R.string.core_common_digital_signage))
                .deviceType
        } else {
            null
        }
        if (purpose == SyncDeviceType.AD_DISPLAY) return true
        // Fixed-purpose builds go to activation; other builds go to device assignment.
        val target = if (resources.getBoolean(com.selvero.xyxpos.core.R.bool.ad_fixed_device_purpose)) {
            RouterConfig.activationActivityUri()
        } else {
            RouterConfig.deviceAssignmentActivityUri()
        }
        JumpCenter.dispatchAndFinish(this, target)
        return false
    }

    internal fun loadAdvertisements(source: String) {
        // A newer load cancels the older one, so only the latest load writes uiState.
        playlistLoadJob?.cancel()
        playlistLoadJob =
            lifecycleScope.launchIsolated {
                // Shows the cached playlist right away, then refreshes it for this source.
                repository.peekCachedPlaylist()
                    ?.let { uiState = uiState.copy(items = it) }
                refreshAdvertisements(source)
            }
    }

    internal fun requestAdvertisementLoad(source: String) {
        // Entry point for cache listeners. Each call launches its own wait, and the load that
        // starts last cancels earlier ones.
        lifecycleScope.launchIsolated {
            // 等待首帧完成后再加载广告清单。
            awaitActivityFirstFrame()
            loadAdvertisements(source = source)
        }
    }

    /**
     * promptForPermission 为 false 时，缺少存储权限不弹出授权提示。
     */
    private fun startUsbSync(promptForPermission: Boolean = true) {
        // Ignored while an import runs or while the permission dialog is open.
        if (usbSyncJob?.isActive == true) return
        if (showUsbStoragePermissionPrompt) return
        usbResultDismissJob?.cancel()
        usbSyncJob =
            lifecycleScope.launchIsolated {
                // The detecting dialog shows at once; progress callbacks then replace it.
                syncState = AdFileSyncUiState(
                    visible = true,
                    title = CoreText.resource(R.string.ad_detecting_usb_disk_advertising_directory)
                )
                runCatching {
                    fileSyncRepository.syncMountedUsbAdvertisements(
                        onProgress = { progress ->
                            syncState = syncStateForProgress(progress)
                        }
                    )
                }.onSuccess { result ->
                    val resultState = result.toUiState()
                    // A null state means storage permission is required. An interactive import
                    // shows the dialog. The silent startup import instead clears its flag so a
                    // later resume retries.
                    if (resultState == null) {
                        syncState = null
                        if (promptForPermission) showUsbStoragePermissionPrompt = true
                        else startupUsbSyncTriggered = false
                    } else {
                        // Every non-null result, including no storage or no files, shows its
                        // dialog and reloads the playlist.
                        showUsbSyncResult(
                            state = resultState,
                            autoCloseMillis = result.autoCloseMillis()
                        )
                        loadAdvertisements(source = "usb_sync")
                    }
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    CoreLogger.e("AdMainActivity", "U 盘广告导入失败", error)
                    // A request-failure text is preferred; otherwise a generic failure title is
                    // used, and the dialog stays for the long delay.
                    showUsbSyncResult(
                        state = AdFileSyncUiState(
                            visible = true,
                            title = error.requestFailureTextOrNull()
                                ?: CoreText.resource(R.string.ad_advertising_file_synchronization_failed),
                            completed = true,
                            failed = true
                        ),
                        autoCloseMillis = SYNC_DIALOG_LONG_CLOSE_MILLIS
                    )
                }
            }
    }

    private fun showUsbSyncResult(
        state: AdFileSyncUiState,
        autoCloseMillis: Long
    ) {
        syncState = state
        // The job is stored so the next startUsbSync can cancel it. Closing the dialog by hand
        // leaves the timer running, and when it fires it only sets null again.
        usbResultDismissJob = lifecycleScope.launchIsolated {
            delay(autoCloseMillis)
            syncState = null
        }
    }

    /**
     * Runs from resume work. If detection throws, it is logged and treated as no drive, so nothing
     * is flagged and the next resume checks again.
     */
    private suspend fun tryStartupUsbSync() {
        // 启动后只自动触发一次 U 盘导入。
        if (startupUsbSyncTriggered || usbSyncJob?.isActive == true) return
        val detected = runCatching { fileSyncRepository.hasMountedUsbAdvertisements() }
            .onFailure { error ->
                if (error is CancellationException) throw error
                CoreLogger.e("AdMainActivity", "启动时检测 U 盘广告失败", error)
            }
            .getOrDefault(false)
        if (!detected) return

        startupUsbSyncTriggered = true
        // Starts silently: a missing permission does not open the dialog during startup.
        startUsbSync(false)
    }

    /**
     * Example: taps one to four only count up; the fifth resets the count to 0 and opens settings.
     */
    internal fun openAppSettingsAfterHiddenClicks() {
        settingClickCount += 1
        if (settingClickCount < SETTINGS_CLICK_THRESHOLD) return
        settingClickCount = 0
        openAppSettings()
    }

    internal fun openSystemSettings() {
        // The status bar is shown before leaving, so the next screen has it.
        setDeviceStatusBarHidden(hidden = false)
        startActivity(Intent(Settings.ACTION_SETTINGS))
    }

    private fun openAppSettings() {
        setDeviceStatusBarHidden(hidden = false)
        // A non-null return from jump is an error message. Navigation did not happen, so the bars
        // are hidden again because this screen stays in front.
        JumpCenter.jump(this, RouterConfig.settingActivityUri("business"))
            ?.let { errorMsg ->
                CoreLogger.w("AdMainActivity", "open app settings failed: $errorMsg")
                hideSystemBars()
            }
    }

    private fun hideSystemBars() {
        setDeviceStatusBarHidden(hidden = true)
        // Sticky immersive flags re-hide the bars after a swipe reveals them; the broadcast covers
        // the device's own status bar.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    private fun setDeviceStatusBarHidden(hidden: Boolean) {
        // 通过设备广播控制系统状态栏的显示与隐藏。
        sendBroadcast(
            Intent(ACTION_CONTROL_STATUS_BAR).putExtra(
                EXTRA_STATUS_BAR_CMD,
                if (hidden) STATUS_BAR_HIDE else STATUS_BAR_SHOW
            )
        )
    }

    /**
     * Maps an import result to its dialog. Not activated is marked failed; no storage and no files
     * are completed but not failed. The permission case yields null, which startUsbSync treats as
     * a request for access.
     */
    private fun AdFileSyncResult.toUiState(): AdFileSyncUiState? {
        return when (this) {
            AdFileSyncResult.NotActivated -> AdFileSyncUiState(
                visible = true,
                title = CoreText.resource(R.string.ad_this_device_is_not_assigned_as_digital_signage_usb_ads),
                completed = true,
                failed = true
            )
            AdFileSyncResult.NoStorage -> AdFileSyncUiState(
                visible = true,
                title = CoreText.resource(R.string.ad_the_usb_drive_containing_the_advertisements_directory_was_not_detected),
                completed = true
            )
            AdFileSyncResult.NoFiles -> AdFileSyncUiState(
                visible = true,
                title = CoreText.resource(R.string.ad_there_are_no_playable_media_files_in_the_advertisements_directory),
                completed = true
            )
            AdFileSyncResult.StoragePermissionRequired -> null
            is AdFileSyncResult.Success -> AdFileSyncUiState(
                visible = true,
                title = CoreText.resource(R.string.ad_advertising_file_synchronization_completed),
                message = CoreText.resource(R.string.ad_total_files_new_updated_format, total, copied),
                completed = true
            )
        }
    }

    /**
     * Not activated closes after 3 s and no storage or no files after 5 s. Success and every other
     * case close after 10 s.
     */
    private fun AdFileSyncResult.autoCloseMillis(): Long {
        return when (this) {
            AdFileSyncResult.NotActivated -> SYNC_DIALOG_SHORT_CLOSE_MILLIS
            AdFileSyncResult.NoFiles, AdFileSyncResult.NoStorage -> SYNC_DIALOG_MEDIUM_CLOSE_MILLIS
            else -> SYNC_DIALOG_LONG_CLOSE_MILLIS
        }
    }

    /**
     * Example: currentIndex 3 of totalCount 12 gives 0.25. A totalCount of 0 or less gives 0, and
     * an index past the total is clamped to 1.
     */
    internal fun syncStateForProgress(progress: AdFileSyncProgress): AdFileSyncUiState {
        val fraction =
            if (progress.totalCount <= 0) 0f else progress.currentIndex.toFloat() / progress.totalCount
        return AdFileSyncUiState(
            visible = true,
            title = CoreText.resource(R.string.ad_synchronizing_ad_files),
            message = CoreText.resource(
                R.string.ad_picture_video_format,
                progress.imageCurrent,
                progress.imageTotal,
                progress.videoCurrent,
                progress.videoTotal
            ),
            progressPercent = fraction.coerceIn(0f, 1f)
        )
    }

    private fun resumeUsbSyncIfAuthorized(): Boolean {
        // When access is granted, an interactive import starts. The return value tells callers
        // whether to go on asking.
        val allowed = CorePermissionManager.canAccessPublicFiles(this)
        if (allowed) startUsbSync()
        return allowed
    }

    internal fun requestUsbStoragePermission() {
        // The flag is cleared first, because startUsbSync returns early while it is set.
        showUsbStoragePermissionPrompt = false
        if (resumeUsbSyncIfAuthorized()) return
        // Below Android 11, runtime read/write permissions are requested. From Android 11 on, the
        // all-files settings screens are tried in order.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            usbRuntimePermissions.launch(CorePermissionDefaults.publicFileReadWritePermissions.toTypedArray())
            return
        }
        openUsbPermissionSettings(
            listOf(
                CorePermissionManager.allFilesAccessSettingsIntent(this),
                Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION),
                CorePermissionManager.applicationDetailsSettingsIntent(this)
            )
        )
    }

    private fun openUsbPermissionSettings(intents: List<Intent>) {
        // The first intent that launches wins; a launch that throws is logged and the next one is
        // tried. If all fail, an error notice is shown.
        for (intent in intents) {
            try {
                usbPermissionSettings.launch(intent)
                return
            } catch (e: Exception) {
                CoreLogger.e("AdMainActivity", "打开 U 盘权限设置失败 action=${intent.action}", e)
            }
        }
        CoreProminentNoticeManager.showError(
            getString(com.selvero.xyxpos.core.R.string.permission_settings_unavailable)
        )
    }

    @Composable
    override fun ScreenContent() {
        val pickupSnapshot by PickupRuntime.snapshot.collectAsStateWithLifecycle()
        val pickupScreen by PickupRuntime.localScreen.collectAsStateWithLifecycle()
        // Applies the same shop filter as currentPickupScreen, using the token captured during
        // composition.
        val currentPickupScreen =
            pickupScreen?.takeIf {
                it.shopId == ShopDataScope.captureTokenOrNull()?.shopId
            }?.config
        AdMainScreen(
            uiState = uiState,
            fileSyncState = syncState,
            onStorageClick = { startUsbSync() },
            onAppSettingClick = remember(this) { ::openAppSettingsAfterHiddenClicks },
            onSystemSettingLongClick = remember<() -> Unit>(this) { ::openSystemSettings },
            onDismissSync = { syncState = null },
            pickupSnapshot = pickupSnapshot,
            pickupConfig = currentPickupScreen,
            diningQueueView = diningQueue,
            diningQueueCall = diningCall
        )
        // Authorize starts the permission flow. Not now only closes the dialog, so a later storage
        // tap can ask again.
        if (showUsbStoragePermissionPrompt) {
            CorePermissionPromptDialog(
                title = stringResource(R.string.ad_file_access),
                message = stringResource(R.string.ad_usb_storage_permission_message),
                authorizeCopy = stringResource(com.selvero.xyxpos.core.R.string.core_common_authorize),
                notNowCopy = stringResource(com.selvero.xyxpos.core.R.string.core_common_not_now),
                onAuthorize = remember(this) { ::requestUsbStoragePermission },
                onNotNow = { showUsbStoragePermissionPrompt = false }
            )
        }
    }

    companion object {
        /**
         * Broadcast action and extra for the device status bar; the cmd extra carries either hide
         * or show.
         */
        private const val ACTION_CONTROL_STATUS_BAR = "com.fenravel.action.CONTROL_STATUSBAR"
        private const val EXTRA_STATUS_BAR_CMD = "cmd"
        private const val STATUS_BAR_HIDE = "hide"
        private const val STATUS_BAR_SHOW = "show"

        /**
         * Number of hidden taps needed to open the app settings.
         */
        private const val SETTINGS_CLICK_THRESHOLD = 5

        /**
         * Auto-close delays for the USB result dialog, chosen by autoCloseMillis.
         */
        private const val SYNC_DIALOG_LONG_CLOSE_MILLIS = 10_000L
        private const val SYNC_DIALOG_MEDIUM_CLOSE_MILLIS = 5_000L
        private const val SYNC_DIALOG_SHORT_CLOSE_MILLIS = 3_000L

        private const val TAG_REFRESH_TRACE = "RefreshTrace"
        private const val SOURCE_ON_CREATE = "on_create"
        /**
         * Boolean extra; when true, an incoming intent starts a USB import.
         */
        const val EXTRA_TRIGGER_USB_SYNC = "extra_trigger_usb_sync"

        /**
         * Lives in the companion object, so it is shared by every instance in the process.
         */
        internal val startupBackendRefreshAttempted = AtomicBoolean(false)
    }
}
