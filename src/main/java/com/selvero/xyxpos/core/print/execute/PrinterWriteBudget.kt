package com.selvero.xyxpos.core.print.execute

import android.os.SystemClock

/**
 * Budget is tied to the serial line rate: three 10-bit character times per byte plus a fixed
 * 30-second reserve, capped at five minutes.
 */
internal fun printerWriteBudgetMillis(
    bytes: Int,
    baudRate: Int = 115_200
): Long {
    val safeBaud = baudRate.coerceAtLeast(1)
    val transferMillis = (bytes.toLong() * 10_000L / safeBaud) * 3L
    return (30_000L + transferMillis).coerceAtMost(300_000L)
}

internal fun writeUsbPrinterPayload(
    bytes: ByteArray,
    packetSize: Int,
    deadline: PrinterWriteDeadline,
    transfer: (offset: Int, length: Int, timeoutMillis: Int) -> Int,
    retry: (offset: Int, length: Int, attempt: Int) -> Unit,
    pause: (millis: Long) -> Unit = { SystemClock.sleep(it) }
) {
    var offset = 0
    while (offset < bytes.size) {
        // Fails fast when the deadline has passed or the thread was interrupted.
        deadline.remainingMillis()
        val packetSizeLimit = packetSize.coerceAtLeast(64)
        val length = minOf(packetSizeLimit, bytes.size - offset)
        var written = -1
        var attempt = 0
        while (written <= 0 && attempt < 3) {
            attempt++
            written = transfer(
                offset,
                length,
                minOf(2000, deadline.remainingMillis())
            )
            if (written <= 0 && attempt < 3) {
                retry(offset, length, attempt)
                pause(minOf(120L, deadline.remainingMillis().toLong()))
            }
        }

        check(written in 1..length) {
            "USB printer write failed offset=$offset/${bytes.size} count=$length result=$written attempts=$attempt"
        }
        offset += written
    }
}
