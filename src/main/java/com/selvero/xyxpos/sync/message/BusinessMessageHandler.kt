/*
 * Consumer contract for business messages, where handle is the only member an implementation must
 * provide.
 */
package com.selvero.xyxpos.sync.message

interface BusinessMessageHandler {
    suspend fun handle(message: BusinessMessage)

    /**
     * 回执提交后调用；默认不做任何处理。
     */
    suspend fun afterReceiptCommitted(message: BusinessMessage) = Unit

    /**
     * 重复消息命中时调用；默认不做任何处理。
     */
    suspend fun handleDuplicate(message: BusinessMessage) = Unit
}
