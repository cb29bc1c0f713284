/*
 * Draws one table card for a floor view and turns a desk entity plus its optional current record
 * into a card. TableCard builds a TableCardUiState from the entity's helper extensions, caches it
 * against the fields it reads and the ambient card background level, and passes it with a stable
 * click lambda to TableCardContent. TableCardContent lays out the title, a guest row with an
 * optional relation badge, and one timer row. The timer row is either an auto-clear countdown or
 * an elapsed-duration counter, and both read the shared currentTimeMillisState, so ticking time
 * does not rebuild the cached state.
 */
package com.selvero.xyxpos.pos.table

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import com.selvero.xyxpos.pos.bean.table.TableUseStatus
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.card.AppCardBackgroundLevel
import com.selvero.xyxpos.core.ui.card.LocalAppCardBackgroundLevel
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.AutoElapsedDurationText
import com.selvero.xyxpos.pos.R

/**
 * Entry point for one card. The icon painters default to drawable resources resolved during
 * composition, and a caller may pass its own to reuse them. onLongClick stays null unless the card
 * should react to a long press.
 */
@Composable
fun TableCard(
    table: DeskInfoEntity,
    record: DeskRecordEntity?,
    currentTimeMillisState: State<Long>,
    autoClearMillis: Long? = null,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    guestIcon: Painter = painterResource(R.drawable.table_card_guest_icon),
    durationIcon: Painter = painterResource(R.drawable.table_card_duration_icon),
) {
    // Read once here and also used as a remember key, so changing the ambient level rebuilds the
    // cached state with a new background color.
    val appCardBackgroundLevel = LocalAppCardBackgroundLevel.current
    // The state is rebuilt only when one of these keys changes. A change to any other entity or
    // record property keeps the cached state until a listed key changes, so a new input that the
    // helpers read must be added here as well.
    val uiState = remember(
        table.name,
        table.useStatus,
        table.remark,
        table.deskModel?.standard,
        record?.dinerNumber,
        record?.createTime,
        appCardBackgroundLevel,
    ) {
        // A null table name becomes an empty title rather than the text "null".
        TableCardUiState(
            title = table.name ?: "",
            guestText = table.guestText(record),
            durationStartTime = table.durationStartTime(record),
            relationBadgeType = table.relationBadgeType(),
            pendingCleanup = table.isPendingCleanupCard(),
            backgroundColor = table.cardBackgroundColor(appCardBackgroundLevel),
            titleColor = table.cardTitleColor(),
            infoColor = table.cardInfoColor(),
        )
    }
    // Keep a stable click lambda that always invokes the latest onClick.
    val currentOnClick = rememberUpdatedState(onClick)
    // Created once with no keys, so the child always gets the same lambda instance. Because it
    // reads currentOnClick.value at call time, a new onClick from a later recomposition still runs
    // without the lambda's identity changing.
    val stableOnClick = remember { { currentOnClick.value() } }

    TableCardContent(
        state = uiState,
        currentTimeMillisState = currentTimeMillisState,
        autoClearMillis = autoClearMillis,
        onClick = stableOnClick,
        guestIcon = guestIcon,
        durationIcon = durationIcon,
        onLongClick = onLongClick,
    )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TableCardContent(
    state: TableCardUiState,
    currentTimeMillisState: State<Long>,
    autoClearMillis: Long?,
    onClick: () -> Unit,
    guestIcon: Painter,
    durationIcon: Painter,
    onLongClick: (() -> Unit)?,
) {
    val backgroundColor = state.backgroundColor
    val baseTitleColor = state.titleColor
    val baseInfoColor = state.infoColor
    val guestText = state.guestText
    val durationStartTime = state.durationStartTime
    val relationBadgeType = state.relationBadgeType
    // The format strings get fixed counts: 1 for merged, 1 for linked and 2 for shared. A null
    // badge type yields no badge text, so the guest row shows no badge.
    val relationBadgeText = when (relationBadgeType) {
        TableRelationBadgeType.MERGED -> stringResource(R.string.pos_merged_table_count_format, 1)
        TableRelationBadgeType.LINKED -> stringResource(R.string.pos_linked_table_count_format, 1)
        TableRelationBadgeType.SHARED -> stringResource(R.string.pos_shared_table_count_format, 2)
        null -> null
    }
    // These helpers are called on the possibly null badge type, so a card with no relation still
    // gets values here. The dot color list matters only through its emptiness, which decides the
    // joined icon below.
    val relationBadgeTextColor = relationBadgeType.textColor()
    val relationBadgeBackgroundColor = relationBadgeType.backgroundColor()
    val relationBadgeDotColor = relationBadgeType.dotColors()
    val pendingCleanup = state.pendingCleanup
    // Every spacing value goes through sdp() so it scales with the screen adaptation used across
    // the UI.
    val cardShape = RoundedCornerShape(10.sdp())
    val cornerInset = if (pendingCleanup) 32.sdp() else 24.sdp()
    val infoTopSpace = if (pendingCleanup) 24.sdp() else 18.sdp()
    val contentStartInset = 32.sdp()
    // A pending-cleanup card widens the end inset from 32 to 88 sdp. This keeps text clear of the
    // cleaning icon, which takes 60 sdp of size plus 20 sdp of end padding, 80 in all.
    val contentEndInset = if (pendingCleanup) 88.sdp() else 32.sdp()

    // The card is at least 232 sdp tall and grows with its content. clip comes before background
    // so the rounded shape bounds both the fill and the click ripple.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 232.sdp())
            .clip(cardShape)
            .background(backgroundColor)
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The top and bottom padding use the same corner inset, so a pending-cleanup card gets 32
        // sdp at both edges instead of 24.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = contentStartInset,
                    top = cornerInset,
                    end = contentEndInset,
                    bottom = cornerInset,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The title is kept to one line and ellipsized, so a long name cannot push the info
            // rows down.
            Text(
                text = state.title,
                color = baseTitleColor,
                fontSize = 40.ssp(),
                fontWeight = FontWeight.SemiBold,
                lineHeight = 48.ssp(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The guest row always appears. The joined icon is passed only when the badge type
            // supplies at least one dot color, and it is null otherwise.
            TableCardInfoRow(
                iconPainter = guestIcon,
                title = guestText,
                titleColor = baseInfoColor,
                modifier = Modifier.padding(top = infoTopSpace),
                badge = relationBadgeText,
                badgeColor = relationBadgeTextColor,
                badgeBackground = relationBadgeBackgroundColor,
                iconRes = R.drawable.table_card_joined_icon.takeIf { relationBadgeDotColor.isNotEmpty() },
            )
            // At most one timer row is shown. The countdown needs both pending cleanup and a
            // target time. Otherwise an elapsed counter appears whenever a start time exists, so a
            // pending-cleanup card with no autoClearMillis but a start time shows elapsed time,
            // and a card with neither shows no timer row.
            if (pendingCleanup && autoClearMillis != null) {
                TableCardInfoRow(
                    iconPainter = durationIcon,
                    titleColor = baseInfoColor,
                    modifier = Modifier.padding(top = 14.sdp()),
                    content = {
                        TableAutoClearCountdownText(
                            targetMillis = autoClearMillis,
                            currentTimeMillisState = currentTimeMillisState,
                            color = baseInfoColor,
                        )
                    },
                )
            } else if (durationStartTime != null) {
                // The elapsed text counts from durationStartTime using the shared clock state, so
                // each tick recomposes only this text and not the card.
                TableCardInfoRow(
                    iconPainter = durationIcon,
                    modifier = Modifier.padding(top = 14.sdp()),
                    titleColor = baseInfoColor,
                    content = {
                        AutoElapsedDurationText(
                            startTimeMillis = durationStartTime,
                            currentTimeMillisState = currentTimeMillisState,
                            color = baseInfoColor,
                            fontSize = 20.ssp(),
                            fontWeight = FontWeight.Medium,
                            style = TextStyle(lineHeight = 24.ssp()),
                        )
                    },
                )
            }
        }
        // The icon is placed on the Box and not in the Column, so it is centered vertically
        // against the whole card height at the end edge.
        if (pendingCleanup) {
            Image(
                painter = painterResource(R.drawable.table_card_cleaning_icon),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 20.sdp())
                    .size(60.sdp()),
            )
        }
    }
}

/**
 * Renders two cards side by side: a table waiting for cleanup with a countdown, and a dining table
 * with no timer row.
 */
@Preview(name = "诸事皆宜", showBackground = true)
@Composable
private fun TableCardPreview() {
    OrderSystemTheme {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(40.sdp()),
            horizontalArrangement = Arrangement.spacedBy(24.sdp()),
        ) {
            // Calls TableCardContent directly with a hand-built state, which skips the
            // entity-to-state mapping and the remember keys in TableCard.
            TableCardContent(
                state = TableCardUiState(
                    title = "A01",
                    guestText = "2/3 人",
                    durationStartTime = null,
                    relationBadgeType = null,
                    pendingCleanup = true,
                    backgroundColor = DeskInfoEntity(useStatus = TableUseStatus.TO_BE_CLEANED.storageValue).cardBackgroundColor(
                        AppCardBackgroundLevel.STANDARD,
                    ),
                    titleColor = DeskInfoEntity(useStatus = TableUseStatus.TO_BE_CLEANED.storageValue).cardTitleColor(),
                    infoColor = DeskInfoEntity(useStatus = TableUseStatus.TO_BE_CLEANED.storageValue).cardInfoColor(),
                ),
                currentTimeMillisState = remember { mutableLongStateOf(System.currentTimeMillis()) },
                autoClearMillis = System.currentTimeMillis() + 90_000L,
                onClick = {},
                onLongClick = null,
                guestIcon = painterResource(R.drawable.table_card_guest_icon),
                durationIcon = painterResource(R.drawable.table_card_duration_icon),
            )
            // With pendingCleanup false and durationStartTime null, the branch above draws neither
            // timer row, so this card shows only the title and the guest row.
            TableCardContent(
                state = TableCardUiState(
                    title = "D04",
                    guestText = "方式方式 0人",
                    durationStartTime = null,
                    relationBadgeType = null,
                    pendingCleanup = false,
                    backgroundColor = DeskInfoEntity(useStatus = TableUseStatus.DINING.storageValue).cardBackgroundColor(
                        AppCardBackgroundLevel.STANDARD,
                    ),
                    titleColor = DeskInfoEntity(useStatus = TableUseStatus.DINING.storageValue).cardTitleColor(),
                    infoColor = DeskInfoEntity(useStatus = TableUseStatus.DINING.storageValue).cardInfoColor(),
                ),
                currentTimeMillisState = remember {
                    mutableLongStateOf(System.currentTimeMillis())
                },
                autoClearMillis = null,
                onClick = {},
                onLongClick = null,
                guestIcon = painterResource(R.drawable.table_card_guest_icon),
                durationIcon = painterResource(R.drawable.table_card_duration_icon),
            )
        }
    }
}
