/*
 * Builds a copy of the settings screen state in which the content of the current section that
 * depends on a local snapshot part that has not been read yet is replaced by a reading or failure
 * message. The public extension switches on the section and ties each row, row list or option
 * group to one SettingLocalSnapshotPart. The private helpers look that part up in the states map,
 * where a missing entry counts as a default SettingContentLoadState. Content whose part has a
 * snapshot is returned as is. Otherwise its values and actions are cleared and it shows
 * failureText if the part failed, or readingText if not. Sections without a branch are returned
 * unchanged.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.setting.bean.SettingContentLoadState
import com.selvero.xyxpos.setting.bean.SettingLocalSnapshotPart
import com.selvero.xyxpos.setting.bean.SettingOptionGroupUiState
import com.selvero.xyxpos.setting.bean.SettingRowUiState
import com.selvero.xyxpos.setting.bean.SettingScreenUiState
import com.selvero.xyxpos.setting.bean.SettingSection

/**
 * 本地快照尚未读取到时，当前分区原地显示读取中或读取失败说明。
 */
fun SettingScreenUiState.withLocalReadPlaceholder(
    section: SettingSection,
    states: Map<SettingLocalSnapshotPart, SettingContentLoadState>,
    readingText: String,
    failureText: String,
): SettingScreenUiState =
    when (section) {
        // Every general page list depends only on the SYSTEM part. Once SYSTEM has a snapshot, all
        // three lists keep their real values, whatever state the other parts are in.
        SettingSection.GENERAL ->
            copy(
                generalPage =
                    generalPage.copy(
                        topRows =
                            generalPage.topRows.withLocalReadPlaceholderPendingRows(
                                states = states,
                                failureText = failureText,
                                readingText = readingText,
                                part = SettingLocalSnapshotPart.SYSTEM,
                            ),
                        middleRows =
                            generalPage.middleRows.withLocalReadPlaceholderPendingRows(
                                states = states,
                                failureText = failureText,
                                readingText = readingText,
                                part = SettingLocalSnapshotPart.SYSTEM,
                            ),
                        actionRows =
                            generalPage.actionRows.withLocalReadPlaceholderPendingRows(
                                states = states,
                                failureText = failureText,
                                readingText = readingText,
                                part = SettingLocalSnapshotPart.SYSTEM,
                            ),
                    ),
            )

        // The business page mixes parts. Basic rows follow SYSTEM, the area row and the table
        // range group follow TABLE_AREA, and the source group and voice prompt row follow
        // BUSINESS_PREFERENCES. For example, if TABLE_AREA is loaded and BUSINESS_PREFERENCES is
        // still reading, the area row shows its value while the voice prompt row shows
        // readingText.
        SettingSection.BUSINESS ->
            copy(
                businessPage =
                    businessPage.copy(
                        basicRows =
                            businessPage.basicRows.withLocalReadPlaceholderPendingRows(
                                states = states,
                                failureText = failureText,
                                readingText = readingText,
                                part = SettingLocalSnapshotPart.SYSTEM,
                            ),
                        areaRow =
                            businessPage.areaRow.withLocalReadPlaceholderPending(
                                states = states,
                                failureText = failureText,
                                readingText = readingText,
                                part = SettingLocalSnapshotPart.TABLE_AREA,
                            ),
                        sourceGroup =
                            businessPage.sourceGroup.withLocalReadPlaceholderPendingGroup(
                                states = states,
                                failureText = failureText,
                                readingText = readingText,
                                part = SettingLocalSnapshotPart.BUSINESS_PREFERENCES,
                            ),
                        tableRangeGroup =
                            businessPage.tableRangeGroup.withLocalReadPlaceholderPendingGroup(
                                states = states,
                                failureText = failureText,
                                readingText = readingText,
                                part = SettingLocalSnapshotPart.TABLE_AREA,
                            ),
                        voicePromptRow =
                            businessPage.voicePromptRow.withLocalReadPlaceholderPending(
                                states = states,
                                failureText = failureText,
                                readingText = readingText,
                                part = SettingLocalSnapshotPart.BUSINESS_PREFERENCES,
                            ),
                    ),
                tableClearSettings =
                    tableClearSettings.takeIf {
                        // Table clear settings get no placeholder text. They are kept only when
                        // BUSINESS_FLOW has a snapshot and are otherwise set to null, so they
                        // disappear until that part is read. This relies on the field being
                        // nullable.
                        states.withLocalReadPlaceholderState(SettingLocalSnapshotPart.BUSINESS_FLOW).hasSnapshot
                    },
            )

        // KDS rows are split three ways: the three timeout rows follow KDS_TIMEOUT, the station
        // row follows SYSTEM, and every other KDS row follows KDS_STATION. Moving a row to a
        // different part only requires changing its part argument here.
        SettingSection.KDS ->
            copy(
                kdsPage =
                    kdsPage.copy(
                        aboutToTimeoutRow = kdsPage.aboutToTimeoutRow.withLocalReadPlaceholderPending(
                            states = states,
                            failureText = failureText,
                            readingText = readingText,
                            part = SettingLocalSnapshotPart.KDS_TIMEOUT,
                        ),
                        timeoutRow = kdsPage.timeoutRow.withLocalReadPlaceholderPending(
                            states = states,
                            failureText = failureText,
                            readingText = readingText,
                            part = SettingLocalSnapshotPart.KDS_TIMEOUT,
                        ),
                        seriousTimeoutRow = kdsPage.seriousTimeoutRow.withLocalReadPlaceholderPending(
                            states = states,
                            failureText = failureText,
                            readingText = readingText,
                            part = SettingLocalSnapshotPart.KDS_TIMEOUT,
                        ),
                        workModeRow = kdsPage.workModeRow.withLocalReadPlaceholderPending(
                            states = states,
                            failureText = failureText,
                            readingText = readingText,
                            part = SettingLocalSnapshotPart.KDS_STATION,
                        ),
                        stationRow = kdsPage.stationRow.withLocalReadPlaceholderPending(
                            states = states,
                            failureText = failureText,
                            readingText = readingText,
                            part = SettingLocalSnapshotPart.SYSTEM,
                        ),
                        voicePromptRow = kdsPage.voicePromptRow.withLocalReadPlaceholderPending(
                            states = states,
                            failureText = failureText,
                            readingText = readingText,
                            part = SettingLocalSnapshotPart.KDS_STATION,
                        ),
                        mergeSameDishRow = kdsPage.mergeSameDishRow.withLocalReadPlaceholderPending(
                            states = states,
                            failureText = failureText,
                            readingText = readingText,
                            part = SettingLocalSnapshotPart.KDS_STATION,
                        ),
                        orderTimeRangeRow = kdsPage.orderTimeRangeRow.withLocalReadPlaceholderPending(
                            states = states,
                            failureText = failureText,
                            readingText = readingText,
                            part = SettingLocalSnapshotPart.KDS_STATION,
                        ),
                        stallBindingRow = kdsPage.stallBindingRow.withLocalReadPlaceholderPending(
                            states = states,
                            failureText = failureText,
                            readingText = readingText,
                            part = SettingLocalSnapshotPart.KDS_STATION,
                        ),
                        localSoldOutRow = kdsPage.localSoldOutRow.withLocalReadPlaceholderPending(
                            states = states,
                            failureText = failureText,
                            readingText = readingText,
                            part = SettingLocalSnapshotPart.KDS_STATION,
                        ),
                    ),
            )

        // All cash drawer rows wait on the single CASH_DRAWER part.
        SettingSection.CASH_DRAWER ->
            copy(
                cashDrawerPage =
                    cashDrawerPage.copy(
                        rows =
                            cashDrawerPage.rows.withLocalReadPlaceholderPendingRows(
                                states = states,
                                failureText = failureText,
                                readingText = readingText,
                                part = SettingLocalSnapshotPart.CASH_DRAWER,
                            ),
                    ),
            )

        // All about rows wait on the single ABOUT part.
        SettingSection.ABOUT ->
            copy(
                aboutPage =
                    aboutPage.copy(
                        rows =
                            aboutPage.rows.withLocalReadPlaceholderPendingRows(
                                states = states,
                                failureText = failureText,
                                readingText = readingText,
                                part = SettingLocalSnapshotPart.ABOUT,
                            ),
                    ),
            )

        // The customer display page is handled as a whole rather than row by row. With a snapshot,
        // the entire screen state is returned as the same instance.
        SettingSection.CUSTOMER_DISPLAY ->
            if (states.withLocalReadPlaceholderState(SettingLocalSnapshotPart.CUSTOMER_DISPLAY).hasSnapshot) {
                this
            } else {
                // Without a snapshot, the display modes are emptied and the notice is reduced to
                // one line holding the status text. The page then offers no mode to pick and shows
                // only the reading or failure message.
                copy(
                    customerDisplayPage =
                        customerDisplayPage.copy(
                            displayModes = emptyList(),
                            notice =
                                customerDisplayPage.notice.copy(
                                    lines =
                                        listOf(
                                            states.withLocalReadPlaceholderText(
                                                failureText = failureText,
                                                readingText = readingText,
                                                part = SettingLocalSnapshotPart.CUSTOMER_DISPLAY,
                                            ),
                                        ),
                                ),
                        ),
                )
            }

        else -> this
    }

/**
 * A pending row keeps its title but shows the read status as its subtitle. Value, status,
 * switch and action are cleared, so no value or row action is exposed before the snapshot exists.
 */
private fun SettingRowUiState.withLocalReadPlaceholderPending(
    states: Map<SettingLocalSnapshotPart, SettingContentLoadState>,
    failureText: String,
    readingText: String,
    part: SettingLocalSnapshotPart,
): SettingRowUiState {
    // The check comes first, so a row whose part is loaded is returned untouched. A pending row
    // keeps its title, and its subtitle is overwritten with the status text, replacing any
    // subtitle it had.
    if (states.withLocalReadPlaceholderState(part).hasSnapshot) return this
    return copy(
        subtitle = states.withLocalReadPlaceholderText(failureText, readingText, part),
        valueText = null,
        statusText = null,
        switchChecked = null,
        actionText = null,
        rowAction = null,
    )
}

/**
 * Each row in the list is checked against the same part. So either all rows in the list are
 * placeholders or none are, and an empty list stays empty.
 */
private fun List<SettingRowUiState>.withLocalReadPlaceholderPendingRows(
    states: Map<SettingLocalSnapshotPart, SettingContentLoadState>,
    failureText: String,
    readingText: String,
    part: SettingLocalSnapshotPart,
): List<SettingRowUiState> =
    map {
        it.withLocalReadPlaceholderPending(states, failureText, readingText, part)
    }

/**
 * This is the option group counterpart of the row helper. A pending group keeps everything except
 * its description, which becomes the status text, and its options, which are emptied so nothing
 * can be chosen before the snapshot exists.
 */
private fun SettingOptionGroupUiState.withLocalReadPlaceholderPendingGroup(
    states: Map<SettingLocalSnapshotPart, SettingContentLoadState>,
    failureText: String,
    readingText: String,
    part: SettingLocalSnapshotPart,
): SettingOptionGroupUiState {
    if (states.withLocalReadPlaceholderState(part).hasSnapshot) return this
    return copy(
        description = states.withLocalReadPlaceholderText(failureText, readingText, part),
        options = emptyList(),
    )
}

/**
 * The failed flag decides the text: only a part whose state has failed set gets failureText. Any
 * other state gets readingText, including a part with no entry in the map unless the default state
 * reports failed.
 */
private fun Map<SettingLocalSnapshotPart, SettingContentLoadState>.withLocalReadPlaceholderText(
    failureText: String,
    readingText: String,
    part: SettingLocalSnapshotPart,
): String =
    when {
        withLocalReadPlaceholderState(part).failed -> failureText
        else -> readingText
    }

/**
 * A part missing from the map is replaced by a new default SettingContentLoadState. Callers
 * therefore never handle null, and the map does not need an entry for every part.
 */
private fun Map<SettingLocalSnapshotPart, SettingContentLoadState>.withLocalReadPlaceholderState(
    part: SettingLocalSnapshotPart,
): SettingContentLoadState = this[part] ?: SettingContentLoadState()
