/*
 * Holds fixed activation screen states for previews: an inactive device, a sync running over six
 * named data tasks, and a failed sync.
 */
package com.selvero.xyxpos.ordersystem.activation

object ActivationPreviewData {
    val inactiveState: ActivationUiState = ActivationUiState(
        mode = ActivationUiMode.INACTIVE,
        title = "Device is not activated",
        message = "Contact your service provider",
        checking = false
    )

    val syncingState: ActivationUiState = ActivationUiState(
        mode = ActivationUiMode.CHECKING,
        syncState = loadingActivationRealDataSyncState(
            taskNames = listOf(
                "EMPLOYEE",
                "SHOP_SETTING",
                "AD_SETTING",
                "PAYMENT_SETTING",
                "GOODS_DATA",
                "DESK_DATA"
            )
        )
    )

    /**
     * Built lazily from syncingState. The copy marks the sync as stopped, finished and
     * unsuccessful, and syncState stays null if syncingState has none.
     */
    val syncFailedState: ActivationUiState by lazy {
        syncingState.copy(
            mode = ActivationUiMode.FETCH_FAILED,
            message = "Data update failed",
            detail = "Please retry",
            syncState = syncingState.syncState?.copy(running = false, finished = true, success = false)
        )
    }
}
