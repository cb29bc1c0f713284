/*
 * Installs shop sync credentials from a message once their shop ID matches both the message and
 * the current control request, and the credential receipt is tied to the sending device and key
 * ID. The store install runs under a context that also rechecks the receipt. The source is
 * published only after the install, the applied flag and the security refresh.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.sync.ShopSyncCredentials
import com.selvero.xyxpos.core.data.sync.ShopSyncCredentialsStore
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal object ShopSyncCredentialsHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        val credentials = ShopSyncCredentials.parse(message.body)
        require(credentials.shopId == message.shopId)
        val request = OrderSyncTaskService.requireControlRequestContext(
            requireNotNull(message.receivedSyncManager),
            requireNotNull(message.receivedShopScopeToken)
        )
        require(credentials.shopId == request.token.shopId)
        val evidence = requireNotNull(message.credentialReceipt).apply {
            check(source.profile.sn == message.sourceSn)
            check(source.profile.businessHmacKeyId == credentials.keyId)
        }
        // Captured here so the store's callback checks cancellation of this handler's coroutine,
        // whatever context the store runs it in.
        val cancellation = currentCoroutineContext()
        // The install context additionally requires the credential receipt to stay valid.
        val installRequest = DeviceControlRequestContext(request.manager, request.token) {
            request.requireCurrent()
            request.manager.requireCredentialReceipt(evidence)
        }
        ShopSyncCredentialsStore.install(credentials, installRequest.token) {
            cancellation.ensureActive()
            installRequest.requireCurrent()
        }
        evidence.applied = true
        OrderSyncTaskService.refreshBusinessDataSecurity(installRequest)
        // Rechecked after the refresh, so the source is published only while the request and
        // receipt still pass.
        installRequest.requireCurrent()
        request.manager.publishConfirmedCredentialSource(evidence)
    }
}
