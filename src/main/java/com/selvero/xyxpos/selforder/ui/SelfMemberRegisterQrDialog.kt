/*
 * Shows a modal dialog with a QR code that a customer scans on a phone to register as a member.
 * SelfMemberRegisterQrDialog owns the loading, URL and error state, fetches the registration URL
 * from MemberRemoteRepository in an effect, and hands that state to
 * SelfMemberRegisterQrDialogContent, which only draws. The content turns the URL into a QR bitmap
 * and shows a spinner, the QR image or an error text depending on that state. Both the dimmed
 * backdrop and the close button call onDismiss.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.image.rememberResourceImage
import com.selvero.xyxpos.core.ui.payment.rememberQrImageBitmap
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.selforder.R
import java.util.concurrent.CancellationException

/**
 * Stateful entry point; the three remembered values below are written only by the effect and read
 * only by the content composable.
 */
@Composable
fun SelfMemberRegisterQrDialog(
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    var registerUrl by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Resolved here because stringResource is a composable call and cannot run inside the effect's
    // coroutine.
    val registerLinkFailedMessage = stringResource(R.string.self_failed_to_obtain_registration_link)

    // The constant Unit key has no changing value, so nothing in this function restarts the fetch.
    CoreLaunchedEffect(Unit) {
        // Reset first so the spinner shows and no earlier error lingers while the request runs.
        loading = true
        errorMessage = null
        // Cancellation is rethrown so the coroutine can stop; other errors become a failed result
        val result: Result<String> = try {
            Result.success(MemberRemoteRepository.fetchMemberRegisterUrl())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // On success errorMessage stays null; on failure a request-specific text is preferred and
        // the generic link message is the fallback when none is available.
        result
            .onSuccess { registerUrl = it }
            .onFailure { error ->
                errorMessage = error.requestFailureTextOrNull()
                    ?.resolve(context)
                    ?: registerLinkFailedMessage
            }
        // Cleared only after the URL or error is stored, so the content never sees loading false
        // with neither set.
        loading = false
    }

    SelfMemberRegisterQrDialogContent(
        registerUrl = registerUrl,
        loading = loading,
        errorMessage = errorMessage,
        onDismiss = onDismiss
    )
}

/**
 * Stateless: every value arrives as a parameter, which lets the preview render it with fixed data.
 */
@Composable
internal fun SelfMemberRegisterQrDialogContent(
    registerUrl: String,
    loading: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit
) {
    // Built from registerUrl on every composition, including while it is still empty during
    // loading. The bitmap is requested at 900 and then scaled into the 241-sdp box below.
    val qrImage = rememberQrImageBitmap(
        content = registerUrl,
        size = 900
    )
    val headerImage = rememberResourceImage(R.drawable.self_member_register_header)
    val maxAvailableHeight = LocalComposeWindowMetrics.current.availableHeight
    // A non-positive height is treated as no window metrics, so no cap is applied; otherwise the
    // cap is the available height minus 24 sdp, letting the column scroll on short windows.
    val contentHeightModifier = if (maxAvailableHeight > 0.dp) {
        Modifier.heightIn(max = maxAvailableHeight - 24.sdp())
    } else {
        Modifier
    }

    // Full-screen translucent scrim; a tap anywhere on it dismisses the dialog.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x66221D1F))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center
    ) {
        // verticalScroll needs a bounded maximum height, which contentHeightModifier supplies when
        // metrics exist.
        Column(
            modifier = Modifier
                .width(430.sdp())
                .wrapContentHeight()
                .then(contentHeightModifier)
                .verticalScroll(rememberScrollState())
                .consumeDialogContentClicks(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .width(280.sdp())
                    .height(213.sdp()),
                contentAlignment = Alignment.TopStart
            ) {
                headerImage?.let { image ->
                    Image(
                        bitmap = image,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                }
            }

            // The negative offset pulls the card up over the bottom of the header image; offset
            // does not change layout size, so the 43 sdp the card moved still stays reserved below
            // it.
            Column(
                modifier = Modifier
                    .offset(y = (-43).sdp())
                    .width(344.sdp())
                    .clip(RoundedCornerShape(11.sdp()))
                    .background(
                        brush = Brush.verticalGradient(
                            listOf(
                                Color(0xFFFFEAD5),
                                Color.White
                            )
                        )
                    )
                    .padding(
                        start = 0.dp,
                        top = 20.sdp(), end = 0.dp, bottom = 32.sdp()
                    ),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(R.string.self_join),
                    color = Color(0xFFFF5C00),
                    fontSize = 17.ssp(),
                    fontWeight = FontWeight.Bold
                )
                Box(
                    modifier = Modifier
                        .padding(top = 6.sdp())
                        .size(241.sdp())
                        .background(Color.White, RoundedCornerShape(8.sdp()))
                        .padding(6.sdp()),
                    contentAlignment = Alignment.Center
                ) {
                    // Order matters: loading wins first, then any QR bitmap, and only then the
                    // error text. So a fetch that succeeded but produced no bitmap lands in the
                    // else branch with a null errorMessage.
                    when {
                        loading -> {
                            CircularProgressIndicator(color = Color(0xFFFF5C00))
                        }

                        qrImage != null -> {
                            Image(
                                bitmap = qrImage,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.FillBounds
                            )
                        }

                        else -> {
                            Text(
                                text = errorMessage.orEmpty().ifBlank {
                                    stringResource(R.string.self_qr_code_generation_failed)
                                },
                                modifier = Modifier.padding(16.sdp()),
                                color = Color(0xFFD43D2C),
                                fontSize = 13.ssp(),
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }

                Text(
                    text = stringResource(R.string.self_please_use_your_mobile_phone_to_scan_the_qr_code),
                    modifier = Modifier.padding(
                        start = 13.sdp(),
                        top = 10.sdp(),
                        end = 13.sdp()
                    ),
                    color = Color(0xFF19191C),
                    fontSize = 13.ssp(),
                    textAlign = TextAlign.Center
                )

                Text(
                    text = stringResource(R.string.self_member_register_benefits),
                    modifier = Modifier.padding(
                        start = 13.sdp(),
                        top = 8.sdp(),
                        end = 13.sdp()
                    ),
                    color = Color(0xFF19191C),
                    fontSize = 13.ssp(),
                    textAlign = TextAlign.Center
                )
            }

            // Lifted by 27 sdp to sit closer to the card, which was itself shifted up; it calls
            // the same onDismiss as the backdrop.
            CoreDialogCloseButton(
                onClick = onDismiss,
                modifier = Modifier.offset(y = (-27).sdp())
            )
        }
    }
}

/**
 * Renders the content path with loading false and a fixed URL, so the QR branch is drawn.
 * designWidthDp matches the 430 widthDp of the preview.
 */
@Preview(showBackground = true, widthDp = 430)
@Composable
private fun SelfMemberRegisterQrDialogPreview() {
    OrderSystemTheme(designWidthDp = 430f) {
        SelfMemberRegisterQrDialogContent(
            registerUrl = "https://example.com/register",
            loading = false,
            errorMessage = null,
            onDismiss = {}
        )
    }
}
