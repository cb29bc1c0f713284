/*
 * Reacts to a master-data update notice. It first reads the cached shop info and publishes the
 * trimmed shop name. It then reloads the local staff accounts while the loading flag is raised. It
 * writes to the same shared states as the page-return observer.
 */
package com.selvero.xyxpos.login

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.staff.PosStaffAccount

/**
 * 作用：收到主数据更新通知后刷新登录页门店名称和员工账号列表。
 * 输入：登录页门店名称更新回调、员工加载状态更新回调、登录 Activity、员工刷新状态、员工列表、选中员工索引和登录弹窗相关状态。
 * 输出：无直接返回值，刷新员工账号状态。
 * 主要逻辑：先刷新门店名称，再在加载状态下重新加载本地员工列表。
 */
internal suspend fun loadMasterDataStaff(
    setShopName: (String) -> Unit,
    setStaffAccountsLoading: (Boolean) -> Unit,
    activity: LoginActivity,
    staffRefreshInFlight: MutableState<Boolean>,
    staffAccounts: MutableState<List<PosStaffAccount>>,
    selectedUserIndex: MutableIntState,
    showPasswordDialog: MutableState<Boolean>,
    passwordText: MutableState<String>,
    passwordVerifyState: MutableState<PasswordVerifyState>,
    pendingStaffLogin: MutableState<PendingStaffLogin?>,
    staffLoginConflictState: MutableState<StaffLoginConflictUiState?>
) {
    // Uses peekShopInfo instead of loadShopInfo, so it reads the shop info already held without
    // loading it again. A null result gives an empty name.
    val shopName = ShopInfoManager.peekShopInfo()
    setShopName((shopName?.name ?: "").trim())
    // The loading flag wraps the whole suspended refresh and is cleared only after it returns.
    setStaffAccountsLoading(true)
    // The "master_data" reason sets this refresh apart from the "return_local" one used when the
    // page reappears.
    activity.refreshLoginStaffAccounts(
        staffRefreshInFlight,
        staffAccounts,
        selectedUserIndex,
        showPasswordDialog,
        passwordText,
        passwordVerifyState,
        pendingStaffLogin,
        staffLoginConflictState,
        reason = "master_data"
    )
    setStaffAccountsLoading(false)
}
