/*
 * Completes a verified member recharge payment under the given shop binding, while a child watcher
 * cancels the calling job if the binding generation changes. Other failures are logged, not
 * thrown, and the watcher is cancelled on every exit.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.MasterMemberRechargeStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.log.diagnosticOrNull

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.confirmRecharge(
    shopToken: ShopDataScopeToken,
    paymentId: Long,
    database: CoreRoomDatabase,
) {
    val publicationJob = checkNotNull(coroutineContext[Job])
    val watcherJob: Job = launch { publicationJob.watchRechargeBinding(shopToken, paymentId) }
    try {
        ShopDataScope.requireUnchanged(shopToken)
        MasterMemberRechargeStore.completeVerifiedPayment(paymentId, shopToken, database)
    } catch (error: CancellationException) {
        // Rethrown so that a binding change or a caller's cancellation stops the job instead of
        // being logged as a save failure.
        throw error
    } catch (error: Exception) {
        diagnosticOrNull("recharge_confirmed_completion") {
            CoreLogger.e(
                "MemberRechargeLocalRepository",
                "充值已到账，单笔补保存失败 token=$shopToken paymentId=$paymentId",
                error,
            )
        }
    } finally {
        // Stops the watcher, which otherwise stays suspended until the generation changes.
        watcherJob.cancel()
    }
}
