/*
 * Accepts any business message and returns immediately without reading, changing or forwarding it.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler

internal data object NoOpBusinessMessageHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) = Unit
}
