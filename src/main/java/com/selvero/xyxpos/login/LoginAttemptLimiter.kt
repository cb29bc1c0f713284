/*
 * Tracks failed logins per staff ID in the shared preferences named by PREFERENCE_NAME, storing a
 * failure count and a lock expiry time. recordFailure counts failures and, on the fifth, resets
 * the count and sets a lock 30 seconds ahead; remainingLockMillis reports time left and clears
 * expired entries; recordSuccess clears both keys.
 */
package com.selvero.xyxpos.login

import android.content.Context

import com.selvero.xyxpos.core.preference.CorePreferenceStorage

/**
 * 本地登录失败限速器。
 *
 * 同一员工连续失败达到上限后，锁定一段时间。
 */
object LoginAttemptLimiter {
    private const val PREFERENCE_NAME = "login_attempt_limiter"
    private const val MAX_FAILURES = 5
    private const val LOCK_DURATION_MILLIS = 30_000L

    fun remainingLockMillis(context: Context, staffId: Long, nowMillis: Long = System.currentTimeMillis()): Long {
        // Non-positive IDs are never tracked and always report no lock.
        if (staffId <= 0L) return 0L
        val preferences = CorePreferenceStorage.preferences(context, PREFERENCE_NAME)
        val lockedUntil = preferences.getLong(lockKey(staffId), 0L)
        // An expired lock clears both keys so counting restarts; a stored 0 means no lock was set,
        // so nothing is written.
        if (lockedUntil <= nowMillis) {
            if (lockedUntil > 0L) {
                preferences.edit()
                    .remove(lockKey(staffId))
                    .remove(failureKey(staffId))
                    .apply()
            }
            return 0L
        }
        return lockedUntil - nowMillis
    }

    fun recordFailure(context: Context, staffId: Long, nowMillis: Long = System.currentTimeMillis()): Long {
        if (staffId <= 0L) return 0L
        val preferences = CorePreferenceStorage.preferences(context, PREFERENCE_NAME)
        val nextFailureCount = preferences.getInt(failureKey(staffId), 0) + 1
        // Failures one to four only store the count; the fifth makes nextFailureCount 5 and locks.
        if (nextFailureCount < MAX_FAILURES) {
            preferences.edit().putInt(failureKey(staffId), nextFailureCount).apply()
            return 0L
        }
        // For example, nowMillis 1_000 gives lockedUntil 31_000, and the count resets to 0.
        val lockedUntil = nowMillis + LOCK_DURATION_MILLIS
        preferences.edit()
            .putInt(failureKey(staffId), 0)
            .putLong(lockKey(staffId), lockedUntil)
            .apply()
        return LOCK_DURATION_MILLIS
    }

    fun recordSuccess(context: Context, staffId: Long) {
        if (staffId <= 0L) return
        CorePreferenceStorage.preferences(context, PREFERENCE_NAME).edit()
            .remove(failureKey(staffId))
            .remove(lockKey(staffId))
            .apply()
    }

    private fun failureKey(staffId: Long): String = "failure_${staffId}"

    private fun lockKey(staffId: Long): String = "lock_until_${staffId}"
}
