/*
 * Runs one desk cleaning command. It first checks that the calling coroutine is still active, that
 * the caller's own check passes and that the shop token has a published binding. It then rejects a
 * command for another shop. Finally it hands the work to deskCleaningBlock inside
 * OrderUtil.deskMutationGate, keyed by shop and desk, passing the same check down so the block can
 * repeat it.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.DeskCleaningCommand
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class DeskCleaningCommandScope(
    private val command: DeskCleaningCommand,
    private val shopToken: ShopDataScopeToken,
    private val validateExecution: () -> Unit,
    private val cleaningStartedAt: Long,
    private val database: CoreRoomDatabase
) {
    suspend operator fun invoke() {
        val execution = currentCoroutineContext()
        validate(
            execution = execution,
            validateExecution = validateExecution,
            shopToken = shopToken
        )
        // Throws IllegalArgumentException before any gate is taken when the command names another
        // shop, e.g. command shopId 7 against a token for shop 3.
        require(command.shopId == shopToken.shopId)
        OrderUtil.deskMutationGate.runExclusive(
            OrderUtil.DeskMutationKey(
                shopId = shopToken.shopId,
                deskId = command.deskId
            )
        ) {
            deskCleaningBlock(
                command = command,
                shopToken = shopToken,
                cleaningStartedAt = cleaningStartedAt,
                execution = execution,
                validateExecution = validateExecution,
                database = database
            )
        }
    }

    companion object {
        fun validate(
            execution: CoroutineContext,
            validateExecution: () -> Unit,
            shopToken: ShopDataScopeToken
        ) {
            execution.ensureActive()
            validateExecution()
            ShopDataScope.requirePublishedBinding(shopToken)
        }
    }
}
