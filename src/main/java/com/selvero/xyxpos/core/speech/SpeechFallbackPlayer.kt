/*
 * Speaks a text with the cloud engine first when attemptCloud is set, and otherwise or on failure
 * with the system offline engine. The caller passes both engines as suspend lambdas that report
 * success. isCurrent is checked before each step, so a stale text is never spoken. Errors other
 * than cancellation are logged and count as false.
 */
package com.selvero.xyxpos.core.speech

import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

internal object SpeechFallbackPlayer {
    suspend fun play(
        text: String,
        attemptCloud: Boolean,
        isCurrent: () -> Boolean,
        cloud: suspend () -> Boolean,
        offline: suspend () -> Boolean,
    ): Boolean{
        //稍微检查一下避免播放过期文本
        if (!isCurrent()) return false
        //只有在attemptCloud为true时才尝试云端播放
        if (attemptCloud && attempt(AZURE_ENGINE, text, cloud)) return true
        //再次稍微检查一下避免播放过期文本
        if (!isCurrent()) return false
        //云端未尝试或播放失败时，都尝试离线播放
        CoreLogger.i("AruzeSpeech", "speech using system offline fallback attemptCloud=$attemptCloud text=$text")
        return attempt(SYSTEM_OFFLINE_ENGINE, text, offline)
    }

    private suspend fun attempt(
        engine: String,
        text:String,
        speak: suspend () -> Boolean,
    ): Boolean{
        return try {
            speak()
        } catch(e: CancellationException){
            // Cancellation is rethrown, not logged, so a cancelled coroutine stops instead of
            // falling through to the offline engine.
            throw e
        } catch(e:Throwable){
            CoreLogger.e("AruzeSpeech", "speech playback failed engine=$engine text=$text", e)
            false
        }
    }

    private const val AZURE_ENGINE = "azure"

    private const val SYSTEM_OFFLINE_ENGINE = "system-offline"


}
