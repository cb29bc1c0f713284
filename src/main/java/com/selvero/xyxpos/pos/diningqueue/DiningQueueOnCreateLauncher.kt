package com.selvero.xyxpos.pos.diningqueue

import android.os.Bundle
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommand
import org.json.JSONObject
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

/**
 * Restores the self-service session and the pending command retries saved by
 * onSaveInstanceState. Retries are keyed by a copy with an empty id, the key submit builds, so a
 * retry after recreation reuses the saved request id.
 */
internal fun DiningQueueActivity.restoreDiningQueue(savedInstanceState: Bundle?) {
    val saved = savedInstanceState ?: return
    selfSession = saved.getString(DiningQueueActivity.SELF_SESSION)
    saved.getStringArrayList(DiningQueueActivity.PENDING_COMMANDS)?.forEach {
        DiningQueueCommand.decode(JSONObject(it)).let { command ->
            retryCommands[command.copy(id = "")] = command
        }
    }
}
