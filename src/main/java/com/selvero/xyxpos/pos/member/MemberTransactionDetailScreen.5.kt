package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.widght.CoreContentLoadingView
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberTransactionRecordUiState
import com.selvero.xyxpos.pos.bean.member.MemberTransactionType

@Composable
private fun MemberTransactionDetailContent(
    headerScrollState: ScrollState,
    isLoadedState: MutableState<Boolean>,
    recordsState: MutableState<List<MemberTransactionRecordUiState>>,
    isFetchingState: MutableState<Boolean>,
    hintState: MutableState<String?>
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        MemberTransactionHeaderRow(scrollState = headerScrollState)
        // Branch order matters: the load check comes before the empty check, so an empty list
        // before the first load never shows the empty view.
        when {
            // Until the first load has finished, only the loading view is shown.
            !isLoadedState.value -> CoreContentLoadingView(
                modifier = Modifier.fillMaxWidth().weight(1f),
                backgroundColor = Color.White
            )
            // Loaded but empty: while a fetch is still running the title reads as loading rather
            // than no matches. A null hint shows as blank content.
            recordsState.value.isEmpty() -> CoreEmptyView(
                modifier = Modifier.fillMaxWidth().weight(1f),
                title = if (isFetchingState.value) {
                    stringResource(id = R.string.pos_transaction_details_loading)
                } else {
                    stringResource(id = R.string.pos_no_matching_records)
                },
                content = hintState.value ?: ""
            )
            else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Keys come from record ids, so ids must be unique within the list, because
                // Compose rejects duplicate keys in a lazy list.
                items(
                    items = recordsState.value,
                    key = { item -> item.id }
                ) { record ->
                    MemberTransactionRow(record = record, scrollState = headerScrollState)
                }
            }
        }
    }
}

/**
 * Only these four types have a remote string; every other type maps to null.
 */
private fun MemberTransactionType.toBalanceRemoteType(): String? = when (this) {
    MemberTransactionType.RECHARGE -> "RECHARGE"
    MemberTransactionType.REFUND -> "REFUND"
    MemberTransactionType.GIFT -> "GIFT"
    MemberTransactionType.POINT -> "POINT"
    else -> null
}

@Composable
private fun MemberTransactionDropdownField(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    subtitle: String? = null
) {
    // clickable comes before padding, so the padded area is also tappable.
    Row(
        modifier = modifier
            .height(sdp(64))
            .background(Color.White, RoundedCornerShape(sdp(10)))
            .border(sdp(1), Color(0xFFDEDEDE), RoundedCornerShape(sdp(10)))
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(20)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        if (label != null) {
            Text(text = label, color = Color(0xFF0A0A0A), fontSize = ssp(20))
            Spacer(modifier = Modifier.width(sdp(8)))
        }
        // The weighted, single-line text takes whatever width is left and ellipsizes, so the
        // label, subtitle and arrow keep their full size.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = Color(0xFF0A0A0A),
            fontSize = ssp(20),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        if (subtitle != null) {
            Text(text = " - ", color = Color(0xFF0A0A0A), fontSize = ssp(20))
            Text(text = subtitle, color = Color(0xFF0A0A0A), fontSize = ssp(20))
        }
        Spacer(modifier = Modifier.width(sdp(12)))
        Icon(
            imageVector = Icons.Outlined.KeyboardArrowDown,
            contentDescription = null,
            tint = Color(0xFF6B7280),
            modifier = Modifier.size(sdp(24))
        )
    }
}
