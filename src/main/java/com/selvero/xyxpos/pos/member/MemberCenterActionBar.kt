/*
 * Renders the member center's row of action buttons on a white, shadowed surface with rounded
 * bottom corners, and adds a dropdown of member operations under the member-operation button.
 * MemberCenterActionBar lays out one MemberCenterActionButton per action and sends plain clicks to
 * onActionClick. Whether the menu is open is not stored here: the caller's operationMenuExpanded
 * flag controls it, and onOperationMenuDismiss closes it. memberOperationMenuItems picks the menu
 * entries from memberDisabled, and a tapped entry's action goes to onOperationSelected. The
 * operation button measures its own width so the menu can match it.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.PreviewScreenSizes
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.core.ui.widght.CoreDropdownMenu
import com.selvero.xyxpos.core.ui.widght.CoreDropdownMenuItem
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberCenterActionButtonUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterActionType

/**
 * Every button gets the same menu flag and callbacks, but only buttons of type MEMBER_OPERATION
 * use them. If the list held two such actions, both menus would open and close together.
 */
@Composable
fun MemberCenterActionBar(
    actions: List<MemberCenterActionButtonUiState>,
    modifier: Modifier = Modifier,
    memberDisabled: Boolean = false,
    operationMenuExpanded: Boolean = false,
    onOperationMenuDismiss: () -> Unit = {},
    onOperationSelected: (MemberOperationAction) -> Unit = {},
    onActionClick: (MemberCenterActionButtonUiState) -> Unit = {}
) {
    @Suppress("DEPRECATION")
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(bottomStart = sdp(10), bottomEnd = sdp(10)),
        color = Color.White,
        shadowElevation = 6.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = sdp(28), vertical = sdp(13)),
            horizontalArrangement = Arrangement.spacedBy(sdp(16)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) on every button splits the width left after padding and the 16-unit gaps
            // evenly. With two actions, each gets half of that remainder.
            actions.forEach { action ->
                MemberCenterActionButton(
                    action = action,
                    memberDisabled = memberDisabled,
                    operationMenuExpanded = operationMenuExpanded,
                    onOperationMenuDismiss = onOperationMenuDismiss,
                    onOperationSelected = onOperationSelected,
                    onClick = { onActionClick(action) },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

@Suppress("DEPRECATION")
@Composable
private fun MemberCenterActionButton(
    action: MemberCenterActionButtonUiState,
    modifier: Modifier = Modifier,
    memberDisabled: Boolean,
    operationMenuExpanded: Boolean,
    onOperationMenuDismiss: () -> Unit,
    onOperationSelected: (MemberOperationAction) -> Unit,
    onClick: () -> Unit
) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // This one flag decides both whether the width is measured and whether a dropdown is
        // composed under the button.
        val isOperation = action.actionType == MemberCenterActionType.MEMBER_OPERATION
        val density = LocalDensity.current
        // Measured width of the operation button, used to size its dropdown menu.
        var operationButtonWidth by remember { mutableStateOf(0.dp) }
        // Only action.enabled can disable the button; memberDisabled affects only menu entries.
        // The primary flag picks an orange fill, white text and no border, or else a white fill,
        // dark text and a grey outline.
        Button(
            onClick = onClick,
            enabled = action.enabled,
            shape = RoundedCornerShape(sdp(58)),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = sdp(64))
                .then(
                    if (isOperation) {
                        // Converts the laid-out width from pixels to dp with the current density,
                        // so 300 px at density 2 gives 150.dp. Writing the state again after a
                        // resize keeps the menu width in step.
                        Modifier.onGloballyPositioned { coordinates ->
                            operationButtonWidth = with(density) { coordinates.size.width.toDp() }
                        }
                    } else {
                        // Buttons other than the operation button add no callback and so never
                        // write operationButtonWidth.
                        Modifier
                    }
                ),
            contentPadding = PaddingValues(horizontal = sdp(8), vertical = sdp(8)),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (action.primary) {
                    MemberCenterStyle.brandOrange
                } else {
                    Color.White
                },
                contentColor = if (action.primary) Color.White else Color(0xFF111827),
                disabledContainerColor = Color(0xFFE2E2E2),
                disabledContentColor = Color(0xFF919191)
            ),
            border = if (action.primary) null else BorderStroke(sdp(1), Color(0xFFCECECE))
        ) {
            // A resource id, when set, is used before action.text. The label starts at 24 scaled
            // sp and may shrink to the floor returned by sspAtLeast(18, 8f).
            CoreActionButtonText(
                text = action.textResId?.let { stringResource(id = it) } ?: action.text,
                fontSize = ssp(24),
                minFontSize = sspAtLeast(18, 8f),
                fontWeight = FontWeight.Medium
            )
        }

        if (isOperation) {
            // The list is rebuilt only when memberDisabled changes. Recompositions that only open
            // or close the menu reuse it.
            val operationMenuItems = remember(memberDisabled) {
                memberOperationMenuItems(memberDisabled)
            }
            // The negative y offset moves the menu 12 scaled units up toward the button it hangs
            // from.
            CoreDropdownMenu(
                expanded = operationMenuExpanded,
                onDismissRequest = onOperationMenuDismiss,
                modifier = if (operationButtonWidth > 0.dp) {
                    Modifier.width(operationButtonWidth)
                } else {
                    Modifier
                },
                offset = DpOffset(0.dp, sdp(-12))
            ) {
                // Each entry's label is centred on a single line, starting at 20 scaled sp and
                // allowed to shrink toward its floor rather than wrap. The entry's enabled flag is
                // passed through as is.
                operationMenuItems.forEach { item ->
                    CoreDropdownMenuItem(
                        text = {
                            CoreAutoSizeText(
                                text = stringResource(id = item.textResId),
                                modifier = Modifier.fillMaxWidth(),
                                maxFontSize = ssp(20),
                                style = TextStyle(lineHeight = ssp(28)),
                                minFontSize = sspAtLeast(16, 8f),
                                fontWeight = FontWeight.Medium,
                                textAlign = TextAlign.Center,
                                maxLines = 1
                            )
                        },
                        onClick = { onOperationSelected(item.action) },
                        enabled = item.enabled
                    )
                }
            }
        }
    }
}

/**
 * Both branches return three entries in the same order: edit info, edit email, then a status
 * toggle. For a disabled member, the two edit entries are turned off and the toggle is ENABLE.
 * Otherwise every entry leaves enabled at its default and the toggle is DISABLE.
 */
private fun memberOperationMenuItems(
    memberDisabled: Boolean
): List<MemberOperationMenuItem> {
    return if (memberDisabled) {
        listOf(
            MemberOperationMenuItem(
                textResId = R.string.pos_edit_member,
                action = MemberOperationAction.EDIT_INFO,
                enabled = false
            ),
            MemberOperationMenuItem(
                textResId = R.string.pos_edit_email,
                action = MemberOperationAction.EDIT_EMAIL,
                enabled = false
            ),
            MemberOperationMenuItem(
                textResId = R.string.pos_enable,
                action = MemberOperationAction.ENABLE
            )
        )
    } else {
        listOf(
            MemberOperationMenuItem(
                textResId = R.string.pos_edit_member,
                action = MemberOperationAction.EDIT_INFO
            ),
            MemberOperationMenuItem(
                textResId = R.string.pos_edit_email,
                action = MemberOperationAction.EDIT_EMAIL
            ),
            MemberOperationMenuItem(
                textResId = R.string.pos_disable_2,
                action = MemberOperationAction.DISABLE
            )
        )
    }
}

/**
 * The preview shows the bar with one operation button and one primary recharge button, both
 * labelled with plain text. The menu stays closed because the default flag is false.
 */
@PreviewScreenSizes
@Composable
private fun MemberCenterActionBarPreview() {
    OrderSystemTheme {
        MemberCenterActionBar(
            actions = listOf(
                MemberCenterActionButtonUiState(
                    text = "会员操作",
                    actionType = MemberCenterActionType.MEMBER_OPERATION,
                    primary = false
                ),
                MemberCenterActionButtonUiState(
                    text = "充值",
                    actionType = MemberCenterActionType.RECHARGE,
                    primary = true
                )
            )
        )
    }
}
