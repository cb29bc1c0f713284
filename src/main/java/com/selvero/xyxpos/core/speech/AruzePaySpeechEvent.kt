package com.selvero.xyxpos.core.speech

// ==================== 支付事件 ====================
data class AruzePaySpeechEvent(
    val event: AruzeSpeechPayEvent,
    val payType: String,
    val orderId: Long? = null,
    val tableName: String = "",
    val payAmountText: String = ""
) : AruzeSpeechEvent
