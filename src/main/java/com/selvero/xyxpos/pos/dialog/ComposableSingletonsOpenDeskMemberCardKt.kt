/*
 * Renders OpenDeskMemberCard once from a fully filled OpenDeskMemberUiState, so the card can be
 * viewed without live member data. The card sits in a Box that is padded by sdp(8) and aligned to
 * the top start. Its callback is empty.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskMemberUiState

/**
 * As a Kotlin object, this holds a single instance, so the lambda below is built once and then
 * reused.
 */
internal object `ComposableSingletonsOpenDeskMemberCardKt` {
    /**
     * The selected flag is true, so the card shows its selected state. The colors are explicit
     * ARGB literals. The code and phone values contain spaces and are passed exactly as written.
     */
    internal val openDeskMemberCardPreview: @Composable () -> Unit =
            {
                Box(
                        modifier = Modifier.padding(sdp(
                        8)),
                        contentAlignment = Alignment.TopStart,
                        content = {
                            OpenDeskMemberCard(
                                    OpenDeskMemberUiState(
                                            name = "张三",
                                            level = "黄金会员",
                                            levelColor = Color(0xFFD98B16),
                                            statusText = "正常",
                                            statusColor = Color(0xFF16A366),
                                            codeLabel = "会员号",
                                            codeValue = "M2023 0001",
                                            phoneLabel = "手机号",
                                            phoneValue = "1380000 0000",
                                            selected = true,
                                            id = 1L
                                    ),
                                    {}
                            )
                        }
                )
            }
}
