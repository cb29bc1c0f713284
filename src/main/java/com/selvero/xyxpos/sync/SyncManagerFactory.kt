/*
 * Builds a MasterSlaveSyncManager from a config, a LanSyncLocator, a LanSyncTransport and a
 * SyncRoleResolver. The locator's subnet-probe gate is a lambda that reads back the manager it is
 * being built into.
 */
package com.selvero.xyxpos.sync

import com.selvero.xyxpos.sync.core.BusinessDataTransportSecurity
import com.selvero.xyxpos.sync.core.LanSyncLocator
import com.selvero.xyxpos.sync.core.LanSyncTransport
import com.selvero.xyxpos.sync.core.SyncRoleResolver
import com.selvero.xyxpos.sync.model.LanSyncConfig

/**
 * 最小同步协调对象工厂。
 *
 * 这里只负责把 LAN 同步的三件基础积木装起来:
 * - 配置
 * - 定位器
 * - 传输层
 *
 * 角色决策交给 `SyncRoleResolver`。
 */
object SyncManagerFactory {
    /**
     * Unless given, controlSecurityProvider is the same function as businessSecurityProvider. The
     * default provider returns an empty BusinessDataTransportSecurity with a blank key id and no
     * key.
     */
    fun createLanManager(
        config: LanSyncConfig,
        knownAddresses: () -> List<String> = { emptyList() },
        businessSecurityProvider: (shopId: Long) -> BusinessDataTransportSecurity = {
            BusinessDataTransportSecurity()
        },
        controlSecurityProvider: (shopId: Long) -> BusinessDataTransportSecurity = businessSecurityProvider
    ): MasterSlaveSyncManager {
        // lateinit lets the allowSubnetProbe lambda capture manager before it is assigned. The
        // lambda must not run until the assignment below completes, or reading manager throws
        // UninitializedPropertyAccessException.
        lateinit var manager: MasterSlaveSyncManager
        // Probing is allowed when no master is selected, or when the selected master's sn is not
        // among the directly reachable sns.
        manager = MasterSlaveSyncManager(
            locator = LanSyncLocator(
                config = config,
                knownAddresses = knownAddresses,
                allowSubnetProbe = {
                    val protectedSn = manager.latestRoleDecision?.selectedMasterPeer?.profile?.sn
                    protectedSn == null || protectedSn !in manager.directlyReachableDeviceSns()
                }
            ),
            transport = LanSyncTransport(config),
            SyncRoleResolver(),
            businessSecurityProvider = businessSecurityProvider,
            controlSecurityProvider = controlSecurityProvider
        )
        return manager
    }
}
