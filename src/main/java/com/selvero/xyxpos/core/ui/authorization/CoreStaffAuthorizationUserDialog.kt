/*
 * Renders a dialog for picking a staff approver, with a search pill, an optional error banner, and
 * either an empty-state view or a scrolling list of user cards. All state is hoisted: the caller
 * owns keyword, users and errorMessage and gets edits through onKeywordChange, so the dialog shows
 * the users it is handed and does no filtering of its own. Each card marks where the current
 * keyword occurs in the name, job number and phone using buildPermissionHighlightedText. Tapping a
 * card passes that user to onSelectUser, and both the header close button and the frame's
 * dismissal call onDismiss.
 */
package com.selvero.xyxpos.core.ui.authorization

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogHeader
import com.selvero.xyxpos.core.ui.image.CoreRemoteAvatarImage
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField

/**
 * Sizes in dp, given as floats to the dialog frame and header; the header height comes out of the
 * fixed dialog height, and the body's weight(1f) takes the rest.
 */
private const val PERMISSION_DIALOG_WIDTH_DP = 661f

private const val PERMISSION_DIALOG_HEIGHT_DP = 780f

private const val PERMISSION_DIALOG_HEADER_HEIGHT_DP = 80f

@Composable
fun CoreStaffAuthorizationUserDialog(
    keyword: String,
    users: List<CoreStaffAuthorizationUserUiState>,
    errorMessage: String?,
    onKeywordChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onSelectUser: (CoreStaffAuthorizationUserUiState) -> Unit,
) {
    // remember keeps one FocusRequester across recompositions, so the pill's click handler targets
    // the same requester that is attached to the text field below.
    val keywordFocusRequester = remember { FocusRequester() }
    // Can be null when no software keyboard controller is available, which is why show() is called
    // with a safe call.
    val keyboardController = LocalSoftwareKeyboardController.current

    CoreAuthorizationDialogFrame(
        widthDp = PERMISSION_DIALOG_WIDTH_DP,
        heightDp = PERMISSION_DIALOG_HEIGHT_DP,
        onDismiss = onDismiss,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            CoreDialogHeader(
                title = stringResource(R.string.core_authorization_ui_select_approver),
                onClose = onDismiss,
                height = PERMISSION_DIALOG_HEADER_HEIGHT_DP,
                titleFontSize = 32,
                backgroundColor = Color(0xFFEDEEF3),
            )

            // The middle content takes all remaining dialog height.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(
                        start = 40.sdp(),
                        top = 18.sdp(),
                        end = 40.sdp(),
                        bottom = 20.sdp(),
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.core_authorization_ui_phone_staff_id_or_name),
                    color = Color(0xFF6B7485),
                    fontSize = 22.ssp(),
                    fontWeight = FontWeight.Normal,
                )

                Spacer(modifier = Modifier.height(12.sdp()))

                val searchBoxShape = RoundedCornerShape(58.sdp())
                // The whole pill is clickable, not just the text field, so a tap on its padding or
                // empty space still focuses the field. Because clickable comes before padding in
                // the chain, the touch area covers the full rounded pill.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(78.sdp())
                        .background(Color.White, searchBoxShape)
                        .border(1.sdp(), Color(0xFFE4E4E4), searchBoxShape)
                        .clickable {
                            // This only works while the field below carries
                            // focusRequester(keywordFocusRequester). Focusing alone may not raise
                            // the keyboard, so it is also shown explicitly.
                            keywordFocusRequester.requestFocus()
                            keyboardController?.show()
                        }
                        .padding(horizontal = 22.sdp()),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The field is controlled: typed text appears only after the caller stores it
                    // and passes it back as keyword.
                    CoreManagedBasicTextField(
                        value = keyword,
                        onValueChange = onKeywordChange,
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(keywordFocusRequester),
                        singleLine = true,
                        textStyle = TextStyle(
                            color = Color(0xFF19191C),
                            fontSize = 40.ssp(),
                            fontWeight = FontWeight.Medium,
                        ),
                    )
                }

                Spacer(modifier = Modifier.height(20.sdp()))

                // The banner shows only when errorMessage is non-null and has a non-whitespace
                // character, so null, "" and "  " all hide it. The spacer after it is inside the
                // let, so no extra gap is left when there is no error.
                errorMessage.takeIf { !it.isNullOrBlank() }?.let { text ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 68.sdp())
                            .background(Color(0x33F90F0F), RoundedCornerShape(10.sdp()))
                            .padding(horizontal = 12.sdp(), vertical = 12.sdp()),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        Text(
                            text = text,
                            color = Color(0xFFF90F0F),
                            fontSize = 20.ssp(),
                            fontWeight = FontWeight.Medium,
                        )
                    }

                    Spacer(modifier = Modifier.height(20.sdp()))
                }

                // Both branches use weight(1f), so the empty view or the list fills whatever
                // height is left below the search pill and banner.
                if (users.isEmpty()) {
                    CoreEmptyView(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        title = stringResource(R.string.core_authorization_no_authorized_person_yet),
                        subtitle = stringResource(R.string.core_authorization_there_are_currently_no_people_available_for_authorization),
                        imageSize = 110.sdp(),
                    )
                } else {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        verticalArrangement = Arrangement.spacedBy(20.sdp()),
                    ) {
                        // Keying by user.id keeps item identity stable when the caller reorders or
                        // filters the list. Ids must be unique within users, because LazyColumn
                        // rejects duplicate keys.
                        items(users, key = { user -> user.id }) { user ->
                            PermissionUserCard(
                                user = user,
                                keyword = keyword,
                                onClick = { onSelectUser(user) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One tappable row per user: an avatar circle, then name, job number and phone, each with keyword
 * matches highlighted.
 */
@Composable
private fun PermissionUserCard(
    user: CoreStaffAuthorizationUserUiState,
    keyword: String,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(10.sdp()),
        color = Color(0xFFF4F4F5),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 160.sdp())
                .padding(20.sdp()),
            horizontalArrangement = Arrangement.spacedBy(20.sdp()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The circle is filled with avatarStartColor, so that color shows behind or in place
            // of the remote image.
            Box(
                modifier = Modifier
                    .size(120.sdp())
                    .background(Color(user.avatarStartColor), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                CoreRemoteAvatarImage(
                    url = user.avatarUrl,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // Falls back to the first character of name when avatarText is blank; an empty
                    // name gives empty text.
                    Text(
                        text = user.avatarText.ifBlank { user.name.take(1) },
                        modifier = Modifier.align(Alignment.Center),
                        color = Color.White,
                        fontSize = 28.ssp(),
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            Column(
                verticalArrangement = Arrangement.spacedBy(8.sdp()),
            ) {
                // The three lines share one keyword, so a search such as a digit string can
                // highlight matches in the job number and the phone at once.
                Text(
                    text = buildPermissionHighlightedText(user.name, keyword),
                    color = Color(0xFF19191C),
                    fontSize = 24.ssp(),
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    text = buildPermissionHighlightedText(user.jobNumber, keyword),
                    color = Color(0xFF19191C),
                    fontSize = 20.ssp(),
                    fontWeight = FontWeight.Normal,
                )
                Text(
                    text = buildPermissionHighlightedText(user.phone, keyword),
                    color = Color(0xFF19191C),
                    fontSize = 20.ssp(),
                    fontWeight = FontWeight.Normal,
                )
            }
        }
    }
}

/**
 * Splits text into plain and orange runs around every case-insensitive, non-overlapping match of
 * the trimmed keyword, keeping the original casing of text. It scans left to right: it finds the
 * next match from startIndex, appends the gap before it plainly, appends the match styled, then
 * jumps past it. For example, text "Anna" with keyword " an " trims to "an", styles "An" at index
 * 0, moves to index 2, finds no further "an" in "na", and appends "na" plainly.
 */
fun buildPermissionHighlightedText(
    text: String,
    keyword: String,
): AnnotatedString {
    // Trimming means leading or trailing spaces typed in the search do not stop highlighting,
    // while spaces inside the keyword still have to match.
    val normalizedKeyword = keyword.trim()
    // This guard is required: indexOf with an empty keyword returns startIndex, and a zero-length
    // advance would never end the loop.
    if (normalizedKeyword.isBlank() || text.isBlank()) {
        return AnnotatedString(text)
    }

    return buildAnnotatedString {
        var startIndex = 0
        while (startIndex < text.length) {
            val matchIndex = text.indexOf(
                string = normalizedKeyword,
                startIndex = startIndex,
                ignoreCase = true,
            )
            // No further match, so the rest of the text is appended plainly and the scan ends.
            if (matchIndex < 0) {
                append(text.substring(startIndex))
                break
            }

            append(text.substring(startIndex, matchIndex))
            withStyle(SpanStyle(color = Color(0xFFFF690A))) {
                append(text.substring(matchIndex, matchIndex + normalizedKeyword.length))
            }
            // Skipping the whole match keeps matches from overlapping; for example, text "aaa"
            // with keyword "aa" highlights only the first two characters.
            startIndex = matchIndex + normalizedKeyword.length
        }
    }
}

/**
 * Preview of the empty state, with no keyword, no users and no error banner.
 */
@Preview
@Composable
private fun CoreStaffAuthorizationUserDialogPreview() {
    OrderSystemTheme {
        CoreStaffAuthorizationUserDialog(
            keyword = "",
            users = emptyList(),
            errorMessage = null,
            onKeywordChange = {},
            onDismiss = {},
            onSelectUser = {},
        )
    }
}
