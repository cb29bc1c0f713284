/*
 * Lists the kinds of spoken prompt, such as pickup calls and kitchen notices.
 */
package com.selvero.xyxpos.core.speech

enum class SpeechPromptType {
    // 取餐提示
    PICKUP,

    //堂食排队叫号
    DINING_QUEUE,

    MANUAL,

    BUSINESS,

    ORDER_RECEPTION,

    // 后厨
    KITCHEN
}
