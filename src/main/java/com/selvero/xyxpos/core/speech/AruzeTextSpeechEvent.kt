package com.selvero.xyxpos.core.speech

// ==================== 纯文本播报 ====================
data class AruzeTextSpeechEvent(
    val text: String
) : AruzeSpeechEvent
