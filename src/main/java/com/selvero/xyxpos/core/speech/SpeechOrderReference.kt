/*
 * Gives an order reference's spoken form by removing a single leading #.
 */
package com.selvero.xyxpos.core.speech

object SpeechOrderReference {

    fun spoken(reference: String): String{
        // 订单号最前面可能带有#，播报时去掉，避免把#读出来
        return reference.removePrefix("#")
    }
}
