/*
 * String constants for the real-data sync broadcast: one action, the fully qualified name of the
 * sync service class, four stage values and the keys for extras carrying the request id, stage,
 * trigger, task names and per-task success, change, row-count and message fields.
 */
package com.selvero.xyxpos.core.data.realdata

/**
 * 真实数据同步广播契约。
 */
object RealDataSyncBroadcastContract {
    const val ACTION_REAL_DATA_SYNC: String = "com.selvero.xyxpos.action.REAL_DATA_SYNC"

    const val SERVICE_CLASS_NAME: String = "com.selvero.xyxpos.ordersystem.realdata.RealDataSyncService"

    const val STAGE_STARTED: String = "started"
    const val STAGE_TASK_STARTED: String = "task_started"
    const val STAGE_TASK_RESULT: String = "task_result"
    const val STAGE_FINISHED: String = "finished"

    const val EXTRA_REQUEST_ID: String = "extra_request_id"
    const val EXTRA_STAGE: String = "extra_stage"
    const val EXTRA_TRIGGER: String = "extra_trigger"
    const val EXTRA_TASK_NAME: String = "extra_task_name"
    const val EXTRA_TASK_LABEL: String = "extra_task_label"
    const val EXTRA_TASK_NAMES: String = "extra_task_names"
    const val EXTRA_COMPLETED_TASK_NAMES: String = "extra_completed_task_names"
    const val EXTRA_SUCCESS: String = "extra_success"
    const val EXTRA_CHANGED: String = "extra_changed"
    const val EXTRA_ROW_COUNT: String = "extra_row_count"
    const val EXTRA_MESSAGE: String = "extra_message"
}
