/*
 * Formats LAN health data for the metrics files: WINDOW JSON rows from accumulator snapshots, the
 * per-SN file name, and the local timestamp text used by every row type.
 */
@file:JvmName("LanLinkHealthMetricsKt")

package com.selvero.xyxpos.sync.metrics

import com.alibaba.fastjson.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun LanLinkMetricSnapshot.toJsonLine(): String = JSONObject().apply {
    put("type", "WINDOW")
    put("fromMillis", startedAtMillis)
    put("toMillis", endedAtMillis)
    put("fromTime", lanMetricLocalTime(startedAtMillis))
    put("toTime", lanMetricLocalTime(endedAtMillis))
    put("kind", key.kind)
    put("shopId", key.shopId)
    put("localSn", key.localSn)
    put("peerSn", key.peerSn)
    put("address", key.address)
    put("samples", samples)
    put("failures", failures)
    // Zero samples give 0 instead of dividing by zero; 3 failures in 8 samples give 37.5.
    put("failureRatePercent", if (samples == 0L) 0.0 else failures * 100.0 / samples)
    // This is integer division, so 1000 ms over 3 samples gives 333.
    put("avgDurationMillis", if (samples == 0L) 0L else durationTotalMillis / samples)
    put("maxDurationMillis", durationMaxMillis)
    put("retryAttempts", retryAttempts)
    put("queueMaxDepth", queueMaxDepth)
    put("queueMaxActive", queueMaxActive)
    put("queueRejected", queueRejected)
    put("lastResult", lastResult)
}.toJSONString()

fun lanMetricFileName(sn: String): String {
    // A blank SN throws IllegalArgumentException, which is why callers buffer blank-SN rows
    // instead of calling this.
    require(sn.isNotBlank()) { "LAN 指标文件必须有设备 SN" }
    // 文件名安全字符原样保留，其余按 UTF-8 字节做百分号编码
    val encoded = buildString {
        sn.toByteArray(Charsets.UTF_8).forEach { value ->
            val unsigned = value.toInt() and 0xFF
            // Because '%' itself is encoded, distinct SNs map to distinct names; for example, "A
            // B" becomes "A%20B".
            if (unsigned in '0'.code..'9'.code || unsigned in 'A'.code..'Z'.code ||
                unsigned in 'a'.code..'z'.code || unsigned == '-'.code ||
                unsigned == '.'.code || unsigned == '_'.code
            ) {
                append(unsigned.toChar())
            } else {
                append('%')
                // unsigned lies in 0..255, so the high and low nibbles give exactly two uppercase
                // hex digits.
                append(Character.forDigit(unsigned ushr 4, 16).uppercaseChar())
                append(Character.forDigit(unsigned and 0x0F, 16).uppercaseChar())
            }
        }
    }
    return "lan-health_$encoded.jsonl"
}

/**
 * Each call builds its own formatter, so no SimpleDateFormat instance is shared between threads.
 * The default time zone applies, and Locale.ROOT keeps the output format independent of device
 * locale.
 */
internal fun lanMetricLocalTime(timeMillis: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(Date(timeMillis))
