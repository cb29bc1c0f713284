/*
 * Collects payment for one self-order: it loads the order's payment setup, lists the payment
 * options, and runs the one the customer picks, which is QRIS by QR code, member balance with an
 * optional verification step, or paying at the counter. Compose state fields hold the model of
 * each dialog, and SelfScreenContent redraws from them, so setting a field to a value or to null
 * opens or closes that dialog. QRIS can finish through polling, a manual confirm, a cancel that
 * reports the payment as made, or a pushed result event; every one of these ends in
 * renderQrisPaidResult. Each launched coroutine rethrows CancellationException so that cancelling
 * it never shows up as an error message.
 */
package com.selvero.xyxpos.selforder.ui

import android.os.Bundle
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.core.data.payment.QrisPaymentResultEvent
import com.selvero.xyxpos.core.data.payment.QrisPaymentTerminalResult
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.log.CoreRecoveryTrace
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.base.SelfBaseActivity
import com.selvero.xyxpos.selforder.bean.SelfFrontPayConfirmUiState
import com.selvero.xyxpos.selforder.bean.SelfMemberPayConfirmUiState
import com.selvero.xyxpos.selforder.bean.SelfMemberPayInsufficientUiState
import com.selvero.xyxpos.selforder.bean.SelfMemberPaymentUiState
import com.selvero.xyxpos.selforder.bean.SelfMemberVerificationUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderExitIntent
import com.selvero.xyxpos.selforder.bean.SelfPayOptionUiState
import com.selvero.xyxpos.selforder.bean.SelfPayResultStatus
import com.selvero.xyxpos.selforder.bean.SelfPayResultUiState
import com.selvero.xyxpos.selforder.bean.SelfQrisPaymentUiState
import com.selvero.xyxpos.selforder.data.SelfPaymentRepository
import com.selvero.xyxpos.selforder.data.SelfPaymentSetup
import com.selvero.xyxpos.selforder.data.SelfQrisPaymentSession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Kiosk payment page. Started by SelfOrderActivity with the extras "orderId" (as a String),
 * "takeNo" and "totalAmount"; shows SelfPayTypeScreen and drives QRIS, member and counter payment
 * through SelfPaymentRepository. Leaving an unpaid order cancels it through performSafeOrderExit.
 */
class SelfPayTypeActivity : SelfBaseActivity() {
    /**
     * Lazy without synchronization, so its first use must come from one thread; here every caller
     * runs on the main thread through lifecycleScope or UI callbacks.
     */
    internal val repository by lazy(LazyThreadSafetyMode.NONE) { SelfPaymentRepository(applicationContext) }
    /**
     * The extra arrives as a String and is parsed on first access: "1024" gives 1024L, while a
     * missing or non-numeric value such as "abc" gives 0L.
     */
    internal val orderId: Long by lazy(LazyThreadSafetyMode.NONE) {
        intent?.getStringExtra("orderId")?.toLongOrNull() ?: 0L
    }
    /**
     * Zero until loadPaymentSetup succeeds. The options list also comes from that load, so no QRIS
     * or member call can be started from an option before this is set.
     */
    internal var payAmount: java.math.BigDecimal = java.math.BigDecimal.ZERO
        private set

    private var setup by mutableStateOf<SelfPaymentSetup?>(null)
    private var amountText by mutableStateOf("")
    private var hintMessage by mutableStateOf<String?>(null)
    private var frontPayConfirm by mutableStateOf<SelfFrontPayConfirmUiState?>(null)
    private var memberState by mutableStateOf<SelfMemberPaymentUiState?>(null)
    private var memberPayConfirm by mutableStateOf<SelfMemberPayConfirmUiState?>(null)
    private var memberPayInsufficient by mutableStateOf<SelfMemberPayInsufficientUiState?>(null)
    /**
     * A plain field, not Compose state, because no UI reads it. It is set when the member option
     * is picked and read when the member confirms payment.
     */
    private var memberMethodId: Long? = null

    /**
     * Any non-null value, including the empty string set while the setup loads, marks the page as
     * busy for handlePayOptionClick and refreshPaymentSetupForSettlementConfig.
     */
    internal var loadingMessage by mutableStateOf<String?>(null)
    /**
     * Shown in place of hintMessage whenever both are set, because the screen receives
     * errorMessage ?: hintMessage.
     */
    internal var errorMessage by mutableStateOf<String?>(null)
    /**
     * Non-null once a result page is showing. showPaidResult uses it to build and print only once,
     * and closing the page with it set skips the order cancel.
     */
    internal var resultState by mutableStateOf<SelfPayResultUiState?>(null)
    internal var qrisState by mutableStateOf<SelfQrisPaymentUiState?>(null)
    /**
     * Non-null only while a QRIS payment is open. The polling loop reads it each round and stops
     * once it is null.
     */
    internal var qrisSession: SelfQrisPaymentSession? = null
    internal var pendingOrderExit: SelfOrderExitIntent? = null
    internal var orderExitConfirmed = false
    /**
     * safeExitInProgress is true only while this job is active, so a finished or cancelled exit
     * lets a new one start.
     */
    internal var safeExitJob: Job? = null
    internal val safeExitInProgress: Boolean
        get() = safeExitJob?.isActive == true

    internal var memberVerifyState by mutableStateOf<SelfMemberVerificationUiState?>(null)
    internal var pendingMemberPaymentRequest: SelfMemberPaymentRequest? = null
    /**
     * Bumped whenever a verification session opens or closes. verifyMemberPaymentInput passes the
     * value it captured at launch, so the captured value and the current one differ if the session
     * closed in the meantime.
     */
    internal var memberVerificationSessionId = 0L
    internal var memberVerificationActionJob: Job? = null

    /**
     * At most one poll runs at a time, because startQrisPolling cancels this job before replacing
     * it.
     */
    private var qrisPollingJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shows the amount from the extra right away; a successful load replaces it with
        // loaded.amountText.
        amountText = intent?.getStringExtra("totalAmount").orEmpty()
        loadPaymentSetup()
        // The event observer lives in lifecycleScope and therefore runs until the activity is
        // destroyed.
        lifecycleScope.launch { observeSelfPayTypeEvents(this@SelfPayTypeActivity) }
    }

    /**
     * onMemberPayConfirmDismiss clears memberPayConfirm inline, while the other callbacks go
     * through the activity's methods.
     */
    @Composable
    override fun SelfScreenContent() {
        SelfPayTypeScreen(
            totalAmountText = amountText,
            payOptions = setup?.options.orEmpty(),
            result = resultState,
            qrisPayment = qrisState,
            memberPayment = memberState,
            frontPayConfirm = frontPayConfirm,
            memberPayConfirm = memberPayConfirm,
            memberPayInsufficient = memberPayInsufficient,
            processingMessage = loadingMessage,
            hintMessage = errorMessage ?: hintMessage,
            onCloseClick = ::cancelOrderAndReturnToChoosePage,
            onRetryClick = ::retryPaymentSetup,
            onOptionClick = ::handlePayOptionClick,
            onFrontPayConfirm = ::confirmFrontPay,
            onFrontPayDismiss = ::dismissFrontPayConfirm,
            onQrisDismiss = ::dismissQrisDialog,
            onQrisCancelPay = ::cancelQrisPayment,
            onQrisPaidConfirm = ::confirmQrisPayment,
            onMemberInputChange = ::updateMemberInput,
            onMemberQuery = ::queryMember,
            onMemberPaymentDismiss = ::dismissMemberDialog,
            onMemberRegister = {},
            onMemberConfirmPay = ::confirmMemberPayment,
            onMemberPayConfirm = ::startMemberVerification,
            onMemberPayConfirmDismiss = { memberPayConfirm = null },
            onMemberPayInsufficientDismiss = ::dismissMemberPayInsufficient,
            onMemberDismiss = ::dismissMemberDialog,
            onResultDismiss = ::dismissPaymentResult,
        )
        // Drawn after SelfPayTypeScreen, so it sits on top of it, and only while memberVerifyState
        // is non-null.
        memberVerifyState?.let { state ->
            SelfMemberVerificationDialog(
                state = state,
                onInputChange = ::updateMemberVerificationInput,
                onConfirm = ::verifyMemberPaymentInput,
                onDismiss = ::dismissMemberVerification,
            )
        }
    }

    override fun onDestroy() {
        // Stops the QRIS poll before the activity is torn down.
        qrisPollingJob?.cancel()
        super.onDestroy()
    }

    /**
     * Marks the page busy, loads the setup, then goes by order status: paid or settled shows the
     * paid result, cancelled returns to the choose page, and anything else restores a pending QRIS
     * payment.
     */
    private fun loadPaymentSetup() {
        lifecycleScope.launch {
            loadingMessage = ""
            errorMessage = null
            try {
                val loaded = repository.loadPaymentSetup(orderId)
                setup = loaded
                payAmount = loaded.amount
                amountText = loaded.amountText
                when {
                    // Checked first, so an order reported as both paid and cancelled shows the
                    // paid result.
                    loaded.alreadyPaid || loaded.settlementCompleted -> renderQrisPaidResult()
                    loaded.alreadyCancelled -> jumpToChoosePage()
                    else -> restorePendingQrisPayment()
                }
            } catch (error: Throwable) {
                // Rethrown so that cancelling the coroutine does not appear as a loading failure.
                if (error is CancellationException) throw error
                errorMessage = resolveFailureMessage(error, R.string.self_data_loading_failed)
            } finally {
                // In finally, so the busy mark is cleared after success, failure or cancellation
                // alike.
                loadingMessage = null
            }
        }
    }

    /** A QRIS session left open by an earlier run of this page is shown again and polled. */
    private suspend fun restorePendingQrisPayment() {
        // Returns without opening anything when the order has no pending QRIS payment.
        val session = repository.loadPendingQrisPayment(orderId) ?: return
        qrisSession = session
        // Rebuilt from the stored session with loading = false, because the QR code already exists
        // and nothing is generated again.
        qrisState = SelfQrisPaymentUiState(
            channelCode = session.channelCode,
            title = CoreText.Dynamic(session.remotePayment.payName.orEmpty()),
            shopName = setup?.shopName.orEmpty(),
            amountText = amountText,
            qrContent = session.remotePayment.qrCode.orEmpty(),
            loading = false,
        )
        startQrisPolling()
    }

    internal fun retryPaymentSetup() {
        loadPaymentSetup()
    }

    internal fun refreshPaymentSetupForSettlementConfig() {
        // A running payment keeps the options it started with.
        if (qrisSession != null || resultState != null || loadingMessage != null) return
        loadPaymentSetup()
    }

    /**
     * Clicks on disabled options, or clicks made while the page is busy, are ignored.
     */
    internal fun handlePayOptionClick(option: SelfPayOptionUiState) {
        if (!option.enabled || loadingMessage != null) return
        hintMessage = null
        when (option.id) {
            SelfPaymentRepository.PAY_OPTION_QRIS -> startQrisPayment(option)
            SelfPaymentRepository.PAY_OPTION_MEMBER -> {
                memberMethodId = option.methodId
                // Reuses the member already bound to the setup; otherwise it opens an empty member
                // dialog that shows only the amount.
                memberState = setup?.boundMember ?: SelfMemberPaymentUiState(amountText = amountText)
            }
            // The take number comes from the setup and falls back to the "takeNo" extra when the
            // setup is not loaded.
            SelfPaymentRepository.PAY_OPTION_FRONT -> frontPayConfirm = SelfFrontPayConfirmUiState(
                takeNo = setup?.takeNo ?: intent?.getStringExtra("takeNo").orEmpty(),
                amountText = amountText,
            )
            else -> hintMessage = getString(R.string.self_please_select_payment_method)
        }
    }

    /**
     * No repository call is made here. A pre-check print is requested and a WARNING result is
     * shown, and because resultState is then set, closing the page skips the order cancel.
     */
    internal fun confirmFrontPay() {
        val confirm = frontPayConfirm ?: return
        frontPayConfirm = null
        // The token is captured before the print request and handed to it.
        val token = ShopDataScope.captureToken()
        requestPrintAfterPayment(PrinterDocumentType.PRE_CHECK, token)
        resultState = SelfPayResultUiState(
            title = getString(R.string.self_pay_at_counter),
            message = confirm.amountText,
            takeNo = confirm.takeNo,
            status = SelfPayResultStatus.WARNING,
            amountText = confirm.amountText,
            orderTimeText = setup?.orderTimeText.orEmpty(),
            orderSn = setup?.orderSn.orEmpty(),
        )
    }

    internal fun dismissFrontPayConfirm() {
        frontPayConfirm = null
    }

    private fun startQrisPayment(option: SelfPayOptionUiState) {
        // Without a methodId the QRIS dialog does not open at all.
        val methodId = option.methodId ?: return
        // The dialog opens before the QR code exists; the copy after the create call fills in
        // qrContent.
        qrisState = SelfQrisPaymentUiState(
            channelCode = option.channelCode ?: PaymentChannelCode.QRIS_V1,
            title = option.title,
            shopName = setup?.shopName.orEmpty(),
            amountText = amountText,
        )
        lifecycleScope.launch {
            try {
                val session = repository.createQrisPayment(orderId, payAmount, methodId, null)
                qrisSession = session
                qrisState = qrisState?.copy(qrContent = session.remotePayment.qrCode.orEmpty(), loading = false)
                startQrisPolling()
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                // The dialog stays open with an error. qrisSession stays null, so cancelling
                // afterwards just closes the dialog.
                qrisState = qrisState?.copy(
                    loading = false,
                    errorMessage = resolveFailureMessage(error, R.string.self_qr_code_generation_failed),
                )
            }
        }
    }

    /** Polls the payment until it completes; a failed check only waits for the next round. */
    internal fun startQrisPolling() {
        qrisPollingJob?.cancel()
        qrisPollingJob = lifecycleScope.launch {
            while (true) {
                // The delay comes before each check, so the first check runs 3 s after start and
                // then one runs every 3_000 ms.
                delay(QRIS_POLL_INTERVAL_MILLIS)
                // Read again on each round, so clearing qrisSession elsewhere ends the loop at its
                // next wake-up.
                val session = qrisSession ?: return@launch
                // A normal return counts as paid. Any other exception counts as not yet paid, but
                // cancellation is rethrown so that cancelling the job stops the loop.
                val paid = runCatching { repository.confirmQrisPayment(orderId, payAmount, session) }
                    .onFailure { if (it is CancellationException) throw it }
                    .isSuccess
                if (paid) {
                    renderQrisPaidResult()
                    return@launch
                }
            }
        }
    }

    /**
     * Manual check that runs beside the poll; whichever succeeds first calls renderQrisPaidResult,
     * which cancels the poll.
     */
    internal fun confirmQrisPayment() {
        val session = qrisSession ?: return
        qrisState = qrisState?.copy(confirming = true, errorMessage = null)
        lifecycleScope.launch {
            try {
                repository.confirmQrisPayment(orderId, payAmount, session)
                renderQrisPaidResult()
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                qrisState = qrisState?.copy(confirming = false, errorMessage = resolveFailureMessage(error, R.string.self_data_loading_failed))
            }
        }
    }

    internal fun cancelQrisPayment() {
        val session = qrisSession
        // No session means QR creation never succeeded, so the dialog just closes.
        if (session == null) {
            qrisState = null
            return
        }
        // Polling stops first, so a poll round cannot render a result while the cancel request is
        // still running.
        qrisPollingJob?.cancel()
        qrisState = qrisState?.copy(canceling = true, errorMessage = null)
        lifecycleScope.launch {
            try {
                // A true result is treated as a payment already made and shows the paid result;
                // false clears the QRIS session and closes the dialog.
                if (repository.cancelQrisPayment(orderId, payAmount, session)) {
                    renderQrisPaidResult()
                } else {
                    qrisSession = null
                    qrisState = null
                }
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                qrisState = qrisState?.copy(canceling = false, errorMessage = resolveFailureMessage(error, R.string.self_cancel_qris_payment_failed))
                // After a failed cancel the payment may still go through, so polling resumes.
                startQrisPolling()
            }
        }
    }

    internal fun dismissQrisDialog() {
        cancelQrisPayment()
    }

    internal suspend fun handleQrisPaymentResultEvent(event: QrisPaymentResultEvent) {
        // Events are ignored when no QRIS session is open, when they are for another order, when
        // the result is not PAID, or when the paymentId is missing.
        val session = qrisSession ?: return
        if (event.orderId != orderId || event.result != QrisPaymentTerminalResult.PAID) return
        val paymentId = event.paymentId ?: return
        // Exceptions from finalizing propagate to the caller, and in that case no result is
        // rendered.
        repository.finalizePushedQrisPayment(orderId, payAmount, session, event.shopId, paymentId)
        removeQrisPendingSession(event, this, paymentId)
        renderQrisPaidResult()
    }

    internal fun deliverQrisPaidResultIfNeeded() {
        if (resultState == null) renderQrisPaidResult()
    }

    /**
     * Tears down all QRIS state before showing the result. Repeated calls from different routes
     * still build the result and print only once, because showPaidResult checks resultState.
     */
    internal fun renderQrisPaidResult() {
        qrisPollingJob?.cancel()
        qrisSession = null
        qrisState = null
        showPaidResult()
    }

    private fun showPaidResult() {
        if (resultState != null) return
        // Prints the bill only on the first call, since the resultState guard above returns early
        // on later calls.
        requestPrintAfterPayment(PrinterDocumentType.BILL, ShopDataScope.captureToken())
        resultState = SelfPayResultUiState(
            title = getString(R.string.self_confirm_payment),
            message = amountText,
            takeNo = setup?.takeNo ?: intent?.getStringExtra("takeNo").orEmpty(),
            status = SelfPayResultStatus.SUCCESS,
            amountText = amountText,
            orderTimeText = setup?.orderTimeText.orEmpty(),
            orderSn = setup?.orderSn.orEmpty(),
        )
    }

    internal fun dismissPaymentResult() {
        jumpToChoosePage()
    }

    internal fun updateMemberInput(value: String) {
        // Has no effect while the member dialog is closed, and each edit clears the previous
        // error.
        memberState = memberState?.copy(memberInput = value, errorMessage = null)
    }

    internal fun queryMember() {
        // Trimmed before querying, so "  0812 " is sent as "0812"; blank input is not queried.
        val input = memberState?.memberInput?.trim().orEmpty()
        if (input.isEmpty()) return
        runMemberQuery { repository.queryMember(input, payAmount) }
    }

    internal fun handleRawMemberPayScan(raw: String) {
        if (memberState == null || raw.isBlank()) return
        runMemberQuery { repository.queryMemberByDynamicCode(raw.trim(), payAmount) }
    }

    /**
     * A successful query replaces the whole member state with its result. A failure keeps the
     * previous state and only ends loading and adds an error.
     */
    private fun runMemberQuery(query: suspend () -> SelfMemberPaymentUiState) {
        memberState = memberState?.copy(loading = true, errorMessage = null)
        lifecycleScope.launch {
            memberState = try {
                query()
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                memberState?.copy(loading = false, errorMessage = resolveFailureMessage(error, R.string.self_member_query_failed))
            }
        }
    }

    internal fun confirmMemberPayment() {
        // Requires a member that canPay, a known balance and a memberId; if any is missing, no
        // dialog opens.
        val member = memberState?.takeIf { it.canPay } ?: return
        val balance = member.balanceAmount ?: return
        // BigDecimal comparison ignores scale: a balance of 50.00 against payAmount 75 opens the
        // insufficient dialog, while 50.00 against 50 opens the confirm dialog.
        if (balance < payAmount) {
            memberPayInsufficient = SelfMemberPayInsufficientUiState(
                member.memberName, member.memberId ?: return, member.memberNo, member.memberMobile,
                member.amountText, member.balanceText,
            )
        } else {
            memberPayConfirm = SelfMemberPayConfirmUiState(
                member.memberName, member.memberId ?: return, member.memberNo, member.memberMobile,
                member.amountText, member.balanceText,
            )
        }
    }

    /** The member confirmed the payment: a member already authorized for this order pays directly, others verify first. */
    private fun startMemberVerification() {
        val confirm = memberPayConfirm ?: return
        memberPayConfirm = null
        // Without a configured member method, a hint is shown and the flow stops.
        val methodId = memberMethodId ?: run {
            hintMessage = getString(R.string.self_member_payment_method_is_not_configured)
            return
        }
        val request = SelfMemberPaymentRequest(orderId, payAmount, methodId, confirm.memberId)
        // The authorization is looked up by current shop and order; when request.matchesMember
        // accepts it, payment goes ahead with no verification dialog.
        val authorized = SelfMemberPaymentAuthorizationStore.authorizedMemberId(ShopDataScope.currentShopIdOrNull(), orderId)
        if (request.matchesMember(authorized)) {
            payMember(request)
            return
        }
        // A new session id is taken before the dialog opens, so work captured under the old id no
        // longer matches.
        memberVerificationSessionId++
        pendingMemberPaymentRequest = request
        memberVerifyState = SelfMemberVerificationUiState(
            memberId = confirm.memberId,
            memberName = confirm.memberName,
            memberEmail = memberState?.memberEmail.orEmpty(),
        )
    }

    internal fun updateMemberVerificationInput(value: String) {
        memberVerifyState = memberVerifyState?.copy(inputText = value, errorMessage = null)
    }

    internal fun verifyMemberPaymentInput() {
        val state = memberVerifyState ?: return
        val request = pendingMemberPaymentRequest ?: return
        // Ignored while an earlier verify job is still active, so a double tap sends only one
        // request.
        if (memberVerificationActionJob?.isActive == true) return
        memberVerifyState = state.copy(verifying = true, errorMessage = null)
        val sessionId = memberVerificationSessionId
        memberVerificationActionJob = lifecycleScope.launch {
            verifyMemberPaymentInput(state, getString(R.string.self_member_verification_failed), sessionId, request)
        }
    }

    /**
     * With cancelAction false, a running verify job is left alone but detached; the session id
     * still changes and the dialog closes.
     */
    internal fun closeMemberVerificationSession(cancelAction: Boolean) {
        if (cancelAction) memberVerificationActionJob?.cancel()
        memberVerificationActionJob = null
        memberVerificationSessionId++
        memberVerifyState = null
        pendingMemberPaymentRequest = null
    }

    internal fun dismissMemberVerification() {
        closeMemberVerificationSession(true)
    }

    internal fun payMember(request: SelfMemberPaymentRequest) {
        // Captured before the state is changed, because the state is cleared on success.
        val memberName = memberState?.memberName.orEmpty()
        memberState = memberState?.copy(paying = true, errorMessage = null)
        lifecycleScope.launch {
            try {
                repository.payByMember(request.orderId, request.amount, request.methodId, request.memberId, memberName)
                // On success the stored authorization for this order is cleared, the member dialog
                // closes and the paid result is shown.
                SelfMemberPaymentAuthorizationStore.clear(orderId)
                memberState = null
                showPaidResult()
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                CoreLogger.e("SelfPayTypeActivity", "自助会员支付失败 orderId=$orderId", error)
                // On failure the dialog stays open with the error and paying is turned off, so the
                // member can try again.
                memberState = memberState?.copy(paying = false, errorMessage = resolveFailureMessage(error, R.string.self_member_query_failed))
            }
        }
    }

    internal fun dismissMemberDialog() {
        memberState = null
    }

    internal fun dismissMemberPayInsufficient() {
        memberPayInsufficient = null
    }

    internal fun cancelOrderAndReturnToChoosePage() {
        // Once a result is showing, leaving skips the order cancel.
        if (resultState != null) {
            jumpToChoosePage()
            return
        }
        // The first exit intent is reused, so repeated taps keep the same token and reason.
        val intent = pendingOrderExit ?: SelfOrderExitIntent(ShopDataScope.captureToken(), orderId, "self_pay_cancel")
        pendingOrderExit = intent
        // Offline, the exit waits in pendingOrderExit until the reconnect observer resumes it.
        if (OrderSyncBridge.masterCommunicationConnectedState.value == true) {
            performSafeOrderExit(intent, "user")
        }
    }

    internal fun performSafeOrderExit(intent: SelfOrderExitIntent, source: String) {
        // Ignored while an exit is already running, and the QRIS poll is stopped before the exit
        // starts.
        if (safeExitInProgress) return
        qrisPollingJob?.cancel()
        safeExitJob = lifecycleScope.launch {
            performSafeOrderExit(CoreRecoveryTrace("selfExit", "orderId=$orderId source=$source"), intent)
        }
    }

    internal fun jumpToChoosePage() {
        navigateToSelfChoosePage()
    }

    /**
     * Uses the failure text taken from the request error when one exists, and the given string
     * resource otherwise.
     */
    internal fun resolveFailureMessage(error: Throwable, @StringRes fallbackResId: Int): String =
        requestFailureTextOrNull(error)?.resolve(this) ?: getString(fallbackResId)

    private companion object {
        // Wait between QRIS status checks, in milliseconds.
        const val QRIS_POLL_INTERVAL_MILLIS = 3_000L
    }
}
