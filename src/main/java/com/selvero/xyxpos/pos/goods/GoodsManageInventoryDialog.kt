/*
 * Shows a dialog for editing one goods item's sale limit in one of three modes: total only, period
 * only, or both. Starting values come from the entity, where -1 means no limit and is shown as an
 * empty field. Three text states (total, daily, remain) keep their values across tab switches.
 * Apply runs validate for the chosen mode and then handleConfirm, which turns the texts into
 * numbers for onConfirm. Restore skips validation and sends all -1 with a null mode, and every
 * action is blocked while isBusy is true.
 */
package com.selvero.xyxpos.pos.goods

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryMode
import com.selvero.xyxpos.core.data.goods.GoodsInventoryQuantity
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.selection.CoreEqualWidthSelectionGrid
import com.selvero.xyxpos.core.ui.selection.CoreEqualWidthSelectionText
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField
import com.selvero.xyxpos.pos.R
import java.math.BigDecimal

/**
 * The caller receives onConfirm(first, daily, remain, modeValue), where each unset or unlimited
 * slot holds -1. A null entity opens the dialog as if no limit were set. isBusy stops confirm,
 * restore and dismissal, and allowDecimal sets both the keyboard type and the input filter.
 */
@Composable
fun GoodsManageInventoryDialog(
    goodsName: String,
    goodsUnit: String,
    entity: GoodsInventoryEntity?,
    isBusy: Boolean = false,
    allowDecimal: Boolean = false,
    onDismiss: () -> Unit,
    onConfirm: (BigDecimal, BigDecimal, BigDecimal, String?) -> Unit,
) {
    val context = LocalContext.current
    // A missing entity or count becomes -1, so the total field starts empty.
    val initialCount = entity?.count ?: INVENTORY_UNLIMITED
    // When fromValue yields null, the dialog falls back to the total-only tab.
    val initialMode = GoodsInventoryMode.fromValue(entity?.inventoryMode) ?: GoodsInventoryMode.TOTAL
    val isPeriodSelected = initialMode == GoodsInventoryMode.PERIOD ||
        initialMode == GoodsInventoryMode.BOTH
    // Daily and remain are read from the entity only when its mode includes a period. For example,
    // a TOTAL entity that carries dailyLimit 5 still opens with an empty daily field.
    val initialDaily = if (isPeriodSelected) entity?.dailyLimit ?: INVENTORY_UNLIMITED else INVENTORY_UNLIMITED
    val initialRemain = if (isPeriodSelected) entity?.remainToday ?: INVENTORY_UNLIMITED else INVENTORY_UNLIMITED

    // The keys reset the text when the dialog is reused for another item or the stored count
    // changes. A count of 12 shows format(12), while -1 or any other negative shows "".
    val totalText = remember(goodsName, initialCount) {
        mutableStateOf(
            if (initialCount < BigDecimal.ZERO) {
                ""
            } else {
                GoodsInventoryQuantity.format(initialCount)
            },
        )
    }
    // This follows the same rule as the total field: a non-negative limit is formatted and -1
    // becomes "".
    val dailyText = remember(goodsName, initialDaily) {
        mutableStateOf(
            if (initialDaily >= BigDecimal.ZERO) {
                GoodsInventoryQuantity.format(initialDaily)
            } else {
                ""
            },
        )
    }
    // Remain is seeded only from the entity's remainToday in a period mode. An empty remain is
    // later replaced by the daily value on confirm.
    val remainText = remember(goodsName, initialRemain) {
        mutableStateOf(
            if (initialRemain >= BigDecimal.ZERO) {
                GoodsInventoryQuantity.format(initialRemain)
            } else {
                ""
            },
        )
    }
    // This index is not keyed, so it survives item changes. The PERIOD and BOTH layouts share it
    // to highlight the period option.
    val selectedPeriodIndex = remember { mutableIntStateOf(0) }
    // The key includes the entity's mode and initial values, so opening a different limit resets
    // the tab to that entity's mode.
    val selectedMode = remember(goodsName, entity?.inventoryMode, initialCount, initialDaily) {
        mutableStateOf(initialMode)
    }
    // Only validate sets the message. Any edit, clear or tab switch resets it to null.
    val error = remember { mutableStateOf<String?>(null) }

    // The text is re-parsed on every recomposition. Blank means unlimited (-1), and text that
    // passes the filter but does not parse falls to 0. For example, "." is allowed when decimals
    // are on, fails to parse, and so becomes 0.
    val totalValue = totalText.value.toBigDecimalOrNull() ?: if (totalText.value.isBlank()) {
        INVENTORY_UNLIMITED
    } else {
        BigDecimal.ZERO
    }
    // Unlike total, an empty daily or remain parses to 0, not -1. That is why validate and
    // handleConfirm test emptiness on the text and never on these numbers.
    val dailyValue = dailyText.value.toBigDecimalOrNull() ?: BigDecimal.ZERO
    val remainValue = remainText.value.toBigDecimalOrNull() ?: BigDecimal.ZERO
    // Whether the goods already had a limit when the dialog opened
    val hasExistingInventory = when (initialMode) {
        // A stored count of 0 still counts as an existing limit. This flag decides whether the
        // Restore button appears.
        GoodsInventoryMode.TOTAL -> initialCount >= BigDecimal.ZERO
        GoodsInventoryMode.PERIOD -> initialDaily >= BigDecimal.ZERO
        GoodsInventoryMode.BOTH ->
            initialCount >= BigDecimal.ZERO || initialDaily >= BigDecimal.ZERO
    }

    // The check reads the values parsed in the current composition. It stops at the first failing
    // rule, stores a localized message in error and returns false. Returning true leaves error
    // null.
    fun validate(): Boolean {
        error.value = null
        when (selectedMode.value) {
            GoodsInventoryMode.TOTAL -> {
                // The input filter trims the text, so isEmpty is enough to catch a missing value.
                if (totalText.value.isEmpty()) {
                    error.value = context.getString(R.string.pos_the_total_cannot_be_empty)
                    return false
                }
                // Remain is not shown in this tab, but it can still hold text from the entity or
                // from another tab. For example, remain 8 with total 5 blocks saving until that
                // text is cleared.
                if (remainText.value.isNotEmpty() && totalValue >= BigDecimal.ZERO && remainValue > totalValue) {
                    error.value = context.getString(
                        R.string.pos_the_remaining_amount_today_cannot_exceed_the_total_number_format,
                        totalValue,
                    )
                    return false
                }
            }

            GoodsInventoryMode.PERIOD -> {
                // PERIOD needs a daily limit, while remain may stay empty.
                if (dailyText.value.isEmpty()) {
                    error.value = context.getString(R.string.pos_daily_sales_limit_cannot_be_empty)
                    return false
                }
                // For example, daily 10 and remain 12 fails, and the message shows 10.
                if (remainText.value.isNotEmpty() && remainValue > dailyValue) {
                    error.value = context.getString(
                        R.string.pos_the_remaining_amount_today_cannot_exceed_the_daily_sales_limit_format,
                        dailyValue,
                    )
                    return false
                }
            }

            GoodsInventoryMode.BOTH -> {
                // BOTH needs the total and the daily text in that order, so an empty total is
                // reported first.
                if (totalText.value.isEmpty()) {
                    error.value = context.getString(R.string.pos_the_total_cannot_be_empty)
                    return false
                }
                if (dailyText.value.isEmpty()) {
                    error.value = context.getString(R.string.pos_daily_sales_limit_cannot_be_empty)
                    return false
                }
                // The total must cover at least one day's limit. For example, total 20 with daily
                // 30 fails, and the message shows 20 and 30.
                if (totalValue < dailyValue) {
                    error.value = context.getString(
                        R.string.pos_the_total_number_cannot_be_less_than_the_daily_sales_format,
                        totalValue,
                        dailyValue,
                    )
                    return false
                }
                // Remain is checked against daily first and then against total, and each check has
                // its own message.
                if (remainText.value.isNotEmpty()) {
                    if (remainValue > dailyValue) {
                        error.value = context.getString(
                            R.string.pos_the_remaining_amount_today_cannot_exceed_the_daily_sales_limit_format_2,
                            dailyValue,
                        )
                        return false
                    }
                    if (remainValue > totalValue) {
                        error.value = context.getString(
                            R.string.pos_today_s_remaining_cannot_exceed_the_total_number_format,
                            totalValue,
                        )
                        return false
                    }
                }
            }
        }
        return true
    }

    // Nothing reaches the caller while busy or when validation fails. After that, each mode fills
    // the four onConfirm slots in its own way.
    fun handleConfirm() {
        if (isBusy || !validate()) return
        when (selectedMode.value) {
            GoodsInventoryMode.TOTAL -> {
                // Total-only mode sends -1 for both daily and remain.
                onConfirm(totalValue, INVENTORY_UNLIMITED, INVENTORY_UNLIMITED, GoodsInventoryMode.TOTAL.value)
            }

            GoodsInventoryMode.PERIOD -> {
                // In PERIOD the first and third slots carry the same value: remain if entered,
                // otherwise daily. For example, daily 10 with remain empty gives onConfirm(10, 10,
                // 10, PERIOD).
                onConfirm(
                    if (remainText.value.isNotEmpty()) {
                        remainValue
                    } else if (dailyText.value.isNotEmpty()) {
                        dailyValue
                    } else {
                        INVENTORY_UNLIMITED
                    },
                    dailyValue,
                    if (remainText.value.isNotEmpty()) {
                        remainValue
                    } else if (dailyText.value.isNotEmpty()) {
                        dailyValue
                    } else {
                        INVENTORY_UNLIMITED
                    },
                    GoodsInventoryMode.PERIOD.value,
                )
            }

            GoodsInventoryMode.BOTH -> {
                // The total goes first, and remain again defaults to daily. For example, total
                // 100, daily 10 and empty remain give onConfirm(100, 10, 10, BOTH).
                onConfirm(
                    totalValue,
                    dailyValue,
                    if (remainText.value.isNotEmpty()) {
                        remainValue
                    } else if (dailyText.value.isNotEmpty()) {
                        dailyValue
                    } else {
                        INVENTORY_UNLIMITED
                    },
                    GoodsInventoryMode.BOTH.value,
                )
            }
        }
    }
    // The close icon, outside click and dialog dismissal all route through here, so a busy save
    // cannot be closed mid-flight.
    fun handleDismiss() {
        if (!isBusy) onDismiss()
    }

    // This handler is registered disabled, so it never intercepts back. Back handling is left to
    // the dialog config.
    BackHandler(enabled = false, onBack = ::handleDismiss)

    // The width is 760 in portrait and 1120 otherwise. An outside click is ignored while busy, and
    // dismiss still passes through handleDismiss.
    BaseDialog(
        onDismiss = ::handleDismiss,
        config = BaseDialogConfig(
            dismissOnBackPress = true,
            scrimColor = Color(0x66221D1F),
            widthDp = if (LocalComposeWindowMetrics.current.isPortrait) 760f else 1120f,
            cornerRadiusDp = 16f,
            background = DialogBackground.ColorBackground(Color.White),
            dismissOnClickOutside = !isBusy,
        ),
    ) {
        CoreDialogScaffold(
            title = goodsName,
            onClose = ::handleDismiss,
            closeEnabled = !isBusy,
            showDivider = false,
            titleFontSize = 36f,
            horizontalPadding = 24.sdp,
            actions = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.sdp()),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Restore appears only if a limit existed when the dialog opened. It sends -1
                    // for every slot with a null mode and does not call validate.
                    if (hasExistingInventory) {
                        FooterButton(
                            modifier = Modifier.weight(1f),
                            text = stringResource(R.string.pos_restore_item),
                            background = Color.White,
                            textColor = Color(0xFFFF5C00),
                            border = Color(0xFFFF5C00),
                            onClick = {
                                if (!isBusy) {
                                    onConfirm(INVENTORY_UNLIMITED, INVENTORY_UNLIMITED, INVENTORY_UNLIMITED, null)
                                }
                            },
                        )
                    }
                    // Apply is always shown and takes the weighted width beside Restore, or the
                    // full row when Restore is hidden.
                    FooterButton(
                        modifier = Modifier.weight(1f),
                        text = stringResource(R.string.pos_apply),
                        background = Color(0xFFFF5C00),
                        textColor = Color.White,
                        border = Color(0xFFFF5C00),
                        onClick = ::handleConfirm,
                    )
                }
            },
        ) {
            // The unit line is left out for a blank unit.
            if (goodsUnit.isNotBlank()) {
                Text(
                    text = stringResource(R.string.pos_unit_format, goodsUnit),
                    color = Color(0xFF828487),
                    fontSize = 20.ssp(),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.sdp()),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(28.sdp())
                        .background(Color(0xFFFF5C00), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Info,
                        contentDescription = null,
                        modifier = Modifier.size(20.sdp()),
                        tint = Color.White,
                    )
                }
                // TOTAL gets its own tip, while PERIOD and BOTH share one.
                Text(
                    text = stringResource(infoTipResId(selectedMode.value)),
                    color = Color(0xE6000000),
                    fontSize = 20.ssp(),
                )
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(16.sdp()),
                horizontalAlignment = Alignment.Start,
            ) {
                // Switching tabs keeps all three texts, so values typed under one mode carry into
                // another and are validated there.
                ModeTabRow(
                    selectedMode = selectedMode.value,
                    onModeSelected = {
                        selectedMode.value = it
                        error.value = null
                    },
                )
                Text(
                    text = stringResource(descriptionResId(selectedMode.value)),
                    color = Color(0xFF828487),
                    fontSize = 20.ssp(),
                )

                when (selectedMode.value) {
                    GoodsInventoryMode.TOTAL -> {
                        // Clearing the total also clears daily and remain. This removes hidden
                        // remain text that would otherwise fail the TOTAL remain check.
                        NumberInputField(
                            label = stringResource(R.string.pos_total),
                            value = totalText.value,
                            onValueChange = {
                                totalText.value = it
                                error.value = null
                            },
                            placeholder = stringResource(R.string.pos_enter_limited_quantity),
                            allowDecimal = allowDecimal,
                            onClear = {
                                totalText.value = ""
                                dailyText.value = ""
                                remainText.value = ""
                                error.value = null
                            },
                        )
                    }

                    GoodsInventoryMode.PERIOD -> {
                        // The period option, then the daily and remain fields side by side.
                        PeriodModeSelector(
                            selectedIndex = selectedPeriodIndex.intValue,
                            onSelected = { selectedPeriodIndex.intValue = it },
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(16.sdp()), verticalAlignment = Alignment.Top) {
                            // Clearing daily also clears remain, because remain is bounded by
                            // daily.
                            NumberInputField(
                                modifier = Modifier.weight(1f),
                                label = stringResource(R.string.pos_daily_sales_limit),
                                value = dailyText.value,
                                onValueChange = {
                                    dailyText.value = it
                                    error.value = null
                                },
                                placeholder = stringResource(R.string.pos_enter_limited_quantity),
                                allowDecimal = allowDecimal,
                                onClear = {
                                    dailyText.value = ""
                                    remainText.value = ""
                                    error.value = null
                                },
                            )
                            // An empty remain here is sent as the daily value by handleConfirm.
                            NumberInputField(
                                modifier = Modifier.weight(1f),
                                label = stringResource(R.string.pos_available_for_sale_today),
                                value = remainText.value,
                                onValueChange = {
                                    remainText.value = it
                                    error.value = null
                                },
                                placeholder = stringResource(R.string.pos_the_daily_sales_limit_is_synchronized_by_default_and_can),
                                allowDecimal = allowDecimal,
                                onClear = {
                                    remainText.value = ""
                                    error.value = null
                                },
                            )
                        }
                    }

                    // BOTH puts total beside the period option, then daily beside remain. The
                    // clear rules cascade as in the other tabs.
                    GoodsInventoryMode.BOTH -> {
                        Row(horizontalArrangement = Arrangement.spacedBy(16.sdp()), verticalAlignment = Alignment.Top) {
                            NumberInputField(
                                modifier = Modifier.weight(1f),
                                label = stringResource(R.string.pos_total),
                                value = totalText.value,
                                onValueChange = {
                                    totalText.value = it
                                    error.value = null
                                },
                                placeholder = stringResource(R.string.pos_enter_limited_quantity),
                                allowDecimal = allowDecimal,
                                onClear = {
                                    totalText.value = ""
                                    dailyText.value = ""
                                    remainText.value = ""
                                    error.value = null
                                },
                            )
                            PeriodModeSelector(
                                modifier = Modifier.weight(1f),
                                selectedIndex = selectedPeriodIndex.intValue,
                                onSelected = { selectedPeriodIndex.intValue = it },
                            )
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(16.sdp()), verticalAlignment = Alignment.Top) {
                            NumberInputField(
                                modifier = Modifier.weight(1f),
                                label = stringResource(R.string.pos_daily_sales_limit),
                                value = dailyText.value,
                                onValueChange = {
                                    dailyText.value = it
                                    error.value = null
                                },
                                placeholder = stringResource(R.string.pos_enter_limited_quantity),
                                allowDecimal = allowDecimal,
                                onClear = {
                                    dailyText.value = ""
                                    remainText.value = ""
                                    error.value = null
                                },
                            )
                            NumberInputField(
                                modifier = Modifier.weight(1f),
                                label = stringResource(R.string.pos_available_for_sale_today),
                                value = remainText.value,
                                onValueChange = {
                                    remainText.value = it
                                    error.value = null
                                },
                                placeholder = stringResource(R.string.pos_the_daily_sales_limit_is_synchronized_by_default_and_can),
                                allowDecimal = allowDecimal,
                                onClear = {
                                    remainText.value = ""
                                    error.value = null
                                },
                            )
                        }
                    }
                }

                // The validation message sits under the fields and disappears on the next edit or
                // tab switch.
                error.value?.let {
                    Text(
                        text = it,
                        color = Color(0xFFF8312F),
                        fontSize = 20.ssp(),
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}

// -1 stands for "no limit"
private val INVENTORY_UNLIMITED = BigDecimal("-1")

/**
 * The three modes are shown as one column in portrait and three in landscape. Vertical spacing is
 * applied only in portrait, where cells stack.
 */
@Composable
private fun ModeTabRow(
    selectedMode: GoodsInventoryMode,
    onModeSelected: (GoodsInventoryMode) -> Unit,
) {
    val isPortrait = LocalComposeWindowMetrics.current.isPortrait
    // This order fixes the left-to-right, or top-to-bottom, order of the tabs.
    val modes = listOf(
        GoodsInventoryMode.TOTAL,
        GoodsInventoryMode.PERIOD,
        GoodsInventoryMode.BOTH,
    )
    CoreEqualWidthSelectionGrid(
        items = modes,
        columns = if (isPortrait) 1 else 3,
        horizontalSpacing = 16.sdp(),
        verticalSpacing = if (isPortrait) 12.sdp() else 0.sdp(),
    ) { mode, cellModifier ->
        val selected = mode == selectedMode
        // A selected tab gets a tinted fill, an orange border and larger medium text. The others
        // are white with a gray border.
        Box(
            modifier = cellModifier
                .height(64.sdp())
                .clip(RoundedCornerShape(10.sdp()))
                .background(if (selected) Color(0xFFFFF5EE) else Color.White)
                .border(
                    1.sdp(),
                    if (selected) Color(0xFFFF5C00) else Color(0xFFE4E4E4),
                    RoundedCornerShape(10.sdp()),
                )
                .clickable { onModeSelected(mode) }
                .padding(horizontal = 12.sdp()),
            contentAlignment = Alignment.Center,
        ) {
            CoreEqualWidthSelectionText(
                text = stringResource(labelResId(mode)),
                color = if (selected) Color(0xFFFF5C00) else Color(0xFF19191C),
                fontSize = if (selected) 22.ssp() else 20.ssp(),
                minFontSize = 18.sspAtLeast(8f),
                fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            )
        }
    }
}

/**
 * Two pill options are offered with indices 0 and 1. Only index 0 can be clicked, and a disabled
 * option is drawn on a gray fill with gray text.
 */
@Composable
private fun PeriodModeSelector(
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.sdp()),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.pos_limited_sale_model),
            color = Color(0xFF828487),
            fontSize = 20.ssp(),
        )
        val options = listOf(
            0 to stringResource(R.string.pos_business_day),
            1 to stringResource(R.string.pos_service_period),
        )
        CoreEqualWidthSelectionGrid(
            items = options,
            columns = 2,
            modifier = Modifier.width(460.sdp()),
            horizontalSpacing = 20.sdp(),
            verticalSpacing = 0.sdp(),
        ) { option, cellModifier ->
            val (index, label) = option
            // Only the first option can be chosen
            val enabled = index == 0
            // For the fill, the selected state wins over enabled, which wins over disabled.
            val selected = index == selectedIndex
            Box(
                modifier = cellModifier
                    .height(64.sdp())
                    .clip(RoundedCornerShape(40.sdp()))
                    .background(
                        when {
                            selected -> Color(0xFFFFF5EE)
                            enabled -> Color.White
                            else -> Color(0xFFF5F6F8)
                        },
                        RoundedCornerShape(40.sdp()),
                    )
                    .border(
                        1.sdp(),
                        if (selected) Color(0xFFFF5C00) else Color(0xFFE4E4E4),
                        RoundedCornerShape(40.sdp()),
                    )
                    .clickable(enabled = enabled) { onSelected(index) }
                    .padding(horizontal = 12.sdp()),
                contentAlignment = Alignment.Center,
            ) {
                CoreEqualWidthSelectionText(
                    text = label,
                    color = when {
                        selected -> Color(0xFFFF5C00)
                        enabled -> Color(0xFF19191C)
                        else -> Color(0xFFB1B6C0)
                    },
                    fontSize = 24.ssp(),
                    minFontSize = 18.sspAtLeast(8f),
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}

/**
 * The whole rounded box is a tap target that focuses the text field and asks for the soft
 * keyboard. Every keystroke passes through isValidInventoryInput. When onClear is null, Clear sets
 * the value to "0".
 */
@Composable
private fun NumberInputField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    allowDecimal: Boolean = false,
    onClear: (() -> Unit)? = null,
) {
    // Each field keeps its own requester, so tapping one box focuses only that field.
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.sdp()), horizontalAlignment = Alignment.Start) {
        Text(
            text = label,
            color = Color(0xFF828487),
            fontSize = 20.ssp(),
            fontWeight = FontWeight.Medium,
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(88f.sdp())
                .clip(RoundedCornerShape(58.sdp()))
                .border(1.sdp(), Color(0xFFE4E4E4), RoundedCornerShape(58.sdp()))
                .background(Color.White, RoundedCornerShape(58.sdp()))
                .clickable {
                    focusRequester.requestFocus()
                    keyboardController?.show()
                },
            contentAlignment = Alignment.TopStart,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.sdp()),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    // A rejected edit keeps the current value. For example, typing a fifth digit
                    // with decimals off leaves "1234" unchanged.
                    CoreManagedBasicTextField(
                        value = value,
                        onValueChange = onValueChange,
                        modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                        singleLine = true,
                        textStyle = TextStyle(
                            color = Color(0xFF19191C),
                            fontSize = 22.ssp(),
                            fontWeight = FontWeight.SemiBold,
                        ),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = if (allowDecimal) KeyboardType.Decimal else KeyboardType.Number,
                        ),
                        // Keeps the previous value when the trimmed input is not a valid quantity
                        inputFilter = { input ->
                            input.trim().takeIf { isValidInventoryInput(it, allowDecimal) } ?: value
                        },
                        decorationBox = { innerTextField ->
                            Box(contentAlignment = Alignment.CenterStart) {
                                // The placeholder is drawn under the inner field only while the
                                // text is empty.
                                if (value.isEmpty()) {
                                    Text(
                                        text = placeholder,
                                        color = Color(0xFFC2C2C2),
                                        fontSize = 22.ssp(),
                                    )
                                }
                                innerTextField()
                            }
                        },
                    )
                }
                // Clear is hidden for an empty value or exactly "0". For example, "0.0" still
                // shows Clear.
                if (value.isNotEmpty() && value != "0") {
                    Text(
                        text = stringResource(R.string.pos_clear),
                        color = Color(0xFFF8312F),
                        fontSize = 20.ssp(),
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable {
                            onClear?.invoke() ?: onValueChange("0")
                        },
                    )
                }
            }
        }
    }
}

/**
 * This is a pill-shaped footer action with a minimum height of 72. The caller supplies colors and
 * weight.
 */
@Composable
private fun FooterButton(
    text: String,
    background: Color,
    border: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .heightIn(min = 72.sdp())
            .clip(CoreButtonTokens.pillShape)
            .background(background, CoreButtonTokens.pillShape)
            .border(1.sdp(), border, CoreButtonTokens.pillShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        CoreActionButtonText(
            text = text,
            modifier = Modifier.padding(horizontal = 10.sdp(), vertical = 10.sdp()),
            color = textColor,
            fontSize = 24.ssp(),
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// Up to 4 integer digits; with decimals allowed, a single dot and up to 3 fraction digits
private fun isValidInventoryInput(input: String, allowDecimal: Boolean): Boolean {
    // An empty input is accepted so the user can delete every character.
    if (input.isEmpty()) return true
    if (!allowDecimal) {
        // Without decimals only digits are allowed, four at most. For example, "9999" passes and
        // "10000" is rejected.
        return input.length <= 4 && input.all { it.isDigit() }
    }
    // With decimals there is at most one dot, up to four digits before it and up to three after.
    // For example, "1234.567" passes, "12.3456" fails, and "." passes with both parts empty.
    return input.count { it == '.' } <= 1 &&
        input.all { it.isDigit() || it == '.' } &&
        input.split('.', limit = 2).first().length <= 4 &&
        input.split('.', limit = 2).getOrNull(1).orEmpty().length <= 3
}

/**
 * Tab labels come from the core module's string resources, not this module's R.
 */
private fun labelResId(mode: GoodsInventoryMode): Int = when (mode) {
    GoodsInventoryMode.TOTAL -> com.selvero.xyxpos.core.R.string.core_set_by_total
    GoodsInventoryMode.PERIOD -> com.selvero.xyxpos.core.R.string.core_set_by_period
    GoodsInventoryMode.BOTH -> com.selvero.xyxpos.core.R.string.core_set_the_total_number_and_period_at_the_same_time
}

/**
 * The tip is chosen per mode, and PERIOD and BOTH share the available-quantity wording.
 */
private fun infoTipResId(mode: GoodsInventoryMode): Int = when (mode) {
    GoodsInventoryMode.TOTAL -> R.string.pos_item_is_sold_out_when_total_qty_reaches_0
    GoodsInventoryMode.PERIOD, GoodsInventoryMode.BOTH ->
        R.string.pos_item_is_sold_out_when_available_qty_reaches_0
}

/**
 * Each mode has its own description line under the tabs.
 */
private fun descriptionResId(mode: GoodsInventoryMode): Int = when (mode) {
    GoodsInventoryMode.TOTAL -> R.string.pos_set_the_total_available_qty_for_this_item
    GoodsInventoryMode.PERIOD -> R.string.pos_set_daily_or_service_period_sales_limits
    GoodsInventoryMode.BOTH -> R.string.pos_set_a_total_sales_limit_plus_daily_or_service_period
}
