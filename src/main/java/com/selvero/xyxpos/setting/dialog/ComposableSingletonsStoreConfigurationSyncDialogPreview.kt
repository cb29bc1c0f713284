/*
 * Builds a sample sync state by feeding three progress events into an empty
 * StoreConfigurationSyncUiState, then renders the sync dialog with that state and no-op dismiss
 * and retry callbacks.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncProgress
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncStatus
import com.selvero.xyxpos.setting.bean.StoreConfigurationSyncUiState

@Suppress("ktlint:standard:function-naming")
internal val storeConfigurationSyncDialogPreview =
    @Composable {
        // Each update result is used for the next call, so the events apply in order: a running
        // event with no task, then a succeeded employee task, then a failed shop notes task.
        val state =
            StoreConfigurationSyncUiState()
                .update(
                    StoreConfigurationSyncProgress(
                        task = null,
                        status = StoreConfigurationSyncStatus.RUNNING,
                    ),
                ).update(
                    StoreConfigurationSyncProgress(
                        task = RealDataSyncTask.EMPLOYEE,
                        status = StoreConfigurationSyncStatus.SUCCEEDED,
                    ),
                ).update(
                    StoreConfigurationSyncProgress(
                        task = RealDataSyncTask.SHOP_NOTES,
                        status = StoreConfigurationSyncStatus.FAILED,
                    ),
                )
        // With both callbacks doing nothing, the preview shows the mixed succeeded and failed
        // state without any retry taking effect.
        StoreConfigurationSyncDialog(
            state = state,
            onDismiss = {},
            onRetry = {},
        )
    }
