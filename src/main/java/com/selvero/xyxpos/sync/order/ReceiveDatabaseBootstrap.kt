/*
 * Feeds a peer's database bootstrap message into DatabaseBootstrapExchange and routes its outgoing
 * replies through the device control channel. The origin check runs before the exchange starts,
 * before every send, and whenever the exchange asks for it.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.recovery.DatabaseBootstrapExchange
import java.util.concurrent.CancellationException

/** 接收数据库通道初始化消息，失败时记录日志（取消异常继续抛出）。 */
internal suspend fun OrderSyncTaskService.receiveDatabaseBootstrap(
    message: BusinessMessage,
    peer: SyncPeer,
    profile: SyncDeviceProfile,
    controlContext: DeviceControlRequestContext?,
    runsOnControlScope: Boolean,
) {
    try {
        // A null control context fails here with IllegalArgumentException, which the generic catch
        // logs instead of propagating.
        DatabaseBootstrapHandler.validateOrigin(requireNotNull(controlContext), runsOnControlScope, profile)
        // The authority joins serial and master-since time, so sn A1 with 5000 gives "A1:5000".
        DatabaseBootstrapExchange.receive(
            message = message,
            peer = peer,
            send = { peerTarget, messageTarget ->
                DatabaseBootstrapHandler.validateOrigin(requireNotNull(controlContext), runsOnControlScope, profile)
                sendDatabaseBootstrapControl(controlContext, targetSn = peerTarget, body = messageTarget)
            },
            authority = "${profile.sn}:${profile.masterSinceMillis}",
            validateOrigin = { DatabaseBootstrapHandler.validateOrigin(requireNotNull(controlContext), runsOnControlScope, profile) },
        )
    } catch (throwable: CancellationException) {
        // Coroutine CancellationException is this JVM class, so cancellation propagates instead of
        // being logged.
        throw throwable
    } catch (throwable: Throwable) {
        CoreLogger.e("OrderSyncTaskService", "初始化数据库通道失败 message=$message", throwable)
    }
}
