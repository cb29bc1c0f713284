package com.selvero.xyxpos.ordersystem.activation

import android.content.Intent
import android.os.SystemClock
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.data.db.InitialDataImportStore
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.login.LoginActivity
import com.selvero.xyxpos.ordersystem.R
import com.selvero.xyxpos.ordersystem.device.DeviceAssignmentActivity
import com.selvero.xyxpos.ordersystem.device.DeviceAssignmentCompletion
import com.selvero.xyxpos.ordersystem.device.DeviceAssignmentPostRouteCoordinator
import com.selvero.xyxpos.ordersystem.device.fixedAppDevicePurpose
import com.selvero.xyxpos.ordersystem.realdata.MasterDataRefreshOrigin
import com.selvero.xyxpos.sync.model.SyncDeviceType
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class ActivationActivity : BaseActivity() {

    private var pendingAssignmentCompletion: DeviceAssignmentCompletion? = null
    private var importFinishingJob: Job? = null
    private var importShopToken: ShopDataScopeToken? = null
    private var importStartedAt: Long? = null
    private fun showBusinessRecoveryBlockedState(
        title: String,
        message: String,
        technicalDetail: String?
    ) {
        setUiState(
            ActivationUiState(
                ActivationUiMode.FETCH_FAILED,
                title,
                message,
                technicalDetail,
                false,
                false
            )
        )
    }

    private fun openDeviceAssignmentActivity() {
        // With a fixed device purpose the assignment screen is never opened; a blocked state is
        // shown instead.
        if (fixedAppDevicePurpose != null) {
            showAuthoritativeDeviceStateBlocked(
                getString(R.string.app_synchronization_configuration_failed_to_save)
            )
            return
        }
        startActivity(
            Intent(this, DeviceAssignmentActivity::class.java)
                .putExtra("extra_auto_dispatch_after_apply", true)
        )
        finish()
    }

    private fun openLoginActivity() {
        startActivity(
            Intent(this, LoginActivity::class.java)
                .putExtra("com.selvero.xyxpos.login.EXTRA_STAY_ON_LOGIN", true)
        )
        finish()
    }

    suspend fun finishImportThenOpenHome(
        deviceType: SyncDeviceType,
        expectedOrigin: MasterDataRefreshOrigin? = null
    ) {
        fun validate(
            cancellationToken: CoroutineContext,
            expectedOrigin: MasterDataRefreshOrigin?
        ) {
            cancellationToken.ensureActive()
            expectedOrigin?.validate()
        }

        val cancellationToken = coroutineContext
        validate(cancellationToken, expectedOrigin)
        val startedAt = importStartedAt
        // No recorded start time means no import screen is in progress, so home opens directly
        // with no cache work.
        if (startedAt == null) {
            openHomeActivity(deviceType)
            return
        }
        // Only one finishing run at a time: a second call while the first is still active returns
        // without waiting or opening anything.
        if (importFinishingJob?.isActive == true) {
            return
        }
        // The caller's own Job is recorded here, so the guard above sees this run as active until
        // it finishes.
        val finishingJob = cancellationToken[Job]
        importFinishingJob = finishingJob
        try {
            setImportUiState(ActivationImportState(getString(R.string.activation_import_caches), 0.9f))
            // A missing shop token fails here and lands in the generic handler below, showing the
            // blocked recovery state.
            val token = importShopToken
                ?: throw IllegalStateException(getString(R.string.app_sync_operation_failed))
            validateImport(token, cancellationToken, expectedOrigin)
            withContext(Dispatchers.IO) {
                prepareImportCaches(expectedOrigin, token, cancellationToken)
            }
            // Rechecked after each step that can suspend, so cancellation or a failed origin check
            // stops the run before the next write or screen change.
            validateImport(token, cancellationToken, expectedOrigin)
            setImportUiState(ActivationImportState(getString(R.string.activation_import_ready), 1f))
            withContext(Dispatchers.IO) {
                validateImport(token, cancellationToken, expectedOrigin)
                InitialDataImportStore.completeConfirmed(
                    this@ActivationActivity,
                    token.shopId,
                    "activation-cache-ready token=$token deviceType=$deviceType startedAt=$startedAt"
                ) {
                    validateImport(token, cancellationToken, expectedOrigin)
                }
            }
            validateImport(token, cancellationToken, expectedOrigin)
            // Keep the import screen visible for at least three seconds in total.
            delay((3_000L - (SystemClock.elapsedRealtime() - startedAt)).coerceAtLeast(0L))
            // With 1,200 ms already spent, the wait above is 1,800 ms; after 3,000 ms or more it
            // is zero.
            validateImport(token, cancellationToken, expectedOrigin)
            CoreLogger.perf(
                "PageTrace",
                "activation_import_ready elapsed=${SystemClock.elapsedRealtime() - startedAt}ms"
            )
            pendingAssignmentCompletion = null
            openHomeActivity(deviceType)
            DeviceAssignmentPostRouteCoordinator.finishImportedAssignment(this, token)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            CoreLogger.e("ActivationActivity", "激活数据缓存初始化失败", exception)
            showBusinessRecoveryBlockedState(
                getString(com.selvero.xyxpos.core.R.string.activation_sync_failed_title),
                getString(com.selvero.xyxpos.core.R.string.activation_sync_failed_message),
                requestFailureTextOrNull(exception)?.resolve(this)
            )
        } finally {
            // Cleared only if the field still holds this call's Job, so a run that returned early
            // cannot wipe another run's marker.
            if (importFinishingJob === finishingJob) {
                importFinishingJob = null
            }
        }
    }

}
