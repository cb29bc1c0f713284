/*
 * Runs one recovery of offline requests for the shop token by delegating to
 * ConfirmedLocalMutation, and returns its result unchanged.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun offlineRecoveryWorkerRecover(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    validateExecution: () -> Unit,
): Boolean = ConfirmedLocalMutation.recoverOfflineRequests(database, token, validateExecution)
