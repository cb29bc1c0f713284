/*
 * Lets staff redistribute an order's dishes and package items across several order cards, then
 * submits the new allocation. SplitOrderDialog loads the cards off the main thread and keeps them
 * in a snapshot list, along with an allocation captured at load time. Split, move and merge edits
 * change that list in place through the top-level helpers below. After every edit, real cards are
 * numbered 1..n and one placeholder card with sort -1 sits at the end. SplitOrderDialogContent
 * owns the item selection, a set of string keys from dishSelectionKey and packageSelectionKey, and
 * turns taps into calls on the dialog's edit callbacks; submitting is offered only when the
 * current capture differs from the load-time allocation.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.authorization.authorizedAction
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.bean.order.SplitOrderAllocationSnapshot
import com.selvero.xyxpos.pos.bean.order.captureSplitOrderAllocation
import com.selvero.xyxpos.pos.bean.order.SplitOrderCardData
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.core.R as CoreR
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Owns all dialog state and the three edit handlers, while the content composable only reports
 * selections and taps. orderId and deskId drive the load, and onSplitComplete receives the id
 * returned by the submit.
 */
@Composable
fun SplitOrderDialog(
    orderId: Long,
    deskId: Long?,
    onDismiss: () -> Unit,
    onSplitComplete: (Long) -> Unit,
) {
    // Strings are resolved here, during composition, because the load and submit coroutines and
    // the edit handlers run outside composition, where stringResource cannot be called.
    val loadFailedMessage = stringResource(R.string.pos_split_order_load_failed)
    val keepOriginalItemMessage = stringResource(R.string.pos_split_order_keep_original_item)
    val takeawayLabel = stringResource(CoreR.string.core_common_takeaway)
    val splitFailedMessage = stringResource(R.string.pos_split_failed_try_again)
    val mergeFailedMessage = stringResource(R.string.pos_merge_failed_try_again)
    val updateInProgressMessage = stringResource(CoreR.string.core_business_update_in_progress)
    val localSaveFailedMessage = stringResource(CoreR.string.core_business_local_save_failed)
    val scope = rememberCoroutineScope()
    // Wrapped so the submit coroutine, which finishes after an IO round trip, calls the callbacks
    // passed on the latest recomposition rather than those captured at the tap.
    val currentOnSplitComplete = rememberUpdatedState(onSplitComplete)
    val currentOnDismiss = rememberUpdatedState(onDismiss)
    // Card list shared by every edit. The card with sort -1 is the placeholder; every other card
    // is an existing order or a new split with orderId 0.
    val cards = remember { mutableStateListOf<SplitOrderCardData>() }
    var tableName by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(true) }
    // Guards every edit handler and the submit, and disables the header buttons while a request is
    // in flight.
    var isSubmitting by remember { mutableStateOf(false) }
    // Set at submit time when the submit leaves fewer filled cards than the load did; it picks the
    // merging label and the merge failure text.
    var isMergeSubmitting by remember(orderId, deskId) { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Starts as the dialog's orderId and is replaced by the id the load reports. The card with
    // this orderId is never removed by removeEmptyCards, and edits may not empty it.
    var primaryOrderId by remember(orderId) { mutableStateOf(orderId) }
    // Taken from the load only to be handed to the submit; no edit reads or changes them.
    var refundedItems by remember(orderId) { mutableStateOf<List<OrderGoodsItemEntity>>(emptyList()) }
    var refundedPackageItems by remember(orderId) { mutableStateOf<List<OrderPackageItemEntity>>(emptyList()) }
    // Order ids of loaded cards that edits emptied and dropped, sent with the submit;
    // removeEmptyCards adds only positive ids, each at most once.
    val removedOrderIds = remember(orderId) { mutableStateListOf<Long>() }
    // Null until a load succeeds. While it is null, hasChanges is false and the submit body does
    // nothing.
    var initialAllocation by remember(orderId, deskId) {
        mutableStateOf<List<SplitOrderAllocationSnapshot>?>(null)
    }
    // Recomputed when cards or initialAllocation change. For example, moving one dish from card 1
    // into card 2 gives a capture that differs from the load-time one, which enables confirm.
    val hasChanges by remember(orderId, deskId) {
        derivedStateOf {
            val initial = initialAllocation
            initial != null && captureSplitOrderAllocation(cards) != initial
        }
    }

    CoreLaunchedEffect(orderId, deskId, takeawayLabel) {
        // Reset first so that a reload shows the loading text and hasChanges stays false until the
        // new allocation is in place.
        isLoading = true
        initialAllocation = null
        errorMessage = null
        // The IO call is wrapped in a Result, so any Throwable, Errors included, ends as an error
        // message rather than escaping the effect.
        val loadResult = try {
            Result.success(
                withContext(Dispatchers.IO) {
                    loadSplitOrderResult(
                        deskId = deskId,
                        orderId = orderId,
                        takeawayLabel = takeawayLabel,
                    )
                },
            )
        } catch (exception: Throwable) {
            // Cancellation is rethrown so the coroutine really stops; turning it into a failure
            // would show a load error for a load that was only abandoned.
            if (exception is CancellationException) throw exception
            Result.failure(exception)
        }
        loadResult.onSuccess { loaded ->
            tableName = loaded.tableName
            primaryOrderId = loaded.primaryOrderId
            refundedItems = loaded.refundedItems
            refundedPackageItems = loaded.refundedPackageItems
            // Cards, allocation and removed ids change in one snapshot, so hasChanges never
            // compares new cards against a stale allocation.
            Snapshot.withMutableSnapshot {
                cards.clear()
                cards.addAll(loaded.cards)
                initialAllocation = loaded.allocation
                removedOrderIds.clear()
                // An order with no cards gets no placeholder, and the content then shows its
                // empty-order message.
                if (cards.isNotEmpty()) {
                    ensureEmptyCardExists(cards)
                }
            }
        }.onFailure { exception ->
            CoreLogger.e("SplitOrderDialog", "拆单明细加载失败", exception)
            errorMessage = loadFailedMessage
        }
        // Runs after both success and failure, so the loading text always gives way to cards, the
        // empty message or the error.
        isLoading = false
    }

    AutoSizeDialog(
        onDismiss = onDismiss,
    ) {
        // The dialog is 700 by 1240 in portrait and 1540 by 870 otherwise.
        BaseDialog(
            onDismiss = onDismiss,
            config = BaseDialogConfig(
                true,
                Color(0xB3121119),
                false,
                widthDp = if (LocalComposeWindowMetrics.current.isPortrait) 700f else 1540f,
                heightDp = if (LocalComposeWindowMetrics.current.isPortrait) 1240f else 870f,
                cornerRadiusDp = 10f,
                background = DialogBackground.ColorBackground(Color.White),
            ),
        ) {
            SplitOrderDialogContent(
                cards = cards,
                tableName = tableName,
                isLoading = isLoading,
                isSubmitting = isSubmitting,
                isMergeSubmitting = isMergeSubmitting,
                hasChanges = hasChanges,
                errorMessage = errorMessage,
                onDismiss = onDismiss,
                onSplitToNewCard = split@{ selectedIds ->
                    if (isSubmitting) return@split
                    // An empty selection leaves the list alone.
                    if (selectedIds.isEmpty()) return@split
                    // The split is refused with a message when it would take every keyed item out
                    // of the primary card. Example: the primary card holds only dish 5, and the
                    // selection is {"dish:5"}.
                    if (wouldEmptyPrimaryOrder(cards, primaryOrderId, selectedIds)) {
                        errorMessage = keepOriginalItemMessage
                        return@split
                    }
                    val movedDishes = mutableListOf<OrderGoodsItemEntity>()
                    val movedPackages = mutableListOf<OrderPackageItemEntity>()
                    // Selected items are pulled from every real card, so a selection spread over
                    // several cards is gathered into one new card, in card order.
                    for (card in cards) {
                        if (card.sort != -1) {
                            movedDishes.addAll(removeSelectedDishesFromCard(card, selectedIds))
                            movedPackages.addAll(removeSelectedPackagesFromCard(card, selectedIds))
                        }
                    }
                    // None of the keys matched an item, so nothing moved and no card is added.
                    if (movedDishes.isEmpty() && movedPackages.isEmpty()) return@split
                    // Removes cards the split emptied and renumbers the rest. This also drops the
                    // placeholder, so findEmptyCardIndex returns cards.size and the new card is
                    // appended after the remaining ones.
                    removeEmptyCards(cards, removedOrderIds, primaryOrderId)
                    // Example: after renumbering to sorts 1 and 2, the new card gets sort 3.
                    val nextSort = findNextAvailableSort(cards)
                    // orderId 0 marks a card with no existing order, so removeEmptyCards never
                    // records it.
                    cards.add(
                        findEmptyCardIndex(cards).coerceAtLeast(0),
                        SplitOrderCardData(
                            sort = nextSort,
                            orderId = 0L,
                            dishes = movedDishes.toMutableList(),
                            packageItems = movedPackages.toMutableList(),
                        ),
                    )
                    // Puts the placeholder back at the end after removeEmptyCards dropped it.
                    ensureEmptyCardExists(cards)
                },
                onMoveToCard = move@{ targetSort, selectedIds ->
                    if (isSubmitting) return@move
                    // The placeholder can never receive items.
                    if (selectedIds.isEmpty() || targetSort == -1) return@move
                    val targetCard = cards.firstOrNull { it.sort == targetSort } ?: return@move
                    // Moving into the primary card cannot empty it, because the loop below never
                    // takes items from the target card. Only moves into other cards need the
                    // check.
                    if (targetCard.orderId != primaryOrderId &&
                        wouldEmptyPrimaryOrder(cards, primaryOrderId, selectedIds)
                    ) {
                        errorMessage = keepOriginalItemMessage
                        return@move
                    }
                    val movedDishes = mutableListOf<OrderGoodsItemEntity>()
                    val movedPackages = mutableListOf<OrderPackageItemEntity>()
                    // Selected items already in the target card stay where they are; only items
                    // from the other real cards are counted as moved.
                    for (card in cards) {
                        if (card.sort != -1 && card.sort != targetSort) {
                            movedDishes.addAll(removeSelectedDishesFromCard(card, selectedIds))
                            movedPackages.addAll(removeSelectedPackagesFromCard(card, selectedIds))
                        }
                    }
                    if (movedDishes.isEmpty() && movedPackages.isEmpty()) return@move
                    // Moved items are appended after the items the target card already holds.
                    mergeDishesToCard(targetCard, movedDishes)
                    mergePackagesToCard(targetCard, movedPackages)
                    // Cards emptied by the move are dropped, except the primary card, and the rest
                    // are renumbered; ensureEmptyCardExists then restores the placeholder.
                    removeEmptyCards(cards, removedOrderIds, primaryOrderId)
                    ensureEmptyCardExists(cards)
                },
                onMergeOrders = merge@{
                    if (isSubmitting) return@merge
                    // Merge into the primary order's card, or the first remaining card if it is gone.
                    val targetCard = cards.firstOrNull { it.orderId == primaryOrderId }
                        ?: cards.filter { it.sort != -1 }.minByOrNull { it.sort }
                        ?: return@merge
                    // Compared by identity, so only the target object itself is excluded; empty
                    // cards are skipped because they have nothing to give.
                    val sourceCards = cards.filter { it !== targetCard && it.sort != -1 && it.hasItems }
                    if (sourceCards.isEmpty()) return@merge
                    // Each source's items are appended to the target before that source is
                    // cleared, which leaves every source card empty.
                    for (card in sourceCards) {
                        mergeDishesToCard(targetCard, card.dishes.toList())
                        mergePackagesToCard(targetCard, card.packageItems.toList())
                        card.dishes.clear()
                        card.packageItems.clear()
                    }
                    // All emptied sources except a primary card are removed here, and their
                    // positive order ids are recorded for the submit.
                    removeEmptyCards(cards, removedOrderIds, primaryOrderId)
                    ensureEmptyCardExists(cards)
                },
                onSubmit = authorizedAction("pos_tableOrder_restructureOrder", orderId) {
                    val initial = initialAllocation
                    // Repeats the confirm button's conditions, so a tap arriving during loading,
                    // during a submission or with no net change does nothing.
                    if (!isLoading && !isSubmitting && initial != null &&
                        captureSplitOrderAllocation(cards) != initial
                    ) {
                        // Example: three filled cards at load and two now counts as a merge, which
                        // shows the merging label and, on failure, the merge message.
                        val currentCardCount = cards.count { it.sort != -1 && it.hasItems }
                        // A load-time card counts as filled if its snapshot has any dish or
                        // package.
                        val initialCardCount = initial.count { it.dishes.isNotEmpty() || it.packages.isNotEmpty() }
                        // Fewer filled cards than at load time means orders are being merged.
                        isMergeSubmitting = currentCardCount < initialCardCount
                        // Set before launching, so repeated taps hit the guard above while the
                        // request runs.
                        isSubmitting = true
                        errorMessage = null
                        scope.launchIsolated {
                            val submitResult = try {
                                Result.success(
                                    withContext(Dispatchers.IO) {
                                        // Runs on the IO dispatcher; the card and removed-id lists
                                        // are passed as copies made by toList.
                                        submitSplitOrder(
                                            orderId = orderId,
                                            deskId = deskId,
                                            primaryOrderId = primaryOrderId,
                                            tableName = tableName,
                                            cards = cards.toList(),
                                            removedOrderIds = removedOrderIds.toList(),
                                            refundedItems = refundedItems,
                                            refundedPackageItems = refundedPackageItems,
                                        )
                                    },
                                )
                            } catch (exception: Throwable) {
                                if (exception is CancellationException) throw exception
                                Result.failure(exception)
                            }
                            // The returned value goes to onSplitComplete as the root order id, and
                            // then the dialog asks to be dismissed.
                            submitResult.onSuccess { rootOrderId ->
                                isSubmitting = false
                                currentOnSplitComplete.value(rootOrderId)
                                currentOnDismiss.value()
                            }.onFailure { throwable ->
                                errorMessage = splitOrderFailureMessage(
                                    throwable = throwable,
                                    isMerge = isMergeSubmitting,
                                    localSaveFailedMessage = localSaveFailedMessage,
                                    updateInProgressMessage = updateInProgressMessage,
                                    mergeFailedMessage = mergeFailedMessage,
                                    splitFailedMessage = splitFailedMessage,
                                )
                                // Cleared after the message is set, which re-enables editing and
                                // the buttons so the user can adjust and retry.
                                isSubmitting = false
                            }
                        }
                    }
                },
            )
        }
    }
}

/**
 * Holds the item selection and derives two things from cards: which cards the selection touches
 * and which cards can receive a move. Each action calls its parent callback and then clears the
 * selection.
 */
@Composable
private fun SplitOrderDialogContent(
    cards: SnapshotStateList<SplitOrderCardData>,
    tableName: String,
    isLoading: Boolean,
    isSubmitting: Boolean,
    isMergeSubmitting: Boolean,
    hasChanges: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onSplitToNewCard: (Set<String>) -> Unit,
    onMoveToCard: (Int, Set<String>) -> Unit,
    onMergeOrders: () -> Unit,
    onSubmit: () -> Unit,
) {
    // Not passed up; the parent's handlers receive the current set as an argument at each action.
    var selectedItemKeys by remember { mutableStateOf(emptySet<String>()) }
    val hasAnyItems = cards.any { it.sort != -1 && it.hasItems }
    // Merging needs at least two real cards that still hold items, and the placeholder never
    // counts.
    val canMergeOrders = cards.count { it.sort != -1 && it.hasItems } > 1
    // Sorts of the real cards that hold at least one selected item. An item with a null id can
    // never match a key.
    val selectedCardSorts: Set<Int> = if (selectedItemKeys.isEmpty()) {
        emptySet()
    } else {
        cards.asSequence()
            .filter { card ->
                card.sort != -1 && (
                    card.dishes.any { dish ->
                        val id = dish.id
                        id != null && selectedItemKeys.contains(dishSelectionKey(id))
                    } || card.packageItems.any { item ->
                        val id = item.id
                        id != null && selectedItemKeys.contains(packageSelectionKey(id))
                    }
                    )
            }
            .map { it.sort }
            .toSet()
    }
    // Selected items may be moved into any card other than the single card they come from.
    val moveTargetSorts: Set<Int> = if (!isSubmitting && selectedCardSorts.isNotEmpty()) {
        // Example with cards 1, 2 and 3: a selection only in card 2 allows targets 1 and 3, while
        // a selection across cards 1 and 2 allows all three cards.
        cards.asSequence()
            .filter { card ->
                card.sort != -1 && (selectedCardSorts.size > 1 || !selectedCardSorts.contains(card.sort))
            }
            .map { it.sort }
            .toSet()
    } else {
        emptySet()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF3F4F6)),
    ) {
        // Confirm needs loaded data, at least one item and a net change from the load-time
        // allocation.
        SplitOrderTitleBar(
            tableName = tableName,
            isSubmitting = isSubmitting,
            isMergeSubmitting = isMergeSubmitting,
            canSubmit = !isLoading && hasAnyItems && hasChanges,
            canMergeOrders = canMergeOrders,
            onMergeOrders = {
                onMergeOrders()
                selectedItemKeys = emptySet()
            },
            onDismiss = onDismiss,
            onSubmit = onSubmit,
        )
        // The error banner sits above whichever body follows, including the cards.
        if (errorMessage != null) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.sdp(), vertical = 10.sdp()),
                shape = RoundedCornerShape(8.sdp()),
                color = Color(0xFFFFEDEF),
            ) {
                Text(
                    text = errorMessage,
                    modifier = Modifier.padding(horizontal = 16.sdp(), vertical = 10.sdp()),
                    color = Color(0xFFCB2431),
                    fontSize = 16.ssp(),
                )
            }
        }
        when {
            // Loading wins even if cards from an earlier load are still in the list.
            isLoading -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.pos_loading),
                        color = Color(0xFF98A0AF),
                        fontSize = 20.ssp(),
                    )
                }
            }

            // Cards are drawn only if a real card exists. A list that holds only the placeholder
            // falls through to the empty message.
            cards.isNotEmpty() && cards.any { it.sort != -1 } -> {
                SplitOrderCardsRow(
                    cards = cards,
                    selectedItemKeys = selectedItemKeys,
                    moveTargetSorts = moveTargetSorts,
                    onToggleItem = { itemKey ->
                        selectedItemKeys = if (selectedItemKeys.contains(itemKey)) {
                            // Tapping an already selected item removes it from the selection.
                            selectedItemKeys - itemKey
                        } else {
                            selectedItemKeys + itemKey
                        }
                    },
                    onMoveToCard = move@{ targetSort ->
                        if (!moveTargetSorts.contains(targetSort)) return@move
                        onMoveToCard(targetSort, selectedItemKeys)
                        // The selection is cleared after each move because the moved items now sit
                        // in a different card.
                        selectedItemKeys = emptySet()
                    },
                    onAddCard = {
                        onSplitToNewCard(selectedItemKeys)
                        selectedItemKeys = emptySet()
                    },
                )
            }

            else -> {
                // Reached when the list is empty or holds only the placeholder.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.pos_there_are_no_dishes_in_the_current_order),
                        color = Color(0xFF98A0AF),
                        fontSize = 20.ssp(),
                    )
                }
            }
        }
    }
}

/**
 * Lays out the title, table name and the merge, cancel and confirm buttons, in two rows in
 * portrait or one row otherwise. Every button and the close button are disabled while a submit
 * runs.
 */
@Composable
private fun SplitOrderTitleBar(
    tableName: String,
    isSubmitting: Boolean,
    isMergeSubmitting: Boolean,
    canSubmit: Boolean,
    canMergeOrders: Boolean,
    onMergeOrders: () -> Unit,
    onDismiss: () -> Unit,
    onSubmit: () -> Unit,
) {
    // Shows confirm when idle; while submitting, it shows merging or splitting depending on
    // isMergeSubmitting.
    val submitText = stringResource(
        if (!isSubmitting) {
            CoreR.string.core_common_confirm
        } else if (isMergeSubmitting) {
            R.string.pos_merging
        } else {
            R.string.pos_splitting
        },
    )
    if (LocalComposeWindowMetrics.current.isPortrait) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(28.sdp()),
            verticalArrangement = Arrangement.spacedBy(20.sdp()),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.sdp()),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.pos_split),
                    color = Color(0xFF19191C),
                    fontSize = 28.ssp(),
                    fontWeight = FontWeight.SemiBold,
                )
                // A blank table name hides the chip entirely.
                if (tableName.isNotBlank()) {
                    Surface(
                        shape = RoundedCornerShape(8.sdp()),
                        color = Color(0xFFFFF2E8),
                    ) {
                        Text(
                            text = tableName,
                            modifier = Modifier.padding(horizontal = 14.sdp(), vertical = 8.sdp()),
                            color = Color(0xFFFF5C00),
                            fontSize = 20.ssp(),
                            fontWeight = FontWeight.Medium,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
                // Pushes the close button to the right edge of the first row.
                Spacer(modifier = Modifier.weight(1f))
                CoreDialogCloseButton(onDismiss, enabled = !isSubmitting)
            }
            // The three action buttons are spread across the full width of the second row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                SplitOrderHeaderActionButton(
                    text = stringResource(R.string.pos_merge_orders),
                    isPrimary = false,
                    enabled = canMergeOrders && !isSubmitting,
                    onClick = onMergeOrders,
                )
                SplitOrderHeaderActionButton(
                    text = stringResource(CoreR.string.core_common_cancel),
                    isPrimary = false,
                    enabled = !isSubmitting,
                    onClick = onDismiss,
                )
                SplitOrderHeaderActionButton(
                    text = submitText,
                    isPrimary = true,
                    enabled = canSubmit && !isSubmitting,
                    onClick = onSubmit,
                )
            }
        }
    } else {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 94.sdp())
                .background(Color.White)
                .padding(horizontal = 28.sdp(), vertical = 17.sdp()),
            horizontalArrangement = Arrangement.spacedBy(12.sdp()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.pos_split),
                color = Color(0xFF19191C),
                fontSize = 28.ssp(),
                fontWeight = FontWeight.SemiBold,
            )
            if (tableName.isNotBlank()) {
                Surface(
                    shape = RoundedCornerShape(8.sdp()),
                    color = Color(0xFFFFF2E8),
                ) {
                    Text(
                        text = tableName,
                        modifier = Modifier.padding(horizontal = 14.sdp(), vertical = 8.sdp()),
                        color = Color(0xFFFF5C00),
                        fontSize = 20.ssp(),
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            // Pushes the action buttons and the close button to the right edge.
            Spacer(modifier = Modifier.weight(1f))
            SplitOrderHeaderActionButton(
                text = stringResource(R.string.pos_merge_orders),
                isPrimary = false,
                enabled = canMergeOrders && !isSubmitting,
                onClick = onMergeOrders,
            )
            SplitOrderHeaderActionButton(
                text = stringResource(CoreR.string.core_common_cancel),
                isPrimary = false,
                enabled = !isSubmitting,
                onClick = onDismiss,
            )
            SplitOrderHeaderActionButton(
                text = submitText,
                isPrimary = true,
                enabled = canSubmit && !isSubmitting,
                onClick = onSubmit,
            )
            CoreDialogCloseButton(onDismiss, enabled = !isSubmitting)
        }
    }
    // A 1.sdp divider under the bar in both layouts.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.sdp())
            .background(Color(0xFFEDEEF3)),
    )
}

/**
 * Primary buttons are wider and orange with white text, secondary buttons are white with a grey
 * border, and disabled buttons of either kind are grey with no border.
 */
@Composable
private fun SplitOrderHeaderActionButton(
    text: String,
    isPrimary: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier
            .width(if (isPrimary) 190.sdp() else 164.sdp())
            .height(60.sdpAtLeast(44f)),
        enabled = enabled,
        shape = RoundedCornerShape(8.sdp()),
        color = if (!enabled) {
            Color(0xFFE3E7ED)
        } else if (isPrimary) {
            Color(0xFFFF5C00)
        } else {
            Color.White
        },
        border = if (!isPrimary && enabled) {
            // Only enabled secondary buttons get a border.
            BorderStroke(1.sdp(), Color(0xFFD5DAE1))
        } else {
            null
        },
    ) {
        Box(contentAlignment = Alignment.Center) {
            CoreActionButtonText(
                text = text,
                modifier = Modifier.padding(horizontal = 12.sdp(), vertical = 8.sdp()),
                color = if (!enabled) {
                    Color(0xFF98A0AF)
                } else if (isPrimary) {
                    Color.White
                } else {
                    Color(0xFF364153)
                },
                fontSize = 24.ssp(),
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Draws the real cards side by side, followed by the add-card tile.
 */
@Composable
private fun ColumnScope.SplitOrderCardsRow(
    cards: SnapshotStateList<SplitOrderCardData>,
    selectedItemKeys: Set<String>,
    moveTargetSorts: Set<Int>,
    onToggleItem: (String) -> Unit,
    onMoveToCard: (Int) -> Unit,
    onAddCard: () -> Unit,
) {
    // The placeholder is never drawn as a card.
    val visibleCards = cards.filter { it.sort != -1 }
    // With no real cards, only a message is shown and there is no add tile.
    if (visibleCards.isEmpty()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(40.sdp()),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(R.string.pos_no_order_card_yet),
                color = Color(0xFF98A0AF),
                fontSize = 20.ssp(),
            )
        }
        return
    }
    // weight(1f) from the ColumnScope receiver lets the row fill the height left under the title
    // bar and the error banner.
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .padding(horizontal = 24.sdp(), vertical = 18.sdp()),
        horizontalArrangement = Arrangement.spacedBy(16.sdp()),
    ) {
        // LazyRow keys must be unique. Renumbering gives the real cards distinct sorts 1..n after
        // every edit, and the -1 placeholder is filtered out.
        items(visibleCards, key = { it.sort }) { card ->
            SplitOrderCard(
                card = card,
                selectedItemKeys = selectedItemKeys,
                selected = moveTargetSorts.contains(card.sort),
                onToggleItem = onToggleItem,
                onMoveToTargetCard = { onMoveToCard(card.sort) },
            )
        }
        // A fixed string key, so it cannot clash with the integer sort keys of the cards.
        item(key = "split_order_add_card") {
            // Receives whether anything is selected, along with the split callback.
            SplitOrderAddCard(selectedItemKeys.isNotEmpty(), onAddCard)
        }
    }
}

/**
 * Removes matching dishes from the card's own list in place through its iterator and returns them
 * in their original order; a dish with a null id is never matched.
 */
private fun removeSelectedDishesFromCard(
    card: SplitOrderCardData,
    selectedIds: Set<String>,
): List<OrderGoodsItemEntity> {
    val removed = mutableListOf<OrderGoodsItemEntity>()
    val iterator = card.dishes.iterator()
    while (iterator.hasNext()) {
        val dish = iterator.next()
        val id = dish.id
        if (id != null && selectedIds.contains(dishSelectionKey(id))) {
            iterator.remove()
            removed.add(dish)
        }
    }
    return removed
}

/**
 * Same as the dish version, applied to package items and package keys.
 */
private fun removeSelectedPackagesFromCard(
    card: SplitOrderCardData,
    selectedIds: Set<String>,
): List<OrderPackageItemEntity> {
    val removed = mutableListOf<OrderPackageItemEntity>()
    val iterator = card.packageItems.iterator()
    while (iterator.hasNext()) {
        val item = iterator.next()
        val id = item.id
        if (id != null && selectedIds.contains(packageSelectionKey(id))) {
            iterator.remove()
            removed.add(item)
        }
    }
    return removed
}

/**
 * Appends with no duplicate check; each caller has already removed these items from their source
 * cards.
 */
private fun mergeDishesToCard(targetCard: SplitOrderCardData, dishes: List<OrderGoodsItemEntity>) {
    targetCard.dishes.addAll(dishes)
}

/**
 * Appends package items the same way, after the target's existing ones.
 */
private fun mergePackagesToCard(targetCard: SplitOrderCardData, packages: List<OrderPackageItemEntity>) {
    targetCard.packageItems.addAll(packages)
}

/** True when the selection covers every item of the primary order's card. */
private fun wouldEmptyPrimaryOrder(
    cards: List<SplitOrderCardData>,
    primaryOrderId: Long,
    selectedIds: Set<String>,
): Boolean {
    // Without a primary card there is nothing to protect, so no edit is blocked.
    val primaryCard = cards.firstOrNull { it.orderId == primaryOrderId } ?: return false
    val primaryKeys = primaryCard.dishes.mapNotNull { dish -> dish.id?.let { dishSelectionKey(it) } } +
        primaryCard.packageItems.mapNotNull { item -> item.id?.let { packageSelectionKey(it) } }
    // An empty primary card returns false. Example: a primary card with dish 5 and package 7 is
    // emptied only by a selection that holds both "dish:5" and "package:7".
    return primaryKeys.isNotEmpty() && primaryKeys.all { selectedIds.contains(it) }
}

/**
 * Drops real cards without items, except the primary card, and records each one's positive orderId
 * in removedOrderIds once. New cards with orderId 0 are simply dropped.
 */
private fun removeEmptyCards(
    cards: SnapshotStateList<SplitOrderCardData>,
    removedOrderIds: SnapshotStateList<Long>,
    primaryOrderId: Long,
) {
    val emptyCards = cards.filter { it.sort != -1 && it.orderId != primaryOrderId && !it.hasItems }
    for (card in emptyCards) {
        card.orderId
            .takeIf { it > 0L && !removedOrderIds.contains(it) }
            ?.let { removedOrderIds.add(it) }
    }
    cards.removeAll(emptyCards)
    // Runs even when nothing was removed, so every edit rebuilds the list in sort order.
    reorderCards(cards)
}

/** Renumbers the real cards from 1; the placeholder card is dropped and must be re-added by the caller. */
private fun reorderCards(cards: SnapshotStateList<SplitOrderCardData>) {
    // Example: sorts 1, 3, -1 become 1, 2. Each card's orderId, dishes and packageItems are passed
    // on to the new card object.
    val reordered = cards
        .filter { it.sort != -1 }
        .mapIndexed { index, card ->
            SplitOrderCardData(
                sort = index + 1,
                orderId = card.orderId,
                dishes = card.dishes,
                packageItems = card.packageItems,
            )
        }
    // Replaces the whole contents of the snapshot list, so every observer sees the renumbered
    // cards.
    cards.clear()
    cards.addAll(reordered)
}

/** Keeps exactly one placeholder card (sort == -1) in the list. */
private fun ensureEmptyCardExists(cards: MutableList<SplitOrderCardData>) {
    // Keeps the first placeholder found and removes any others; if there is none, a new one is
    // appended at the end.
    val emptyCards = cards.filter { it.sort == -1 }
    if (emptyCards.size > 1) {
        for (index in 1 until emptyCards.size) {
            cards.remove(emptyCards[index])
        }
    }
    if (emptyCards.isEmpty()) {
        // The placeholder has orderId 0 and an empty dish list.
        cards.add(SplitOrderCardData(sort = -1, orderId = 0L, dishes = mutableListOf()))
    }
}

/**
 * Highest positive sort plus one, ignoring the placeholder. Sorts 1, 2, -1 give 3, and a list with
 * no real cards gives 1.
 */
private fun findNextAvailableSort(cards: List<SplitOrderCardData>): Int {
    return (cards.filter { it.sort > 0 }.maxOfOrNull { it.sort } ?: 0) + 1
}

/**
 * Falls back to cards.size, so inserting at the returned index appends when no placeholder exists.
 */
private fun findEmptyCardIndex(cards: List<SplitOrderCardData>): Int {
    val index = cards.indexOfFirst { it.sort == -1 }
    return if (index >= 0) index else cards.size
}

/**
 * The prefix keeps dish and package ids apart in one selection set: dish 5 gives "dish:5", while
 * package 5 gives "package:5".
 */
fun dishSelectionKey(id: Long): String = "dish:$id"

fun packageSelectionKey(id: Long): String = "package:$id"

/**
 * Renders the content with one card of sample items plus the placeholder and no-op callbacks,
 * inside BaseDialog without AutoSizeDialog.
 */
@Preview
@Composable
private fun PreviewSplitOrderDialog() {
    val dishes = remember { previewSplitOrderDishes() }
    val packages = remember { previewSplitOrderPackages() }
    val cards = remember {
        mutableStateListOf(
            SplitOrderCardData(
                sort = 1,
                orderId = 1L,
                dishes = dishes.toMutableList(),
                packageItems = packages.toMutableList(),
            ),
            SplitOrderCardData(sort = -1, orderId = 0L, dishes = mutableListOf()),
        )
    }
    OrderSystemTheme {
        BaseDialog(
            onDismiss = {},
            config = BaseDialogConfig(
                widthDp = if (LocalComposeWindowMetrics.current.isPortrait) 700f else 1540f,
                heightDp = if (LocalComposeWindowMetrics.current.isPortrait) 1240f else 870f,
                background = DialogBackground.ColorBackground(Color.White),
            ),
        ) {
            SplitOrderDialogContent(
                cards = cards,
                tableName = "A01",
                isLoading = false,
                isSubmitting = false,
                isMergeSubmitting = false,
                hasChanges = false,
                errorMessage = null,
                onDismiss = {},
                onSplitToNewCard = {},
                onMoveToCard = { _, _ -> },
                onMergeOrders = {},
                onSubmit = {},
            )
        }
    }
}
