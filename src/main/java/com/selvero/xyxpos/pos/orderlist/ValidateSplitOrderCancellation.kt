/*
 * Decides whether a split order may move on to the cancel-reason step. It asks OrderUtil whether
 * cancellation is blocked, rechecks the shop token, and then either shows an error or records the
 * target together with its shop token for a later confirmation.
 */
package com.selvero.xyxpos.pos.orderlist

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.util.OrderUtil

internal suspend fun ValidateSplitOrderCancellation(
    target: StoreOrderOperationTarget,
    refundShopToken: ShopDataScopeToken,
    context: Context,
    cancelReasonShopToken: MutableState<ShopDataScopeToken?>,
    cancelReasonTarget: MutableState<StoreOrderOperationTarget?>
) {
                                        // The blocked lookup runs before the shop check, so its
                                        // result is used only after requireUnchanged has returned
                                        // for this token.
                                        val cancellationBlocked = OrderUtil.isSplitOrderCancellationBlocked(
                                            target.orderId
                                        )
                                        ShopDataScope.requireUnchanged(refundShopToken)
                                        // A blocked order leaves both stored states untouched, so
                                        // no cancel-reason target is set for it.
                                        if (cancellationBlocked) {
                                            CoreProminentNoticeManager.showError(
                                                context.getString(
                                                    com.selvero.xyxpos.pos.R.string.pos_split_order_paid_or_settled_cannot_void
                                                )
                                            )
                                            return
                                        }
                                        // The token is stored before the target, and both come
                                        // from the same call, so a confirmation step that reads
                                        // cancelReasonShopToken compares against the shop this
                                        // check ran under.
                                        cancelReasonShopToken.value = refundShopToken
                                        cancelReasonTarget.value = target
}
