/*
 * Holds the activation page state and builds the starting sync progress shown on it.
 * loadingActivationRealDataSyncState creates a running, unfinished sync state. Its tasks come from
 * pendingActivationRealDataSyncTaskState, which gets each task's title, scope text and sort
 * position from three lookups keyed by task name. Unknown names get a raw-text title, a blank
 * scope and the largest sort index.
 */
package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.ordersystem.R

/**
 * 激活页面的状态。
 * @param mode 激活状态展示模式。
 * @param title 状态标题。
 * @param message 状态描述消息。
 * @param detail 状态详细信息。
 * @param canContinue 是否可继续操作。
 * @param checking 是否正在检查激活状态。
 */
data class ActivationUiState(
    val mode: ActivationUiMode = ActivationUiMode.CHECKING,
    val title: String = "",
    val message: String = "",
    val detail: String? = null,
    val canContinue: Boolean = false,
    val checking: Boolean = true,
    val syncState: ActivationRealDataSyncUiState? = null,
    val importState: ActivationImportState? = null,
    val canSkipSync: Boolean = false,
    val syncActionRunning: Boolean = false,
)

fun loadingActivationRealDataSyncState(
    totalCount: Int = RealDataSyncTask.entries.count { it.enabledByDefault },
    taskNames: List<String> = emptyList(),
): ActivationRealDataSyncUiState {
    // Duplicate names collapse to one entry, so ["EMPLOYEE", "EMPLOYEE"] yields one task and
    // totalCount 1.
    val tasks = taskNames
        .distinct()
        .map { taskName -> pendingActivationRealDataSyncTaskState(taskName) }
    return ActivationRealDataSyncUiState(
        running = true,
        finished = false,
        message = "",
        totalCount = tasks.size.takeIf { it > 0 } ?: totalCount,
        tasks = tasks,
    )
}

fun pendingActivationRealDataSyncTaskState(
    taskName: String,
): ActivationRealDataSyncTaskUiState {
    // Each task starts pending, with zero rows, success false and changed false.
    return ActivationRealDataSyncTaskUiState(
        taskName = taskName,
        title = activationRealDataTaskDisplayText(
            taskName = taskName,
            fallback = taskName,
        ),
        scopeText = activationRealDataTaskScopeText(taskName),
        status = ActivationRealDataSyncTaskStatus.PENDING,
        success = false,
        changed = false,
        rowCount = 0,
        message = "",
        sortIndex = activationRealDataTaskSortIndex(taskName),
    )
}

fun activationRealDataTaskDisplayText(
    taskName: String,
    fallback: String,
): CoreText {
    return when (taskName) {
        "PAYMENT_SETTING" -> CoreText.resource(R.string.app_payments)
        "SHOP_SETTING" -> CoreText.resource(R.string.app_store_basic_data)
        "EMPLOYEE" -> CoreText.resource(R.string.app_employee_data)
        "AD_SETTING" -> CoreText.resource(R.string.app_advertising_data)
        "DESK_DATA" -> CoreText.resource(R.string.app_table_data)
        "GOODS_DATA" -> CoreText.resource(R.string.app_dishes_data)
        else -> CoreText.raw(fallback.ifBlank { taskName })
    }
}

fun activationRealDataTaskScopeText(taskName: String): CoreText {
    return when (taskName) {
        "PAYMENT_SETTING" ->
            CoreText.resource(R.string.app_system_payment_channel_store_payment_method)
        "SHOP_SETTING" ->
            CoreText.resource(R.string.app_store_fees_cash_rounding_invoice_header_qr_ordering_service_charge)
        "EMPLOYEE" ->
            CoreText.resource(R.string.app_employee_account_and_authorization_information)
        "AD_SETTING" ->
            CoreText.resource(R.string.app_advertising_plans_creatives_equipment_sn_placement_relationships)
        "DESK_DATA" ->
            CoreText.resource(R.string.app_area_table_type_dining_table_current_table_opening_record)
        "GOODS_DATA" ->
            CoreText.resource(R.string.app_categories_units_labels_dishes_set_meals_specifications_methods_ingredie)
        else -> CoreText.raw("")
    }
}

fun activationRealDataTaskSortIndex(taskName: String): Int {
    // The index follows declaration order in RealDataSyncTask; a name not found (-1) becomes
    // Int.MAX_VALUE, placing it after every known task.
    return RealDataSyncTask.entries.indexOfFirst { it.name == taskName }.takeIf { it >= 0 } ?: Int.MAX_VALUE
}
