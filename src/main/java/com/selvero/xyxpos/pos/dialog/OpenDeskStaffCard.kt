/*
 * Draws a clickable rounded card for one staff entry: a circular avatar on the left, then the name
 * and a role label in a column that fills the remaining width. The card reads everything from the
 * OpenDeskStaffUiState it is given and keeps no state of its own. The selected flag only switches
 * the border colour, and taps go back to the caller through onClick. A preview renders a selected
 * sample card inside the app theme.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.image.CoreRemoteAvatarImage
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskStaffUiState

/**
 * Selection is not toggled here, so the caller must update staff.selected in response to onClick
 * for the border to change. When enabled is false, taps are ignored, but the card is drawn the
 * same way.
 */
@Composable
fun OpenDeskStaffCard(
    modifier: Modifier = Modifier,
    staff: OpenDeskStaffUiState,
    onClick: () -> Unit,
    enabled: Boolean = true
) {
    // heightIn sets only a minimum of 108 scaled dp, so the card can grow taller when large font
    // scaling makes the text column exceed it.
    Surface(
        modifier = modifier
            .heightIn(min = 108.sdp())
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(14.sdp()),
        color = Color.White,
        border = BorderStroke(
            width = 2.sdp(),
            color = if (staff.selected) {
                // 选中态使用橙色描边。
                Color(0xFFFF6900)
            } else {
                Color.Transparent
            }
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.sdp()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 头像 + 姓名 + 角色
            Box(
                modifier = Modifier
                    .size(64.sdp())
                    .clip(CircleShape)
                    .background(staff.avatarColor),
                contentAlignment = Alignment.Center
            ) {
                CoreRemoteAvatarImage(
                    url = staff.avatarUrl,
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Modifier.align is available only because the trailing lambda has a BoxScope
                    // receiver. The initial letter is centred there, over the avatarColor circle
                    // drawn by the parent Box.
                    Text(
                        modifier = Modifier.align(Alignment.Center),
                        text = staff.avatarText,
                        color = Color.White,
                        fontSize = 20.ssp(),
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Spacer(modifier = Modifier.width(16.sdp()))

            // weight(1f) gives the column only the width left after the 64-dp avatar, the 16-dp
            // spacer and the 22-dp padding on each side. Long names and roles are therefore cut to
            // one line with an ellipsis instead of widening the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = staff.name,
                    color = Color(0xFF1E2939),
                    fontSize = 18.ssp(),
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = staff.role.resolveOpenDeskStaffRoleText(),
                    color = Color(0xFF6A7282),
                    fontSize = 16.ssp(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * 角色码 ROLE_CASHIER（忽略首尾空白与大小写）映射为本地化文案，
 * 其他角色原样展示。
 */
@Composable
private fun String.resolveOpenDeskStaffRoleText(): String {
    // uppercase() is locale-invariant, so the match does not depend on the device language. For
    // example, " role_cashier " trims and uppercases to ROLE_CASHIER and shows pos_cashier.
    // "Manager" falls through, and because else returns the untrimmed receiver, any surrounding
    // spaces stay.
    return when (trim().uppercase()) {
        "ROLE_CASHIER" -> stringResource(R.string.pos_cashier)
        else -> this
    }
}

@Preview
@Composable
private fun OpenDeskStaffCardPreview() {
    OrderSystemTheme {
        // The sample passes an already localized label as role, so the preview exercises the else
        // branch of the role mapping rather than the ROLE_CASHIER match.
        OpenDeskStaffCard(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            staff = OpenDeskStaffUiState(
                id = 9,
                name = "TOM",
                role = stringResource(R.string.pos_cashier),
                avatarText = "T",
                avatarColor = Color(0xFFFDECEC),
                selected = true
            ),
            onClick = {}
        )
    }
}
