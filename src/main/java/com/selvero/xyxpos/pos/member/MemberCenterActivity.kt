/*
 * Hosts the member center and its transaction detail view in one activity, switching between them
 * through the Compose state in pageMode instead of starting another screen. pageMode drives both
 * the top bar (home or back button, highlighted tab) and the page body. Choosing the transaction
 * detail action for a member stores that member's id and name, which the detail screen receives as
 * initial values. System back and the top-bar buttons all go through handleBackNavigation, which
 * returns from detail to center and otherwise leaves the page.
 */
package com.selvero.xyxpos.pos.member

import android.os.Bundle
import android.os.SystemClock
import androidx.activity.OnBackPressedCallback
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.base.BasePosActivity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.topbar.PosTopBarBackButton
import com.selvero.xyxpos.core.ui.topbar.PosTopBarHomeButton
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberCenterActionType
import com.selvero.xyxpos.pos.bean.member.MemberCenterPageMode

class MemberCenterActivity : BasePosActivity() {
    override val topBarSearchVisible: Boolean = false
    override val topBarLeadingBackToMenuEnabled: Boolean = false
    override val customerDisplayShowsIdleOnStart: Boolean = true
    override val customerDisplayRestoresStoppedContentOnStart: Boolean = true
    override val customerDisplayInterruptsResultHoldOnStart: Boolean = true
    private var memberPageStartedAtElapsedMillis = 0L

    /**
     * These are Compose state, so writing them recomposes both TopBarLeadingContent and
     * PageContent.
     */
    private var pageMode by mutableStateOf(MemberCenterPageMode.CENTER)
    private var transactionDetailMemberId by mutableStateOf<Long?>(null)
    private var transactionDetailMemberName by mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        // Taken before super.onCreate, so the cost logged when content is ready also covers the
        // base class's setup; elapsedRealtime is monotonic and unaffected by wall-clock changes.
        memberPageStartedAtElapsedMillis = SystemClock.elapsedRealtime()
        super.onCreate(savedInstanceState)
        // Registered as enabled, so every system back press is routed through handleBackNavigation
        // instead of the default finish.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    handleBackNavigation(traceAction = "member_system_back")
                }
            },
        )
    }

    /**
     * From TRANSACTION_DETAIL it only logs and switches back to CENTER, keeping the activity open;
     * from CENTER it leaves via finishToPreviousPage. traceAction only tags the entry point in the
     * logs.
     */
    private fun handleBackNavigation(traceAction: String) {
        when (pageMode) {
            MemberCenterPageMode.TRANSACTION_DETAIL -> {
                CoreLogger.perf("PageTrace", "$traceAction click action=show_member_center")
                pageMode = MemberCenterPageMode.CENTER
            }

            else -> finishToPreviousPage(traceAction)
        }
    }

    @Composable
    override fun TopBarLeadingContent() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(sdp(20)),
        ) {
            // In CENTER mode the home button leaves the page through the shared handler; in detail
            // mode the back button returns to the center.
            when (pageMode) {
                MemberCenterPageMode.CENTER -> {
                    PosTopBarHomeButton(onClick = { handleBackNavigation(traceAction = "member_center_home") })
                }

                else -> {
                    PosTopBarBackButton(onClick = { handleBackNavigation(traceAction = "member_transaction_back") })
                }
            }
            // Tapping this tab sets CENTER directly, with no trace log, unlike the back paths; the
            // active tab is drawn larger, bold and fully opaque.
            Text(
                text = stringResource(R.string.pos_member_center),
                modifier = Modifier.clickable { pageMode = MemberCenterPageMode.CENTER },
                color = if (pageMode == MemberCenterPageMode.CENTER) Color.White else Color.White.copy(alpha = 0.7f),
                fontSize = if (pageMode == MemberCenterPageMode.CENTER) ssp(34) else ssp(32),
                fontWeight = if (pageMode == MemberCenterPageMode.CENTER) FontWeight.Bold else FontWeight.Medium,
            )
            Text(
                text = stringResource(R.string.pos_ui_transaction_details),
                modifier = Modifier.clickable {
                    // Clears any member chosen earlier, so opening the tab directly starts details
                    // with no member preselected, unlike the action raised from the center screen.
                    transactionDetailMemberId = null
                    transactionDetailMemberName = ""
                    pageMode = MemberCenterPageMode.TRANSACTION_DETAIL
                },
                color = if (pageMode == MemberCenterPageMode.TRANSACTION_DETAIL) Color.White else Color.White.copy(alpha = 0.7f),
                fontSize = if (pageMode == MemberCenterPageMode.TRANSACTION_DETAIL) ssp(42) else ssp(26),
                fontWeight = if (pageMode == MemberCenterPageMode.TRANSACTION_DETAIL) FontWeight.Bold else FontWeight.Medium,
            )
        }
    }

    @Composable
    override fun PageContent() {
        when (pageMode) {
            MemberCenterPageMode.CENTER -> {
                MemberCenterIllustrationProvider {
                    // Remembered inside the CENTER branch, so it resets whenever the page switches
                    // to detail and back, and the shell is shown again on each return.
                    var contentAttached by remember { mutableStateOf(false) }
                    // Show the lightweight shell until the first frame has been drawn.
                    CoreLaunchedEffect(Unit) {
                        // Suspends until the next frame is produced; only then does the flag flip
                        // and recompose into the full screen.
                        withFrameNanos { }
                        contentAttached = true
                    }
                    if (!contentAttached) {
                        MemberCenterFirstFrameShell()
                        return@MemberCenterIllustrationProvider
                    }
                    // onContentReady logs the time since onCreate, for example started at 1000 and
                    // ready at 1450 gives cost=450ms.
                    MemberCenterScreen(
                        onContentReady = {
                            CoreLogger.perf(
                                "PageTrace",
                                "member_center_content_ready cost=${SystemClock.elapsedRealtime() - memberPageStartedAtElapsedMillis}ms",
                            )
                        },
                    ) { action, member ->
                        if (action.actionType == MemberCenterActionType.TRANSACTION_DETAIL) {
                            // Only the TRANSACTION_DETAIL action type is handled here; all other
                            // actions are ignored. A null member gives a null id and an empty
                            // name.
                            transactionDetailMemberId = member?.id
                            transactionDetailMemberName = member?.name.orEmpty()
                            pageMode = MemberCenterPageMode.TRANSACTION_DETAIL
                        }
                    }
                }
            }

            MemberCenterPageMode.TRANSACTION_DETAIL -> {
                // Receives the id and name stored when detail mode was entered: null and empty
                // when it was opened from the tab.
                MemberTransactionDetailScreen(
                    initialMemberId = transactionDetailMemberId,
                    initialMemberName = transactionDetailMemberName,
                )
            }
        }
    }

    companion object
}
