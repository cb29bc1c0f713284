/*
 * Runs the self-order start screen, which shows the shop name and logo, a language picker and the
 * order-mode buttons, but only while master communication is connected; otherwise it shows the
 * shared connection screen. Each resume waits for the first frame, then re-reads the language,
 * refreshes shop info and mode availability, and preloads the menu into SelfOrderRuntimeCache. A
 * master-data import runs a mode refresh and a forced preload. Version counters make late refresh
 * results drop out, and onPause cancels the resume sequence and the preload. The idle timeout
 * sends the screen to the ad page only while connected.
 */
package com.selvero.xyxpos.selforder.ui

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.selvero.xyxpos.core.cache.CoreCacheWarmupCoordinator
import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.resolvedLogoUrl
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.device.CoreMasterConnectionPresentation
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.corebase.R as CoreCommonR
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.RouterConfig
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.base.SelfBaseActivity
import com.selvero.xyxpos.selforder.bean.SelfOrderMode
import com.selvero.xyxpos.selforder.data.SelfOrderRepository
import com.selvero.xyxpos.selforder.data.SelfOrderRuntimeCache
import com.hjq.toast.Toaster

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class SelfChooseActivity : SelfBaseActivity() {

    /**
     * The state value is compared with true, so both null and false turn the idle timeout off.
     */
    override val selfIdleTimeoutEnabled: Boolean
        get() = OrderSyncBridge.masterCommunicationConnectedState.value == true

    override val handlesMasterConnectionPresentation: Boolean = true

    private val repository by lazy { SelfOrderRepository(this) }
    /**
     * These are snapshots taken once, when the activity is constructed. Peeked shop info is used
     * only if its id matches the current shop id; otherwise the name falls back to the fixed
     * default and the logo stays empty.
     */
    private val initialShopId = ShopDataScope.currentShopIdOrNull()
    private val initialShopInfo = ShopInfoManager.peekShopInfo()?.takeIf { it.id == initialShopId }
    private var currentLanguage by mutableStateOf(AppLanguage.ENGLISH)
    private var shopName by mutableStateOf(initialShopInfo?.name.orEmpty().ifBlank { "Lucky POS" })
    private var shopLogoUrl by mutableStateOf(initialShopInfo?.resolvedLogoUrl().orEmpty())
    private var showLanguageDialog by mutableStateOf(false)
    /**
     * Every mode starts as available. openSelfOrder blocks only modes mapped to false, so a mode
     * that is missing from a loaded map can still be opened.
     */
    private var modeAvailability by mutableStateOf(
        SelfOrderMode.entries.associateWith { true },
    )
    /**
     * The loading state starts true only when the initial shop has no cached menu with products.
     */
    private var menuSyncing by mutableStateOf(!hasReadyMenu(initialShopId))
    private var menuLoadFailed by mutableStateOf(false)
    /**
     * Each refresh takes the next number, and its result is applied only if no newer refresh has
     * started since.
     */
    private var modeRefreshVersion = 0
    private var shopRefreshVersion = 0
    private var resumeRefreshJob: Job? = null
    private var menuPreloadJob: Job? = null
    private var connectionObservationJob: Job? = null
    /**
     * The listener is kept in a field so that the same instance is registered in onResume and
     * unregistered in onPause. Because the preload is forced, it runs even when a menu is already
     * cached.
     */
    private val masterDataImportedListener: () -> Unit = {
        refreshModeAvailability("master_data")
        preloadSelfOrderMenu(source = "master_data", force = true)
    }
    /**
     * This blocks repeated mode taps while SelfOrderActivity is being started. It is cleared on
     * resume and when the launch fails.
     */
    private var openingOrder = false

    // 显式观察主机通信：只有收到“已连接”信号时，才重置自助空闲计时。
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The job is kept so that onDestroy can cancel the observation. A false or null value does
        // nothing here, so only a true value resets the timer.
        connectionObservationJob = lifecycleScope.launchIsolated {
            // 一旦 Activity 离开 STARTED，就随生命周期取消订阅；回到前台时再重新恢复。
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                OrderSyncBridge.masterCommunicationConnectedState.collectIsolated { connected ->
                    if (connected == true) {
                        resetSelfIdleTimer()
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Clearing the flag here makes the mode buttons work again after the user comes back from
        // the order page.
        openingOrder = false
        OrderSyncBridge.registerMasterDataImportedListener(masterDataImportedListener)
        // The previous resume sequence is cancelled first, so at most one resume sequence is
        // tracked at a time.
        resumeRefreshJob?.cancel()
        // 恢复动作统一等首帧之后再执行，避免多个补刷新并发压主线程。
        resumeRefreshJob = lifecycleScope.launchIsolated {
            awaitActivityFirstFrame()
            CoreCacheWarmupCoordinator.continuePostLoginWorkAfterDestinationFirstFrame()
            // The language is read on the IO dispatcher, and the state is assigned after the
            // coroutine returns to its own context.
            currentLanguage = withContext(Dispatchers.IO) {
                LanguageManager.getCurrentLanguage(this@SelfChooseActivity)
            }
            // Shop and mode refreshes start their own coroutines on lifecycleScope. The preload is
            // not forced, so it returns at once when a ready menu for the current shop is cached.
            refreshShopInfo("on_resume")
            refreshModeAvailability("on_resume")
            preloadSelfOrderMenu(source = "on_resume", force = false)
        }
    }

    /**
     * The listener is unregistered here, so master-data imports that arrive while paused trigger
     * no refresh. The next resume runs a non-forced preload instead.
     */
    override fun onPause() {
        resumeRefreshJob?.cancel()
        resumeRefreshJob = null
        menuPreloadJob?.cancel()
        menuPreloadJob = null
        OrderSyncBridge.unregisterMasterDataImportedListener(masterDataImportedListener)
        super.onPause()
    }

    override fun onDestroy() {
        connectionObservationJob?.cancel()
        menuPreloadJob?.cancel()
        resumeRefreshJob?.cancel()
        super.onDestroy()
    }

    @Composable
    override fun SelfScreenContent() {
        // A null value and a false value both count as disconnected.
        val connected by OrderSyncBridge.masterCommunicationConnectedState.collectAsStateWithLifecycle()
        if (connected != true) {
            // checkNotNull throws if no connection screen has been set. The early return also
            // skips the language dialog.
            val screen = checkNotNull(CoreMasterConnectionPresentation.screen)
            screen(false) {}
            return
        }
        SelfChooseScreen(
            shopName = shopName,
            shopLogoUrl = shopLogoUrl,
            currentLanguage = currentLanguage,
            isLoading = menuSyncing,
            loadFailed = menuLoadFailed,
            onModeClick = ::openSelfOrder,
            onLanguageClick = { showLanguageDialog = true },
            onLanguageSelected = ::applyLanguage,
            onShopLogoLongClick = ::requestOpenSettings,
        )

        if (showLanguageDialog) {
            SelfLanguageSelectDialog(
                currentLanguage = currentLanguage,
                onDismiss = { showLanguageDialog = false },
            )
        }
    }

    override fun handleSelfIdleTimeout() {
        // The connection is checked again at the moment the timeout fires, and a finishing or
        // destroyed activity is left alone.
        if (!selfIdleTimeoutEnabled || isFinishing || isDestroyed) {
            return
        }
        // The ad page is opened with CLEAR_TOP and SINGLE_TOP, and this activity is finished.
        val jumped = JumpCenter.dispatchAndFinish(
            activity = this,
            uri = RouterConfig.selfOrderAdActivityUri(),
            flags = intArrayOf(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
        // The transition is removed only when the jump succeeded.
        if (jumped) {
            overridePendingTransition(0, 0)
        }
    }

    override fun handleSelfBackPressed() {
        if (OrderSyncBridge.masterCommunicationConnectedState.value != true) {
            // 主机断开时，员工首页需要完全拦截返回动作，不能再把系统返回继续交给默认链路处理。
            return
        }
        super.handleSelfBackPressed()
    }

    private fun openSelfOrder(mode: SelfOrderMode) {
        if (openingOrder || isFinishing || isDestroyed) {
            return
        }
        // A missing key gives null rather than false, so only modes explicitly marked unavailable
        // show the not-open toast.
        if (modeAvailability[mode] == false) {
            Toaster.show(getString(R.string.self_the_current_store_is_not_open_yet))
            return
        }
        openingOrder = true

        val result = try {
            // The mode is passed by its enum name under the "self_order_mode" extra.
            startActivity(Intent(this@SelfChooseActivity, SelfOrderActivity::class.java).apply {
                putExtra("self_order_mode", mode.name)
            })
            Result.success(Unit)
        } catch (throwable: Throwable) {
            // Cancellation is rethrown instead of being reported. Every other failure becomes a
            // logged error and a notice, and the screen stays usable.
            if (throwable is CancellationException) throw throwable
            Result.failure(throwable)
        }
        result.onFailure { throwable ->
            openingOrder = false
            // 启动失败时不让异常打断首页：记录日志，并给一条可重试提示。
            CoreLogger.e("SelfChooseActivity", "自助点餐页面启动失败 mode=$mode", throwable)
            CoreProminentNoticeManager.showError(getString(CoreCommonR.string.core_page_open_failed_retry))
        }
    }

    /**
     * The cases run as follows. If the call is not forced and a ready menu is cached, the flags
     * clear at once. If it is not forced and a preload is active, the existing job is kept.
     * Otherwise any pending job is cancelled and a new one starts. For example, a master-data
     * import during a pending on_resume preload cancels it and starts again, with a fresh 220 ms
     * delay.
     */
    private fun preloadSelfOrderMenu(source: String, force: Boolean) {
        val shopId = ShopDataScope.currentShopIdOrNull()
        if (!force && hasReadyMenu(shopId)) {
            menuSyncing = false
            menuLoadFailed = false
            return
        }
        if (!force && menuPreloadJob?.isActive == true) {
            return
        }

        menuPreloadJob?.cancel()
        // 菜单尚未就绪或强制刷新时才补预拉。
        menuPreloadJob = lifecycleScope.launchIsolated {
            // The delay is 220 ms before the load begins.
            delay(SELF_MENU_PRELOAD_DELAY_MILLIS)

            // delay 之后再快照一次 shopId，并复查菜单是否已经就绪。
            val currentShopId = ShopDataScope.currentShopIdOrNull()
            // The shop may have changed, or another path may have filled the cache, during the
            // delay. So readiness is checked again against the shop id read after the delay.
            if (!force && hasReadyMenu(currentShopId)) {
                menuSyncing = false
                menuLoadFailed = false
                return@launchIsolated
            }

            val loadStartAt = SystemClock.elapsedRealtime()
            val result = try {
                // The load uses root category 0, preferred secondary category 0 and no selected
                // counts.
                Result.success(
                    repository.loadCategoriesAndProducts(
                        rootCategoryId = 0L,
                        preferredSecondaryCategoryId = 0L,
                        selectedCountsByProduct = emptyMap(),
                    )
                )
            } catch (throwable: Throwable) {
                if (throwable is CancellationException) throw throwable
                Result.failure(throwable)
            }
            result.onSuccess { menuData ->
                SelfOrderRuntimeCache.updateMenu(currentShopId, menuData)
                menuSyncing = false
                // An empty product list is shown as a failure. hasReadyMenu also treats it as not
                // ready, so the next resume tries the load again.
                menuLoadFailed = menuData.products.isEmpty()
                CoreLogger.perf(
                    "RefreshTrace",
                    "self_order_menu_preload finish source=$source result=success products=${menuData.products.size} cost=${SystemClock.elapsedRealtime() - loadStartAt}ms",
                )
            }.onFailure { throwable ->
                menuSyncing = false
                menuLoadFailed = true
                CoreLogger.w(
                    "SelfChooseActivity",
                    "self order menu preload failed source=$source error=${throwable.message.orEmpty()}"
                )
            }
        }
    }

    /**
     * Example: an on_resume refresh takes version 1 and a master_data refresh then takes version
     * 2. When version 1 finishes, the latest version is 2, so its result is discarded.
     */
    private fun refreshModeAvailability(source: String = "manual") {
        lifecycleScope.launchIsolated {
            val refreshVersion = ++modeRefreshVersion
            val startAt = SystemClock.elapsedRealtime()
            CoreLogger.perf(TAG_REFRESH_TRACE, "self_choose_mode_refresh start source=$source version=$refreshVersion")
            val result = try {
                Result.success(repository.loadModeAvailability())
            } catch (throwable: Throwable) {
                if (throwable is CancellationException) throw throwable
                Result.failure(throwable)
            }
            // This check comes before both the success and the failure branch, so a stale failure
            // is neither logged as an error nor applied. A current failure keeps the previous
            // availability map.
            if (refreshVersion != modeRefreshVersion) {
                CoreLogger.perf(
                    TAG_REFRESH_TRACE,
                    "self_choose_mode_refresh discard source=$source version=$refreshVersion latest=$modeRefreshVersion cost=${SystemClock.elapsedRealtime() - startAt}ms",
                )
                return@launchIsolated
            }
            result
                .onSuccess { availability ->
                    modeAvailability = availability
                    CoreLogger.perf(
                        TAG_REFRESH_TRACE,
                        "self_choose_mode_refresh finish source=$source result=success modes=${availability.size} cost=${SystemClock.elapsedRealtime() - startAt}ms",
                    )
                }
                .onFailure { throwable ->
                    CoreLogger.e("SelfChooseActivity", "自助点餐模式刷新失败", throwable)
                    CoreLogger.perf(
                        TAG_REFRESH_TRACE,
                        "self_choose_mode_refresh finish source=$source result=error cost=${SystemClock.elapsedRealtime() - startAt}ms",
                    )
                }
        }
    }

    /**
     * This is wired to the long-click on the shop logo.
     */
    private fun requestOpenSettings() {
        openSelfSettings()
    }

    private fun openSelfSettings() {
        JumpCenter.jump(
            context = this,
            uri = RouterConfig.selfOrderSettingActivityUri(),
        )
    }

    /**
     * Shop info is read on the IO dispatcher, and only after the database has finished
     * initializing.
     */
    private fun refreshShopInfo(source: String = "manual") {
        lifecycleScope.launchIsolated {
            val refreshVersion = ++shopRefreshVersion
            val startAt = SystemClock.elapsedRealtime()
            CoreLogger.perf(TAG_REFRESH_TRACE, "self_choose_shop_refresh start source=$source version=$refreshVersion")
            val result = try {
                Result.success(
                    withContext(Dispatchers.IO) {
                        CoreDatabaseManager.awaitInitialized()
                        ShopInfoManager.loadShopInfo()
                    }
                )
            } catch (throwable: Throwable) {
                if (throwable is CancellationException) throw throwable
                Result.failure(throwable)
            }
            result.onSuccess { shopInfo ->
                if (refreshVersion != shopRefreshVersion) {
                    CoreLogger.perf(
                        TAG_REFRESH_TRACE,
                        "self_choose_shop_refresh discard source=$source version=$refreshVersion latest=$shopRefreshVersion cost=${SystemClock.elapsedRealtime() - startAt}ms",
                    )
                    return@onSuccess
                }
                val currentShopId = ShopDataScope.currentShopIdOrNull()
                // Info that belongs to a different shop than the current one is treated as
                // missing. The name then falls back to the default and the logo is cleared.
                val currentShopInfo = shopInfo?.takeIf { it.id == currentShopId }
                shopName = currentShopInfo?.name.orEmpty().ifBlank { "Lucky POS" }
                shopLogoUrl = currentShopInfo?.resolvedLogoUrl().orEmpty()
                CoreLogger.perf(
                    TAG_REFRESH_TRACE,
                    "self_choose_shop_refresh finish source=$source result=success hasLogo=${shopLogoUrl.isNotBlank()} cost=${SystemClock.elapsedRealtime() - startAt}ms",
                )
            }.onFailure { throwable ->
                CoreLogger.e("SelfChooseActivity", "自助首页店铺信息刷新失败", throwable)
                CoreLogger.perf(
                    TAG_REFRESH_TRACE,
                    "self_choose_shop_refresh finish source=$source result=error cost=${SystemClock.elapsedRealtime() - startAt}ms",
                )
            }
        }
    }

    /**
     * currentLanguage is not updated here; it is read again from LanguageManager on the next
     * resume.
     */
    private fun applyLanguage(language: AppLanguage) {
        showLanguageDialog = false
        LanguageManager.applyLanguage(this, language)
    }

    /**
     * A cached entry with no products counts as not ready, exactly like a missing entry.
     */
    private fun hasReadyMenu(shopId: Long?): Boolean {
        val cachedMenu = SelfOrderRuntimeCache.peekMenu(shopId) ?: return false
        return cachedMenu.products.isNotEmpty()
    }

    private companion object {
        /**
         * The preload success log uses the literal "RefreshTrace", which has the same value as
         * this tag.
         */
        const val TAG_REFRESH_TRACE = "RefreshTrace"

        // 这一小段延迟先把主线程时间让给点击收口，再进入分类商品预拉。
        const val SELF_MENU_PRELOAD_DELAY_MILLIS = 220L
    }
}
