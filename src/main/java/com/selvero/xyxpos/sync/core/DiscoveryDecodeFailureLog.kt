/*
 * Turns undecodable discovery packets into log lines. It fingerprints each body and stack trace
 * pair and lets a rate limiter keyed by source and fingerprint decide whether a line is written
 * within each five-minute window.
 */
package com.selvero.xyxpos.sync.core

import java.io.PrintWriter
import java.io.StringWriter
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/** Rate-limits decode failure logs per source and distinct body/trace within a five-minute window. */
internal class DiscoveryDecodeFailureLog(
    private val log: (String) -> Unit,
    clock: () -> Long = { System.nanoTime() / 1_000_000L }
) {
    private val limiter = SyncLogRateLimiter(5 * 60 * 1_000L, clock)

    @OptIn(ExperimentalStdlibApi::class)
    @Throws(NoSuchAlgorithmException::class)
    fun rejected(source: String, port: Int, body: String, failure: Throwable) {
        val trace = StringWriter().also { failure.printStackTrace(PrintWriter(it)) }.toString()
        // The NUL separator keeps body and trace apart in the hash input, so each distinct pair
        // gets its own hex fingerprint and limiter key.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest((body + "\u0000" + trace).toByteArray(Charsets.UTF_8))
            .toHexString()
        // A null permit ends the call with nothing logged.
        val permit = limiter.record("$source:$digest") ?: return
        log(
            "discovery_drop reason=decode_failed packetFrom=$source:$port " +
                "repeatedPackets=${permit.suppressedCount} logWindowMs=${5 * 60 * 1_000L} " +
                "body=$body\n$trace"
        )
    }
}
