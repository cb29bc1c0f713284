/*
 * Speaks text through one shared Android TextToSpeech session, one call at a time, and returns
 * true only when every chunk finished playing. speak takes the playback mutex and gets or creates
 * the session through obtain. It then waits for engine init, picks a voice through
 * SystemTtsVoicePolicy, and enqueues chunks one by one, waiting for the progress listener to
 * complete each chunk's deferred in the session's pending map. stop and release bump a shared
 * generation counter, so any in-flight call that captured the old value gives up. obtain, discard
 * and release change the session field under a lock, and they shut down any engine that is not, or
 * is no longer, the current session.
 */
package com.selvero.xyxpos.core.speech

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Android 系统 TTS 播放器，播放经互斥锁串行执行，只使用离线语音。
 */
internal class SystemTtsSpeechPlayer {
    /**
     * The init callback completes ready with the engine status. pending maps utterance ids to
     * deferreds that the listener completes with true on done and with false on error or stop.
     */
    private class Session(val engine: TextToSpeech, val ready: CompletableDeferred<Int>) {
        val pending = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()
    }

    /**
     * obtain checks the generation and installs the session under this lock, and release bumps the
     * generation and clears the session under it. An engine created after a release is therefore
     * shut down instead of stored.
     */
    private val lock = Any()
    private val playback = Mutex()
    private val generation = AtomicLong()
    @Volatile private var session: Session? = null

    suspend fun speak(
        context: Context,
        text: String,
        language: AppLanguage,
        isCurrent: () -> Boolean,
    ): Boolean = withContext(Dispatchers.IO) {
        playback.withLock {
            val epoch = generation.get()
            // This stays true only while no stop or release has happened since this call took the
            // mutex and the caller still reports itself current.
            fun valid() = epoch == generation.get() && isCurrent()

            // Reports whether the engine offers embedded synthesis for the locale.
            fun embedded(engine: TextToSpeech, target: Locale): Boolean {
                return engine.getFeatures(target).orEmpty().contains("embeddedTts")
            }
            if (!valid()) return@withContext false

            // null means a stop or release happened while the engine was being created.
            val tts = obtain(context, epoch) ?: return@withContext false
            try {
                // A timeout gives null. stop also completes a still-pending ready with ERROR, and
                // either case discards the engine so the next call builds a fresh one.
                val status = withTimeoutOrNull(INIT_TIMEOUT_MILLIS) { tts.ready.await() }
                if (status != TextToSpeech.SUCCESS) {
                    CoreLogger.w(
                        TAG,
                        "system tts initialization failed status=$status language=$language text=$text",
                    )
                    discard(tts)
                    return@withContext false
                }
                if (!valid()) return@withContext false
                val locale = SystemTtsVoicePolicy.locale(language)
                val engine = tts.engine
                val availableVoices = engine.voices.orEmpty()
                val selectedVoice = SystemTtsVoicePolicy.select(availableVoices, locale)
                // A missing or rejected voice ends the call with false but keeps the session for
                // reuse.
                val selected = selectedVoice != null && engine.setVoice(selectedVoice) == TextToSpeech.SUCCESS
                if (!selected) {
                    CoreLogger.w(
                        TAG,
                        "system tts offline voice unavailable locale=$locale voices=$availableVoices text=$text",
                    )
                    return@withContext false
                }
                CoreLogger.i(
                    TAG,
                    "system tts selected offline voice=$selectedVoice requestedLocale=$locale text=$text",
                )

                // The result is never more than 256 characters. For example, a platform maximum of
                // 4000 gives 256.
                val limit = minOf(256, TextToSpeech.getMaxSpeechInputLength())
                for (chunk in SystemTtsVoicePolicy.chunks(text, limit)) {
                    currentCoroutineContext().ensureActive()
                    if (!valid()) return@withContext false
                    val utteranceId = UUID.randomUUID().toString()
                    val completion = CompletableDeferred<Boolean>()
                    // The deferred is registered before speak so that a fast onDone callback can
                    // find it.
                    tts.pending[utteranceId] = completion
                    var completed = false
                    try {
                        val params = Bundle().apply { putString(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS, "true") }
                        // QUEUE_FLUSH drops anything still queued. This is harmless here because
                        // the next chunk is enqueued only after this one completed.
                        val enqueue = engine.speak(chunk, TextToSpeech.QUEUE_FLUSH, params, utteranceId)
                        if (enqueue != TextToSpeech.SUCCESS) {
                            CoreLogger.w(
                                TAG,
                                "system tts enqueue failed result=$enqueue utteranceId=$utteranceId locale=$locale text=$chunk",
                            )
                            return@withContext false
                        }
                        // Waiting in 100 ms slices re-checks valid() about ten times a second. The
                        // outer null (after 120 s), an invalidation, or an onError false all leave
                        // completed false.
                        completed = withTimeoutOrNull(PLAYBACK_TIMEOUT_MILLIS) {
                            while (valid()) {
                                withTimeoutOrNull(100L) { completion.await() }?.let { return@withTimeoutOrNull it }
                            }
                            false
                        } == true
                        if (!completed) {
                            CoreLogger.w(
                                TAG,
                                "system tts playback failed or timed out utteranceId=$utteranceId locale=$locale text=$chunk",
                            )
                            return@withContext false
                        }
                    } finally {
                        // The two-argument remove deletes only this chunk's own deferred.
                        tts.pending.remove(utteranceId, completion)
                        // Any unfinished chunk stops the engine, whether from an enqueue failure,
                        // a timeout, invalidation, cancellation or an exception. The session is
                        // discarded only while the call is still valid; after stop or an isCurrent
                        // change it is kept.
                        if (!completed) {
                            engine.stop()
                            if (valid()) {
                                discard(tts)
                            }
                        }
                    }
                }
                CoreLogger.i(TAG, "system tts offline playback completed locale=$locale text=$text")
                true
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                discard(tts)
                throw error
            }
        }
    }

    private fun obtain(context: Context, epoch: Long): Session? {
        // An existing session is returned as is. Otherwise a new engine is built on the
        // application context.
        session?.let { return it }
        val ready = CompletableDeferred<Int>()
        lateinit var tts: TextToSpeech
        tts = TextToSpeech(context.applicationContext) { status -> ready.complete(status) }
        val created = Session(tts, ready)
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Unit

            override fun onDone(utteranceId: String?) {
                if (utteranceId != null) {
                    // Ids with no registered deferred, such as chunks already removed, are
                    // ignored.
                    created.pending[utteranceId]?.complete(true)
                }
            }

            @Deprecated("Framework callback")
            override fun onError(utteranceId: String?) {
                fail(utteranceId, null)
            }

            override fun onError(utteranceId: String?, errorCode: Int) {
                fail(utteranceId, errorCode)
            }

            override fun onStop(utteranceId: String?, interrupted: Boolean) {
                fail(utteranceId, null)
            }

            private fun fail(utteranceId: String?, errorCode: Int?) {
                CoreLogger.w(
                    TAG,
                    "system tts callback failed utteranceId=$utteranceId errorCode=$errorCode",
                )
                utteranceId?.let { created.pending[it]?.complete(false) }
            }
        })
        // The session is installed only if no stop or release happened since speak captured epoch.
        val accepted = synchronized(lock) {
            if (epoch != generation.get()) {
                false
            } else {
                session = created
                true
            }
        }
        if (!accepted) {
            tts.shutdown()
            return null
        }
        return created
    }

    fun stop() {
        // This invalidates in-flight calls and fails the pending init and utterances so their
        // waits wake at once. It neither stops the engine nor clears the session; the waiting
        // call's finally block calls engine.stop.
        generation.incrementAndGet()
        session?.let { active ->
            active.ready.complete(TextToSpeech.ERROR)
            active.pending.values.forEach { it.complete(false) }
        }
    }

    /**
     * Clearing the session and bumping the generation together under the lock stops a concurrent
     * obtain from installing a new session afterwards. Returns early when no session exists.
     */
    fun release() {
        val active = synchronized(lock) {
            generation.incrementAndGet()
            session.also { session = null }
        } ?: return
        active.engine.stop()
        active.pending.values.forEach { it.complete(false) }
        active.engine.shutdown()
    }

    /**
     * The field is cleared only if it still points at expected, so a newer session survives. The
     * expected engine is shut down either way.
     */
    private fun discard(expected: Session) {
        synchronized(lock) {
            if (session === expected) {
                session = null
            }
        }
        expected.engine.shutdown()
    }

    private companion object {
        const val TAG = "AruzeSpeech"
        const val INIT_TIMEOUT_MILLIS = 5_000L
        /**
         * This limit applies to each chunk separately, not to the whole text.
         */
        const val PLAYBACK_TIMEOUT_MILLIS = 120_000L
    }
}
