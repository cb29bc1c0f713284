package com.selvero.xyxpos.setting

import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.base.BasePosActivity
import com.selvero.xyxpos.core.data.reset.BusinessDataResetScope
import com.selvero.xyxpos.core.data.shop.LocalShopRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.print.model.PrinterRuntimeStatus
import com.selvero.xyxpos.core.screenlock.AppScreenLockStore
import com.selvero.xyxpos.core.ui.device.CoreDevicePurposeProgressContent
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.setting.bean.SettingCashDrawerInitialAmountTarget
import com.selvero.xyxpos.setting.bean.SettingShopDevicePageUiState
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import com.selvero.xyxpos.setting.bean.payment.PaymentTerminalInfoDialogUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import kotlinx.coroutines.Job
import java.math.BigDecimal

class SettingActivity : BasePosActivity() {

    /**
     * These holders are lateinit: calling any getter or setter below before they are created
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var printerRuntimeStatusesState: MutableState<List<PrinterRuntimeStatus>>
    private lateinit var printerContentReadyState: MutableState<Boolean>
    private lateinit var printerLoadErrorMessageState: MutableState<String?>
    private lateinit var cashReserveAmountState: MutableState<BigDecimal?>
    private lateinit var cashInitialAmountTargetState: MutableState<SettingCashDrawerInitialAmountTarget?>
    private lateinit var cashInitialAmountEditDialogVisibleState: MutableState<Boolean>
    private lateinit var cashInitialAmountSubmittingState: MutableState<Boolean>
    private lateinit var printerDialogUiStateState: MutableState<PrinterConfigDialogUiState?>
    private lateinit var paymentTerminalDialogUiStateState: MutableState<PaymentTerminalInfoDialogUiState?>
    private lateinit var businessDataResetUnlockDialogVisibleState: MutableState<Boolean>
    private lateinit var businessDataResetConfirmDialogVisibleState: MutableState<Boolean>
    private lateinit var businessDataResetScopeState: MutableState<BusinessDataResetScope?>
    private lateinit var businessDataResetReleaseUnlockedState: MutableState<Boolean>
    private lateinit var deviceNameDialogVisibleState: MutableState<Boolean>
    private lateinit var deviceNameDialogTitleState: MutableState<String?>
    private lateinit var shopDevicePageUiStateState: MutableState<SettingShopDevicePageUiState?>
    private lateinit var shopDeviceTypeSwitchTargetState: MutableState<SettingShopDeviceUiState?>
    private lateinit var deviceTypeSwitchInProgressState: MutableState<Boolean>
    private lateinit var shopDeviceMasterSwitchTargetState: MutableState<SettingShopDeviceUiState?>
    private lateinit var localMasterConfirmationRequestedState: MutableState<Boolean>
    private lateinit var shopDeviceDeleteTargetState: MutableState<SettingShopDeviceUiState?>
    /**
     * The repository is created only on the first getShopRepository call, not when the activity is
     * created.
     */
    private lateinit var shopRepository: Lazy<LocalShopRepository>
    private lateinit var deviceSnChangedListener: DeviceIdentifierUtils.DeviceSnChangedListener
    private var shopDeviceLoadJob: Job? = null
    private var kdsStallLoadJob: Job? = null
    private var printerLoadJob: Job? = null
    private var navigationDeviceTypeRefreshJob: Job? = null
    /**
     * Set only in onCreate from the local master confirmation extra.
     */
    private var returnAfterLocalMasterSwitch: Boolean = false

    private var topBarSearchVisible: Boolean = false

    private var topBarLeadingBackToMenuEnabled: Boolean = false

    private var autoOpenOrderApprovalDialogEnabled: Boolean = false

    private fun setPrinterRuntimeStatuses(list: List<PrinterRuntimeStatus>) {
        printerRuntimeStatusesState.value = list
    }

    private fun getPrinterContentReady(): Boolean = printerContentReadyState.value
    private fun setPrinterContentReady(value: Boolean) {
        printerContentReadyState.value = value
    }

    private fun getPrinterLoadErrorMessage(): String? = printerLoadErrorMessageState.value
    private fun setPrinterLoadErrorMessage(value: String?) {
        printerLoadErrorMessageState.value = value
    }

    private fun getCashReserveAmount(): BigDecimal? = cashReserveAmountState.value
    /**
     * Internal, unlike most setters here, so other code in the module can push the reserve amount
     * into this screen.
     */
    internal fun setCashReserveAmount(value: BigDecimal?) {
        cashReserveAmountState.value = value
    }

    private fun getCashInitialAmountTarget(): SettingCashDrawerInitialAmountTarget? = cashInitialAmountTargetState.value
    private fun setCashInitialAmountTarget(value: SettingCashDrawerInitialAmountTarget?) {
        cashInitialAmountTargetState.value = value
    }

    private fun getCashInitialAmountEditDialogVisible(): Boolean = cashInitialAmountEditDialogVisibleState.value
    private fun setCashInitialAmountEditDialogVisible(value: Boolean) {
        cashInitialAmountEditDialogVisibleState.value = value
    }

    private fun getCashInitialAmountSubmitting(): Boolean = cashInitialAmountSubmittingState.value
    private fun setCashInitialAmountSubmitting(value: Boolean) {
        cashInitialAmountSubmittingState.value = value
    }

    private fun getPrinterDialogUiState(): PrinterConfigDialogUiState? = printerDialogUiStateState.value
    private fun setPrinterDialogUiState(value: PrinterConfigDialogUiState?) {
        printerDialogUiStateState.value = value
    }

    private fun getPaymentTerminalDialogUiState(): PaymentTerminalInfoDialogUiState? = paymentTerminalDialogUiStateState.value
    private fun setPaymentTerminalDialogUiState(value: PaymentTerminalInfoDialogUiState?) {
        paymentTerminalDialogUiStateState.value = value
    }

    private fun getBusinessDataResetUnlockDialogVisible(): Boolean = businessDataResetUnlockDialogVisibleState.value
    private fun setBusinessDataResetUnlockDialogVisible(value: Boolean) {
        businessDataResetUnlockDialogVisibleState.value = value
    }

    private fun getBusinessDataResetConfirmDialogVisible(): Boolean = businessDataResetConfirmDialogVisibleState.value
    private fun setBusinessDataResetConfirmDialogVisible(value: Boolean) {
        businessDataResetConfirmDialogVisibleState.value = value
    }

    private fun getBusinessDataResetScope(): BusinessDataResetScope? = businessDataResetScopeState.value
    private fun setBusinessDataResetScope(value: BusinessDataResetScope?) {
        businessDataResetScopeState.value = value
    }

    private fun getBusinessDataResetReleaseUnlocked(): Boolean = businessDataResetReleaseUnlockedState.value
    private fun setBusinessDataResetReleaseUnlocked(value: Boolean) {
        businessDataResetReleaseUnlockedState.value = value
    }

    private fun getDeviceNameDialogVisible(): Boolean = deviceNameDialogVisibleState.value
    private fun setDeviceNameDialogVisible(value: Boolean) {
        deviceNameDialogVisibleState.value = value
    }

    private fun getDeviceNameDialogTitle(): String? = deviceNameDialogTitleState.value
    private fun setDeviceNameDialogTitle(value: String?) {
        deviceNameDialogTitleState.value = value
    }

    internal fun getShopDevicePageUiState(): SettingShopDevicePageUiState? = shopDevicePageUiStateState.value
    /**
     * Internal so module code can replace the whole shop device page state; null means no page
     * state is held.
     */
    internal fun setShopDevicePageUiState(value: SettingShopDevicePageUiState?) {
        shopDevicePageUiStateState.value = value
    }

    private fun getShopDeviceTypeSwitchTarget(): SettingShopDeviceUiState? = shopDeviceTypeSwitchTargetState.value
    private fun setShopDeviceTypeSwitchTarget(value: SettingShopDeviceUiState?) {
        shopDeviceTypeSwitchTargetState.value = value
    }

    private fun getDeviceTypeSwitchInProgress(): Boolean = deviceTypeSwitchInProgressState.value
    private fun setDeviceTypeSwitchInProgress(value: Boolean) {
        deviceTypeSwitchInProgressState.value = value
    }

    @Composable
    override fun FullScreenOverlay() {
        // Reading the state inside the composable makes the overlay appear and disappear as the
        // flag changes.
        if (getDeviceTypeSwitchInProgress()) {
            // Swallow back presses while the device type switch is running.
            BackHandler {}
            CoreDevicePurposeProgressContent()
        }
    }

    private fun getShopDeviceMasterSwitchTarget(): SettingShopDeviceUiState? = shopDeviceMasterSwitchTargetState.value
    private fun setShopDeviceMasterSwitchTarget(value: SettingShopDeviceUiState?) {
        shopDeviceMasterSwitchTargetState.value = value
    }

    private fun getLocalMasterConfirmationRequested(): Boolean = localMasterConfirmationRequestedState.value
    private fun setLocalMasterConfirmationRequested(value: Boolean) {
        localMasterConfirmationRequestedState.value = value
    }

    private fun getShopDeviceDeleteTarget(): SettingShopDeviceUiState? = shopDeviceDeleteTargetState.value
    private fun setShopDeviceDeleteTarget(value: SettingShopDeviceUiState?) {
        shopDeviceDeleteTargetState.value = value
    }

    private fun getShopRepository(): LocalShopRepository = shopRepository.value

    /**
     * Read from resources on every call; when true, the background image dialog is never restored
     * after recreation.
     */
    private fun getFixedDevicePurpose(): Boolean =
        resources.getBoolean(com.selvero.xyxpos.core.R.bool.ad_fixed_device_purpose)

    override fun getTopBarSearchVisible(): Boolean = topBarSearchVisible

    override fun getTopBarLeadingBackToMenuEnabled(): Boolean = topBarLeadingBackToMenuEnabled

    /**
     * Evaluated from generalSystemSummary on every call, so it follows device type changes without
     * caching.
     */
    override fun getTopBarAccountAvatarVisible(): Boolean =
        supportsSettingsAccountAvatar(generalSystemSummary.deviceType, generalSystemSummary.deviceTypeResolved)

    override fun getAutoOpenOrderApprovalDialogEnabled(): Boolean = autoOpenOrderApprovalDialogEnabled

    override fun allowsAuthorizationBeforeLogin(code: String): Boolean =
        settingAllowsAuthorizationBeforeLogin(code)

    /**
     * Fully qualified on purpose: an unqualified call here would resolve to this override itself
     * and recurse without end.
     */
    override fun usesDeviceSettingsAuthorization(code: String): Boolean =
        com.selvero.xyxpos.core.data.permission.usesDeviceSettingsAuthorization(code)

    override fun getStaffTerminalForAuthorization(): Boolean =
        settingUsesStaffSession(generalSystemSummary.deviceType, generalSystemSummary.deviceTypeResolved)

    /**
     * The third argument is true only while a current shop id is set; with no shop selected it is
     * false.
     */
    override fun getRequiresStaffAuthorization(): Boolean =
        settingRequiresStaffAuthorization(
            generalSystemSummary.deviceType,
            generalSystemSummary.deviceTypeResolved,
            ShopDataScope.currentShopIdOrNull() != null,
        )

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate so the flag is already set when the base class runs its
        // creation. It is restored only when the device purpose is not fixed, and it is false on a
        // fresh launch because savedInstanceState is null then.
        backgroundImageDialogVisible =
            !getFixedDevicePurpose() && savedInstanceState?.getBoolean("home_background_dialog") == true
        super.onCreate(savedInstanceState)
        AppScreenLockStore.initialize(this)
        // Null when the intent has no data URI or the URI has no "section" parameter;
        // resolveInitialSection then receives null.
        val initialSection = intent?.data
            ?.getQueryParameter("section")
        selectedSection = resolveInitialSection(initialSection)
        // The "== true" turns a missing intent into false instead of null.
        setLocalMasterConfirmationRequested(
            intent?.getBooleanExtra(
                "com.selvero.xyxpos.ordersystem.setting.EXTRA_SETTING_CONFIRM_LOCAL_MASTER",
                false,
            ) == true
        )
        // Captured once at creation, so it keeps the launch request even after the confirmation
        // state itself is cleared.
        returnAfterLocalMasterSwitch = getLocalMasterConfirmationRequested()
        // deviceSnChangedListener must be assigned before this point; reading an unset lateinit
        // property throws. Every registration here is paired with the removal in onDestroy.
        DeviceIdentifierUtils.addDeviceSnChangedListener(deviceSnChangedListener)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The key must stay identical to the one read in onCreate, or the background dialog is
        // silently not restored.
        outState.putBoolean("home_background_dialog", backgroundImageDialogVisible)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Each job is null until its load is first started, hence the safe calls. Cancelling
        // before super.onDestroy stops pending loads from writing into this activity's state after
        // it is gone.
        shopDeviceLoadJob?.cancel()
        kdsStallLoadJob?.cancel()
        printerLoadJob?.cancel()
        navigationDeviceTypeRefreshJob?.cancel()
        DeviceIdentifierUtils.removeDeviceSnChangedListener(deviceSnChangedListener)
        super.onDestroy()
    }

}
