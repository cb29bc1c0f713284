/*
 * Draws a member search bar: a text field with a placeholder and a clear button on the left, and a
 * tappable search icon on the right. The caller owns all state. It passes in the current query,
 * gets every edit and every clear through onQueryChange, and decides what to do on onSearchClick.
 * Because of this, the field only changes when the caller feeds a new query back. Both halves are
 * 64 high and round only their outer corners, so together they look like one control.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField
import com.selvero.xyxpos.pos.R
import kotlin.text.isBlank

@Composable
fun MemberCenterSearchBar(
    query: String,
    placeholder: String,
    onQueryChange: (String) -> Unit,
    onSearchClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A zero gap lets the field's square right edge meet the button's square left edge, so the two
    // shapes join into one.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(sdp(0)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the field all the width left over after the fixed 86-wide search button.
        CoreManagedBasicTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.weight(1f),
            singleLine = true,
            textStyle = TextStyle(
                color = MemberCenterStyle.bodyTextColor,
                fontSize = ssp(28),
            ),
            decorationBox = { innerTextField ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(sdp(64))
                        .background(
                            Color.White,
                            RoundedCornerShape(topStart = sdp(10), bottomStart = sdp(10)),
                        )
                        .border(
                            width = sdp(1),
                            color = Color(0xFFDEDEDE),
                            shape = RoundedCornerShape(topStart = sdp(10), bottomStart = sdp(10)),
                        )
                        .padding(horizontal = sdp(18)),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(sdp(8)),
                ) {
                    // The weighted Box takes the width not used by the clear button, so a long
                    // query never pushes the icon out of the row.
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The placeholder shows for an empty or whitespace-only query, so a query
                        // of "  " still shows the placeholder text.
                        if (query.isBlank()) {
                            Text(
                                text = placeholder,
                                color = Color(0x800A0A0A),
                                fontSize = ssp(18),
                            )
                        }
                        // This is called on every path, so the editable text is always present; it
                        // is drawn after the placeholder, so it sits on top of it in the Box.
                        innerTextField()
                    }
                    // This check is the opposite of the placeholder check, so exactly one of the
                    // placeholder and the clear button is visible at any time.
                    if (query.isNotBlank()) {
                        // Clearing only asks the caller for an empty query; the text stays until
                        // the caller passes "" back as query.
                        IconButton(onClick = { onQueryChange("") }) {
                            Icon(
                                imageVector = Icons.Rounded.Clear,
                                contentDescription = null,
                                tint = Color(0xFF7F857C),
                                modifier = Modifier.size(sdp(18)),
                            )
                        }
                    }
                }
            },
        )
        // The search is triggered only by tapping this box; typing alone never calls
        // onSearchClick.
        Box(
            modifier = Modifier
                .size(sdp(86), sdp(64))
                .background(
                    MemberCenterStyle.brandOrange,
                    RoundedCornerShape(topEnd = sdp(10), bottomEnd = sdp(10)),
                )
                .clickable(onClick = onSearchClick),
            contentAlignment = Alignment.Center,
        ) {
            // An unspecified tint keeps the drawable's own colours instead of tinting it one
            // colour.
            Icon(
                painter = painterResource(id = R.drawable.member_search),
                contentDescription = null,
                modifier = Modifier.size(
                    sdpAtLeast(32, 24f),
                ),
                tint = Color.Unspecified,
            )
        }
    }
}

/**
 * An empty query shows the placeholder state, with the clear button hidden.
 */
@Composable
@Preview
private fun MemberCenterSearchBarPreview() {
    OrderSystemTheme {
        MemberCenterSearchBar(
            query = "",
            placeholder = "搜索",
            onQueryChange = {},
            onSearchClick = { },
        )
    }
}
