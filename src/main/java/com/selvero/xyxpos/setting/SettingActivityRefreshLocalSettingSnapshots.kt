/*
 * Builds one read per requested settings part, each loading a local value and then assigning it to
 * the activity's fields, and passes the list to readLocalSettingSnapshots, which reports each part
 * back through the succeeded or failed callback. The callbacks record a per-part load state in
 * localContentStates, so a part that has a snapshot can be told apart from one that failed. The
 * shop scope token is captured once before any read runs, and every branch and the failure
 * callback check against that same token. When no token is captured, all of these checks are
 * skipped.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.setting.bean.SettingContentLoadState
import com.selvero.xyxpos.setting.bean.SettingLocalSnapshotPart
import com.selvero.xyxpos.setting.bean.SettingSection

internal suspend fun SettingActivity.refreshLocalSettingSnapshots(
    parts: List<SettingLocalSnapshotPart>,
    section: SettingSection,
) {
    // Each read publishes its result only while the shop scope captured here is unchanged.
    val token = ShopDataScope.captureTokenOrNull()
    // The when must cover every SettingLocalSnapshotPart value, so a new value needs its own
    // branch here; a part listed twice produces two reads.
    val reads = parts.map { part ->
        when (part) {
            SettingLocalSnapshotPart.SYSTEM -> SettingLocalSnapshotRead(part) {
                val state = readGeneralSystemSummary()
                token?.let(ShopDataScope::requireUnchanged)
                generalSystemSummary = state
            }

            SettingLocalSnapshotPart.ABOUT -> SettingLocalSnapshotRead(part) {
                val state = readAboutDeviceInfo()
                token?.let(ShopDataScope::requireUnchanged)
                aboutDeviceInfo = state
            }

            SettingLocalSnapshotPart.BUSINESS_FLOW -> SettingLocalSnapshotRead(part) {
                val settings = readShopOrderFlowSettings()
                token?.let(ShopDataScope::requireUnchanged)
                orderFlowSettings = settings
                // shopFlowSettingsReady is only reached after both the read and the scope check
                // complete, so a read that throws leaves it as it was.
                shopFlowSettingsReady = true
            }

            SettingLocalSnapshotPart.BUSINESS_PREFERENCES -> SettingLocalSnapshotRead(part) {
                val preferences = readBusinessPreferences()
                token?.let(ShopDataScope::requireUnchanged)
                selectedOrderSourceOptions = preferences.orderSourceOptions
                orderVoicePromptEnabled = preferences.orderVoicePromptEnabled
            }

            SettingLocalSnapshotPart.TABLE_AREA -> SettingLocalSnapshotRead(part) {
                // Only the table area read waits for database initialization; the other parts do
                // not wait for it.
                CoreDatabaseManager.awaitInitialized()
                val snapshot = loadTableDisplayAreaSnapshot()
                token?.let(ShopDataScope::requireUnchanged)
                // The loaded snapshot is a pair: first holds the area settings and second the
                // summary shown for them.
                tableDisplayAreaSettings = snapshot.first
                tableDisplayAreaSummary = snapshot.second
            }

            SettingLocalSnapshotPart.KDS_TIMEOUT -> SettingLocalSnapshotRead(part) {
                val settings = readKdsTimeoutSettings()
                token?.let(ShopDataScope::requireUnchanged)
                kdsTimeoutSettings = settings
            }

            SettingLocalSnapshotPart.KDS_STATION -> SettingLocalSnapshotRead(part) {
                val settings = readKdsStationSettings()
                token?.let(ShopDataScope::requireUnchanged)
                kdsStationSettings = settings
            }

            SettingLocalSnapshotPart.CASH_DRAWER -> SettingLocalSnapshotRead(part) {
                val amount = readCashReserve()
                token?.let(ShopDataScope::requireUnchanged)
                // The cash reserve goes through setCashReserveAmount instead of a direct field
                // assignment.
                setCashReserveAmount(amount)
            }

            SettingLocalSnapshotPart.CUSTOMER_DISPLAY -> SettingLocalSnapshotRead(part) {
                val mode = readCustomerDisplayMode()
                token?.let(ShopDataScope::requireUnchanged)
                customerDisplayMode = mode
            }
        }
    }

    // Success replaces the part's state outright, which clears any earlier failed flag. Failure
    // keeps the existing state's other fields and only turns off loading and sets failed, starting
    // from a default state when none was recorded. The failure path checks the token before it
    // touches localContentStates or logs.
    readLocalSettingSnapshots(
        reads = reads,
        succeeded = { part ->
            localContentStates[part] = SettingContentLoadState(hasSnapshot = true, loading = false)
        },
        failed = { part, error ->
            token?.let(ShopDataScope::requireUnchanged)
            val current = localContentStates[part] ?: SettingContentLoadState()
            localContentStates[part] = current.copy(loading = false, failed = true)
            CoreLogger.e(
                "SettingActivity",
                "本地设置读取失败 section=$section part=$part token=$token",
                error,
            )
        },
    )
}
