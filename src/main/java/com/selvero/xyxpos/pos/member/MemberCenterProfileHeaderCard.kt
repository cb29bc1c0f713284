/*
 * Draws a member's profile header in Compose from a single MemberCenterMemberDetailUiState. The
 * public card splits that state among private composables for the avatar, the status chip, the
 * contact items and the note. Each text field uses a string resource when its resource id is
 * non-null and falls back to the plain string otherwise. At most five contacts are drawn, and any
 * beyond the fifth are ignored. The preview builds its state from the shared preview member.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cake
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Female
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Male
import androidx.compose.material.icons.outlined.NoteAlt
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.image.CoreRemoteAvatarImage
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.bean.member.MemberCenterContactItemUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterContactType
import com.selvero.xyxpos.pos.bean.member.MemberCenterMemberDetailUiState

/**
 * Stacks the header row, two contact rows and the note card, with 22.sdp between each pair of
 * them.
 */
@Composable
fun MemberCenterProfileHeaderCard(
    state: MemberCenterMemberDetailUiState,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(22.sdp),
    ) {
        // SpaceBetween puts the avatar and name block at the start and the status chip at the far
        // end. Top alignment keeps the chip level with the top of the 120.sdp avatar rather than
        // centred on it.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(24.sdp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MemberCenterAvatar(state)
                Column(verticalArrangement = Arrangement.spacedBy(10.sdp)) {
                    // A non-null nameResId takes priority, so the plain name is shown only when no
                    // resource id is set.
                    val nameText = state.nameResId?.let { stringResource(it) } ?: state.name
                    Text(
                        text = nameText,
                        color = MemberCenterStyle.bodyTextColor,
                        fontSize = 36.ssp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = state.memberCode,
                        color = MemberCenterStyle.bodyTextColor,
                        fontSize = 24.ssp,
                    )
                }
            }
            // This uses the same rule as the name: statusTextResId wins, and statusText is the
            // fallback.
            val statusText = state.statusTextResId?.let { stringResource(it) } ?: state.statusText
            MemberCenterStatusChip(
                text = statusText,
                color = state.statusColor,
            )
        }

        // The first three contacts share one row; the fourth and fifth fill the next one.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.sdp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each drawn item has weight 1f, so the items split the row's width equally after the
            // spacing. With only two contacts, each one takes half the row instead of a third.
            state.contacts.take(3).forEach { contact ->
                MemberCenterContactInfoItem(
                    state = contact,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // This row is composed even when there are three or fewer contacts. It then has no
        // content, but the column's 22.sdp gaps around it still apply.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.sdp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When the list has four or fewer entries, getOrNull returns null for the missing
            // index and that item is skipped. The list is never indexed out of range.
            state.contacts.getOrNull(3)?.let { contact ->
                MemberCenterContactInfoItem(
                    state = contact,
                    modifier = Modifier.weight(1f),
                )
            }
            // The weight of 2f gives the fifth item twice the width of the fourth. For example, if
            // 316 units remain after the 16.sdp gap, the fourth gets about 105 and the fifth about
            // 211.
            state.contacts.getOrNull(4)?.let { contact ->
                MemberCenterContactInfoItem(
                    state = contact,
                    modifier = Modifier.weight(2f),
                )
            }
        }

        // The note card is drawn even when the note is an empty string, leaving only its icon.
        MemberCenterNoteCard(state.note)
    }
}

/**
 * Builds a circular avatar from the member's URL, an initial label and a gradient background.
 */
@Composable
private fun MemberCenterAvatar(state: MemberCenterMemberDetailUiState) {
    val avatarUrl = state.avatarUrl
    // When nameResId is set, the label is the first character of that resolved string. Otherwise
    // avatarLabel is used as given. take(1) on an empty string gives an empty label.
    val label = state.nameResId?.let { stringResource(it).take(1) } ?: state.avatarLabel
    // Brush.linearGradient expects at least two colors, so avatarColors should hold two or more,
    // as the preview supplies. The clip is applied before the background, so both the gradient and
    // the image are cut to the circle.
    Box(
        modifier = Modifier
            .size(120.sdp)
            .clip(CircleShape)
            .background(Brush.linearGradient(state.avatarColors)),
        contentAlignment = Alignment.Center,
    ) {
        // The trailing block gives the white initial label, centred in the full-size avatar area.
        CoreRemoteAvatarImage(
            url = avatarUrl,
            modifier = Modifier.fillMaxSize(),
        ) {
            Text(
                text = label,
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                fontSize = 42.ssp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Draws one contact as an icon followed by its text on a white rounded surface. The caller passes
 * in the weight that sets its width.
 */
@Composable
private fun MemberCenterContactInfoItem(
    state: MemberCenterContactItemUiState,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(8.sdp),
        color = Color.White,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.sdp),
            horizontalArrangement = Arrangement.spacedBy(10.sdp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The when expression covers every MemberCenterContactType. A new enum value will not
            // compile until it gets an icon here.
            val icon = when (state.type) {
                MemberCenterContactType.PHONE -> Icons.Outlined.PhoneAndroid
                MemberCenterContactType.EMAIL -> Icons.Outlined.Email
                MemberCenterContactType.BIRTHDAY -> Icons.Outlined.Cake
                // For SEX, the icon comes from parsing the raw value with
                // MemberSexOption.fromValue. It does not depend on valueResId, so the resource
                // text and the icon are chosen separately.
                MemberCenterContactType.SEX -> when (MemberSexOption.fromValue(state.value)) {
                    MemberSexOption.WOMAN -> Icons.Outlined.Female
                    MemberSexOption.MAN -> Icons.Outlined.Male
                    MemberSexOption.OTHER -> Icons.Outlined.Person
                }
                MemberCenterContactType.ADDRESS -> Icons.Outlined.LocationOn
            }
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.sdp),
                tint = MemberCenterStyle.hintTextColor,
            )
            // The same fallback applies: valueResId is used when present, and state.value
            // otherwise.
            val valueText = state.valueResId?.let { stringResource(it) } ?: state.value
            Text(
                text = valueText,
                color = MemberCenterStyle.bodyTextColor,
                fontSize = 20.ssp,
            )
        }
    }
}

/**
 * Unlike the contact items, this surface has no width modifier. It wraps its content, so it is
 * only as wide as the icon and the note text.
 */
@Composable
private fun MemberCenterNoteCard(note: String) {
    Surface(
        shape = RoundedCornerShape(8.sdp),
        color = Color.White,
    ) {
        Row(
            modifier = Modifier.padding(vertical = 6.sdp),
            horizontalArrangement = Arrangement.spacedBy(10.sdp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Outlined.NoteAlt,
                contentDescription = null,
                modifier = Modifier.size(20.sdp),
                tint = MemberCenterStyle.hintTextColor,
            )
            Text(
                text = note,
                color = MemberCenterStyle.bodyTextColor,
                fontSize = 20.ssp,
            )
        }
    }
}

@Composable
private fun MemberCenterStatusChip(
    text: String,
    color: Color,
) {
    // Both the 1.sdp border and the text use the caller's color on a white fill. The status color
    // therefore shows as the outline and the label, never as the background.
    Surface(
        shape = RoundedCornerShape(32.sdp),
        color = Color.White,
        border = BorderStroke(1.sdp, color),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 12.sdp, vertical = 2.sdp),
            color = color,
            fontSize = 20.ssp,
        )
    }
}

/**
 * The preview's contacts list has three entries, so the second contact row stays empty. Phone is
 * set, but the card reads only contacts, so the phone number does not appear.
 */
@Preview(showBackground = true)
@Composable
private fun MemberCenterProfileHeaderCardPreview() {
    OrderSystemTheme {
        MemberCenterProfileHeaderCard(
            // Built on the shared preview member so every required field has a value.
            state = previewMemberCenterUiState.members.first().copy(
                name = "Jane Doe",
                statusText = "Active",
                statusColor = MemberCenterStyle.bodyTextColor,
                memberCode = "M0000001",
                avatarLabel = "J",
                avatarColors = listOf(Color(0xFFFFB3C0), Color(0xFFE85A7A)),
                phone = "(555) 010-0199",
                contacts = listOf(
                    MemberCenterContactItemUiState(MemberCenterContactType.EMAIL, "jane.doe@mail.example"),
                    MemberCenterContactItemUiState(MemberCenterContactType.BIRTHDAY, "January 1, 1990"),
                    MemberCenterContactItemUiState(MemberCenterContactType.ADDRESS, "1 Example Road\nSpringfield"),
                ),
                joinDate = "2024/09/18",
                note = "VIP customer, prefers organic products",
            ),
            modifier = Modifier.padding(24.sdp),
        )
    }
}
