package com.selvero.xyxpos.setting.dialog

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.desk.DeskAreaEntity
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.authorization.authorizedCallback
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCheckboxIndicator
import com.selvero.xyxpos.core.ui.dialog.CoreDialogRadioIndicator
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.dialog.CoreFormDialog
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import com.selvero.xyxpos.core.util.DeskInfoUtil
import com.selvero.xyxpos.setting.R as SettingR
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun TableDisplayAreaDialog(
    onDismiss: () -> Unit,
    onSaved: (TableDisplayAreaSettings) -> Unit
) {
    // The context is captured here so the load and save calls below can use it from coroutines
    // after composition.
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // The cached snapshot is built once per dialog instance, so the list can appear at once when
    // both the settings store and the desk query already hold data. If either peek returns null,
    // the dialog starts with no data and shows its loading state. Only areas with an id above zero
    // are kept.
    val initialData = remember {
        val settings = TableDisplayAreaSettingsStore.peek()
        val result = DeskInfoUtil.peekDeskQueryResult()
        if (settings != null && result != null) {
            TableDisplayAreaDialogData(
                areas = result.areas.filter { it.id > 0 },
                settings = settings
            )
        } else {
            null
        }
    }
    // The state starts from the cached snapshot, and on the IO dispatcher it is replaced with
    // whatever loadTableDisplayAreaDialogData returns for this context, even when a cached value
    // was already shown.
    val data by produceState(initialValue = initialData) {
        value = withContext(Dispatchers.IO) { this@produceState.loadTableDisplayAreaDialogData(context) }
    }
    // This flag blocks a second save while one is running, and it stops an outside click from
    // dismissing the dialog mid-save.
    var isSaving by remember { mutableStateOf(false) }
    CoreFormDialog(
        onDismiss = onDismiss,
        widthDp = 760f,
        dismissOnOutsideClick = !isSaving
    ) {
        // The save handler is passed through authorizedCallback with the "pos_settings_business"
        // key, and only the settings produced by the content's Save button reach it.
        TableDisplayAreaDialogContent(
            data = data,
            isSaving = isSaving,
            onDismiss = onDismiss,
            onSaved = authorizedCallback("pos_settings_business") { settings ->
                if (isSaving) return@authorizedCallback
                // The flag is set before the coroutine is launched, so a second tap in the same
                // frame hits the early return above.
                isSaving = true
                // The save routine gets a setter rather than the state itself, so it can change
                // isSaving from inside the coroutine and the flag can be cleared again.
                coroutineScope.launchIsolated {
                    saveTableDisplayAreaSettings(
                        context = context,
                        settings = settings,
                        onSaved = onSaved,
                        setSaving = { isSaving = it }
                    )
                }
            }
        )
    }
}

@Composable
internal fun TableDisplayAreaDialogContent(
    data: TableDisplayAreaDialogData?,
    isSaving: Boolean,
    onDismiss: () -> Unit,
    onSaved: (TableDisplayAreaSettings) -> Unit
) {
    // Until data arrives, the defaults fill the controls. Because both states are keyed on
    // initialSettings, loaded settings that are not equal to the previous ones replace the user's
    // edits. For example, a selection made while the defaults were shown is reset once the real
    // settings load.
    val initialSettings = data?.settings ?: TableDisplayAreaSettings()
    var allAreasEnabled by remember(initialSettings) {
        mutableStateOf(initialSettings.allAreasEnabled)
    }
    var selectedAreaIds by remember(initialSettings) {
        mutableStateOf(initialSettings.selectedAreaIds)
    }
    val areas = data?.areas.orEmpty()
    val validAreaIds = remember(areas) { areas.map { it.id }.toSet() }
    // Stored ids that no longer match a listed area are dropped here. For example, selected {3, 7}
    // with areas {3, 5} gives {3}, and only that set is saved.
    val validSelectedAreaIds = selectedAreaIds.intersect(validAreaIds)
    // The warning and the Save block apply only in "selected areas" mode with no valid id left;
    // "all areas" mode can always be saved once data exists.
    val showEmpty = !allAreasEnabled && validSelectedAreaIds.isEmpty()
    val saveDisabled = data == null || showEmpty || isSaving

    Surface(
        modifier = Modifier.width(sdp(760)),
        shape = RoundedCornerShape(sdp(16)),
        color = Color.White
    ) {
        Column(
            modifier = Modifier.padding(sdp(32)),
            verticalArrangement = Arrangement.spacedBy(sdp(20))
        ) {
            CoreDialogTitleRow(onClose = onDismiss) {
                Text(
                    text = stringResource(SettingR.string.setting_table_display_area),
                    fontSize = ssp(36),
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF18181B)
                )
            }
            Text(
                text = stringResource(SettingR.string.setting_after_selecting_the_table_page_will_only_display_tables_in),
                fontSize = ssp(22),
                color = Color(0xFF6B7280)
            )
            TableDisplayAreaModeRow(
                label = stringResource(R.string.core_common_all_areas),
                selected = allAreasEnabled,
                onClick = { allAreasEnabled = true }
            )
            TableDisplayAreaModeRow(
                label = stringResource(SettingR.string.setting_show_only_selected_area),
                selected = !allAreasEnabled,
                onClick = { allAreasEnabled = false }
            )
            // The area picker and its validation message show only in "selected areas" mode. The
            // all-areas choice keeps selectedAreaIds untouched, so switching back restores the
            // earlier picks.
            if (!allAreasEnabled) {
                if (data == null) {
                    TableDisplayAreaLoadingView()
                } else if (areas.isEmpty()) {
                    CoreEmptyView(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = sdp(220)),
                        title = stringResource(SettingR.string.setting_there_is_currently_no_table_area),
                        subtitle = stringResource(SettingR.string.setting_please_synchronize_the_table_data_first_and_then_select_the),
                        imageSize = sdp(110)
                    )
                } else {
                    // The raw selection goes to the list, so stale ids stay in state but are
                    // filtered out by validSelectedAreaIds when saving.
                    TableDisplayAreaOptionList(
                        areas = areas,
                        selectedAreaIds = selectedAreaIds,
                        onToggle = { areaId ->
                            selectedAreaIds = if (selectedAreaIds.contains(areaId)) {
                                selectedAreaIds - areaId
                            } else {
                                selectedAreaIds + areaId
                            }
                        }
                    )
                }
                if (showEmpty) {
                    Text(
                        text = stringResource(SettingR.string.setting_select_at_least_one_table_area),
                        fontSize = ssp(20),
                        color = Color(0xFFEF4444)
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TableDisplayAreaDialogButton(
                    label = stringResource(R.string.core_common_cancel),
                    backgroundColor = Color(0xFFF3F4F6),
                    contentColor = Color(0xFF333333),
                    onClick = onDismiss
                )
                // The button stays clickable in every state: the grey background only signals the
                // disabled case, and the click handler checks saveDisabled itself.
                TableDisplayAreaDialogButton(
                    label = if (isSaving) {
                        stringResource(SettingR.string.setting_saving)
                    } else {
                        stringResource(R.string.core_common_save)
                    },
                    backgroundColor = Color(if (saveDisabled) 0xFFE5E7EB else 0xFFFF5C00),
                    contentColor = Color.White,
                    onClick = {
                        if (!saveDisabled) {
                            // In all-areas mode an empty selection set is sent; otherwise only ids
                            // still present in the area list are sent.
                            onSaved(
                                TableDisplayAreaSettings(
                                    selectedAreaIds = if (allAreasEnabled) emptySet() else validSelectedAreaIds
                                )
                            )
                        }
                    }
                )
            }
        }
    }
}

@Composable
private fun TableDisplayAreaLoadingView() {
    // This placeholder has a fixed height, so the dialog keeps a stable size while the area list
    // loads.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(sdp(160))
            .background(Color(0xFFF9FAFB), RoundedCornerShape(sdp(10))),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = stringResource(SettingR.string.setting_loading_table_area),
            fontSize = ssp(22),
            color = Color(0xFF6B7280)
        )
    }
}

@Composable
private fun TableDisplayAreaModeRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF9FAFB), RoundedCornerShape(sdp(10)))
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(20), vertical = sdp(14)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sdp(12))
    ) {
        // The indicator gets the same handler as the row, so tapping either the circle or the
        // label selects the mode.
        CoreDialogRadioIndicator(selected = selected, onClick = onClick)
        Text(
            text = label,
            fontSize = ssp(26),
            color = Color(0xFF111827),
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
private fun TableDisplayAreaOptionList(
    areas: List<DeskAreaEntity>,
    selectedAreaIds: Set<Long>,
    onToggle: (Long) -> Unit
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = sdp(360)),
        verticalArrangement = Arrangement.spacedBy(sdp(10))
    ) {
        // Area ids serve as item keys, so each id must be unique in the list; LazyColumn does not
        // accept duplicate keys.
        items(areas, key = { area -> area.id }) { area ->
            TableDisplayAreaOptionRow(
                entity = area,
                selected = selectedAreaIds.contains(area.id),
                onClick = { onToggle(area.id) }
            )
        }
    }
}

@Composable
internal fun TableDisplayAreaOptionRow(
    entity: DeskAreaEntity,
    selected: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(sdp(10)))
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(20), vertical = sdp(12)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sdp(12))
    ) {
        // The checkbox ignores the new checked value and just toggles, so it and the row share one
        // toggle path in onToggle.
        CoreDialogCheckboxIndicator(
            checked = selected,
            onCheckedChange = { onClick() }
        )
        // A null or blank name falls back to a formatted label built from the area id, so every
        // row has readable text.
        Text(
            text = entity.name?.takeIf { it.isNotBlank() }
                ?: stringResource(SettingR.string.setting_unnamed_region_format, entity.id),
            fontSize = ssp(24),
            color = Color(0xFF111827)
        )
    }
}

@Composable
private fun TableDisplayAreaDialogButton(
    label: String,
    backgroundColor: Color,
    contentColor: Color,
    onClick: () -> Unit
) {
    // The outer start padding comes before the background, which leaves a gap between buttons
    // outside the pill. The inner padding comes after clickable, so the whole pill, padding
    // included, responds to taps.
    Box(
        modifier = Modifier
            .padding(start = sdp(16))
            .background(backgroundColor, CoreButtonTokens.pillShape)
            .heightIn(min = sdpAtLeast(60, 44f))
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(32), vertical = sdp(14)),
        contentAlignment = Alignment.Center
    ) {
        CoreActionButtonText(
            text = label,
            color = contentColor,
            fontWeight = FontWeight.Medium
        )
    }
}

@Preview
@Composable
private fun TableDisplayAreaDialogPreview() {
    OrderSystemTheme {
        // The preview renders the full dialog with no-op callbacks, so its contents depend on
        // whatever the store and desk query hold in the preview environment.
        TableDisplayAreaDialog(onDismiss = {}, onSaved = {})
    }
}
