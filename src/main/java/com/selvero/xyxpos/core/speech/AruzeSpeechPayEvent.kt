package com.selvero.xyxpos.core.speech

/**
 * 收款播报事件类型。
 */
enum class AruzeSpeechPayEvent {
    /** 支付成功。 */
    PAY_SUCCESS,

    /** 支付失败。 */
    PAY_FAILED,

    /** 支付取消。 */
    PAY_CANCEL,

    /** 退款成功。 */
    REFUND_SUCCESS,

    /** 退款失败。 */
    REFUND_FAILED,
}
