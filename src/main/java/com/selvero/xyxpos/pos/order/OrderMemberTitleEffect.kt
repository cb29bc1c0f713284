/*
 * Fills in a missing member title for an order page once its content is drawn. The effect restarts
 * whenever the order, member, refresh flag, content readiness or lifecycle changes. While the page
 * is at least STARTED, it waits for the next frame and fetches the member profile on the IO
 * dispatcher. A shop-data token captured before the fetch is checked both before and after the
 * network call. A matching profile is turned into a title by resolveOrderMemberTitle and reported
 * through onResolved.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.selvero.xyxpos.core.base.awaitNextDraw
import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.pos.bean.order.OrderPageUiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun OrderMemberTitleEffect(
    state: OrderPageUiState,
    contentReady: Boolean,
    onResolved: (orderId: Long, memberId: Long, title: String) -> Unit,
) {
    val view = LocalView.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Lets the running coroutine call the newest callback without making onResolved a key, so a
    // new lambda does not restart the fetch.
    val latestOnResolved by rememberUpdatedState(onResolved)
    CoreLaunchedEffect(
        state.orderId,
        state.memberId,
        state.memberTitleNeedsRefresh,
        contentReady,
        lifecycle,
    ) {
        val orderId = state.orderId ?: return@CoreLaunchedEffect
        val memberId = state.memberId ?: return@CoreLaunchedEffect
        // Ids of zero or below never trigger a fetch, matching resolveOrderMemberTitle returning
        // an empty title for them.
        if (memberId <= 0L) return@CoreLaunchedEffect
        if (!contentReady || !state.memberTitleNeedsRefresh) return@CoreLaunchedEffect

        val token = ShopDataScope.captureToken()
        // The block is cancelled when the page drops below STARTED and runs again on return, so an
        // interrupted fetch is repeated.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            try {
                // 等待下一帧绘制后再补查会员标题。
                view.awaitNextDraw()
                val member = withContext(Dispatchers.IO) {
                    ShopDataScope.requireUnchanged(token)
                    MemberRemoteRepository.fetchMemberProfileById(memberId)
                }
                ShopDataScope.requireUnchanged(token)
                // A null profile, or one with another id, reports nothing and leaves the refresh
                // flag set.
                if (member?.id == memberId) {
                    latestOnResolved(orderId, memberId, resolveOrderMemberTitle(memberId, "", member))
                }
            } catch (cause: CancellationException) {
                // Cancellation from lifecycle or key changes must propagate rather than be logged
                // by the general catch below.
                throw cause
            } catch (cause: Exception) {
                // Failures are only logged, so the flag stays set and the next STARTED pass
                // retries.
                CoreLogger.e("OrderMemberTitle", "会员标题补查失败 orderId=$orderId memberId=$memberId token=$token state=$state", cause)
            }
        }
    }
}
