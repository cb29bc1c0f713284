/*
 * Lets each key begin at most five attempts, guarded by the instance lock. Each attempt adds its
 * target strings to the key's set, so restart can forget every key that touched one target, or
 * clear all keys.
 */
package com.selvero.xyxpos.sync.core

class TransientSyncRetryWindow {
    private val attempts = mutableMapOf<String, Attempt>()

    @Synchronized
    fun tryBegin(key: String, targets: Set<String> = emptySet()): Boolean {
        val attempt = attempts[key]
        // With counts 0 through 4 the call succeeds and increments; at 5 it returns false and
        // leaves the entry unchanged.
        if ((attempt?.count ?: 0) >= 5) return false
        attempts[key] = Attempt(
            count = (attempt?.count ?: 0) + 1,
            targets = (attempt?.targets ?: emptySet()) + targets
        )
        return true
    }

    @Synchronized
    fun isLastAttempt(key: String): Boolean {
        return attempts[key]?.count == 5
    }

    @Synchronized
    fun isExhausted(key: String): Boolean {
        return (attempts[key]?.count ?: 0) >= 5
    }

    @Synchronized
    fun complete(key: String) {
        attempts.remove(key)
    }

    @Synchronized
    fun restart(peerSn: String? = null) {
        if (peerSn == null) {
            attempts.clear()
        } else {
            attempts.entries.removeAll { it.value.targets.contains(peerSn) }
        }
    }

    private data class Attempt(val count: Int, val targets: Set<String>)
}
