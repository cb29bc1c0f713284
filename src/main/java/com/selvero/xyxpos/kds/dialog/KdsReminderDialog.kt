/*
 * A Compose dialog that reads the current shop's kitchen reminder records from KdsReminderStore,
 * lists them, and lets the user clear them. KdsReminderDialog owns all the state. A one-shot
 * effect loads the records after the first frame, maps them to row items off the main thread, and
 * remembers which shop it loaded for. The clear action reuses that shop id.
 * KdsReminderDialogContent holds no state of its own: it draws a spinner, an empty view or the
 * list from the given state, and each row gets its action text from localizedOperationText by
 * event type. Both loading and clearing check ShopDataScope.contains after their work, so a result
 * for a shop that has left scope becomes an error banner instead of data.
 */
package com.selvero.xyxpos.kds.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.kds.KdsNoticeAction
import com.selvero.xyxpos.core.kds.KdsNoticeText
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreContentLoadingView
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import com.selvero.xyxpos.kds.KdsReminderStore
import com.selvero.xyxpos.kds.R
import com.selvero.xyxpos.kds.bean.KdsReminderDialogUiState
import com.selvero.xyxpos.kds.bean.KdsReminderEventType
import com.selvero.xyxpos.kds.bean.KdsReminderItemUiState
import com.selvero.xyxpos.kds.component.KdsDesignTokens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import com.selvero.xyxpos.core.R as CoreR

/**
 * Log tag used for both the load failure and the clear failure written to CoreLogger.
 */
private const val KDS_REMINDER_TAG = "KdsReminderDialog"

/**
 * Zero top padding lets the title row start flush with the dialog's top edge.
 */
private const val KDS_REMINDER_DIALOG_TOP_PADDING_DP = 0
/**
 * Vertical part of the close button's offset; the offset moves the button when drawn but does not
 * change how the title row is measured.
 */
private const val KDS_REMINDER_DIALOG_CLOSE_TOP_OFFSET_DP = 8
private const val KDS_REMINDER_DIALOG_TITLE_BOTTOM_GAP_DP = 8

/**
 * Date pattern passed to each record's toUiState mapping, which builds the row's display values
 * such as the time text.
 */
private const val KDS_REMINDER_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss"

/**
 * KDS提醒记录弹窗，展示当前店铺的厨房提醒记录。
 */
@Composable
fun KdsReminderDialog(
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val loadFailedMessage = stringResource(R.string.kds_failed_to_load_messages)
    val clearFailedMessage = stringResource(R.string.kds_clear_failed_try_again)
    // This stays null until a load succeeds for a shop that is still in scope, and clearRecords
    // does nothing while it is null, so clearing cannot start before a good load.
    var activeShopId by remember { mutableStateOf<Long?>(null) }
    var state by remember { mutableStateOf(KdsReminderDialogUiState()) }

    // The effect is keyed on the resolved load-failure text.
    CoreLaunchedEffect(loadFailedMessage) {
        // Let the dialog draw its first frame before reading the records.
        withFrameNanos { }
        // The chain runs in a fixed order. The first onFailure rethrows cancellation, so leaving
        // the dialog cancels the work instead of showing an error. Then onSuccess applies the
        // data, and the last onFailure logs and shows every other failure.
        runCatching {
            val shopId = ShopDataScope.requireCurrentShopId()
            val records = KdsReminderStore.load(context, shopId)
            // Mapping runs on Dispatchers.Default, so formatting a long list of records does not
            // hold up the main thread.
            val items = withContext(Dispatchers.Default) {
                records.map { record -> record.toUiState(KDS_REMINDER_TIME_PATTERN) }
            }
            // The shop id is returned with the items so onSuccess can check that the same shop is
            // still in scope.
            shopId to items
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
        }.onSuccess { (loadedShopId, items) ->
            if (!ShopDataScope.contains(loadedShopId)) {
                state = state.copy(
                    loading = false,
                    errorMessageKey = loadFailedMessage,
                )
                return@onSuccess
            }
            // Set before the list is shown, so the clear button can only be enabled once there is
            // a shop id for clearRecords to use.
            activeShopId = loadedShopId
            state = state.copy(
                loading = false,
                items = items,
                errorMessageKey = null,
            )
        }.onFailure { throwable ->
            CoreLogger.e(KDS_REMINDER_TAG, "KDS提醒记录读取失败", throwable)
            // Uses a request-specific failure text resolved against the context when the throwable
            // yields one; otherwise it falls back to the generic load-failure string.
            state = state.copy(
                loading = false,
                errorMessageKey = throwable.requestFailureTextOrNull()?.resolve(context) ?: loadFailedMessage,
            )
        }
    }
    // This guard repeats clearEnabled from the content and adds the shop-id check. A second tap
    // while a clear is running finds clearing already true and is ignored.
    val clearRecords: () -> Unit = {
        val shopId = activeShopId
        if (shopId != null && !state.loading && !state.clearing && state.items.isNotEmpty()) {
            scope.launchIsolated {
                // Setting clearing first disables the button and switches its label, and any
                // earlier error banner is removed.
                state = state.copy(
                    clearing = true,
                    errorMessageKey = null,
                )
                runCatching {
                    KdsReminderStore.clearUpTo(
                        context = context,
                        shopId = shopId,
                        upToNotifyTimeMs = System.currentTimeMillis().coerceAtLeast(0L),
                    )
                }.onSuccess {
                    // If the shop left scope while clearing ran, the list stays as it was and only
                    // the busy flag and the error text change.
                    if (!ShopDataScope.contains(shopId)) {
                        state = state.copy(
                            clearing = false,
                            errorMessageKey = clearFailedMessage,
                        )
                        return@launchIsolated
                    }
                    // On success the list is emptied locally rather than reloaded from the store.
                    state = state.copy(
                        clearing = false,
                        items = emptyList(),
                        errorMessageKey = null,
                    )
                }.onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    CoreLogger.e(KDS_REMINDER_TAG, "KDS提醒记录清空失败", throwable)
                    // Same fallback as loading: a request-specific text if available, otherwise
                    // the generic clear-failure string. The existing items stay on screen.
                    state = state.copy(
                        clearing = false,
                        errorMessageKey = throwable.requestFailureTextOrNull()?.resolve(context) ?: clearFailedMessage,
                    )
                }
            }
        }
    }

    AutoSizeDialog(onDismiss = onDismiss) {
        // The config asks for a dialog of 820 by 720 with 16 corner radius and a white background.
        BaseDialog(
            onDismiss = onDismiss,
            config = BaseDialogConfig(
                true,
                Color(0xB3121119),
                true,
                widthDp = 820f,
                heightDp = 720f,
                cornerRadiusDp = 16f,
                background = DialogBackground.ColorBackground(Color.White),
            ),
        ) {
            // Only the state and the two callbacks are passed down, so the content can be drawn
            // with any fixed state.
            KdsReminderDialogContent(
                state = state,
                onDismiss = onDismiss,
                onClear = clearRecords,
            )
        }
    }
}

@Composable
internal fun KdsReminderDialogContent(
    state: KdsReminderDialogUiState,
    onDismiss: () -> Unit,
    onClear: () -> Unit,
) {
    val messageListDescription = stringResource(R.string.kds_message_list)
    // Example: with loading false, clearing false and three items, the button is orange and
    // clickable. While a clear runs, clearing is true, so the button turns grey and taps do
    // nothing.
    val clearEnabled = !state.loading && !state.clearing && state.items.isNotEmpty()
    // The whole column carries the list title as its accessibility description.
    Column(
        modifier = Modifier
            .semantics { contentDescription = messageListDescription }
            .fillMaxSize()
            .padding(start = 36.sdp(), top = KDS_REMINDER_DIALOG_TOP_PADDING_DP.sdp(), end = 36.sdp(), bottom = 36.sdp()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) gives the title all the width the close button leaves free, which pushes
            // the button to the row's end.
            Text(
                modifier = Modifier.weight(1f),
                text = stringResource(R.string.kds_message_list),
                color = Color(0xFF111827),
                fontSize = 30.ssp(),
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            CoreDialogCloseButton(
                modifier = Modifier.offset(
                    x = 28.sdp(),
                    y = KDS_REMINDER_DIALOG_CLOSE_TOP_OFFSET_DP.sdp(),
                ),
                onClick = onDismiss,
            )
        }
        Spacer(modifier = Modifier.height(KDS_REMINDER_DIALOG_TITLE_BOTTOM_GAP_DP.sdp()))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.sdp())
                .background(KdsDesignTokens.divider),
        )
        // errorMessageKey already holds display text and is shown as written, between the header
        // divider and the list area.
        state.errorMessageKey?.let { errorMessage ->
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFFFF1F2))
                    .padding(horizontal = 20.sdp(), vertical = 12.sdp()),
                text = errorMessage,
                color = Color(0xFFDC2626),
                fontSize = 16.ssp(),
            )
        }
        // weight(1f) lets the list area take whatever height is left, so the bottom divider and
        // button stay at the foot of the dialog.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // Branch order matters: loading is checked first, so an empty list during loading
            // shows the spinner rather than the empty view.
            when {
                state.loading -> {
                    CoreContentLoadingView(
                        color = KdsDesignTokens.selectedOrange,
                    )
                }

                state.items.isEmpty() -> {
                    CoreEmptyView(
                        title = stringResource(R.string.kds_no_messages),
                        subtitle = stringResource(R.string.kds_no_reminder_records_yet),
                        titleColor = Color(0xFF111827),
                        subtitleColor = KdsDesignTokens.secondaryText,
                    )
                }

                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // recordId is used as the lazy-list key. LazyColumn needs keys to be
                        // unique within the list, and the key keeps a row's identity when items
                        // change.
                        items(
                            items = state.items,
                            key = { item -> item.recordId },
                            contentType = { "kds_reminder_record" },
                        ) { item ->
                            KdsReminderRecordRow(state = item)
                        }
                    }
                }
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.sdp())
                .background(KdsDesignTokens.divider),
        )
        Spacer(modifier = Modifier.height(16.sdp()))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Both the background colour and whether the box is clickable follow clearEnabled, so
            // a disabled button looks grey and ignores taps.
            Box(
                modifier = Modifier
                    .width(220.sdp())
                    .heightIn(min = 64.sdp())
                    .background(
                        color = if (clearEnabled) KdsDesignTokens.selectedOrange else Color(0xFFE5E7EB),
                        shape = RoundedCornerShape(10.sdp()),
                    )
                    .clickable(
                        enabled = clearEnabled,
                        role = Role.Button,
                        onClickLabel = null,
                        onClick = onClear,
                    )
                    .padding(horizontal = 20.sdp(), vertical = 12.sdp()),
                contentAlignment = Alignment.Center,
            ) {
                CoreActionButtonText(
                    text = stringResource(
                        if (state.clearing) {
                            R.string.kds_clearing
                        } else {
                            R.string.kds_clear_messages
                        },
                    ),
                    color = if (clearEnabled) Color.White else Color(0xFF9CA3AF),
                    fontSize = 24.ssp(),
                    minFontSize = 20.ssp(),
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                )
            }
        }
    }
}

@Composable
internal fun KdsReminderRecordRow(
    state: KdsReminderItemUiState,
) {
    // Each record shows time, table and action, one field per row, then a full-width divider,
    // which also follows the last record.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.sdp(), vertical = 18.sdp()),
        verticalArrangement = Arrangement.spacedBy(12.sdp()),
        horizontalAlignment = Alignment.Start,
    ) {
        KdsReminderFieldRow(
            label = stringResource(R.string.kds_time),
            value = state.createdTimeText,
        )
        KdsReminderFieldRow(
            label = stringResource(R.string.kds_table),
            value = state.tableName.takeIf { it.isNotBlank() } ?: "--",
        )
        // The action field is orange and may wrap to three lines, since the transition and dish
        // texts can be longer than the other fields.
        KdsReminderFieldRow(
            label = stringResource(R.string.kds_action),
            value = localizedOperationText(state),
            valueColor = KdsDesignTokens.selectedOrange,
            maxLines = 3,
        )
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.sdp())
            .background(KdsDesignTokens.divider),
    )
}

@Composable
private fun KdsReminderFieldRow(
    label: String,
    value: String,
    valueColor: Color = Color(0xFF111827),
    maxLines: Int = 2,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The label width is kept between 112 and 160 scaled dp, so most values in a record start
        // at the same x position.
        Text(
            modifier = Modifier.widthIn(min = 112.sdp(), max = 160.sdp()),
            text = label,
            color = KdsDesignTokens.secondaryText,
            fontSize = 20.ssp(),
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
        Spacer(modifier = Modifier.width(12.sdp()))
        // The value takes all remaining width and wraps up to maxLines, which is 2 unless the
        // caller sets it.
        Text(
            modifier = Modifier.weight(1f),
            text = value,
            color = valueColor,
            fontSize = 20.ssp(),
            maxLines = maxLines,
        )
    }
}

@Composable
private fun localizedOperationText(
    state: KdsReminderItemUiState,
): String {
    // The when is used as the return value and has no else branch, so it must cover every
    // KdsReminderEventType; adding a new type will not compile without a branch here. The function
    // is composable because it reads string resources and LocalContext.
    return when (state.type) {
        KdsReminderEventType.NEW_ORDER -> stringResource(R.string.kds_new_order)
        KdsReminderEventType.TIMEOUT_WARNING -> {
            stringResource(CoreR.string.core_speech_kds_order_will_beyond, state.tableName)
        }

        KdsReminderEventType.TIMEOUT -> {
            stringResource(CoreR.string.core_speech_kds_order_beyond, state.tableName)
        }

        KdsReminderEventType.TIMEOUT_SERIOUS -> {
            stringResource(CoreR.string.core_speech_kds_order_beyond_lot, state.tableName)
        }

        // Both stage events use one shared transition text and differ only in the action passed.
        // They require fromProcess and toProcess to be set: requireNotNull throws
        // IllegalArgumentException while composing the row if either one is null.
        KdsReminderEventType.STAGE_ADVANCE,
        KdsReminderEventType.STAGE_ROLLBACK -> KdsNoticeText.transition(
            context = LocalContext.current,
            action = if (state.type == KdsReminderEventType.STAGE_ADVANCE) {
                KdsNoticeAction.ADVANCE
            } else {
                KdsNoticeAction.ROLLBACK
            },
            tableName = state.tableName,
            from = requireNotNull(state.fromProcess),
            to = requireNotNull(state.toProcess),
            responsibilities = state.workResponsibilities,
        )
        KdsReminderEventType.ADD_DISH -> {
            stringResource(R.string.kds_table_added_dishes_format, state.tableName)
        }

        KdsReminderEventType.URGE_ORDER -> {
            stringResource(R.string.kds_table_requested_a_rush_format, state.tableName)
        }

        // The rush text for a dish takes the dish name as a second format argument after the table
        // name.
        KdsReminderEventType.URGE_DISH -> {
            stringResource(R.string.kds_table_requested_a_rush_format_2, state.tableName, state.dishName)
        }

        KdsReminderEventType.CHANGE_REMARK -> {
            stringResource(R.string.kds_table_changed_the_order_remarks_format, state.tableName)
        }

        KdsReminderEventType.REFUND_ORDER -> {
            stringResource(R.string.kds_order_at_table_was_cancelled_format, state.tableName)
        }

        KdsReminderEventType.CANCEL_ORDER -> {
            stringResource(CoreR.string.core_kds_notice_cancel, state.tableName)
        }

        // Like the dish rush text, the dish-return text is formatted with the table name first and
        // then the dish name.
        KdsReminderEventType.REFUND_DISH -> {
            stringResource(R.string.kds_table_returned_format, state.tableName, state.dishName)
        }

        KdsReminderEventType.MOVE_TABLE -> {
            // The format takes the source table name first and the target table name second.
            stringResource(
                R.string.kds_order_moved_from_table_to_table_format,
                state.tableName,
                state.targetTableName,
            )
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun KdsReminderDialogPreview() {
    OrderSystemTheme {
        // The preview draws the full stateful dialog, load effect included, not the content with a
        // fixed state.
        KdsReminderDialog(
            onDismiss = {},
        )
    }
}
