package com.selvero.xyxpos.pos.member

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.member.MemUserEntity
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.widght.CoreDropdownMenuDefaults
import com.selvero.xyxpos.core.ui.widght.CoreDropdownMenuItem
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberTransactionDatePreset
import com.selvero.xyxpos.pos.bean.member.MemberTransactionType
import kotlinx.coroutines.CoroutineScope

@Composable
private fun ColumnScope.DatePresetMenuItems(
    menuExpanded: MutableState<Boolean>,
    selectedPreset: MutableState<MemberTransactionDatePreset>,
    showCustomRange: MutableState<Boolean>,
) {
    MemberTransactionDatePreset.entries.forEach { preset ->
        val selected = preset == readPreset(selectedPreset)
        // Keyed on the states and the preset, so each entry keeps the same click lambda across
        // recompositions.
        val onClick = remember(menuExpanded, preset, selectedPreset) {
            {
                // The menu closes first, so it closes for every entry, CUSTOM included.
                setPresetMenuExpanded(menuExpanded, false)
                // Choosing CUSTOM only shows the custom range input and leaves the selected preset
                // as it was. Every other entry becomes the selected preset directly.
                if (preset == MemberTransactionDatePreset.CUSTOM) {
                    setCustomRangeVisible(showCustomRange, true)
                } else {
                    setPreset(selectedPreset, preset)
                }
            }
        }
        CoreDropdownMenuItem(
            text = {
                Text(
                    text = stringResource(preset.labelResId),
                    fontSize = ssp(20),
                    lineHeight = ssp(28),
                )
            },
            onClick = onClick,
            selected = selected,
        )
    }
}

private fun launchFilter(
    scope: CoroutineScope,
    keywordState: MutableState<String>,
    startDateState: MutableState<String?>,
    endDateState: MutableState<String?>,
    memberIdState: MutableState<Long?>,
    pageState: MutableState<Boolean>,
    reset: Boolean,
    loadingState: MutableState<Boolean>,
    pageIndexState: MutableIntState,
    resultsState: MutableState<List<MemberTransactionDetailUiModel>>,
    totalState: MutableState<Int>,
    errorState: MutableState<Throwable?>,
    selectedState: MutableState<MemberTransactionDetailUiModel?>,
    filterState: MutableState<MemberTransactionFilterSelection?>,
    context: Context,
    keyword: String,
    transactionType: MemberTransactionType,
    dateRange: Pair<String?, String?>,
) {
    // Returns at once, and the search runs in a coroutine on scope. The same scope is passed into
    // the search as well.
    scope.launchIsolated {
        memberTransactionSearch(
            keywordState = keywordState,
            startDateState = startDateState,
            endDateState = endDateState,
            memberIdState = memberIdState,
            pageState = pageState,
            reset = reset,
            scope = scope,
            loadingState = loadingState,
            pageIndexState = pageIndexState,
            resultsState = resultsState,
            totalState = totalState,
            errorState = errorState,
            selectedState = selectedState,
            filterState = filterState,
            context = context,
            keyword = keyword,
            transactionType = transactionType,
            dateRange = dateRange,
        )
    }
}

@Composable
private fun ColumnScope.MemberMenuItems(
    members: MutableState<List<MemUserEntity>>,
    menuExpanded: MutableState<Boolean>,
    selectedMemberId: MutableState<Long?>,
    selectedName: MutableState<String>,
    selectedDisplay: MutableState<String>,
    pickerVisible: MutableState<Boolean>,
) {
    readMembers(members).forEach { entity ->
        val unnamedLabel = stringResource(R.string.pos_unnamed_member)
        val displayName = entity.name
            ?.takeIf { name -> name.isNotBlank() }
            ?: unnamedLabel
        val mobile = entity.mobile.orEmpty()
        val userNo = entity.userNo.orEmpty()
        val id = entity.id
        // A null selected id matches no entry, so no row is highlighted until a member is picked.
        val selected = readSelectedMemberId(selectedMemberId).let { current ->
            current != null && id == current
        }
        // displayName is a key so the lambda picks up a renamed member or a changed unnamed label.
        val onClick = remember(
            menuExpanded,
            selectedMemberId,
            entity,
            selectedName,
            displayName,
            selectedDisplay,
        ) {
            {
                setMemberMenuExpanded(menuExpanded, false)
                setSelectedMemberId(selectedMemberId, entity.id)
                // The name and the display text both receive displayName, so an unnamed member is
                // stored under the fallback label.
                setSelectedName(selectedName, displayName)
                setSelectedDisplay(selectedDisplay, displayName)
                // Picking a member also hides the member picker dialog.
                setMemberDialogVisible(pickerVisible, false)
            }
        }
        CoreDropdownMenuItem(
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The colour uses the same check as selected, so the highlighted row and its
                    // text colour always agree.
                    Text(
                        text = displayName,
                        color = CoreDropdownMenuDefaults.textColor(
                            readSelectedMemberId(selectedMemberId).let { current ->
                                current != null && entity.id == current
                            },
                        ),
                        fontSize = ssp(18),
                        fontWeight = FontWeight.Medium,
                        lineHeight = ssp(26),
                    )
                    // Blank parts are dropped, and the rest are joined with two spaces. With
                    // mobile "555" and a blank userNo the line reads "555". If both are blank, it
                    // is empty.
                    Text(
                        text = listOfNotNull(
                            mobile.takeIf { it.isNotBlank() },
                            userNo.takeIf { it.isNotBlank() },
                        ).joinToString(separator = "  "),
                        color = Color(0xFF6B7280),
                        fontSize = sspAtLeast(14, 8f),
                        lineHeight = ssp(20),
                    )
                }
            },
            onClick = onClick,
            selected = selected,
        )
    }
}
