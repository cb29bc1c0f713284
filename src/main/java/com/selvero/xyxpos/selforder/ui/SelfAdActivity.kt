/*
 * Shows the self-order advertisement screen, keeps its ad list current while the activity is
 * resumed, and goes back to the choose page when the proximity sensor reports something near.
 * Refreshes are started by resume, master-data imports, ad cache changes, shop time zone emissions
 * and schedule boundaries. Each refresh takes a new adRefreshVersion, and only the load whose
 * version is still the latest writes adItems. After a current load, a schedule job waits for the
 * repository's next schedule change and refreshes again. onPause clears the playback flag, bumps
 * the version and cancels both jobs, so results still in flight are dropped.
 */
package com.selvero.xyxpos.selforder.ui

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.ADManagerUtil
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.selforder.base.SelfBaseActivity
import com.selvero.xyxpos.selforder.bean.SelfAdItemUiState
import com.selvero.xyxpos.selforder.data.SelfAdRepository
import com.selvero.xyxpos.selforder.data.SelfDeviceSettingsStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

class SelfAdActivity : SelfBaseActivity(), SensorEventListener {

    private val adRepository by lazy(LazyThreadSafetyMode.NONE) {
        SelfAdRepository(applicationContext)
    }
    private var adRefreshJob: Job? = null
    /**
     * Counter shared by all refreshes. For example, refresh A takes 3 and refresh B takes 4; when
     * A finishes, 3 != 4, so A's result is discarded.
     */
    private var adRefreshVersion = 0

    private var sensorManager: SensorManager? = null
    private var proximitySensor: Sensor? = null
    /**
     * Latches on the first near reading, so navigation fires at most once per sensor registration.
     */
    private var proximityTriggered = false
    private var scheduleJob: Job? = null

    /**
     * Kept as fields so the same function instances are passed to both register and unregister.
     */
    private val masterDataImportedListener: () -> Unit = {
        lifecycleScope.launchIsolated { refreshAdItems("master_data") }
    }
    private val adCacheChangedListener: () -> Unit = {
        lifecycleScope.launchIsolated { refreshAdItems("ad_cache") }
    }

    private var adItems by mutableStateOf(emptyList<SelfAdItemUiState>())

    private var adPlaybackActive by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Reads cached items before super.onCreate, so adItems is already set when the base class
        // runs; a null cache becomes an empty list.
        adItems = adRepository.peekAdItems().orEmpty()
        super.onCreate(savedInstanceState)
        lifecycleScope.launchIsolated {
            // Collection runs only while the activity is resumed and restarts on each resume;
            // refreshAdItems also ignores calls while playback is inactive.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                CoreTimeManager.shopTimeZoneIdState.collect {
                    refreshAdItems("shop_time_zone")
                }
            }
        }
        // Available only on API 33 and above; it keeps this screen out of the recents screenshot.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setRecentsScreenshotEnabled(false)
        }
    }

    override fun onResume() {
        super.onResume()
        // Must be set before refreshAdItems, which returns early while this flag is false.
        adPlaybackActive = true
        OrderSyncBridge.registerMasterDataImportedListener(masterDataImportedListener)
        ADManagerUtil.addCacheChangeListener(adCacheChangedListener)
        refreshAdItems("on_resume")
        startProximitySensorIfNeeded()
    }

    override fun onPause() {
        adPlaybackActive = false
        // Bumping the version makes any load still running see a mismatch and drop its result
        // instead of writing adItems.
        adRefreshVersion += 1
        adRefreshJob?.cancel()
        adRefreshJob = null
        scheduleJob?.cancel()
        scheduleJob = null
        stopProximitySensor()
        ADManagerUtil.removeCacheChangeListener(adCacheChangedListener)
        OrderSyncBridge.unregisterMasterDataImportedListener(masterDataImportedListener)
        super.onPause()
    }

    private fun refreshAdItems(source: String = "manual") {
        if (!adPlaybackActive) return
        adRefreshJob?.cancel()
        val requestVersion = ++adRefreshVersion
        adRefreshJob = lifecycleScope.launchIsolated {
            val startTime = SystemClock.elapsedRealtime()
            CoreLogger.perf(
                TAG_REFRESH_TRACE,
                "self_ad_refresh start source=$source version=$requestVersion",
            )
            // runCatching also catches coroutine cancellation; rethrowing it stops a cancelled job
            // here instead of logging it as a failed refresh.
            val result = runCatching {
                adRepository.loadAdItems()
            }.onFailure { error ->
                if (error is CancellationException) {
                    throw error
                }
            }
            // A newer refresh has started since this one; drop the stale result.
            if (requestVersion != adRefreshVersion) {
                CoreLogger.perf(
                    TAG_REFRESH_TRACE,
                    "self_ad_refresh discard source=$source version=$requestVersion latest=$adRefreshVersion cost=${SystemClock.elapsedRealtime() - startTime}ms",
                )
                return@launchIsolated
            }
            result.onSuccess { items ->
                adItems = items
                CoreLogger.perf(
                    TAG_REFRESH_TRACE,
                    "self_ad_refresh finish source=$source result=success items=${items.size} cost=${SystemClock.elapsedRealtime() - startTime}ms",
                )
            }.onFailure { error ->
                CoreLogger.e("SelfAdActivity", "自助广告页刷新失败", error)
                CoreLogger.perf(
                    TAG_REFRESH_TRACE,
                    "self_ad_refresh finish source=$source result=error cost=${SystemClock.elapsedRealtime() - startTime}ms",
                )
            }
            // The old boundary timer is always cancelled, and a new one is started only if this
            // refresh is still current and playback is active.
            scheduleJob?.cancel()
            if (adPlaybackActive && requestVersion == adRefreshVersion) {
                scheduleJob = lifecycleScope.launchIsolated {
                    val nextChangeAt = adRepository.nextScheduleChangeAt() ?: return@launchIsolated
                    // Waits in wall-clock milliseconds. A boundary already passed (next=1000,
                    // now=1500, giving -500) is clamped to 1 ms, so the refresh runs almost at
                    // once.
                    delay((nextChangeAt - System.currentTimeMillis()).coerceAtLeast(1L))
                    refreshAdItems("schedule_boundary")
                }
            }
            // The job reference is cleared only when no newer refresh has replaced it.
            if (requestVersion == adRefreshVersion) {
                adRefreshJob = null
            }
        }
    }

    @Composable
    override fun SelfScreenContent() {
        SelfAdScreen(
            onBack = ::returnToChoosePage,
            adItems = adItems,
            playbackActive = adPlaybackActive,
        )
    }

    private fun startProximitySensorIfNeeded() {
        if (!SelfDeviceSettingsStore.humanSensorEnabled(this)) {
            return
        }
        proximityTriggered = false
        // Returns without registering, and leaves the fields null, if there is no sensor service
        // or no proximity sensor.
        val manager = getSystemService(SENSOR_SERVICE) as? SensorManager ?: return
        val sensor = manager.getDefaultSensor(Sensor.TYPE_PROXIMITY) ?: return
        sensorManager = manager
        proximitySensor = sensor
        manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    private fun stopProximitySensor() {
        // Unregistering with only the listener removes it from every sensor it was registered for.
        sensorManager?.unregisterListener(this)
        sensorManager = null
        proximitySensor = null
        proximityTriggered = false
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_PROXIMITY || proximityTriggered) {
            return
        }
        val sensor = proximitySensor ?: event.sensor
        val maxRange = sensor.maximumRange
        val distance = event.values.firstOrNull() ?: return
        // Any reading below the maximum range counts as near. For example, with a maximum of 5.0,
        // a reading of 0.0 triggers, while 5.0 means nothing is in range.
        if (distance < maxRange) {
            proximityTriggered = true
            returnToChoosePage()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private fun returnToChoosePage() {
        navigateToSelfChoosePage()
    }

    private companion object {
        private const val TAG = "SelfAdActivity"
        private const val TAG_REFRESH_TRACE = "RefreshTrace"
    }
}
