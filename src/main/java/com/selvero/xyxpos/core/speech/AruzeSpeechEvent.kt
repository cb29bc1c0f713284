package com.selvero.xyxpos.core.speech

/**
 * 业务事件模型
 */
sealed interface AruzeSpeechEvent
