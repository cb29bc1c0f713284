/*
 * Runs follow-up work for a shop scope token in the background once the startup destination frame
 * is reached. It confirms the initial data import for the token's shop, then reconciles the MQTT
 * refresh service. The scope guard is rechecked after each suspension, so a changed scope stops
 * the remaining steps. All jobs share one SupervisorJob scope on IO, so one failed job does not
 * cancel the others.
 */
package com.selvero.xyxpos.ordersystem.activation

import android.content.Context
import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.InitialDataImportStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.realdata.RealDataMqttRefreshService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal object IndependentAdvertisementInitialization {
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler(
            "IndependentAdvertisementInitialization",
        ),
    )

    fun schedule(context: Context, token: ShopDataScopeToken) {
        // Only the application context is captured, because the launched job can outlive the
        // caller.
        val applicationContext = context.applicationContext
        scope.launch {
            // Nothing below runs until this suspend call returns.
            CoreFirstFrameGate.awaitStartupDestinationFrame()
            coroutineContext.ensureActive()
            ShopDataScope.requireUnchanged(token)
            // validateOrigin lets the store recheck the scope during the call; the confirmation
            // string embeds the token.
            InitialDataImportStore.completeConfirmed(
                context = applicationContext,
                shopId = token.shopId,
                confirmation = "independent-ad-initialization token=$token",
                validateOrigin = { ShopDataScope.requireUnchanged(token) },
            )
            coroutineContext.ensureActive()
            ShopDataScope.requireUnchanged(token)
            // A push startup failure is only logged, so the confirmed import stands; cancellation
            // is rethrown so the job still stops.
            try {
                RealDataMqttRefreshService.reconcile(applicationContext)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                CoreLogger.e(
                    "IndependentAdvertisementInitialization",
                    "广告推送启动失败 token=$token，保留本机播放及后续联网恢复",
                    cause,
                )
            }
        }
    }
}
