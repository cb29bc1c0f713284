package com.selvero.xyxpos.core.speech

import android.content.Context

/** 播放在线语音，并确认文本仍是最新语音请求。 */
internal fun AruzeSpeechManager.speakAzureForRequest(
    content: String,
    request: AruzeSpeechManager.SpeechRequest,
    text: String,
    context: Context
): Boolean = speakAzure(content, request.screenLanguage) { currentText(request, text, context) == content }
