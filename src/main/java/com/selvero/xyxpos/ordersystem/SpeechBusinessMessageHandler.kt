/*
 * Routes an incoming business message by the local device role. On a sub device, the message goes
 * to the KDS notice center and then to the auto-print handler, and it is never spoken. On any
 * other role, the message is announced by speech unless it is a KDS order event.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.speech.AruzeSpeechManager
import com.selvero.xyxpos.kds.KdsNoticeCenter
import com.selvero.xyxpos.ordersystem.print.KdsAutoOrderPrintHandler
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

class SpeechBusinessMessageHandler(
    private val application: PosApplication
) : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        if (OrderSyncTaskService.currentLocalDeviceType() == SyncDeviceType.SUB_DEVICE) {
            // requireNotNull throws if the message lacks its received database or shop scope
            // token, so the print step is skipped as well.
            KdsNoticeCenter.acceptBusinessMessage(
                application,
                requireNotNull(message.receivedDatabase),
                message.type,
                message.messageId,
                message.shopId,
                message.orderId,
                message.body,
                message.masterDataVersion,
                requireNotNull(message.receivedShopScopeToken)
            )
            KdsAutoOrderPrintHandler.handle(application, message)
            return
        }
        // Reached for every device type except sub device, including a null type; KDS order events
        // end here with no speech.
        if (message.type == BusinessMessageType.KDS_ORDER_EVENT) {
            return
        }
        AruzeSpeechManager.speakBusinessMessage(
            message.type,
            message.body,
            message.orderId,
            message.tableId,
            message.businessKey
        )
    }
}
