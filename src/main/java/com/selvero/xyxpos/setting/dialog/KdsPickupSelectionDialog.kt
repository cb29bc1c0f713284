/*
 * Shows a dialog listing (id, displayName) options as checkbox rows and returns the chosen ids
 * when the user confirms. The selection lives only in local Compose state seeded from initial. Row
 * clicks replace that set: in single mode the tapped id becomes the whole set, in multi mode it is
 * toggled. Confirm hands the current set to onConfirm, and cancel calls onDismiss.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.pickup.PickupButton
import com.selvero.xyxpos.core.ui.pickup.PickupButtonStyle
import com.selvero.xyxpos.core.ui.pickup.PickupDialogFrame

/**
 * 通用 KDS 屏选择对话框。
 *
 * @param options  候补列表，每项 (id, displayName)
 * @param initial  初始已选 id 集合
 * @param multiple true 多选；false 单选
 * @param onConfirm 用户点确定后回传选中 id 集合
 */
@Composable
fun KdsPickupSelectionDialog(
    title: String,
    options: List<Pair<String, String>>,
    initial: Set<String>,
    multiple: Boolean,
    disabled: Boolean,
    onConfirm: (Set<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Seeded once per composition, because remember has no key; if initial changes while the
    // dialog is shown, the current selection is kept.
    var selected by remember { mutableStateOf(initial) }
    // Both buttons and every row take their enabled state from disabled, so the whole dialog is
    // locked when it is set.
    PickupDialogFrame(
        title = title,
        description = "",
        width = 900f,
        height = 800f,
        busy = disabled,
        onDismiss = onDismiss,
        actions = {
            PickupButton(
                text = stringResource(R.string.pickup_cancel),
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
                enabled = !disabled,
            )
            PickupButton(
                text = stringResource(R.string.pickup_confirm),
                onClick = remember(onConfirm) { { onConfirm(selected) } },
                modifier = Modifier.weight(1f),
                style = PickupButtonStyle.PRIMARY,
                enabled = !disabled && selected.isNotEmpty(),
            )
        },
        content = {
            if (options.isEmpty()) {
                // The empty-list message is shown in place of rows, so confirm stays disabled
                // unless initial already holds ids.
                Text(
                    text = stringResource(R.string.pickup_no_screens),
                    fontSize = ssp(24),
                )
            }
            options.forEach { (id, name) ->
                key(id) {
                    // Checked state comes from the set, not from the Checkbox, so the row and its
                    // box always agree.
                    val isChecked = id in selected
                    // The whole row is the click target; it keeps a minimum height through
                    // sdpAtLeast.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = sdpAtLeast(64, 44f))
                            .clickable(enabled = !disabled, onClick = remember(multiple, id) {
                                {
                                    // The lambda reads selected when it is clicked, so remembering
                                    // it only by multiple and id still acts on the latest set.
                                    selected = if (!multiple) {
                                        // Single mode cannot clear a choice: tapping the chosen
                                        // row again keeps setOf(id).
                                        setOf(id)
                                    } else if (id in selected) {
                                        // Multi example: from {a, b}, tapping a leaves {b};
                                        // tapping b once more leaves {}, which disables confirm.
                                        selected - id
                                    } else {
                                        selected + id
                                    }
                                }
                            })
                            .padding(vertical = sdp(12)),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A null onCheckedChange leaves the box without its own click handling, so
                        // taps fall through to the row.
                        Checkbox(checked = isChecked, onCheckedChange = null)
                        Spacer(Modifier.width(sdp(20)))
                        Text(text = name, fontSize = ssp(24), lineHeight = ssp(36))
                    }
                }
            }
        },
    )
}
