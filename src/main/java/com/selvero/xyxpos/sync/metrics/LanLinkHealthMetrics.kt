/*
 * Collects LAN link health data into per-device JSON-lines files. The record methods feed numbers
 * into an accumulator and, for failures, receipts and rejections, also build one-off EVENT rows.
 * Every row reaches disk through appendAsyncRows on the single daemon writer thread, which also
 * drains the accumulator into WINDOW rows every five minutes once initialize has run. Rows go by
 * local device SN to a file inside the diagnostics directory; rows with a blank SN, or rows
 * arriving before initialize sets the directory, stay buffered in memory until a later write can
 * place them. Recording errors are logged, not thrown to callers.
 */
package com.selvero.xyxpos.sync.metrics

import android.content.Context
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object LanLinkHealthMetrics {

    private const val TAG = "LanLinkHealthMetrics"
    private const val WINDOW_MINUTES = 5L

    private val accumulator = LanLinkMetricAccumulator()
    /**
     * Every appendAsyncRows call is submitted to this one thread, either directly or through the
     * scheduled flush, so filesBySn and both pending buffers are only touched here. The thread is
     * a daemon, so it does not keep the process alive.
     */
    private val writer = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "lan-health-writer").apply { isDaemon = true }
    }
    /**
     * Writes an SN_CHANGED row into the new SN's file, so the switch is recorded where that
     * device's later rows go.
     */
    private val deviceSnChangedListener = object : DeviceIdentifierUtils.DeviceSnChangedListener {
        override fun onDeviceSnChanged(oldSn: String, newSn: String) {
            writer.execute {
                val time = System.currentTimeMillis()
                appendAsyncRows(
                    newSn,
                    listOf(
                        JSONObject().apply {
                            put("type", "SN_CHANGED")
                            put("timeMillis", time)
                            put("time", lanMetricLocalTime(time))
                            put("oldSn", oldSn)
                            put("localSn", newSn)
                        }.toJSONString()
                    )
                )
            }
        }
    }

    /**
     * This is set once by initialize. Until then, fileForSn returns null and rows stay pending.
     */
    @Volatile
    private var diagnosticsDirectory: File? = null

    /**
     * Holds the most recently created file, which path() reports. It is null until the first file
     * is created.
     */
    @Volatile
    private var metricFile: LanLinkMetricFile? = null
    /**
     * Entries are never removed here, so each SN keeps a single LanLinkMetricFile instance for the
     * rest of the process.
     */
    private val filesBySn = mutableMapOf<String, LanLinkMetricFile>()
    /**
     * Holds rows per SN that are not yet on disk because no directory was set or the last append
     * threw.
     */
    private val pendingRowsBySn = mutableMapOf<String, MutableList<String>>()
    // 设备 SN 未知时暂存的行，拿到 SN 后随首次写入一并落盘
    private val pendingRowsWithoutSn = mutableListOf<String>()

    fun path(): String? = metricFile?.path()

    @Synchronized
    fun initialize(context: Context) {
        // The early return keeps the SN listener from being registered twice and the flush from
        // being scheduled twice.
        if (diagnosticsDirectory != null) return
        // Falls back to internal storage when getExternalFilesDir returns null.
        diagnosticsDirectory = context.getExternalFilesDir("diagnostics")
            ?: File(context.filesDir, "diagnostics")
        DeviceIdentifierUtils.addDeviceSnChangedListener(deviceSnChangedListener)
        // The SN is read on the caller's thread. If it is blank, SESSION_START waits in
        // pendingRowsWithoutSn.
        val currentSn = DeviceIdentifierUtils.getDeviceSn(context)
        writer.execute {
            val time = System.currentTimeMillis()
            appendAsyncRows(
                currentSn,
                listOf(
                    JSONObject().apply {
                        put("type", "SESSION_START")
                        put("timeMillis", time)
                        put("time", lanMetricLocalTime(time))
                        put("localSn", currentSn)
                    }.toJSONString()
                )
            )
        }
        // The first flush runs five minutes after initialize and then every five minutes, on the
        // writer thread.
        writer.scheduleAtFixedRate(::flushWindow, WINDOW_MINUTES, WINDOW_MINUTES, TimeUnit.MINUTES)
    }

    fun recordConnect(
        shopId: Long,
        localSn: String,
        address: String,
        port: Int,
        durationMillis: Long,
        attempt: Int,
        failure: Throwable?
    ) = safelyRecord {
        // Attempt 1 is the first try, so only attempts of 2 or more count as retries. The result
        // is the exception class name, e.g. java.net.SocketTimeoutException, or CONNECTED.
        accumulator.record(
            LanLinkMetricKey(
                kind = "CONNECT",
                shopId = shopId,
                localSn = localSn,
                peerSn = "",
                address = address
            ),
            durationMillis = durationMillis,
            failed = failure != null,
            retryAttempt = attempt > 1,
            result = failure?.javaClass?.name ?: "CONNECTED"
        )
        // Failures also get an EVENT row carrying the stack trace, which the window counts do not
        // keep.
        if (failure != null) {
            recordFailure(
                kind = "CONNECT_FAILED",
                shopId = shopId,
                localSn = localSn,
                peerSn = "",
                address = address,
                detail = "port=$port attempt=$attempt durationMillis=$durationMillis\n${failure.stackTraceToString()}"
            )
        }
    }

    fun recordSend(
        shopId: Long,
        localSn: String,
        peerSn: String,
        address: String,
        durationMillis: Long,
        success: Boolean,
        frameCount: Int,
        failureReason: String
    ) = safelyRecord {
        // failureReason is only used when success is false; on success the result is SENT.
        accumulator.record(
            LanLinkMetricKey("SEND", shopId, localSn, peerSn, address),
            durationMillis = durationMillis,
            failed = !success,
            result = if (success) "SENT" else failureReason
        )
        if (!success) {
            recordFailure(
                kind = "SEND_FAILED",
                shopId = shopId,
                localSn = localSn,
                peerSn = peerSn,
                address = address,
                detail = "reason=$failureReason frames=$frameCount durationMillis=$durationMillis"
            )
        }
    }

    fun recordTransportFailure(
        shopId: Long,
        localSn: String,
        address: String,
        port: Int,
        timeoutMillis: Long,
        sentFrames: Int,
        failure: Throwable
    ) = safelyRecord {
        // This records only an event and no accumulator entry, so these failures never show up in
        // WINDOW rows.
        recordFailure(
            kind = "TCP_SEND_FAILED",
            shopId = shopId,
            localSn = localSn,
            peerSn = "",
            address = address,
            detail = "port=$port timeoutMillis=$timeoutMillis sentFrames=$sentFrames\n${failure.stackTraceToString()}"
        )
    }

    fun recordReceipt(
        shopId: Long,
        localSn: String,
        peerSn: String,
        taskId: String,
        durationMillis: Long,
        result: String
    ) = safelyRecord {
        // Any result other than exactly SUCCESS counts as a failure. Unlike connect and send, an
        // event row is written for every receipt, whether it succeeded or not.
        accumulator.record(
            LanLinkMetricKey("FORMAL_RECEIPT", shopId, localSn, peerSn, ""),
            durationMillis = durationMillis,
            failed = result != "SUCCESS",
            result = result
        )
        enqueueEvent(
            kind = "FORMAL_RECEIPT",
            shopId = shopId,
            localSn = localSn,
            peerSn = peerSn,
            address = "",
            result = result,
            detail = "taskId=$taskId durationMillis=$durationMillis"
        )
    }

    fun recordReceiveQueue(
        shopId: Long,
        localSn: String,
        address: String,
        depth: Int,
        activeReceivers: Int,
        rejected: Boolean
    ) = safelyRecord {
        // No duration is passed here. Depth and active receivers feed the queue maxima in WINDOW
        // rows, and a rejection counts as a failure.
        accumulator.record(
            LanLinkMetricKey("RECEIVE_QUEUE", shopId, localSn, "", address),
            failed = rejected,
            queueDepth = depth,
            activeReceivers = activeReceivers,
            queueRejected = rejected,
            result = if (rejected) "REJECTED" else "ACCEPTED"
        )
        if (rejected) {
            enqueueEvent(
                kind = "RECEIVE_REJECTED",
                shopId = shopId,
                localSn = localSn,
                peerSn = "",
                address = address,
                result = "REJECTED",
                detail = "depth=$depth activeReceivers=$activeReceivers"
            )
        }
    }

    private fun flushWindow() {
        // Grouping by localSn sends each device's snapshots to its own file in one append.
        // Snapshots with a blank SN land in the no-SN buffer.
        accumulator.drain().groupBy { it.key.localSn }.forEach { (sn, snapshots) ->
            appendAsyncRows(sn, snapshots.map(LanLinkMetricSnapshot::toJsonLine))
        }
    }

    private fun recordFailure(
        kind: String,
        shopId: Long,
        localSn: String,
        peerSn: String,
        address: String,
        detail: String
    ) {
        enqueueEvent(
            kind = kind,
            shopId = shopId,
            localSn = localSn,
            peerSn = peerSn,
            address = address,
            result = "FAILED",
            detail = detail
        )
    }

    private fun enqueueEvent(
        kind: String,
        shopId: Long,
        localSn: String,
        peerSn: String,
        address: String,
        result: String,
        detail: String
    ) {
        // The timestamp is taken on the calling thread, so the row shows when the event happened
        // rather than when the writer reached it.
        val createdAtMillis = System.currentTimeMillis()
        writer.execute {
            appendAsyncRows(
                localSn,
                listOf(
                    JSONObject().apply {
                        put("type", "EVENT")
                        put("timeMillis", createdAtMillis)
                        put("time", lanMetricLocalTime(createdAtMillis))
                        put("kind", kind)
                        put("shopId", shopId)
                        put("localSn", localSn)
                        put("peerSn", peerSn)
                        put("address", address)
                        put("result", result)
                        put("detail", detail)
                    }.toJSONString()
                )
            )
        }
    }

    private fun appendAsyncRows(localSn: String, rows: List<String>) {
        // Empty batches return before touching the buffers or creating a file.
        if (rows.isEmpty()) return
        // lanMetricFileName rejects a blank SN, so such rows are only kept and logged.
        if (localSn.isBlank()) {
            pendingRowsWithoutSn += rows
            CoreLogger.e(TAG, "LAN 指标缺少设备 SN，等待设备号后写入 rows=${rows.joinToString("\n")}")
            return
        }
        val pending = pendingRowsBySn.getOrPut(localSn) { mutableListOf() }
        // Rows buffered without an SN go to whichever SN writes next, ahead of that SN's new rows.
        pending += pendingRowsWithoutSn
        pendingRowsWithoutSn.clear()
        pending += rows
        // pending is cleared only after append returns. If the directory is unset or append
        // throws, the rows stay and are retried ahead of the next batch for this SN.
        try {
            fileForSn(localSn)?.let {
                it.append(pending)
                pending.clear()
            }
        } catch (e: Exception) {
            CoreLogger.e(TAG, "LAN 指标写入失败 sn=$localSn file=${filesBySn[localSn]?.path()} rows=${pending.size}", e)
        }
    }

    private fun fileForSn(localSn: String): LanLinkMetricFile? {
        // Creates the file lazily per SN. It returns null before initialize, which leaves the
        // caller's rows pending.
        filesBySn[localSn]?.let { return it }
        val directory = diagnosticsDirectory ?: return null
        return LanLinkMetricFile(File(directory, lanMetricFileName(localSn))).also {
            filesBySn[localSn] = it
            metricFile = it
        }
    }

    /**
     * Catches only exceptions raised on the caller's thread. File writes run later on the writer
     * thread and are handled inside appendAsyncRows.
     */
    private inline fun safelyRecord(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            CoreLogger.e(TAG, "LAN 指标采集失败 file=${path()}", e)
        }
    }
}
