/*
 * Pairs an AutoTableClearTask with the Job running it, plus the database, shop scope token and
 * origin check captured with it.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.Job

data class AutoTableClearRunningTask(
    val database: CoreRoomDatabase,
    val token: ShopDataScopeToken,
    val validateOrigin: () -> Unit,
    val task: AutoTableClearTask,
    val job: Job,
)
