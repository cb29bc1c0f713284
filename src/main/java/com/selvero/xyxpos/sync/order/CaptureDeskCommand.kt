/*
 * Records that a desk editing command has completed, keyed by its receipt key and scoped to the
 * shop token.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.DeskCommandCompletion
import com.selvero.xyxpos.core.data.order.DeskEditingCommand
import com.selvero.xyxpos.core.data.order.DeskEditingCommands
import com.selvero.xyxpos.core.data.order.DeskEditingKind
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import kotlin.collections.setOfNotNull

/**
 * recordIds uses setOfNotNull, so null ids are dropped and equal ids merge. For example, recordId
 * 5 with targetRecordId 5 gives {5}, and recordId 5 with a null target also gives {5}. The
 * validate callback is passed on as validateExecution.
 */
internal suspend fun captureDeskCommand(
    database: CoreRoomDatabase,
    command: DeskEditingCommand,
    token: ShopDataScopeToken,
    validate: () -> Unit
) = DeskCommandCompletion.capture(
    db = database,
    command = command.encode(),
    receiptKey = DeskEditingCommands.receiptKey(command),
    recordIds = setOfNotNull(command.recordId, command.targetRecordId),
    // Only a move touches the desk named by the command's number.
    deskIds = setOfNotNull(command.deskId, if (command.kind == DeskEditingKind.MOVE) command.number else null),
    token = token,
    validateExecution = validate
)
