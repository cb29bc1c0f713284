package com.selvero.xyxpos.pos.member

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.widght.CoreDropdownMenu
import com.selvero.xyxpos.pos.bean.member.MemberTransactionType
import com.selvero.xyxpos.pos.bean.member.MemberTransactionUiState
import kotlinx.coroutines.CoroutineScope

// Flow-row content of the screen: the first dropdown field with its menu, the member
// search field with its result menu, and the transaction-type dropdown.
@Composable
private fun RowScope.MemberTransactionFlowRowContent(
    searchTypeField: Pair<String, String>,
    searchTypeMenuExpanded: MutableState<Boolean>,
    selectedType: MutableState<MemberTransactionType>,
    selectableTypes: MutableState<List<MemberTransactionType>>,
    state: MemberTransactionUiState,
    memberSearchText: MutableState<String>,
    searchActive: MutableState<Boolean>,
    lastSearchText: MutableState<String>,
    selectedMember: MutableState<MemberUiBean?>,
    scope: CoroutineScope,
    loadEnabled: Boolean,
    isRefreshing: MutableState<Boolean>,
    loadError: MutableState<String?>,
    transactionType: MemberTransactionType,
    recordFilter: Pair<String, String>,
    context: Context,
    localeLanguageTag: String,
    searchExpanded: MutableState<Boolean>,
    searchResults: MutableState<List<MemberUiBean>>,
    transactionRecords: MutableState<List<MemberTransactionRecord>>,
    currentPage: MutableIntState,
    hasMoreRecords: MutableState<Boolean>,
    isLoadingRecords: MutableState<Boolean>,
    typeMenuExpanded: MutableState<Boolean>,
    transactionTypes: List<MemberTransactionType>,
    selectedTypeName: MutableState<String>,
) {
                        Box(propagateMinConstraints = false) {
                            // In landscape the field is 420 sdp wide, the same width as its menu.
                            // In portrait it fills the width, while the menu stays at 420 sdp.
                            MemberTransactionDropdownField(
                                title = searchTypeField.first,
                                label = stringResource(selectedType.value.labelResId),
                                value = searchTypeField.second,
                                modifier = if (isPortraitWindow()) Modifier.fillMaxWidth() else Modifier.width(sdp(420)),
                                onClick = remember(searchTypeMenuExpanded) {
                                    { searchTypeMenuExpanded.value = true }
                                }
                            )
                            CoreDropdownMenu(
                                searchTypeMenuExpanded.value,
                                remember(searchTypeMenuExpanded) {
                                    { searchTypeMenuExpanded.value = false }
                                },
                                Modifier.width(sdp(420))
                            ) {
                                // The entry for the current selection is disabled, so choosing it
                                // again cannot happen from this menu.
                                selectableTypes.value.forEach { selector ->
                                    DropdownMenuItem(
                                        enabled = selector != selectedType.value,
                                        text = {
                                            Text(
                                                stringResource(selector.labelResId),
                                                maxLines = 1, overflow = TextOverflow.Ellipsis
                                            )
                                        },
                                        onClick = {
                                            selectedType.value = selector
                                            searchTypeMenuExpanded.value = false
                                        }
                                    )
                                }
                            }
                        }
                        // The search box takes all row width left between the two dropdown fields.
                        Box(
                            modifier = Modifier.weight(1f), propagateMinConstraints = false
                        ) {
                            // A placeholder resource id, when present, takes precedence over the
                            // plain-text placeholder.
                            MemberTransactionMemberSearchField(
                                value = memberSearchText.value,
                                placeholder = state.searchPlaceholderResId?.let { stringResource(it) }
                                    ?: state.searchPlaceholder,
                                onValueChange = remember(memberSearchText, searchActive, lastSearchText, selectedMember) {
                                    { text: String ->
                                        memberSearchText.value = text
                                        // Any edit clears the active-search flag. Only picking a
                                        // result sets it back to true, so typed text alone never
                                        // counts as a chosen member.
                                        searchActive.value = false
                                        // Editing away from the text a member was chosen for drops that member.
                                        if (text != lastSearchText.value) {
                                            selectedMember.value = null
                                            lastSearchText.value = ""
                                        }
                                        // Closes the result menu on every keystroke, so results
                                        // from an earlier query are not shown against newer text.
                                        searchExpanded.value = false
                                    }
                                },
                                onSearch = remember(
                                    scope,
                                    memberSearchText,
                                    searchActive,
                                    selectedMember,
                                    loadEnabled,
                                    isRefreshing,
                                    loadError,
                                    lastSearchText,
                                    transactionType,
                                    recordFilter,
                                    context,
                                    localeLanguageTag
                                ) {
                                    {
                                        // The remember keys include transactionType, recordFilter
                                        // and the locale tag. The lambda is rebuilt when any of
                                        // them changes, so a search always uses the current type
                                        // and filter.
                                        searchMembers(
                                            scope,
                                            memberSearchText,
                                            searchResults,
                                            searchExpanded,
                                            searchActive,
                                            selectedMember,
                                            loadEnabled,
                                            transactionRecords,
                                            currentPage,
                                            hasMoreRecords,
                                            isLoadingRecords,
                                            isRefreshing,
                                            loadError,
                                            lastSearchText,
                                            context,
                                            localeLanguageTag,
                                            transactionType,
                                            recordFilter
                                        )
                                    }
                                },
                            )

                            // The menu opens only when it is expanded and there is at least one
                            // result. An empty result list never shows an empty popup, even while
                            // searchExpanded is true.
                            CoreDropdownMenu(
                                searchExpanded.value && searchResults.value.isNotEmpty(),
                                remember {
                                    { searchExpanded.value = false }
                                },
                                Modifier
                                    .fillMaxWidth(0.65f)
                                    .padding(top = sdp(64))
                            ) {
                                val items = searchResults.value
                                if (items.isNotEmpty()) {
                                    // A divider goes between rows, never above the first one.
                                    items.forEachIndexed { itemIndex, member ->
                                        if (itemIndex > 0) {
                                            HorizontalDivider()
                                        }
                                        DropdownMenuItem(
                                            text = {
                                                Row(verticalAlignment = Alignment.CenterVertically) {
                                                    // The name takes the remaining width and is cut with
                                                    // an ellipsis. This keeps the phone on the right
                                                    // fully visible.
                                                    Text(
                                                        text = member.name,
                                                        color = MaterialTheme.colorScheme.onSurface,
                                                        maxLines = 1,
                                                        overflow = TextOverflow.Ellipsis,
                                                        modifier = Modifier.weight(1f)
                                                    )
                                                    // The phone has no ellipsis and no weight, so it
                                                    // keeps its full width on one line.
                                                    Text(
                                                        text = member.phone,
                                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                        maxLines = 1
                                                    )
                                                }
                                            },
                                            onClick = {
                                                selectedMember.value = member
                                                memberSearchText.value = member.phone
                                                lastSearchText.value = member.phone
                                                searchActive.value = true
                                                searchExpanded.value = false
                                            },
                                        )
                                    }
                                }
                            }
                        }
                        // In landscape this field is 280 sdp wide, matching the width of the type
                        // dropdown below it.
                        Box(propagateMinConstraints = false) {
                            MemberTransactionDropdownField(
                                title = stringResource(transactionType.labelResId),
                                modifier = if (isPortraitWindow()) Modifier.fillMaxWidth() else Modifier.width(sdp(280f)),
                                onClick = remember(typeMenuExpanded) {
                                    { typeMenuExpanded.value = true }
                                },
                            )

                            // The type dropdown only reports the picked type. Reload or change
                            // handling happens in onTypeSelected.
                            MemberTransactionTypeDropdown(
                                expanded = typeMenuExpanded.value,
                                types = transactionTypes,
                                selectedType = transactionType,
                                modifier = Modifier.width(sdp(280f)),
                                onDismiss = remember(typeMenuExpanded) {
                                    { typeMenuExpanded.value = false }
                                },
                                onTypeSelected = remember(
                                    selectedTypeName,
                                    loadEnabled,
                                    searchActive,
                                    isRefreshing,
                                    loadError,
                                    selectedMember,
                                    lastSearchText,
                                    scope,
                                    transactionType,
                                    recordFilter,
                                    context,
                                    localeLanguageTag,
                                    typeMenuExpanded
                                ) {
                                    { type: MemberTransactionType ->
                                        // Picking the current type again reloads; a new type is stored by name.
                                        if (selectedTypeName.value == type.name) {
                                            // The type is unchanged, so this reloads records with
                                            // the current transactionType rather than switching
                                            // type.
                                            loadTransactionRecords(
                                                loadEnabled,
                                                scope,
                                                transactionRecords,
                                                searchActive,
                                                currentPage,
                                                hasMoreRecords,
                                                isLoadingRecords,
                                                isRefreshing,
                                                loadError,
                                                selectedMember,
                                                lastSearchText,
                                                context,
                                                localeLanguageTag,
                                                transactionType,
                                                recordFilter
                                            )
                                        } else {
                                            // A different type is only stored by name here. This
                                            // branch starts no load.
                                            selectedTypeName.value = type.name
                                        }
                                        // The menu closes in both branches, whether the type was
                                        // reloaded or changed.
                                        typeMenuExpanded.value = false
                                    }
                                }
                            )
                        }
}
