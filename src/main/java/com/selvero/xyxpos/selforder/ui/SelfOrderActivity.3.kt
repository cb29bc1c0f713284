package com.selvero.xyxpos.selforder.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import com.selvero.xyxpos.selforder.base.SelfBaseActivity

class SelfOrderActivity : SelfBaseActivity() {

    /**
     * Held by the activity rather than remembered, so the same instance is passed to
     * SelfOrderScreen on every recomposition.
     */
    private val cartFlightState = SelfCartFlightState()

    /**
     * 构建自助点餐界面。
     *
     * 有待审核的支付结果时只显示结果页；否则按是否有待确认订单显示确认页或主点餐页。
     * 会员弹窗和商品选项弹窗叠加在这两个页面之上，返回键按弹窗层级依次关闭。
     */
    @Composable
    override fun SelfScreenContent(){
        // A pending payment result takes precedence over every other page and dialog.
        val screenUiState = getPendingApprovalResult()
        if (screenUiState != null){
            // The result, the cart and the screen are cleared together so a finished order leaves
            // nothing behind.
            SelfPayResultScreen(pendingApprovalResult = screenUiState, onClose = {
                setPendingApprovalResult(null)
                updateCartItems(emptyList())
                finish()
            })
            // Returning here means no dialog and no BackHandler are composed while the result page
            // shows.
            return
        }

        val orderConfirmationUiState = getOrderConfirmation()
        when(orderConfirmationUiState){
            null -> {
                val selfOrderScreenUiState = getScreenUiState()
                SelfOrderScreen(
                    screenUiState = selfOrderScreenUiState,
                    onBack = { requestSelfFinish() },
                    onOpenOrderConfirm = ::openOrderConfirmation,
                    onOpenMemberPanel = ::openMemberDialog,
                    onSelectCategory = ::setSelectedCategory,
                    onSelectSearchScope = ::setSearchScope,
                    onSearchQueryChange = ::updateSearchQuery,
                    onSubmitSearchQuery = ::submitSearchQuery,
                    onClearSearchQuery = ::clearSearchQuery,
                    onAddPlainProductToCart = ::addPlainProductToCart,
                    onOpenProductOptions = ::openProductOptionsDialog,
                    onUpdateCartQuantity = ::updateCartQuantity,
                    onClearUnavailableCartItems = ::clearUnavailableCartItems,
                    onClearCart = ::clearCart,
                    cartFlightState = cartFlightState
                )
            }
            else -> {
                // Submitting and error state are read live and overlaid on the confirmation state,
                // so the confirm page reflects an in-flight submission.
                val selfOrderConfirmUiState = orderConfirmationUiState.copy(
                    submitting = getSubmitting(),
                    errorMessage = getErrorMessage()
                )
                SelfOrderConfirmScreen(
                    screenUiState = selfOrderConfirmUiState,
                    onClose = ::closeOrderConfirmation,
                    onSubmit = ::submitOrder
                )
            }
        }

        if (getShowMemberDialog()){
            val member = getCurrentMember()
            val verificationState = getMemberLoginVerificationState()
            when {
                // Verification is checked before the member null check, so an active verification
                // step hides the login dialog.
                verificationState != null -> SelfMemberVerificationDialog(
                    dialogState = verificationState,
                    onBackToLogin = ::openMemberDialog,
                    onSendCode = getMemberEmailVerification()::sendCode,
                    onUpdateCode = ::updateMemberVerificationCode,
                    onConfirm = getMemberEmailVerification()::submit,
                    onOpenRegister = ::openMemberRegisterDialog
                )
                member == null -> SelfMemberLoginDialog(
                    memberLoginUiState = getMemberLoginUiState(),
                    onInputChange = ::updateMemberInput,
                    onManualSubmit = ::submitMemberLogin,
                    onShowRegister = {
                        setShowMemberDialog(false)
                        setShowMemberRegisterDialog(true)
                    },
                    onClose = {
                        setShowMemberDialog(false)
                    },
                    onScanMember = {
                        queryScannedMember(
                            code = getMemberLoginUiState().inputText,
                            needReward = true
                        )
                    }
                )
                else -> SelfMemberLogoutDialog(
                    onConfirm = {
                        logoutMember()
                        setShowMemberDialog(false)
                    },
                    onManageCards = ::openEmpWebAndClose,
                    onDismiss = {
                        setShowMemberDialog(false)
                    }
                )
            }
        }

        if (getShowMemberRegisterDialog()){
            // Closing the register dialog goes back to the member dialog rather than to the page
            // underneath.
            SelfMemberRegisterQrDialog {
                setShowMemberRegisterDialog(false)
                openMemberDialog()
            }
        }

        // Composed last so the option dialog draws above the member dialogs.
        getProductOptionDialogState()?.let { productOptionDialogUiState ->
            SelfProductOptionDialog(
                dialogState = productOptionDialogUiState,
                onDismiss = getProductOptionDialogController()::close,
                onAddToCart = ::addProductToCart
            )
        }

        // When nothing is layered, the handler is disabled and back falls through to the
        // activity's normal handling.
        val showPopup = getProductOptionDialogState() != null ||
            getShowMemberRegisterDialog() ||
            getShowMemberDialog() ||
            orderConfirmationUiState != null

        BackHandler(
            enabled = showPopup
        ) {
            // Branch order follows layering from top to bottom; only the topmost layer closes per
            // press.
            when {
                getProductOptionDialogState() != null -> {
                    getProductOptionDialogController().close()
                    return@BackHandler
                }
                getShowMemberRegisterDialog() -> {
                    setShowMemberRegisterDialog(false)
                    openMemberDialog()
                    return@BackHandler
                }
                // Checked before the member dialog flag so back steps from verification to login
                // instead of closing the whole dialog.
                getMemberLoginVerificationState() != null -> {
                    openMemberDialog()
                    return@BackHandler
                }
                getShowMemberDialog() -> {
                    setShowMemberDialog(false)
                    return@BackHandler
                }
                orderConfirmationUiState != null -> {
                    closeOrderConfirmation()
                    return@BackHandler
                }
            }
        }
    }

}
