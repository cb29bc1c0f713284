/*
 * Renders one selectable member card in the member-center list, with the phone number and an
 * optional gender badge on the top row and the name and member code below. The phone, name and
 * code text all go through highlightMemberSearchMatch, so any occurrence of the current search
 * keyword is tinted in the brand orange. The caller owns selection and click handling; the card
 * only reflects the selected flag through its background and border.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Female
import androidx.compose.material.icons.outlined.Male
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.bean.member.MemberCenterMemberCardUiState

@Composable
fun MemberCenterMemberListItem(
    member: MemberCenterMemberCardUiState,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    keyword: String = "",
) {
    // The gender badge is shown only when sexText is non-blank, MemberSexOption.fromValue gives a
    // non-null option, and that option is not OTHER; otherwise gender stays null.
    val gender = member.sexText
        ?.takeIf { it.isNotBlank() }
        ?.let { MemberSexOption.fromValue(it) }
        ?.takeIf { it != MemberSexOption.OTHER }
    // A string resource id, when present, takes precedence over the plain name field.
    val resolvedName = member.nameResId?.let { stringResource(id = it) } ?: member.name
    // Keyed on the text and the keyword, so the highlight is rebuilt only when one of them
    // changes, not on every recomposition.
    val nameText = remember(resolvedName, keyword) { resolvedName.highlightMemberSearchMatch(keyword) }
    val cardNoText = remember(member.memberCode, keyword) { member.memberCode.highlightMemberSearchMatch(keyword) }
    val phoneText = remember(member.phone, keyword) { member.phone.highlightMemberSearchMatch(keyword) }

    // Selection switches both the fill and the border; an unselected card has a white fill and no
    // border at all.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(10.sdp()),
        color = if (selected) MemberCenterStyle.softOrange else Color.White,
        border = if (selected) BorderStroke(2.sdp(), MemberCenterStyle.brandOrange) else null,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.sdp(), vertical = 16.sdp()),
            verticalArrangement = Arrangement.spacedBy(14.sdp()),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = phoneText,
                    color = MemberCenterStyle.bodyTextColor,
                    fontSize = 24.ssp(),
                    fontWeight = FontWeight.Medium,
                )
                // Because OTHER was filtered out above, a non-null gender here is MAN or WOMAN.
                if (gender != null) {
                    Box(
                        modifier = Modifier
                            .size(20.sdp())
                            .background(
                                color = gender.fixedIconColor(),
                                shape = RoundedCornerShape(6.sdp()),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // WOMAN gets the female icon and every other value reaching this point
                        // gets the male icon.
                        Icon(
                            imageVector = if (gender == MemberSexOption.WOMAN) {
                                Icons.Outlined.Female
                            } else {
                                Icons.Outlined.Male
                            },
                            contentDescription = null,
                            modifier = Modifier.size(14.sdp()),
                            tint = Color.White,
                        )
                    }
                }
            }
            Text(
                text = nameText,
                color = MemberCenterStyle.captionTextColor,
                fontSize = 20.ssp(),
            )
            Text(
                text = cardNoText,
                color = MemberCenterStyle.captionTextColor,
                fontSize = 20.ssp(),
            )
        }
    }
}

/**
 * Shows the selected state with sample data and no keyword, so no text is highlighted.
 */
@Preview(showBackground = true, widthDp = 560)
@Composable
private fun MemberCenterMemberListItemPreview() {
    OrderSystemTheme {
        MemberCenterMemberListItem(
            member = MemberCenterMemberCardUiState(
                id = 2L,
                phone = "13800000000",
                name = "示例会员",
                memberCode = "MEM-20250418-002",
                sexText = "0",
            ),
            selected = true,
            onClick = {},
        )
    }
}

/**
 * The OTHER branch keeps the when exhaustive even though the list item never draws a badge for
 * OTHER.
 */
private fun MemberSexOption.fixedIconColor(): Color {
    return when (this) {
        MemberSexOption.MAN -> Color(0xFF2B75C9)
        MemberSexOption.WOMAN -> Color(0xFFE651A8)
        MemberSexOption.OTHER -> Color(0xFF6B7280)
    }
}

/**
 * 会员搜索：在列表原文中高亮与关键词匹配的片段（忽略大小写）。
 */
fun String.highlightMemberSearchMatch(keyword: String): AnnotatedString {
    // The keyword is trimmed so that leading or trailing spaces typed into the search box do not
    // block a match.
    val k = keyword.trim()
    // An empty receiver or a blank keyword yields the text unstyled.
    if (isEmpty() || k.isEmpty()) return AnnotatedString(this)
    return buildAnnotatedString {
        append(this@highlightMemberSearchMatch)
        var start = 0
        // The scan goes left to right and does not allow overlapping matches. For "aaa" with
        // keyword "aa", the first match is at 0 and covers 0 to 2. The next search starts at 2,
        // finds no further match, and only the first two characters are styled.
        while (start < this@highlightMemberSearchMatch.length) {
            // ignoreCase makes "ab" match "AB" as well as "ab".
            val i = this@highlightMemberSearchMatch.indexOf(k, start, ignoreCase = true)
            if (i < 0) break
            addStyle(
                SpanStyle(color = MemberCenterStyle.brandOrange),
                start = i,
                end = i + k.length,
            )
            // Resuming after the end of the match, instead of at i + 1, is what keeps matches from
            // overlapping. Since k is non-empty, start always moves forward and the loop ends.
            start = i + k.length
        }
    }
}
