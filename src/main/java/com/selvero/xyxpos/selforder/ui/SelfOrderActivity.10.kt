package com.selvero.xyxpos.selforder.ui

import android.content.Intent
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.base.SelfBaseActivity
import com.selvero.xyxpos.selforder.bean.SelfMemberLoginUiState
import com.selvero.xyxpos.selforder.bean.SelfMemberVerificationUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderMemberUiState
import com.selvero.xyxpos.selforder.bean.SelfSubmittedOrderUiState
import com.hjq.toast.Toaster
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import java.util.concurrent.CancellationException

class SelfOrderActivity : SelfBaseActivity() {
    private var memberLoginShopToken: ShopDataScopeToken? = null
    /** 查询到、尚未完成验证的会员资料，不代表已授权支付 */
    private var pendingMemberForLogin: SelfOrderMemberUiState? = null
    /** 会员验证成功后记录的授权会员 ID，打开支付页时再与当前会员精确匹配 */
    private var dynamicQrAuthorizedMemberId: Long? = null
    private var memberLoginVerificationJob: Job? = null
    private var memberLoginVerificationRevision = 0L

    /** 输入账号/手机号查询会员，命中后进入密码验证 */
    private fun queryMemberByKeyword(keyword: String, visibleInput: String) {
        val normalizedKeyword = keyword.trim()
        // Blank keywords and repeat taps during a lookup are ignored.
        if (normalizedKeyword.isBlank() || memberLoginUiState.loading) return
        // A new lookup drops the previous authorization, so a newly queried member is not treated
        // as verified.
        dynamicQrAuthorizedMemberId = null
        val loadingState = memberLoginUiState.copy(
            keyword = visibleInput,
            loading = true,
            errorMessage = null
        )
        memberLoginUiState = loadingState
        lifecycleScope.launchIsolated {
            try {
                var shopToken: ShopDataScopeToken? = null
                val result = try {
                    val capturedToken = ShopDataScope.captureToken()
                    shopToken = capturedToken
                    val member = memberRepository.queryMember(normalizedKeyword)
                    // 查询期间店铺发生切换时按失败处理
                    ShopDataScope.requireUnchanged(capturedToken)
                    Result.success(member)
                } catch (failure: Throwable) {
                    // Cancellation is rethrown rather than turned into a failed Result, so a
                    // cancelled lookup shows no error message.
                    if (failure is CancellationException) throw failure
                    Result.failure(failure)
                }
                // Any later change to memberLoginUiState (a new query, a reset, closing the
                // dialog) replaces loadingState, so this identity check drops results that no
                // longer belong to the visible query.
                if (!isActive || !showMemberDialog || memberLoginUiState !== loadingState) return@launchIsolated
                val member = result.getOrNull()
                if (result.isFailure) {
                    memberLoginUiState = memberLoginUiState.copy(
                        loading = false,
                        errorMessage = memberLookupFailureMessage(result.exceptionOrNull())
                    )
                    return@launchIsolated
                }
                if (member == null) {
                    memberLoginUiState = memberLoginUiState.copy(
                        loading = false,
                        errorMessage = getString(R.string.self_member_not_found_please_confirm_member_number_or_mobile_phone)
                    )
                    return@launchIsolated
                }
                pendingMemberForLogin = member
                // Never null here, because a member is only reached after the token was captured.
                memberLoginShopToken = requireNotNull(shopToken)
                memberLoginVerificationState = SelfMemberVerificationUiState(
                    memberId = member.memberId,
                    displayName = member.displayName,
                    email = member.email,
                    verificationMode = "password"
                )
                memberLoginUiState = memberLoginUiState.copy(loading = false, errorMessage = null)
            } finally {
                // Covers early returns, exceptions and cancellation: loading is cleared only if no
                // newer state has replaced the one this call set.
                if (memberLoginUiState === loadingState) {
                    memberLoginUiState = loadingState.copy(loading = false)
                }
            }
        }
    }

    /** 更新密码或邮箱验证码输入 */
    private fun updateMemberLoginVerificationInput(input: String) {
        val current = memberLoginVerificationState ?: return
        // Input is frozen while verifying, so the field keeps showing the value that was sent.
        if (current.verifying) return
        memberLoginVerificationState = current.copy(input = input, errorMessage = null)
    }

    /** 校验会员密码/邮箱验证码；成功后授权已提交待支付订单 */
    private fun verifyMemberLoginInput() {
        val current = memberLoginVerificationState ?: return
        val member = pendingMemberForLogin ?: return
        val capturedShopToken = memberLoginShopToken ?: return
        // Verification runs only for the member that was queried, never for a stale verification
        // state.
        if (!current.canVerify || current.memberId != member.memberId) return
        val capturedRevision = memberLoginVerificationRevision
        val verificationFailedText = getString(R.string.self_member_verification_failed)
        val verifyingState = current.copy(verifying = true, errorMessage = null)
        memberLoginVerificationState = verifyingState
        memberLoginVerificationJob = lifecycleScope.launchIsolated {
            val result = runCatching {
                if (ShopDataScope.isTokenCurrent(capturedShopToken)) {
                    memberRepository.verifyMemberWithPassword(member.memberId, current.input)
                } else {
                    error(verificationFailedText)
                }
            }
            val currentVerification = memberLoginVerificationState
            // Any close, logout, switch or successful verification bumps the revision, so a result
            // from an older request is ignored even if its job was not cancelled in time.
            val verificationStillCurrent = capturedRevision == memberLoginVerificationRevision &&
                isActive &&
                showMemberDialog && !isFinishing && !isDestroyed &&
                ShopDataScope.isTokenCurrent(capturedShopToken) &&
                currentVerification === verifyingState
            if (!verificationStillCurrent) {
                // The verifying flag is cleared only when nothing has replaced this state; a newer
                // state is left untouched.
                if (currentVerification === verifyingState) {
                    memberLoginVerificationState = verifyingState.copy(verifying = false)
                }
                return@launchIsolated
            }
            result.fold(
                onSuccess = {
                    if (!ShopDataScope.isTokenCurrent(capturedShopToken)) {
                        if (memberLoginVerificationState === verifyingState) {
                            memberLoginVerificationState = verifyingState.copy(verifying = false)
                        }
                        return@fold
                    }
                    currentMember = member
                    dynamicQrAuthorizedMemberId = member.memberId
                    submittedOrderPendingPayment?.let { order ->
                        SelfMemberPaymentAuthorizationStore.authorize(
                            shopId = ShopDataScope.currentShopIdOrNull(),
                            orderId = order.orderId,
                            memberId = member.memberId
                        )
                        submittedOrderPendingPayment = order.copy(actualPaymentRequired = true)
                    }
                    pendingMemberForLogin = null
                    memberLoginShopToken = null
                    memberLoginVerificationRevision += 1
                    memberEmailVerification.reset()
                    memberLoginVerificationJob = null
                    memberLoginVerificationState = null
                    memberLoginUiState = SelfMemberLoginUiState()
                },
                onFailure = { failure ->
                    memberLoginVerificationState = verifyingState.copy(
                        verifying = false,
                        errorMessage = failure.message ?: verificationFailedText
                    )
                }
            )
        }
    }

    /** 关闭验证弹窗时使旧请求结果失效，不改变当前是否需要支付的授权状态。 */
    private fun closeMemberLoginVerification() {
        // The revision is bumped before cancelling, so a job that still finishes cannot apply its
        // result. Payment authorization is left unchanged.
        memberLoginVerificationRevision += 1
        memberEmailVerification.reset()
        memberLoginVerificationJob?.cancel()
        memberLoginVerificationJob = null
        memberLoginVerificationState = null
        pendingMemberForLogin = null
        memberLoginShopToken = null
    }

    private fun logoutMember() {
        closeMemberLoginVerification()
        currentMember = null
        dynamicQrAuthorizedMemberId = null
        memberLoginUiState = SelfMemberLoginUiState()
    }

    private fun switchMember() {
        closeMemberLoginVerification()
        currentMember = null
        dynamicQrAuthorizedMemberId = null
        memberLoginUiState = SelfMemberLoginUiState()
    }

    /** 按当前会员的验证结果授权或清除订单支付授权，然后打开支付方式页 */
    private fun openPayTypePage(order: SelfSubmittedOrderUiState) {
        if (isFinishing || isDestroyed) return
        val authorizedMemberId = SelfMemberPaymentAuthorizationPolicy.matchingAuthorizedMemberId(
            currentMember?.memberId,
            dynamicQrAuthorizedMemberId
        )
        // Without a matching verified member, any authorization stored for this order is removed,
        // so it cannot carry over to another member.
        if (authorizedMemberId == null) {
            SelfMemberPaymentAuthorizationStore.clear(order.orderId)
        } else {
            SelfMemberPaymentAuthorizationStore.authorize(
                ShopDataScope.currentShopIdOrNull(),
                order.orderId,
                authorizedMemberId
            )
        }
        val intent = Intent(this, SelfPayTypeActivity::class.java)
        // orderId is passed as a String, not a Long.
        intent.putExtra("orderId", order.orderId.toString())
        intent.putExtra("takeNo", order.takeNo)
        intent.putExtra("totalAmount", order.totalAmountText)
        val result = try {
            startActivity(intent)
            Result.success(Unit)
        } catch (failure: Throwable) {
            if (failure is CancellationException) throw failure
            Result.failure(failure)
        }
        // The cart is cleared and the screen closed only after the payment page started. On
        // failure the order and cart stay, so the user can retry.
        result.onSuccess {
            updateCartItems(emptyList())
            submittedOrderPendingPayment = null
            finish()
        }
        result.onFailure { failure ->
            val failureText = getString(com.selvero.xyxpos.core.R.string.core_common_failed_to_load_payment_methods)
            errorMessage = failureText
            Toaster.show(failureText)
            CoreLogger.e(
                "SelfOrderActivity",
                "自助订单已提交但支付页启动失败 orderId=" + order.orderId,
                failure
            )
        }
    }

    companion object {
        private fun simpleCartLineId(productId: Long): String = "p:$productId|simple"
    }
}
