/*
 * Runs one ConfirmedLocalMutation recovery round for the shop token and returns the inverse of its
 * Boolean result to the worker.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun recoveryWorkerRound(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    validateExecution: () -> Unit,
): Boolean = !ConfirmedLocalMutation.recoverRound(database, token, validateExecution)
