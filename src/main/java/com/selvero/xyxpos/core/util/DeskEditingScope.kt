/*
 * Commits one desk edit through DeskEditingCommands.commit and returns the resulting
 * DeskRecordEntity, passing the database, command and token straight through.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.order.DeskEditingCommand
import com.selvero.xyxpos.core.data.order.DeskEditingCommands
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

internal class DeskEditingScope(
    private val database: CoreRoomDatabase,
    private val command: DeskEditingCommand,
    private val token: ShopDataScopeToken,
    private val execution: CoroutineContext,
    private val validateExecution: () -> Unit
) {
    suspend operator fun invoke(): DeskRecordEntity = DeskEditingCommands.commit(
        db = database,
        command = command,
        token = token,
        validateExecution = {
            execution.ensureActive()
            validateExecution()
        }
    )
}
