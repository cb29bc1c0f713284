package com.selvero.xyxpos.core.network

import android.content.Context
import android.os.SystemClock
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.preference.CoreSecretStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * When the device token should be renewed, ahead of its expiry.
 */
data class CoreAccessTokenRenewal(
    val accessToken: String,
    val refreshAtElapsedMillis: Long,
)

/**
 * The device's backend access token. A token is confirmed in memory first; each confirmation or
 * clearing gets a new revision, and only the latest revision may be written to secret storage, so
 * a late write never brings back an older token.
 */
object CoreAccessTokenStore {
    private const val TAG = "CoreAccessToken"
    private const val STORAGE_KEY = "core_access_token"
    private const val FIELD_TOKEN = "token"
    private const val FIELD_EXPIRES_AT = "expiresAtMillis"

    /** Renewal starts when this share of the lifetime has passed. */
    private const val RENEW_AT_LIFETIME_PERCENT = 80L

    private class Record(val token: String, val expiresAtWallMillis: Long?)

    private val _accessTokenState = MutableStateFlow<String?>(null)
    val accessTokenState: StateFlow<String?> = _accessTokenState.asStateFlow()

    private val _renewalState = MutableStateFlow<CoreAccessTokenRenewal?>(null)
    val renewalState: StateFlow<CoreAccessTokenRenewal?> = _renewalState.asStateFlow()

    private val persistScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler(TAG))

    private var revision = 0L
    private var record: Record? = null
    @Volatile
    private var loaded = false

    /** The current token; on first use the stored one is loaded, unless it has expired. */
    fun getAccessToken(context: Context): String? {
        ensureLoaded(context)
        return _accessTokenState.value
    }

    /**
     * Makes [accessToken] the current token. Its lifetime counts from the moment the request that
     * returned it was started ([requestStartedAtElapsedRealtime], elapsedRealtime).
     */
    fun confirmOAuthAccessToken(
        accessToken: String,
        expiresInSeconds: Long?,
        requestStartedAtElapsedRealtime: Long,
    ): CoreAccessTokenConfirmation {
        require(accessToken.isNotBlank()) { "access token is blank" }
        val lifetimeMillis = expiresInSeconds?.takeIf { it > 0L }?.times(1000L)
        val sinceRequestMillis = (SystemClock.elapsedRealtime() - requestStartedAtElapsedRealtime).coerceAtLeast(0L)
        return synchronized(this) {
            revision += 1
            loaded = true
            record = Record(
                token = accessToken,
                expiresAtWallMillis = lifetimeMillis?.let { System.currentTimeMillis() - sinceRequestMillis + it },
            )
            _accessTokenState.value = accessToken
            _renewalState.value = lifetimeMillis?.let {
                CoreAccessTokenRenewal(accessToken, requestStartedAtElapsedRealtime + it * RENEW_AT_LIFETIME_PERCENT / 100L)
            }
            CoreAccessTokenConfirmation(accessToken, revision)
        }
    }

    /** Drops the current token; the returned confirmation persists the removal. */
    fun clearAccessToken(): CoreAccessTokenConfirmation = synchronized(this) {
        revision += 1
        loaded = true
        record = null
        _accessTokenState.value = null
        _renewalState.value = null
        CoreAccessTokenConfirmation("", revision)
    }

    /**
     * Writes the confirmed state to storage, synchronously. [beforeApply] runs first and may abort
     * the write by throwing. False when a newer confirmation exists or the write failed.
     */
    fun persistConfirmedAccessToken(
        context: Context,
        confirmation: CoreAccessTokenConfirmation,
        beforeApply: () -> Unit = {},
    ): Boolean = synchronized(this) {
        beforeApply()
        if (confirmation.revision != revision) {
            CoreLogger.w(TAG, "stale token confirmation not persisted revision=${confirmation.revision} current=$revision")
            return false
        }
        val current = record
        if (confirmation.tokenValue.isEmpty() || current == null) {
            CoreSecretStorage.remove(context, STORAGE_KEY)
        } else {
            CoreSecretStorage.putString(
                context,
                STORAGE_KEY,
                JSONObject()
                    .fluentPut(FIELD_TOKEN, current.token)
                    .fluentPut(FIELD_EXPIRES_AT, current.expiresAtWallMillis)
                    .toJSONString(),
            )
        }
    }

    /** [persistConfirmedAccessToken] on a background thread; a failure is logged with [reason]. */
    fun persistInBackground(
        context: Context,
        confirmation: CoreAccessTokenConfirmation,
        reason: String,
        beforeApply: () -> Unit = {},
    ): Job {
        val appContext = context.applicationContext
        return persistScope.launch {
            try {
                if (!persistConfirmedAccessToken(appContext, confirmation, beforeApply)) {
                    CoreLogger.w(TAG, "token not persisted reason=$reason")
                }
            } catch (error: Exception) {
                if (error is java.util.concurrent.CancellationException) throw error
                CoreLogger.e(TAG, "token persist failed reason=$reason", error)
            }
        }
    }

    /** Removes a stored token that cannot be read or has expired. */
    suspend fun sanitizeInvalidStoredToken(context: Context) = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        synchronized(this@CoreAccessTokenStore) {
            if (readStored(appContext) == null) {
                CoreSecretStorage.remove(appContext, STORAGE_KEY)
            }
        }
    }

    private fun ensureLoaded(context: Context) {
        if (loaded) return
        val appContext = context.applicationContext
        synchronized(this) {
            if (loaded) return
            loaded = true
            val stored = readStored(appContext) ?: return
            record = stored
            _accessTokenState.value = stored.token
            _renewalState.value = stored.expiresAtWallMillis?.let { expiresAt ->
                val remaining = expiresAt - System.currentTimeMillis()
                CoreAccessTokenRenewal(
                    stored.token,
                    SystemClock.elapsedRealtime() + remaining * RENEW_AT_LIFETIME_PERCENT / 100L,
                )
            }
        }
    }

    /** The stored token when it can be read and has not expired. */
    private fun readStored(context: Context): Record? = try {
        CoreSecretStorage.getString(context, STORAGE_KEY)
            ?.let { JSONObject.parseObject(it) }
            ?.let { Record(it.getString(FIELD_TOKEN).orEmpty(), it.getLong(FIELD_EXPIRES_AT)) }
            ?.takeIf { it.token.isNotBlank() && (it.expiresAtWallMillis ?: Long.MAX_VALUE) > System.currentTimeMillis() }
    } catch (error: Exception) {
        CoreLogger.w(TAG, "stored token unreadable", error)
        null
    }
}
