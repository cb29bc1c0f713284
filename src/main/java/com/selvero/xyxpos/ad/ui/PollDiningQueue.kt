/*
 * Polls the dining-queue board for the current shop tenant and mirrors it onto the activity. New
 * calls get a five-second banner and an optional spoken announcement. Each pass captures a tenant
 * token, reads the board with it, and drops the result if the token changed during the read. When
 * the loop ends, its cleanup clears the banner job, the call and the queue.
 */
package com.selvero.xyxpos.ad.ui

import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.diningqueue.DiningQueueRuntime
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.pickup.CdsScreenPurpose
import com.selvero.xyxpos.core.speech.AruzeSpeechManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.pollDiningQueue(activity: AdMainActivity) {
    // With no board reader, this returns at once and never touches activity state.
    val board = DiningQueueRuntime.readBoard ?: return
    try {
        while (true) {
            val diningTenantToken = ShopDataScope.captureTokenOrNull()
            // With no tenant, the queue and call are cleared, and the loop still waits before
            // polling again.
            if (diningTenantToken == null) {
                activity.diningQueue = null
                activity.diningCall = null
            } else {
                // 取消异常继续抛出，其余失败转为 Result。
                val boardResult = try {
                    Result.success(board(diningTenantToken))
                } catch (error: Throwable) {
                    if (error is CancellationException) throw error
                    Result.failure(error)
                }
                boardResult
                    .onFailure { error ->
                        // 仅在已有排队投影时记录失败日志。
                        if (activity.diningQueue != null) {
                            // A failure sets diningQueue to null below, so later failures stay
                            // unlogged until a read succeeds again.
                            CoreLogger.e("AdDiningQueue", "排队顾客屏失去主机投影 token=$diningTenantToken", error)
                        }
                    }
                    .getOrNull()
                    ?.takeIf { ShopDataScope.captureTokenOrNull() == diningTenantToken }
                    .also { activity.diningQueue = it }

                val current = activity.diningQueue
                val call = current?.call
                // Leaving the dining-queue purpose hides the call and stops its timer but keeps
                // lastDiningCall.
                if (activity.screenPurpose(diningTenantToken) != CdsScreenPurpose.DINING_QUEUE) {
                    activity.diningCallJob?.cancel()
                    activity.diningCall = null
                } else if (current != null && call != null && call.id != activity.lastDiningCall) {
                    val dining = current.config
                    activity.lastDiningCall = call.id
                    activity.diningCallJob?.cancel()
                    if (dining.enabled) {
                        activity.diningCall = call
                        // The banner clears after 5000 ms unless a newer call cancels this job
                        // first.
                        activity.diningCallJob = launchIsolated {
                            delay(5_000)
                            activity.diningCall = null
                        }
                    }
                    if (dining.voice) {
                        // Nothing is spoken when dining.language matches no supported language
                        // name.
                        AppLanguage.supportedLanguages
                            .firstOrNull { language -> language.name == dining.language }
                            ?.let { language ->
                                AruzeSpeechManager.speakDiningQueue(
                                    text = call.announcementText,
                                    language = language,
                                    token = diningTenantToken
                                ) {
                                    // Reports whether playback still fits the current tenant, the
                                    // screen purpose, the voice flag, sn and language.
                                    val playback = activity.diningQueue?.config
                                    ShopDataScope.captureTokenOrNull() == diningTenantToken &&
                                        activity.screenPurpose(diningTenantToken) ==
                                            CdsScreenPurpose.DINING_QUEUE &&
                                        playback?.voice == true &&
                                        playback.sn == dining.sn &&
                                        playback.language == dining.language
                                }
                            }
                    }
                }
            }

            val active = activity.diningQueue?.config
            // The loop polls every 1.5 s while banner or voice is enabled. Otherwise, including
            // when there is no tenant or no board, it polls every 5 s.
            val queuePollDelay = if (active != null && (active.enabled || active.voice)) 1_500L else 5_000L
            delay(queuePollDelay)
        }
    } finally {
        // This runs on cancellation or any escaping error, so no queue or call stays displayed.
        activity.diningCallJob?.cancel()
        activity.diningCall = null
        activity.diningQueue = null
    }
}
