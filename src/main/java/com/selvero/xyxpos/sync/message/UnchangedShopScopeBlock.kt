package com.selvero.xyxpos.sync.message

class UnchangedShopScopeBlock(
    private val manager: BusinessMessageManager,
    private val message: BusinessMessage
) {
    suspend operator fun invoke() {
        // Throws IllegalArgumentException when the message carries no received shop scope token.
        val expectedToken = requireNotNull(message.receivedShopScopeToken)
        // Empty block: only the shop scope check itself is wanted here.
        manager.withUnchangedShopScope(expectedToken) {}
    }
}
