/*
 * Shows a modal form in which the user ticks any combination of KDS work responsibilities and
 * saves the result. The current choice lives in one local state set. Each option row replaces that
 * set through its onClick, and the error text and the Save colour both read from it. Save passes
 * the set to onSubmit only when it is non-empty, while Cancel and the title row's close action go
 * to onDismiss. Two private helpers draw the option rows and the pill buttons, and a preview
 * renders the dialog with one option already ticked.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCheckboxIndicator
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.dialog.CoreFormDialog
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.setting.R

/**
 * KDS 工作职责对话框。
 *
 * 传入的职责为空时，使用 [KdsWorkResponsibility.defaultSet] 作为初始选择。
 */
@Composable
fun KdsWorkResponsibilityDialog(
    initialResponsibilities: Set<KdsWorkResponsibility>,
    onDismiss: () -> Unit,
    onSubmit: (Set<KdsWorkResponsibility>) -> Unit,
) {
    // The remember key is initialResponsibilities, compared by equals. If the caller passes an
    // unequal set, the state is rebuilt and any unsaved ticks are lost; recomposing with an equal
    // set keeps the user's edits. The ifEmpty fallback runs only when the state is built, so
    // unticking everything later does not bring the defaults back.
    var selectedResponsibilities by remember(initialResponsibilities) {
        mutableStateOf(initialResponsibilities.ifEmpty { KdsWorkResponsibility.defaultSet() })
    }

    // The same 640 is given here and to the Surface width below, so change both together.
    CoreFormDialog(
        onDismiss = onDismiss,
        widthDp = 640f,
    ) {
        Surface(
            modifier = Modifier.width(sdp(640)),
            shape = RoundedCornerShape(sdp(16)),
            color = Color.White,
        ) {
            Column(
                modifier = Modifier.padding(sdp(32)),
                verticalArrangement = Arrangement.spacedBy(sdp(24)),
            ) {
                CoreDialogTitleRow(
                    onClose = onDismiss,
                    showDivider = false,
                ) {
                    Text(
                        text = stringResource(R.string.setting_kds_work_role_configuration),
                        color = Color(0xFF4A4A4A),
                        fontSize = ssp(32),
                        lineHeight = ssp(40),
                        fontWeight = FontWeight.Medium,
                    )
                }

                Text(
                    text = stringResource(R.string.setting_please_select_the_kitchen_transfer_responsibilities_that_this_machine_ne),
                    color = Color(0xFF6B7280),
                    fontSize = ssp(22),
                )

                Column(verticalArrangement = Arrangement.spacedBy(sdp(12))) {
                    // Rows follow the declaration order of the enum entries. A new constant gets a
                    // row here automatically, but the label `when` in
                    // KdsWorkResponsibilityOptionRow must gain a branch, because an exhaustive
                    // `when` expression will not compile without it.
                    KdsWorkResponsibility.entries.forEach { responsibility ->
                        val isSelected = responsibility in selectedResponsibilities
                        KdsWorkResponsibilityOptionRow(
                            responsibility = responsibility,
                            selected = isSelected,
                            onClick = {
                                selectedResponsibilities = if (responsibility in selectedResponsibilities) {
                                    selectedResponsibilities - responsibility
                                } else {
                                    selectedResponsibilities + responsibility
                                }
                            },
                        )
                    }
                }

                // This warning appears once the user has unticked every row, and it goes away as
                // soon as any row is ticked again.
                if (selectedResponsibilities.isEmpty()) {
                    Text(
                        text = stringResource(R.string.setting_select_at_least_one_job_responsibility),
                        color = Color(0xFFEF4444),
                        fontSize = ssp(20),
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    KdsWorkDialogButton(
                        text = stringResource(CoreR.string.core_common_cancel),
                        backgroundColor = Color(0xFFF3F4F6),
                        contentColor = Color(0xFF333333),
                        onClick = onDismiss,
                    )
                    // Save stays clickable even when nothing is selected. Only its grey background
                    // and the guard in the lambda hold it back, so onSubmit never receives an
                    // empty set. Saving does not call onDismiss, so closing the dialog afterwards
                    // is up to the code behind onSubmit.
                    KdsWorkDialogButton(
                        text = stringResource(CoreR.string.core_common_save),
                        backgroundColor = if (selectedResponsibilities.isEmpty()) {
                            Color(0xFFE5E7EB)
                        } else {
                            Color(0xFFFF5C00)
                        },
                        contentColor = Color.White,
                        onClick = {
                            if (selectedResponsibilities.isNotEmpty()) {
                                onSubmit(selectedResponsibilities)
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * The whole row and the checkbox indicator both call the same onClick. A tap on either one toggles
 * the responsibility through the state update in the parent dialog.
 */
@Composable
private fun KdsWorkResponsibilityOptionRow(
    responsibility: KdsWorkResponsibility,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF9FAFB), RoundedCornerShape(sdp(10)))
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(20), vertical = sdp(14)),
        horizontalArrangement = Arrangement.spacedBy(sdp(12)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoreDialogCheckboxIndicator(
            checked = selected,
            onCheckedChange = { onClick() },
        )
        Text(
            text = stringResource(
                when (responsibility) {
                    KdsWorkResponsibility.GARNISH -> CoreR.string.core_common_prep
                    KdsWorkResponsibility.COOKING -> CoreR.string.core_make
                    KdsWorkResponsibility.PASS -> CoreR.string.core_pass_the_dishes
                },
            ),
            color = Color(0xFF111827),
            fontSize = ssp(26),
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Modifier order sets the layout. The outer start padding leaves a gap before each pill, including
 * to the left of Cancel, and that gap has no background and cannot be tapped. The background and
 * clickable then cover the pill itself, and the inner padding spaces the text from the pill's
 * edges.
 */
@Composable
private fun KdsWorkDialogButton(
    text: String,
    backgroundColor: Color,
    contentColor: Color,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .padding(start = sdp(16))
            .background(backgroundColor, CoreButtonTokens.pillShape)
            .heightIn(min = 60.sdpAtLeast(44.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(32), vertical = sdp(14)),
        contentAlignment = Alignment.Center,
    ) {
        CoreActionButtonText(
            text = text,
            color = contentColor,
            fontWeight = FontWeight.Medium,
            softWrap = false,
        )
    }
}

/**
 * The preview starts with GARNISH ticked, so it shows the normal state with Save in orange and no
 * error text.
 */
@Preview(showBackground = true, widthDp = 1000, heightDp = 700)
@Composable
private fun KdsWorkResponsibilityDialogPreview() {
    OrderSystemTheme {
        KdsWorkResponsibilityDialog(
            initialResponsibilities = setOf(KdsWorkResponsibility.GARNISH),
            onDismiss = {},
            onSubmit = {},
        )
    }
}
