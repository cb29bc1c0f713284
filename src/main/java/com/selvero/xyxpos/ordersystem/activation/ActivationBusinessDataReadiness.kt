/*
 * Records which of the five required base-data tasks have succeeded or failed; task names outside
 * requiredTaskNames are ignored.
 */
package com.selvero.xyxpos.ordersystem.activation

/** 跟踪激活所需基础资料任务的成功与失败情况。 */
internal class ActivationBusinessDataReadiness {

    private val successful = linkedSetOf<String>()
    private val failed = linkedSetOf<String>()

    val hasRequiredFailure: Boolean get() = failed.isNotEmpty()

    val baseDataReady: Boolean get() = successful.containsAll(requiredTaskNames)

    fun started(requested: List<String>, completed: List<String>) {
        successful.clear()
        failed.clear()
        // Seeds successes only from completed tasks that were also requested. For example,
        // completed [GOODS_DATA, X] with requested [GOODS_DATA] adds only GOODS_DATA.
        successful += completed.filter { it in requested && it in requiredTaskNames }
    }

    fun record(taskName: String, success: Boolean) {
        if (taskName !in requiredTaskNames) return
        // The latest result for a task wins, so a retried task moves between the two sets.
        if (success) {
            successful += taskName
            failed -= taskName
        } else {
            successful -= taskName
            failed += taskName
        }
    }

    companion object {
        val requiredTaskNames = setOf(
            "EMPLOYEE",
            "SHOP_SETTING",
            "PAYMENT_SETTING",
            "GOODS_DATA",
            "DESK_DATA"
        )
    }
}
