package com.selvero.xyxpos.core.speech

// ==================== 下单/上单事件 ====================
data class AruzeOrderSpeechEvent(
    val event: AruzeSpeechOrderEvent,
    val tableName: String = "",
    val orderId: Long? = null
) : AruzeSpeechEvent
