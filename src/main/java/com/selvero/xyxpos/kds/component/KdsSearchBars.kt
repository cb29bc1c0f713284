/*
 * Compose bars for the KDS search, used in two states. While the query is being edited,
 * KdsTopSearchBar renders the draft held in KdsSearchUiState and sends every keystroke back
 * through onDraftChange. It sends submit and close out as callbacks and reports its own bounds, so
 * the caller owns all state. Once a query is applied, KdsAppliedSearchBar shows only the applied
 * string and offers two callbacks: reopen and clear.
 */
package com.selvero.xyxpos.kds.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.kds.R
import com.selvero.xyxpos.kds.bean.KdsSearchUiState

/**
 * Search input of the KDS top bar. It edits the draft query, submits it from the keyboard's search
 * action, and reports its bounds in root coordinates so a tap outside it can close the search.
 */
@Composable
fun KdsTopSearchBar(
    searchState: KdsSearchUiState,
    onDraftChange: (String) -> Unit,
    onSearch: () -> Unit,
    onClose: () -> Unit,
    onBoundsChange: (Rect) -> Unit,
    modifier: Modifier = Modifier
) {
    // The requester is remembered, so the same instance stays attached to the text field across
    // recompositions, and the effect keyed on it runs only once while the bar is in composition.
    val focusRequester = remember { FocusRequester() }
    // The input takes focus when it opens, so typing starts without another tap.
    LaunchedEffect(focusRequester) {
        focusRequester.requestFocus()
    }
    // onGloballyPositioned comes after clip and background but before padding, so the reported
    // Rect covers the whole rounded bar, padding included. It fires again whenever the bar is
    // placed anew, so the caller always holds the latest bounds.
    Row(
        modifier = modifier
            .height(sdp(80))
            .clip(RoundedCornerShape(sdp(12)))
            .background(KdsDesignTokens.filterBackground)
            .onGloballyPositioned { coordinates -> onBoundsChange(coordinates.boundsInRoot()) }
            .padding(horizontal = sdp(20)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sdp(16))
    ) {
        // Decorative icon with no content description, so accessibility services skip it.
        Icon(
            painter = painterResource(R.drawable.ic_kds_search),
            contentDescription = null,
            tint = Color(0xFF9CA3AF),
            modifier = Modifier.size(sdp(32))
        )
        // The weighted Box takes all width left between the two icons, and the placeholder and the
        // text field are stacked in it at the start edge.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.CenterStart
        ) {
            // The placeholder is drawn only while the draft is empty and sits under the field, so
            // it disappears as soon as the first character is typed.
            if (searchState.draftQuery.isEmpty()) {
                Text(
                    text = stringResource(com.selvero.xyxpos.core.R.string.core_common_search),
                    color = Color(0xFF9CA3AF),
                    fontSize = ssp(30),
                    maxLines = 1
                )
            }
            // The field is controlled: it shows searchState.draftQuery and never keeps its own
            // text, so a caller that ignores onDraftChange leaves the input unchanged.
            BasicTextField(
                value = searchState.draftQuery,
                onValueChange = onDraftChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester),
                singleLine = true,
                textStyle = TextStyle(color = Color.White, fontSize = ssp(30)),
                cursorBrush = SolidColor(KdsDesignTokens.selectedOrange),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSearch() })
            )
        }
        // Closing goes only through onClose; the bar itself clears nothing.
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = null,
            tint = Color.White,
            modifier = Modifier
                .size(sdp(40))
                .clickable(onClick = onClose)
        )
    }
}

/**
 * Bar shown under the top bar while a search query is applied: it shows the query, reopens the
 * search input when tapped, and clears the query from its close button.
 */
@Composable
fun KdsAppliedSearchBar(
    appliedQuery: String,
    onSearchClick: () -> Unit,
    onSearchClear: () -> Unit,
    modifier: Modifier = Modifier
) {
    // clickable is placed before padding, so a tap anywhere on the rounded bar, padding included,
    // calls onSearchClick.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(sdp(72))
            .clip(RoundedCornerShape(sdp(12)))
            .background(KdsDesignTokens.panelBackground)
            .clickable(onClick = onSearchClick)
            .padding(horizontal = sdp(20)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sdp(16))
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_kds_search),
            contentDescription = null,
            tint = KdsDesignTokens.selectedOrange,
            modifier = Modifier.size(sdp(32))
        )
        // The weight with single-line ellipsis keeps a long query from pushing the close icon out
        // of the row.
        Text(
            text = appliedQuery,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = ssp(30),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The icon's own clickable handles taps on it, so tapping the close icon calls
        // onSearchClear and not the row's onSearchClick.
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = null,
            tint = Color(0xFF9CA3AF),
            modifier = Modifier
                .size(sdp(40))
                .clickable(onClick = onSearchClear)
        )
    }
}
