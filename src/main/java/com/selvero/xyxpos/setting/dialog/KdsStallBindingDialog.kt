/*
 * Shows a modal dialog where the user chooses to bind this device to all stalls or to a chosen
 * subset, then returns that choice through onSubmit. KdsStallBindingDialog keeps the mode and the
 * ticked id set as local Compose state, seeded from its initial arguments. The private row
 * composables only report clicks back into that state. In partial mode the stall list, or an empty
 * view when there are no stalls, appears below the two mode rows, and Save does nothing while no
 * stall is ticked. Nothing is stored here: the caller receives the mode and ids on Save, or a
 * dismissal through onDismiss.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.data.shop.ShopStallEntity
import com.selvero.xyxpos.core.kds.KdsStallBindingMode
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCheckboxIndicator
import com.selvero.xyxpos.core.ui.dialog.CoreDialogRadioIndicator
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.dialog.CoreFormDialog
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import com.selvero.xyxpos.setting.R

/**
 * A submission in ALL mode always carries an empty set, and one in PARTIAL mode always carries at
 * least one id, because Save refuses an empty partial selection.
 */
@Composable
fun KdsStallBindingDialog(
    allStalls: List<ShopStallEntity>,
    initialMode: KdsStallBindingMode,
    initialBoundStallIds: Set<Long>,
    onDismiss: () -> Unit,
    onSubmit: (KdsStallBindingMode, Set<Long>) -> Unit,
) {
    // Keying remember on initialMode means the local choice survives recomposition but resets
    // whenever the caller passes a different initial mode.
    var selectedMode by remember(initialMode) { mutableStateOf(initialMode) }
    // Switching to ALL does not clear this set, so going back to PARTIAL restores the earlier
    // ticks; it resets only when initialBoundStallIds changes.
    var selectedStallIds by remember(initialBoundStallIds) { mutableStateOf(initialBoundStallIds) }
    // This is recomputed on every recomposition: PARTIAL with {} gives true, PARTIAL with {4}
    // gives false, and ALL with {} gives false because ALL submits no ids anyway. It drives both
    // the red hint and the Save button's colour and early return.
    val partialEmpty = selectedMode == KdsStallBindingMode.PARTIAL && selectedStallIds.isEmpty()

    CoreFormDialog(onDismiss = onDismiss, widthDp = 700f) {
        Surface(
            modifier = Modifier.width(700.sdp()),
            shape = RoundedCornerShape(16.sdp()),
            color = Color.White
        ) {
            Column(
                modifier = Modifier.padding(32.sdp()),
                verticalArrangement = Arrangement.spacedBy(20.sdp())
            ) {
                CoreDialogTitleRow(onClose = onDismiss, showDivider = false) {
                    Text(text = stringResource(R.string.setting_kds_station_binding))
                }
                Text(
                    text = stringResource(R.string.setting_select_stations_for_this_device),
                    color = Color(0xFF6B7280),
                    fontSize = 22.ssp()
                )

                KdsStallModeRow(
                    label = stringResource(com.selvero.xyxpos.core.R.string.core_common_all_stations),
                    selected = selectedMode == KdsStallBindingMode.ALL
                ) { selectedMode = KdsStallBindingMode.ALL }

                KdsStallModeRow(
                    label = stringResource(com.selvero.xyxpos.core.R.string.core_common_selected_stations),
                    selected = selectedMode == KdsStallBindingMode.PARTIAL
                ) { selectedMode = KdsStallBindingMode.PARTIAL }

                // The stall list is only composed in PARTIAL mode; in ALL mode the ticked ids are
                // kept in state but hidden.
                if (selectedMode == KdsStallBindingMode.PARTIAL) {
                    // With no stalls the red hint below is not shown, because it sits only in the
                    // list branch.
                    if (allStalls.isEmpty()) {
                        CoreEmptyView(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 220.sdp()),
                            title = stringResource(R.string.setting_no_stations),
                            subtitle = stringResource(R.string.setting_no_stations_available_sync_store_station_data_first),
                            imageSize = 110.sdp(),
                        )
                    } else {
                        // Capping the height at 320 keeps the buttons visible; a longer list
                        // scrolls inside this box.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 320.sdp()),
                            verticalArrangement = Arrangement.spacedBy(10.sdp())
                        ) {
                            // Keying items by id keeps each row's identity stable when the list
                            // changes; Compose requires these keys to be unique, so duplicate
                            // stall ids would fail here.
                            items(allStalls, key = { it.id }) { stall ->
                                KdsStallOptionRow(
                                    entity = stall,
                                    selected = selectedStallIds.contains(stall.id),
                                    onClick = {
                                        selectedStallIds = if (selectedStallIds.contains(stall.id)) {
                                            selectedStallIds - stall.id
                                        } else {
                                            selectedStallIds + stall.id
                                        }
                                    }
                                )
                            }
                        }
                        // The hint appears as soon as the last tick is removed in PARTIAL mode,
                        // next to the greyed Save button.
                        if (partialEmpty) {
                            Text(
                                text = stringResource(R.string.setting_select_at_least_one_station),
                                color = Color(0xFFEF4444),
                                fontSize = 20.ssp()
                            )
                        }
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    KdsStallDialogButton(
                        label = stringResource(com.selvero.xyxpos.core.R.string.core_common_cancel),
                        backgroundColor = Color(0xFFF3F4F6),
                        textColor = Color(0xFF333333),
                        onClick = onDismiss
                    )
                    // The grey background only signals the blocked state; the button stays
                    // clickable, and the handler below ignores the tap.
                    KdsStallDialogButton(
                        label = stringResource(com.selvero.xyxpos.core.R.string.core_common_save),
                        backgroundColor = if (partialEmpty) Color(0xFFE5E7EB) else Color(0xFFFF5C00),
                        textColor = Color.White,
                        onClick = {
                            if (partialEmpty) return@KdsStallDialogButton
                            // Binding to all stations submits no explicit station ids
                            onSubmit(
                                selectedMode,
                                if (selectedMode == KdsStallBindingMode.ALL) emptySet() else selectedStallIds
                            )
                        }
                    )
                }
            }
        }
    }
}

/**
 * Draws one mode option as a tinted row with a radio indicator and a label.
 */
@Composable
private fun KdsStallModeRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = Color(0xFFF9FAFB),
                shape = RoundedCornerShape(10.sdp())
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 20.sdp(), vertical = 14.sdp()),
        horizontalArrangement = Arrangement.spacedBy(12.sdp()),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The same onClick is passed to the indicator, so tapping the radio selects the mode just
        // as tapping the row does. Choosing the mode that is already selected only reassigns the
        // same value.
        CoreDialogRadioIndicator(selected = selected, onClick = onClick)
        Text(
            text = label,
            color = Color(0xFF111827),
            fontSize = 26.ssp(),
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Draws one stall as a white row with a checkbox and its name; the parent decides what a click
 * does.
 */
@Composable
private fun KdsStallOptionRow(
    entity: ShopStallEntity,
    selected: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = Color.White,
                shape = RoundedCornerShape(10.sdp())
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 20.sdp(), vertical = 12.sdp()),
        horizontalArrangement = Arrangement.spacedBy(12.sdp()),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox's new value is ignored and only onClick runs, so the parent's toggle logic
        // is the single place that decides membership.
        CoreDialogCheckboxIndicator(checked = selected, onCheckedChange = { onClick() })
        Text(
            text = entity.name.orEmpty().ifBlank {
                stringResource(R.string.setting_unnamed_station_format, entity.id)
            },
            color = Color(0xFF111827),
            fontSize = 24.ssp()
        )
    }
}

/**
 * Draws a pill-shaped text button with the given colours, used for Cancel and Save.
 */
@Composable
private fun KdsStallDialogButton(
    label: String,
    backgroundColor: Color,
    textColor: Color,
    onClick: () -> Unit
) {
    // Modifier order matters here. The start padding comes before the background, so the gap from
    // the previous button is neither coloured nor clickable. The inner padding comes after
    // clickable, so the whole pill responds to taps.
    Box(
        modifier = Modifier
            .padding(start = 16.sdp())
            .background(backgroundColor, CoreButtonTokens.pillShape)
            .heightIn(min = 60.sdpAtLeast(44f))
            .clickable(onClick = onClick)
            .padding(horizontal = 32.sdp(), vertical = 14.sdp()),
        contentAlignment = Alignment.Center
    ) {
        // With softWrap off the label stays on one line and is not wrapped inside the pill.
        CoreActionButtonText(text = label, fontWeight = FontWeight.Medium, color = textColor, softWrap = false)
    }
}

/**
 * The preview uses ALL mode with no stalls, so it shows only the title, the mode rows and the
 * buttons, not the list or the empty view.
 */
@Preview
@Composable
private fun KdsStallBindingDialogPreview() {
    OrderSystemTheme {
        KdsStallBindingDialog(
            allStalls = emptyList(),
            initialMode = KdsStallBindingMode.ALL,
            initialBoundStallIds = emptySet(),
            onDismiss = {},
            onSubmit = { _, _ -> }
        )
    }
}
