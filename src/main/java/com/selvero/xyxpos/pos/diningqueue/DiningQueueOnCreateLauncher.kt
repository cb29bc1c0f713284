package com.selvero.xyxpos.pos.diningqueue

import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 排队页创建时启动恢复和数据观察两项后台工作。
 */
internal fun DiningQueueActivity.launchOnCreateWork(
    scope: CoroutineScope,
    savedInstanceState: Bundle?
) {
    // Separate coroutines keep restoring from waiting on the observe loop, which never returns.
    scope.launch {
        restoreDiningQueue(savedInstanceState)
    }
    scope.launch {
        observeDiningQueueData(this)
    }
}
