/*
 * Only while the manager is initialized, and under its lock, this reapplies the context's current
 * language and then starts the playback queue.
 */
package com.selvero.xyxpos.core.speech

import android.content.Context
import com.selvero.xyxpos.core.language.LanguageManager

/** 刷新已运行语音服务的界面语言。 */
internal fun refreshLanguageAfterInit(context: Context) {
    synchronized(AruzeSpeechManager.lock) {
        if (AruzeSpeechManager.initialized) {
            AruzeSpeechManager.updateLanguageNow(LanguageManager.getCurrentLanguage(context))
            AruzeSpeechManager.playbackQueue.start()
        }
    }
}
