/*
 * Previews the search bar at 720 by 60 dp with an empty query and the
 * R.string.pos_enter_phone_member_no placeholder; both callbacks do nothing.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.pos.R

@Preview(showBackground = true, widthDp = 720, heightDp = 60)
@Composable
private fun MemberCenterSearchBarPreview() {
    MemberCenterSearchBar(
        query = "",
        placeholder = stringResource(R.string.pos_enter_phone_member_no),
        onQueryChange = {},
        onSearchClick = {}
    )
}
