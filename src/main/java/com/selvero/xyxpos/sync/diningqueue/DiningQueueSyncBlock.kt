/*
 * Wraps one DiningQueueSync.runBlock call and its six arguments as a no-argument function, so the
 * call can be handed on and run later.
 */
package com.selvero.xyxpos.sync.diningqueue

import com.selvero.xyxpos.core.data.db.CoreKeyValueDao
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken

private class DiningQueueSyncBlock(
    private val list: List<DiningQueueScreen>,
    private val key: String,
    private val epoch: Long,
    private val dao: CoreKeyValueDao,
    private val token: SyncLeaderFenceToken,
    private val term: Long
) : () -> Unit {
    override fun invoke() = DiningQueueSync.runBlock(list, key, epoch, dao, token, term)
}
