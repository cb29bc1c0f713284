/*
 * Shows member transaction types in a dropdown. The public composable connects the open state and
 * dismissal to CoreDropdownMenu and hands row building to a separate internal composable, which
 * highlights the entry equal to selectedType. Clicking a row only reports the type. Closing the
 * menu or changing the selection is left to the caller through expanded and onDismissRequest.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreDropdownMenu
import com.selvero.xyxpos.core.ui.widght.CoreDropdownMenuItem
import com.selvero.xyxpos.pos.bean.member.MemberTransactionType

/**
 * 会员交易类型下拉菜单：展示可选交易类型，点击某项后回传选中的类型。
 */
@Composable
fun MemberTransactionTypeDropdown(
    expanded: Boolean,
    transactionTypes: List<MemberTransactionType>,
    selectedType: MemberTransactionType,
    onDismissRequest: () -> Unit,
    onTypeSelected: (MemberTransactionType) -> Unit,
    modifier: Modifier = Modifier,
) {
    CoreDropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
    ) {
        MemberTransactionTypeMenuItems(
            transactionTypes = transactionTypes,
            selectedType = selectedType,
            onTypeSelected = onTypeSelected,
        )
    }
}

/**
 * Internal visibility lets other code in this module emit the same rows without the
 * CoreDropdownMenu wrapper.
 */
@Composable
internal fun MemberTransactionTypeMenuItems(
    transactionTypes: List<MemberTransactionType>,
    selectedType: MemberTransactionType,
    onTypeSelected: (MemberTransactionType) -> Unit,
) {
    // Rows appear in list order, and selection is decided with equals. An empty list renders no
    // rows, and a selectedType that is not in the list leaves every row unselected.
    transactionTypes.forEach { type ->
        val isSelected = type == selectedType

        CoreDropdownMenuItem(
            text = {
                Text(
                    text = stringResource(type.labelResId),
                    fontSize = 20.ssp(),
                    lineHeight = 28.ssp(),
                    fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            },
            onClick = { onTypeSelected(type) },
            selected = isSelected,
        )
    }
}

@Preview
@Composable
private fun MemberTransactionTypeDropdownPreview() {
    OrderSystemTheme {
        // The preview opens the menu with every enum entry and RECHARGE selected, so the
        // highlighted row can be seen.
        MemberTransactionTypeDropdown(
            expanded = true,
            transactionTypes = MemberTransactionType.entries.toList(),
            selectedType = MemberTransactionType.RECHARGE,
            onDismissRequest = {},
            onTypeSelected = {},
        )
    }
}
