/*
 * Speaks content through system TTS in the given language, passing a check that the request's
 * current text still equals content.
 */
package com.selvero.xyxpos.core.speech

import android.content.Context
import com.selvero.xyxpos.core.language.AppLanguage

/** 播放系统语音，并确认文本仍是最新语音请求。 */
internal suspend fun AruzeSpeechManager.speakWithSystemTts(
    context: Context,
    content: String,
    language: AppLanguage,
    request: AruzeSpeechManager.SpeechRequest,
    text: String
): Boolean = systemTts.speak(context, content, language) {
    currentText(request, text, context) == content
}
