/*
 * Shows a form dialog that either creates a new member or edits an existing one, chosen by
 * state.isEditMode. MemberCreateDialog keeps each field in local Compose state seeded from input
 * and draws them with the private field, sex-selector and button composables below. It opens
 * MemberBirthdayPickerDialog when the birthday is tapped. A submit button hands the current values
 * to submitMemberCreateForm, which validates and trims them, then launches either an update that
 * carries only the fields that changed (found by changedMemberFieldsFrom) or a create call. A
 * shared isSubmitting flag is raised before the launch and lowered in a finally block; while it is
 * true the buttons, close control, back press and sex choice are disabled.
 */
package com.selvero.xyxpos.pos.member

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.selection.CoreEqualWidthSelectionGrid
import com.selvero.xyxpos.core.ui.selection.CoreEqualWidthSelectionText
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField
import com.selvero.xyxpos.core.ui.widght.CoreRemarkFieldStyle
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.pos.bean.member.MemberCreateDialogUiState
import com.selvero.xyxpos.pos.bean.member.MemberCreateFormInput
import com.selvero.xyxpos.pos.bean.member.MemberCreateResult
import com.hjq.toast.Toaster
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Upper bound on stored phone digits. The phone field keeps only digits and then cuts to this
 * count, so a pasted 25-digit string keeps its first 20.
 */
private const val MEMBER_PHONE_MAX_LENGTH = 20

/**
 * The remember blocks below have no keys, so they read input only on first composition; later
 * input values arrive through the effect that follows. onCreateSuccess and onUpdateSuccess are
 * invoked only from submitMemberCreateForm. onDismiss is also called by the cancel button and the
 * close control, and it is handed to BaseDialog.
 */
@Composable
internal fun MemberCreateDialog(
    state: MemberCreateDialogUiState = MemberCreateDialogUiState(),
    input: MemberCreateFormInput = MemberCreateFormInput(),
    onDismiss: () -> Unit,
    onCreateSuccess: (MemberCreateResult) -> Unit,
    onUpdateSuccess: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // True from the moment a submit passes validation until its coroutine ends, whether it
    // succeeds or fails. Every control that could start a second request or close the dialog
    // mid-request reads it.
    var isSubmitting by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf(input.name) }
    var mobile by remember { mutableStateOf(input.mobile) }
    var memberNoInput by remember { mutableStateOf(input.memberCode) }
    // A blank sex from input falls back to the MAN code, so one of the three selector options
    // starts highlighted.
    var sex by remember { mutableStateOf(input.sex.ifBlank { "MAN" }) }
    var birthday by remember { mutableStateOf(input.birthday) }
    var address by remember { mutableStateOf(input.address) }
    var remark by remember { mutableStateOf(input.remark) }
    // Controls whether the birthday picker is composed next to the form.
    var showBirthdayPicker by remember { mutableStateOf(false) }

    // Keyed on input, this effect overwrites each local field with the input's value, using the
    // same MAN fallback for a blank sex. Any edits typed so far are replaced by the new input's
    // values.
    CoreLaunchedEffect(input) {
        name = input.name
        mobile = input.mobile
        memberNoInput = input.memberCode
        sex = input.sex.ifBlank { "MAN" }
        birthday = input.birthday
        address = input.address
        remark = input.remark
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Back press is turned off during a submit, so that path cannot close the dialog while a
        // request is running. The other config values only size and colour the dialog.
        BaseDialog(
            onDismiss = onDismiss,
            config = BaseDialogConfig(
                scrimColor = Color(0x66221D1F),
                dismissOnBackPress = !isSubmitting,
                maxWidthDp = 960f,
                maxHeightDp = 760f,
                contentPaddingDp = 18f,
                background = DialogBackground.ColorBackground(Color.White)
            )
        ) {
            // The title string follows isEditMode, and closeEnabled follows the same isSubmitting
            // rule as back press.
            CoreDialogScaffold(
                title = stringResource(if (state.isEditMode) R.string.pos_edit_member else R.string.pos_add_member),
                onClose = onDismiss,
                closeEnabled = !isSubmitting,
                titleFontSize = 36f,
                titleBottomSpacing = 18.sdp,
                contentSpacing = 10.sdp,
                actionsTopSpacing = 14.sdp,
                horizontalPadding = 18.sdp,
                actions = {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(18.sdp())
                    ) {
                        // Cancel only closes the dialog. It sends nothing and is disabled while a
                        // submit is in flight.
                        MemberCreateActionButton(
                            text = stringResource(CoreR.string.core_common_cancel),
                            enabled = !isSubmitting,
                            highlighted = false,
                            modifier = Modifier.weight(1f)
                        ) {
                            onDismiss()
                        }
                        // Plain confirm, which leaves continueWithRecharge at its default of
                        // false. The field names inside the lambda are state-backed delegates, so
                        // their values are read when the button is clicked, not when the lambda is
                        // built.
                        val onSubmitWithoutRecharge = {
                            submitMemberCreateForm(
                                scope = scope,
                                context = context,
                                name = name,
                                mobile = mobile,
                                memberNoInput = memberNoInput,
                                sex = sex,
                                birthday = birthday,
                                address = address,
                                remark = remark,
                                isSubmitting = isSubmitting,
                                onSubmittingChange = { isSubmitting = it },
                                state = state,
                                initialInput = input,
                                onUpdateSuccess = onUpdateSuccess,
                                onDismiss = onDismiss,
                                onCreateSuccess = onCreateSuccess
                            )
                        }
                        // While submitting, the label switches to the saving text in edit mode or
                        // the creating text in create mode.
                        MemberCreateActionButton(
                            text = if (isSubmitting) {
                                if (state.isEditMode) stringResource(R.string.pos_saving) else stringResource(R.string.pos_creating)
                            } else {
                                stringResource(CoreR.string.core_common_confirm)
                            },
                            enabled = !isSubmitting,
                            highlighted = true,
                            modifier = Modifier.weight(1f),
                            onClick = onSubmitWithoutRecharge
                        )
                        // Create-and-top-up is shown only when adding a member; edit mode has no
                        // recharge button.
                        if (!state.isEditMode) {
                            MemberCreateActionButton(
                                text = if (isSubmitting) {
                                    stringResource(R.string.pos_creating)
                                } else {
                                    stringResource(R.string.pos_create_top_up)
                                },
                                enabled = !isSubmitting,
                                highlighted = true,
                                modifier = Modifier.weight(1f)
                            ) {
                                // Same call as the plain confirm except continueWithRecharge =
                                // true. That flag is carried into MemberCreateResult so the caller
                                // can act on it.
                                submitMemberCreateForm(
                                    scope = scope,
                                    context = context,
                                    name = name,
                                    mobile = mobile,
                                    memberNoInput = memberNoInput,
                                    sex = sex,
                                    birthday = birthday,
                                    address = address,
                                    remark = remark,
                                    isSubmitting = isSubmitting,
                                    onSubmittingChange = { isSubmitting = it },
                                    state = state,
                                    initialInput = input,
                                    continueWithRecharge = true,
                                    onUpdateSuccess = onUpdateSuccess,
                                    onDismiss = onDismiss,
                                    onCreateSuccess = onCreateSuccess
                                )
                            }
                        }
                    }
                }
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.sdp())
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(14.sdp()),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Name is cut to 40 characters as it is typed, so a 45-character paste
                        // keeps its first 40.
                        MemberCreateTextField(
                            label = stringResource(R.string.pos_name),
                            value = name,
                            onValueChange = { name = it.take(40) },
                            modifier = Modifier.weight(1f)
                        )
                        // onValueChange stores the text unchanged, and the digits-only rule is
                        // passed as transform. Example: typing (555) 123-4567 leaves 5551234567,
                        // which is ten digits and under the 20 limit.
                        MemberCreateTextField(
                            label = stringResource(R.string.pos_phone_number),
                            value = mobile,
                            onValueChange = { mobile = it },
                            modifier = Modifier.weight(1f),
                            keyboardType = KeyboardType.Phone,
                            transform = { value -> value.filter(Char::isDigit).take(MEMBER_PHONE_MAX_LENGTH) }
                        )
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(14.sdp()),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each option pairs the code stored in sex with its localized label, and
                        // only the code is submitted. Selection is frozen while a submit runs.
                        MemberCreateSexSelector(
                            options = listOf(
                                "MAN" to stringResource(R.string.pos_male),
                                "WOMAN" to stringResource(R.string.pos_female),
                                "OTHER" to stringResource(R.string.pos_others)
                            ),
                            selected = sex,
                            readOnly = isSubmitting,
                            onSelect = { sex = it },
                            modifier = Modifier.weight(1f)
                        )
                        // The birthday is never typed. Tapping opens the picker, and the value it
                        // confirms replaces birthday.
                        MemberCreateBirthdayField(
                            label = stringResource(R.string.pos_birthday),
                            value = birthday,
                            onClick = { showBirthdayPicker = true },
                            modifier = Modifier.weight(1f)
                        )
                    }
                    // The card number can be edited only when creating. In edit mode the field is
                    // disabled, but its value still goes through the change diff, where an
                    // untouched value adds no entry.
                    MemberCreateTextField(
                        label = stringResource(R.string.pos_membership_card_number),
                        value = memberNoInput,
                        onValueChange = { memberNoInput = it.take(40) },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = stringResource(R.string.pos_enter_card_number_optional),
                        enabled = !state.isEditMode
                    )
                    // Address and note are each capped at 128 characters as typed.
                    MemberCreateTextField(
                        label = stringResource(R.string.pos_residential_address),
                        value = address,
                        onValueChange = { address = it.take(128) },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = stringResource(R.string.pos_enter_residential_address)
                    )
                    // isRemark swaps in CoreRemarkFieldStyle colours and shape for this field
                    // only.
                    MemberCreateTextField(
                        label = stringResource(CoreR.string.core_common_note),
                        value = remark,
                        onValueChange = { remark = it.take(128) },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = stringResource(R.string.pos_enter_note),
                        isRemark = true
                    )
                }
            }
        }

        // Composed as a sibling after BaseDialog inside the outer Box. Dismissing only hides the
        // picker and keeps the old birthday; confirming stores the picked value and then hides it.
        if (showBirthdayPicker) {
            MemberBirthdayPickerDialog(
                initialBirthday = birthday,
                onDismiss = { showBirthdayPicker = false },
                onConfirm = { value ->
                    birthday = value
                    showBirthdayPicker = false
                }
            )
        }
    }
}

/**
 * Checks the form, builds a trimmed snapshot and runs the create or update call in scope. The
 * field values and isSubmitting arrive as plain values read at click time. onSubmittingChange is
 * the only way this function changes the dialog's state.
 */
private fun submitMemberCreateForm(
    scope: CoroutineScope,
    context: Context,
    name: String,
    mobile: String,
    memberNoInput: String,
    sex: String,
    birthday: String,
    address: String,
    remark: String,
    isSubmitting: Boolean,
    onSubmittingChange: (Boolean) -> Unit,
    state: MemberCreateDialogUiState,
    initialInput: MemberCreateFormInput,
    continueWithRecharge: Boolean = false,
    onUpdateSuccess: () -> Unit,
    onDismiss: () -> Unit,
    onCreateSuccess: (MemberCreateResult) -> Unit
) {
    // Returns without sending anything when name or mobile is blank (after a toast) or when a
    // submit is already running.
    if (!validateMemberCreateForm(context, name, mobile) || isSubmitting) return
    // Every text field is trimmed here, so " Ann " is sent as "Ann"; sex is a fixed code and
    // passes through unchanged. This one snapshot feeds the diff, the create call and
    // MemberCreateResult.
    val input = MemberCreateFormInput(
        name = name.trim(),
        mobile = mobile.trim(),
        memberCode = memberNoInput.trim(),
        sex = sex,
        birthday = birthday.trim(),
        address = address.trim(),
        remark = remark.trim()
    )
    // Raised before the launch so the buttons turn disabled on the next recomposition. The finally
    // block below is what lowers it.
    onSubmittingChange(true)
    scope.launchIsolated {
        try {
            if (state.isEditMode) {
                // Holds only the fields whose trimmed value differs from the value the dialog was
                // opened with.
                val changedFields = input.changedMemberFieldsFrom(initialInput)
                // An empty diff shows a toast and returns early. The finally block still resets
                // isSubmitting, and the dialog stays open.
                if (changedFields.isEmpty()) {
                    Toaster.show(context.getString(R.string.pos_nothing_has_been_modified))
                    return@launchIsolated
                }
                // Cancellation is rethrown; every other failure becomes a failed Result.
                val updateResult = try {
                    // The call's return value is ignored; success here only means the call did not
                    // throw.
                    MemberRemoteRepository.updateMemberInfo(
                        memberId = state.memberId,
                        changedFields = changedFields
                    )
                    Result.success(Unit)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    Result.failure(e)
                }
                // On success, the caller's onUpdateSuccess runs before onDismiss. On failure the
                // dialog stays open with the entered values, so the user can retry.
                updateResult.onSuccess {
                    Toaster.show(context.getString(R.string.pos_member_information_has_been_updated))
                    onUpdateSuccess()
                    onDismiss()
                }.onFailure {
                    // The log entry carries the memberId that was being updated.
                    CoreLogger.e("mMember", "修改会员失败 memberId=${state.memberId}", it)
                    // A message taken from the failure is preferred when one resolves against the
                    // context; otherwise the generic retry text is shown.
                    Toaster.show(
                        it.requestFailureTextOrNull()?.resolve(context)
                            ?: context.getString(R.string.pos_member_modification_failed_please_try_again)
                    )
                }
            } else {
                // Cancellation is rethrown; every other failure becomes a failed Result.
                val createResult = try {
                    // A response without the new member's id counts as a failed create.
                    Result.success(
                        checkNotNull(
                            MemberRemoteRepository.createMember(
                                name = input.name,
                                mobile = input.mobile,
                                userNo = input.memberCode,
                                sex = input.sex,
                                birthday = input.birthday,
                                address = input.address,
                                remark = input.remark
                            )
                        )
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    Result.failure(e)
                }
                // memberId is the non-null id from the create call. The trimmed input and the
                // recharge flag travel with it, so the caller does not need to read the form
                // again.
                createResult.onSuccess { memberId ->
                    Toaster.show(context.getString(R.string.pos_member_created_successfully))
                    onCreateSuccess(
                        MemberCreateResult(
                            memberId = memberId,
                            input = input,
                            continueWithRecharge = continueWithRecharge
                        )
                    )
                    // onDismiss runs after onCreateSuccess, so the caller gets the result before
                    // the dialog closes. A failed create leaves the dialog open with the values
                    // still entered.
                    onDismiss()
                }.onFailure {
                    // The log entry carries the trimmed mobile that was submitted.
                    CoreLogger.e("mMember", "创建会员失败 mobile=${input.mobile}", it)
                    // As on the update path, the failure's own message wins when it resolves;
                    // otherwise the generic creation-failed text is shown.
                    Toaster.show(
                        it.requestFailureTextOrNull()?.resolve(context)
                            ?: context.getString(R.string.pos_member_creation_failed_please_try_again)
                    )
                }
            }
        } finally {
            // Runs whether the block completes, returns early on an empty diff or throws, so
            // isSubmitting is lowered on each of those exits.
            onSubmittingChange(false)
        }
    }
}

/**
 * Builds the update payload, keyed by the names passed to updateMemberInfo; memberCode goes out as
 * userNo, matching the create call's parameter. Example: opening with remark "" and saving "vip",
 * with nothing else changed, gives a map holding only remark to vip.
 */
private fun MemberCreateFormInput.changedMemberFieldsFrom(initialInput: MemberCreateFormInput): Map<String, Any> = buildMap {
    putChangedString("name", initialInput.name, name)
    putChangedString("mobile", initialInput.mobile, mobile)
    putChangedString("userNo", initialInput.memberCode, memberCode)
    putChangedString("sex", initialInput.sex, sex)
    putChangedString("birthday", initialInput.birthday, birthday)
    putChangedString("address", initialInput.address, address)
    putChangedString("remark", initialInput.remark, remark)
}

/**
 * Compares trimmed texts, so edits that only add or remove surrounding spaces are not changes, and
 * the value stored is the trimmed next text. Example: current "Ann " and next "Ann" adds nothing,
 * while current "Ann" and next "Anna" adds the key with "Anna".
 */
private fun MutableMap<String, Any>.putChangedString(key: String, current: String, next: String) {
    val currentText = current.trim()
    val nextText = next.trim()
    if (currentText != nextText) {
        put(key, nextText)
    }
}

/**
 * Checks only name and mobile; every other field is optional. It toasts for the first blank one in
 * that order and returns false, so a form with both blank reports only the name.
 */
private fun validateMemberCreateForm(
    context: Context,
    name: String,
    mobile: String
): Boolean = when {
    name.isBlank() -> {
        Toaster.show(context.getString(R.string.pos_please_enter_member_name))
        false
    }

    mobile.isBlank() -> {
        Toaster.show(context.getString(R.string.pos_please_enter_the_member_s_mobile_phone_number))
        false
    }

    else -> true
}

/**
 * Labelled single-line field. When enabled is false, the tap-to-focus box is disabled and the
 * inner field becomes read-only with muted fill and text colours. isRemark overrides those colours
 * and the shape whatever enabled says.
 */
@Composable
private fun MemberCreateTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    keyboardType: KeyboardType = KeyboardType.Text,
    enabled: Boolean = true,
    transform: (String) -> String = { it },
    isRemark: Boolean = false
) {
    // Lets a tap anywhere in the rounded box, including its padding, focus the inner text field.
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.sdp()),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            color = Color(0xFF667085),
            fontSize = 20.ssp(),
            fontWeight = FontWeight.Medium
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(64f.sdpAtLeast(44f))
                .background(
                    if (isRemark) CoreRemarkFieldStyle.containerColor else if (enabled) Color(0xFFFBFBFC) else Color(0xFFF2F3F5),
                    if (isRemark) CoreRemarkFieldStyle.shape() else RoundedCornerShape(32.sdp())
                )
                .border(
                    1.sdp(),
                    if (isRemark) CoreRemarkFieldStyle.borderColor else Color(0xFFD9DCE2),
                    if (isRemark) CoreRemarkFieldStyle.shape() else RoundedCornerShape(32.sdp())
                )
                .clickable(enabled = enabled) {
                    // Requests focus, then asks for the soft keyboard; if the controller is null,
                    // only the focus step happens.
                    focusRequester.requestFocus()
                    keyboardController?.show()
                }
                .padding(horizontal = 18.sdp()),
            contentAlignment = Alignment.CenterStart
        ) {
            // transform is handed over as inputFilter, and onValueChange is the caller's setter.
            CoreManagedBasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester),
                enabled = enabled,
                readOnly = !enabled,
                singleLine = true,
                textStyle = TextStyle(
                    color = if (isRemark) CoreRemarkFieldStyle.textColor else if (enabled) Color(0xFF19191C) else Color(0xFF8A8A8A),
                    fontSize = 20.ssp(),
                    fontWeight = FontWeight.Medium,
                    lineHeight = 28.ssp()
                ),
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                inputFilter = transform,
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // The placeholder appears only while value is blank and a non-blank
                        // placeholder was given. innerTextField is composed after it in both
                        // cases, so the editable text is always present.
                        if (value.isBlank() && placeholder.isNotBlank()) {
                            Text(
                                text = placeholder,
                                color = if (isRemark) CoreRemarkFieldStyle.placeholderColor else Color(0xFF98A0AE),
                                fontSize = 20.ssp(),
                                lineHeight = 28.ssp(),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        innerTextField()
                    }
                }
            )
        }
    }
}

/**
 * Shows the birthday string exactly as stored, or a prompt in a lighter colour when it is blank.
 * The whole box is the tap target and nothing here is editable.
 */
@Composable
private fun MemberCreateBirthdayField(
    label: String,
    value: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.sdp())
    ) {
        Text(
            text = label,
            color = Color(0xFF667085),
            fontSize = 20.ssp(),
            fontWeight = FontWeight.Medium
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(64f.sdpAtLeast(44f))
                .background(Color(0xFFFBFBFC), RoundedCornerShape(32.sdp()))
                .border(1.sdp(), Color(0xFFD9DCE2), RoundedCornerShape(32.sdp()))
                .clickable(onClick = onClick)
                .padding(horizontal = 18.sdp()),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                text = if (value.isBlank()) stringResource(R.string.pos_please_select_birthday) else value,
                color = if (value.isBlank()) Color(0xFFB8B8B8) else Color(0xFF19191C),
                fontSize = 20.ssp(),
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * Single-choice row built from code and label pairs. It reports the chosen code through onSelect
 * and leaves the stored value to the caller.
 */
@Composable
private fun MemberCreateSexSelector(
    options: List<Pair<String, String>>,
    selected: String,
    readOnly: Boolean,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.sdp())
    ) {
        Text(
            text = stringResource(R.string.pos_gender),
            color = Color(0xFF667085),
            fontSize = 20.ssp(),
            fontWeight = FontWeight.Medium
        )
        // columns equals the option count, so three options fill a single row. coerceAtLeast(1)
        // keeps the count at one or more for an empty list.
        CoreEqualWidthSelectionGrid(
            items = options,
            columns = options.size.coerceAtLeast(1),
            horizontalSpacing = 10.sdp()
        ) { (value, label), cellModifier ->
            val isSelected = value == selected
            // Highlighting compares the stored code, so a selected value that matches no option
            // highlights none. Clicks are ignored while readOnly is true.
            Box(
                modifier = cellModifier
                    .defaultMinSize(minHeight = 64f.sdpAtLeast(44f))
                    .background(
                        color = if (isSelected) Color(0xFFFFF4EC) else Color(0xFFFBFBFC),
                        shape = RoundedCornerShape(32.sdp())
                    )
                    .border(
                        width = 1.sdp(),
                        color = if (isSelected) Color(0xFFFF5C00) else Color(0xFFD9DCE2),
                        shape = RoundedCornerShape(32.sdp())
                    )
                    .clickable(enabled = !readOnly) { onSelect(value) }
                    .padding(horizontal = 8.sdp(), vertical = 8.sdp()),
                contentAlignment = Alignment.Center
            ) {
                CoreEqualWidthSelectionText(
                    text = label,
                    color = if (isSelected) Color(0xFFFF5C00) else Color(0xFF19191C),
                    fontSize = 24.ssp(),
                    minFontSize = 20.ssp(),
                    fontWeight = FontWeight.Medium,
                    fallbackMaxLines = 1
                )
            }
        }
    }
}

/**
 * Pill-shaped button whose look depends on enabled and highlighted. When disabled, the fill is the
 * fixed disabled colour whatever highlighted says. A highlighted button has a transparent border,
 * and a plain one has a white fill with a visible border. The text takes the white colour only
 * when the button is both highlighted and enabled.
 */
@Composable
private fun MemberCreateActionButton(
    text: String,
    enabled: Boolean,
    highlighted: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .heightIn(min = 72.sdpAtLeast(44f))
            .background(
                if (!enabled) {
                    Color(0xFFE2E2E2)
                } else if (highlighted) {
                    Color(0xFFFF5C00)
                } else {
                    Color.White
                },
                RoundedCornerShape(58.sdp())
            )
            .border(
                1.sdp(),
                if (highlighted) Color.Transparent else Color(0xFFFF5C00),
                RoundedCornerShape(58.sdp())
            )
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        CoreActionButtonText(
            text = text,
            color = if (highlighted && enabled) Color.White else Color(0xFFFF5C00),
            fontSize = 24.ssp(),
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(horizontal = 10.sdp(), vertical = 9.sdp())
        )
    }
}

/**
 * Renders the dialog with its default state and input and with no-op callbacks.
 */
@Preview
@Composable
private fun MemberCreateDialogPreview() {
    OrderSystemTheme {
        MemberCreateDialog(
            onDismiss = {},
            onCreateSuccess = {},
            onUpdateSuccess = {}
        )
    }
}
