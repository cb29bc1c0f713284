/*
 * Waits until a leader-switch fence token is confirmed, first by every listed peer device and then
 * by this device's own fence, or until a time limit passes. awaitLocalMasterSwitch only polls the
 * local fence. awaitMasterSwitchConvergence runs one retrying probe coroutine per peer under one
 * shared monotonic deadline, then polls the local fence the same way. Both call requireCurrent
 * before each step, so whatever it throws ends the wait, and both stop early when the local
 * fence's epoch is higher than the expected one.
 */
package com.selvero.xyxpos.ordersystem.device

import android.os.SystemClock
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.model.MasterSwitchConfirmation
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Polls every 250 ms and returns normally only when the local fence equals expected; otherwise it
 * throws IllegalStateException when superseded or SocketTimeoutException once timeoutMillis
 * passes.
 */
suspend fun awaitLocalMasterSwitch(
    expected: SyncLeaderFenceToken,
    requireCurrent: () -> Unit,
    readLocalFence: () -> SyncLeaderFenceToken?,
    timeoutMillis: Long = 30_000L
) {
    // Kept outside the timeout block so the timeout message can report the last fence read.
    var localFence: SyncLeaderFenceToken? = null
    val confirmed = withTimeoutOrNull(timeoutMillis) {
        while (true) {
            requireCurrent()
            localFence = readLocalFence()
            if (localFence == expected) return@withTimeoutOrNull true

            // A null fence gives null here, not true, so polling continues; with an expected epoch
            // of 5, a local epoch of 6 aborts while an epoch of 4 keeps waiting.
            val outranking = localFence?.epoch?.let { it > expected.epoch } == true
            if (outranking) {
                throw IllegalStateException(
                    "MASTER_SWITCH_SUPERSEDED expected=$expected current=$localFence"
                )
            }
            delay(250L)
        }
    }
    if (confirmed != true) {
        throw SocketTimeoutException(
            "MASTER_SWITCH_LOCAL_CONFIRMATION_TIMEOUT expected=$expected current=$localFence"
        )
    }
}

suspend fun awaitMasterSwitchConvergence(
    peers: List<String>,
    expected: SyncLeaderFenceToken,
    requireCurrent: () -> Unit,
    readLocalFence: () -> SyncLeaderFenceToken?,
    probe: suspend (deviceSn: String, timeoutMillis: Long) -> JSONObject,
    timeoutMillis: Long = 30_000L,
    probeTimeoutMillis: Long = 3_000L,
    retryDelayMillis: Long = 250L
) {
    /*
     * 强约束 peers 不重复且非空白，防止同一设备被不同协程重复探测或污染 ConcurrentHashMap。
     */
    require(timeoutMillis > 0L && probeTimeoutMillis > 0L && retryDelayMillis > 0L)
    // An empty list passes, so awaitAll returns at once and only the local fence is checked; a
    // list such as [A, A] is rejected.
    require(peers.distinct().size == peers.size && peers.all { it.isNotBlank() })

    /*
     * 使用单调时钟计算截止时间，成员探测预算不超过剩余时间。
     */
    val startedAt = SystemClock.elapsedRealtime()
    val deadline = startedAt + timeoutMillis
    // A peer leaves pending only when it confirms, so on failure this set lists the peers still
    // unconfirmed.
    val pending = ConcurrentHashMap.newKeySet<String>().apply { addAll(peers) }
    val inFlight = ConcurrentHashMap.newKeySet<String>()
    val observed = ConcurrentHashMap<String, String>()
    val memberFailures = ConcurrentHashMap<String, Exception>()
    var localFence: SyncLeaderFenceToken? = null

    try {
        val completed = withTimeoutOrNull(timeoutMillis) {
            coroutineScope {
                peers.map { sn ->
                    async {
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            requireCurrent()
                            val remainingMillis = deadline - SystemClock.elapsedRealtime()
                            if (remainingMillis <= 0L) {
                                throw SocketTimeoutException(
                                    "MASTER_CONFIRMATION_TIMEOUT expected=$expected peer=$sn"
                                )
                            }
                            inFlight.add(sn)
                            try {
                                // With 1200 ms left and a 3000 ms probe limit, the probe gets 1200
                                // ms.
                                val budgetMillis = minOf(probeTimeoutMillis, remainingMillis)
                                val response = withTimeout(budgetMillis) {
                                    probe(sn, budgetMillis)
                                }
                                // Stored before decoding, so a response that fails to decode or to
                                // confirm still appears in the failure log.
                                observed[sn] = response.toString()
                                requireCurrent()
                                val confirmation = MasterSwitchConfirmation.decode(
                                    response,
                                    expected.shopId
                                )
                                // The reply must come from the probed device itself and report
                                // exactly the expected fence; any other reply falls through to a
                                // retry.
                                if (
                                    confirmation.deviceSn == sn &&
                                    confirmation.master == expected
                                ) {
                                    pending.remove(sn)
                                    memberFailures.remove(sn)
                                    return@async
                                }
                            } catch (e: Exception) {
                                /*
                                 * 已取消或已作废时直接抛出，不记入成员失败表；
                                 * 其余错误记录后按同一 deadline 重试。
                                 */
                                currentCoroutineContext().ensureActive()
                                requireCurrent()
                                // A probe that overruns its own budget also lands here; because
                                // the outer job is still active, the overrun is recorded as this
                                // peer's failure and retried.
                                memberFailures[sn] = e
                            } finally {
                                // If the job was cancelled, the peer stays in inFlight, so the log
                                // shows which probes were still running when the wait ended.
                                if (currentCoroutineContext()[Job]?.isActive == true) {
                                    inFlight.remove(sn)
                                }
                            }
                            delay(retryDelayMillis)
                        }
                    }
                }.awaitAll()
            }

            // Reached only after every peer has confirmed; it then polls the local fence like
            // awaitLocalMasterSwitch, but at retryDelayMillis.
            while (true) {
                requireCurrent()
                localFence = readLocalFence()
                if (localFence == expected) {
                    /*
                     * 所有成员响应返回后仍要再次观察作用域取消和本机 Fence。
                     */
                    currentCoroutineContext().ensureActive()
                    requireCurrent()
                    return@withTimeoutOrNull true
                }
                if (localFence?.epoch?.let { it > expected.epoch } == true) {
                    throw IllegalStateException(
                        "MASTER_SWITCH_SUPERSEDED expected=$expected current=$localFence"
                    )
                }
                delay(retryDelayMillis)
            }
        }
        // This exception is thrown inside the try, so the catch below logs it like any other
        // failure.
        if (completed != true) {
            throw SocketTimeoutException(
                "MASTER_SWITCH_CONFIRMATION_TIMEOUT expected=$expected current=$localFence"
            )
        }
    } catch (timeout: Exception) {
        // Any exception, including cancellation or a requireCurrent failure, is logged together
        // with the shared state and then rethrown unchanged.
        val elapsedMillis = SystemClock.elapsedRealtime() - startedAt
        CoreLogger.e(
            "DeviceMasterSwitch",
            "切主确认未完成 expected=$expected pending=$pending inFlight=$inFlight " +
                "observed=$observed local=$localFence elapsedMs=$elapsedMillis",
            timeout
        )
        // Confirmed peers were removed from this map, so only unconfirmed peers with at least one
        // recorded error are logged.
        memberFailures.forEach { (deviceSn, cause) ->
            CoreLogger.e(
                "DeviceMasterSwitch",
                "切主成员确认失败 expected=$expected peer=$deviceSn response=${observed[deviceSn]}",
                cause
            )
        }
        throw timeout
    }
}
