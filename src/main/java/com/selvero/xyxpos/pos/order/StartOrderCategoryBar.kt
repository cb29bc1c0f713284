/*
 * Draws the category filter card for starting an order: a row of primary category pills with a
 * settings button beside it, and below it a second row of secondary pills that only appears when
 * the selection state holds any. StartOrderCategoryBar takes a prepared
 * StartOrderCategorySelectionUiState and only renders it. Clicks are passed to the caller's
 * callbacks and no selection state is kept here, so the highlight only moves once the caller
 * supplies a new state. Both rows share StartOrderCategoryRow, which styles each pill from its
 * selected flag.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.bean.startorder.StartOrderCategorySelectionUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderCategoryUiState

@Composable
fun StartOrderCategoryBar(
    selectionUiState: StartOrderCategorySelectionUiState,
    onPrimaryCategoryClick: (StartOrderCategoryUiState) -> Unit,
    onSecondaryCategoryClick: (StartOrderCategoryUiState) -> Unit,
    onDisplaySettingClick: () -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(10.sdp),
        color = Color.White,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.sdp, vertical = 10.sdp),
            verticalArrangement = Arrangement.spacedBy(8.sdp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.sdp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight gives the primary row whatever width the settings button leaves over,
                // so a long category list scrolls inside that space instead of pushing the button
                // off the card.
                StartOrderCategoryRow(
                    selectionUiState.primaryCategories,
                    onPrimaryCategoryClick,
                    Modifier.weight(1f)
                )
                StartOrderCategorySettingsButton(onDisplaySettingClick)
            }
            // With no secondary categories the second row is left out entirely, so the card
            // shrinks to one row rather than keeping an empty 56-unit strip.
            if (selectionUiState.secondaryCategories.isNotEmpty()) {
                StartOrderCategoryRow(
                    selectionUiState.secondaryCategories,
                    onSecondaryCategoryClick,
                    Modifier.fillMaxWidth()
                )
            }
        }
    }
}

@Composable
private fun StartOrderCategoryRow(
    list: List<StartOrderCategoryUiState>,
    onCategoryClick: (StartOrderCategoryUiState) -> Unit,
    modifier: Modifier = Modifier
) {
    // The row is 56 units high and each pill is 50, so centering leaves 3 units above and below
    // each pill.
    LazyRow(
        modifier = modifier
            .height(56.sdp),
        horizontalArrangement = Arrangement.spacedBy(8.sdp),
        verticalAlignment = Alignment.CenterVertically,
    ) {

        // Item keys are category ids, so ids must be distinct within one list, because LazyRow
        // rejects duplicate keys. Keys also let a pill keep its place when the list is rebuilt.
        items(
            count = list.size,
            key = { index -> list[index].id },
            contentType = { "order_category" },
        ) { index ->
            val state = list[index]
            // A resource id takes precedence over the plain label, and its arguments are spread
            // into the format. The plain label is used only when labelResId is null.
            val label = state.labelResId?.let { resId ->
                stringResource(resId, *state.labelArguments.toTypedArray())
            } ?: state.label
            // The order of the modifiers matters: clip comes before background so the fill is
            // rounded, and clickable comes after clip so the press ripple stays inside the pill.
            // Padding comes last, so the 20-unit inset lies inside the clickable area.
            Box(
                modifier = Modifier
                    .height(50.sdp)
                    .clip(RoundedCornerShape(40.sdp))
                    .background(if (state.selected) Color(0XFFFFF5EE) else Color.White)
                    .border(
                        1.sdp,
                        if (state.selected) Color(0XFFFF5C00) else Color(0XFFE4E4E4),
                        RoundedCornerShape(40.sdp)
                    )
                    .clickable { onCategoryClick(state) }
                    .padding(horizontal = 20.sdp),
                contentAlignment = Alignment.Center,
            ) {
                val textColor = if (state.selected) {
                    Color(0XFFFF5C00)
                } else {
                    Color(0XFF19191C)
                }
                // The category with id 0 is the "all" entry
                if(state.id == 0L){
                    // For id 0, both the label and labelResId are ignored in favour of the shared
                    // "all" string. The count is shown directly after it with no space, and a null
                    // count shows as empty.
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = stringResource(R.string.core_common_all),
                            color = textColor,
                            fontSize = 20.ssp
                        )
                        Text(
                            text = state.countText.orEmpty(),
                            color = textColor,
                            fontSize = 20.ssp
                        )
                    }
                }else{
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Only the label is limited to one line with an ellipsis, so the count
                        // text that follows it is not cut off by the ellipsis.
                        Text(
                            text = label,
                            color = textColor,
                            fontSize = 20.ssp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )

                        // The count is shown only when it is non-null and not blank, and a leading
                        // space separates it from the label. For example, label "Tea" with count
                        // "5" renders as "Tea 5".
                        state.countText?.takeIf { it.isNotBlank() }?.let { countText ->
                            Text(
                                text = " $countText",
                                color = textColor,
                                fontSize = 20.ssp
                            )
                        }
                    }
                }
            }
        }
    }
}

@Preview(
    name = "Order Category Bar",
    showBackground = true,
    backgroundColor = 0xFFF5F5F5,
    widthDp = 1200,
    heightDp = 160
)
@Composable
private fun StartOrderCategoryBarPreview() {
    // The label "All 12" on id 0 is never displayed, because the id-0 branch uses the string
    // resource and countText instead. Choosing primary 1 gives resolve the Coffee entry, whose
    // children are ids 11 and 12.
    val categories = listOf(
        StartOrderCategoryUiState(id = 0, label = "All 12", filterCategoryIds = emptySet()),
        StartOrderCategoryUiState(id = 1, label = "Coffee 7", filterCategoryIds = setOf(11, 12)),
        StartOrderCategoryUiState(id = 2, label = "Tea 5"),
        StartOrderCategoryUiState(id = 11, label = "Cold 4", parentId = 1),
        StartOrderCategoryUiState(id = 12, label = "Hot 3", parentId = 1),
    )
    OrderSystemTheme {
        StartOrderCategoryBar(
            selectionUiState = StartOrderCategorySelectionUiState.resolve(
                categories = categories,
                selectedPrimaryCategoryId = 1L,
                selectedSecondaryCategoryId = null,
            ),
            onPrimaryCategoryClick = {},
            onSecondaryCategoryClick = {},
            onDisplaySettingClick = {},
        )
    }
}
