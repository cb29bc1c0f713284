/*
 * Shows a dialog reporting the outcome of a store configuration sync, with one card per sync task,
 * a leading permissions row and a success-count badge in the title. The composable puts a null
 * entry in front of RealDataSyncTask.manualStoreTasks, looks up each entry's status in
 * state.items, and lays the cards out in a grid whose column count follows the window orientation.
 * Each card's retry action calls onRetry with that card's task, and closing the dialog calls
 * onDismiss. syncTaskLabel picks the string resource each card shows.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncStatus
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.dialog.CoreFormDialog
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.bean.StoreConfigurationSyncUiState

@Composable
fun StoreConfigurationSyncDialog(
    state: StoreConfigurationSyncUiState,
    onDismiss: () -> Unit,
    onRetry: (RealDataSyncTask?) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The leading null entry stands for the role permissions row.
    val tasks = listOf(null) + RealDataSyncTask.manualStoreTasks
    // getValue throws if state.items has no entry for any listed task or for the null key, so the
    // state map must hold all of them.
    val items = tasks.map { task -> task to state.items.getValue(task) }
    // NOT_APPLICABLE items still get cards in the grid but are left out of the badge's total; for
    // example, five entries with one not applicable and three succeeded pass 3 and 4 to the count
    // string.
    val completedItems = items.filter { (_, status) -> status != StoreConfigurationSyncStatus.NOT_APPLICABLE }
    // Portrait windows get a single column, all others three.
    val columns = if (isPortraitWindow()) 1 else 3

    CoreFormDialog(onDismiss = onDismiss, widthDp = 1120f) {
        Column(modifier = Modifier.fillMaxWidth()) {
            CoreDialogTitleRow(
                title = {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(14.sdp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = stringResource(R.string.setting_sync_store_config),
                            modifier = Modifier.weight(1f, fill = false),
                            color = colors.onSurface,
                            fontSize = 30.ssp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            text = stringResource(
                                R.string.setting_store_sync_success_count,
                                completedItems.count { (_, status) -> status == StoreConfigurationSyncStatus.SUCCEEDED },
                                completedItems.size,
                            ),
                            modifier = Modifier
                                .background(
                                    color = colors.primary.copy(alpha = 0.10f),
                                    shape = RoundedCornerShape(14.sdp),
                                )
                                .padding(horizontal = 12.sdp, vertical = 6.sdp),
                            color = colors.onSurface,
                            fontSize = 20.ssp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                },
                onClose = onDismiss,
                modifier = Modifier
                    .heightIn(min = 72f.sdp)
                    .padding(start = 40f.sdp, end = 10.sdp),
            )
            HorizontalDivider(color = colors.outlineVariant.copy(alpha = 0.55f))
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 40f.sdp, vertical = 24f.sdp)
                    .heightIn(max = 760.sdp),
                verticalArrangement = Arrangement.spacedBy(14.sdp),
                horizontalArrangement = Arrangement.spacedBy(14.sdp),
            ) {
                items(
                    items,
                    key = { it.first?.name ?: "role_permissions" },
                ) { (task, status) ->
                    StoreConfigurationSyncCard(
                        label = stringResource(syncTaskLabel(task)),
                        status = status,
                        onRetry = { onRetry(task) },
                    )
                }
            }
        }
    }
}

/**
 * Used as an expression, this when must cover null and every RealDataSyncTask constant, so a new
 * constant needs a branch here. SHOP_SETTING and SHOP_CONFIGURATION share the shop label, and
 * GOODS_DATA and GOODS_ITEMS share the goods label.
 */
private fun syncTaskLabel(task: RealDataSyncTask?): Int = when (task) {
    null -> R.string.setting_store_sync_permissions
    RealDataSyncTask.EMPLOYEE -> R.string.setting_store_sync_employee
    RealDataSyncTask.SHOP_SETTING,
    RealDataSyncTask.SHOP_CONFIGURATION,
        -> R.string.setting_store_sync_shop

    RealDataSyncTask.DINING_QUEUE_CONFIG -> R.string.setting_store_sync_dining_queue
    RealDataSyncTask.SHOP_NOTES -> R.string.setting_store_sync_notes
    RealDataSyncTask.DESK_DATA -> R.string.setting_store_sync_tables
    RealDataSyncTask.GOODS_TYPES -> R.string.setting_store_sync_goods_types
    RealDataSyncTask.GOODS_SUPPLIES -> R.string.setting_store_sync_goods_supplies
    RealDataSyncTask.GOODS_DATA,
    RealDataSyncTask.GOODS_ITEMS,
        -> R.string.setting_store_sync_goods

    RealDataSyncTask.GOODS_PACKAGES -> R.string.setting_store_sync_packages
    RealDataSyncTask.MEMBER_PROMOTIONS -> R.string.setting_store_sync_promotions
    // The advertisement and payment labels come from the core module's resources rather than this
    // module's R.
    RealDataSyncTask.AD_SETTING -> com.selvero.xyxpos.core.R.string.core_ui_advertisement
    RealDataSyncTask.PAYMENT_SETTING -> com.selvero.xyxpos.core.R.string.core_common_payment_method
}
