package com.selvero.xyxpos.ordersystem

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 恢复任务存储：保存待恢复任务的标识，变化通过 [tasks] 通知订阅方。
 */
internal open class RecoveryTaskStore {
    private val mutableTasks = MutableStateFlow<Set<String>>(emptySet())
    val tasks: StateFlow<Set<String>> = mutableTasks.asStateFlow()

    /**
     * Tasks left by the previous process are dropped at startup; subscribers see the empty set.
     */
    fun clearAndNotify() {
        mutableTasks.value = emptySet()
    }
}

/** 配送恢复任务。 */
internal object DeliveryRecoveryTaskStore : RecoveryTaskStore()

/** 外卖恢复任务。 */
internal object TakeoutRecoveryTaskStore : RecoveryTaskStore()
