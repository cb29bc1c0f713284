/*
 * Runs the local cleanup that follows a server-side deactivation on the IO dispatcher, tying each
 * step to one expected generation through a DeviceDeactivationScope. It reads the current shop id
 * first, then gives runAuthoritativeDeactivationCleanup one lambda per step: clearing cached
 * activation and the access token, named preparatory cleanups, business data, the shop binding and
 * the persisted language, plus a failure handler that logs and re-checks the scope. The result
 * pairs the reported success with the scope's generation.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderReportQueue
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopScopedDataManager
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import com.selvero.xyxpos.core.preference.CorePreferenceCache
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object DeviceUnbindCleanupManager {

    suspend fun clearForServerDeactivation(
        context: Context,
        expectedGeneration: Long
    ): DeviceDeactivationCleanupResult {
        return withContext(Dispatchers.IO) {
            val appContext = context.applicationContext
            val cleanupScope = DeviceDeactivationScope(expectedGeneration)
            // Captured once so the token confirmation callback can check cancellation of this
            // operation through ensureActive.
            val operationContext = currentCoroutineContext()
            // Read before any step runs, so the orderReports step still has the shop id; a null id
            // makes that step skip clearing the queue.
            val cleanupShopId = cleanupScope.commit { ShopDataScope.currentShopIdOrNull() }
            val succeeded = runAuthoritativeDeactivationCleanup(
                invalidateActivation = {
                    cleanupScope.commit { CorePreferenceCache.clearCachedActivationStatus(appContext) }
                },
                invalidateAccessToken = {
                    val confirmation = cleanupScope.commit {
                        // The confirmation returned here is only persisted if the callback below
                        // passes, and check throws IllegalStateException when
                        // persistConfirmedAccessToken returns false.
                        CoreAccessTokenStore.clearAccessToken()
                    }
                    check(
                        CoreAccessTokenStore.persistConfirmedAccessToken(
                            appContext,
                            confirmation
                        ) {
                            // Confirmation is refused if this coroutine was cancelled or the
                            // scope's generation is no longer current.
                            operationContext.ensureActive()
                            cleanupScope.requireCurrent()
                        }
                    ) { "后台撤销激活后清除设备凭据未提交" }
                },
                prepareDataCleanup = listOf(
                    "runtime" to {
                        // Unlike the other preparatory steps, this one passes the generation
                        // directly instead of running inside commit.
                        OrderSyncTaskService.resetForShopRebind(
                            appContext,
                            cleanupScope.generation
                        )
                    },
                    "deviceType" to {
                        cleanupScope.commit {
                            check(
                                SyncLocalConfigStore(appContext).clearDeviceAssignmentForShopChange()
                            ) { "后台撤销激活后清除同步设备用途失败" }
                        }
                    },
                    "orderReports" to {
                        cleanupScope.commit {
                            if (cleanupShopId != null) {
                                // A false result from the queue clear throws, marking this step as
                                // failed.
                                check(OrderReportQueue.clearForDeviceUnbind(cleanupShopId)) {
                                    "后台撤销激活后清除订单上报队列失败 shopId=$cleanupShopId"
                                }
                            }
                        }
                    }
                ),
                clearBusinessData = {
                    CoreDatabaseManager.awaitInitialized()
                    ShopScopedDataManager.clearForServerDeactivation(cleanupScope.generation)
                },
                clearBinding = {
                    cleanupScope.requireCurrent()
                    cleanupScope.publish {
                        // The binding store's result is handed to the scope inside publish, after
                        // requireCurrent has re-checked the generation.
                        cleanupScope.adopt(
                            DeviceBindingStore.clearBoundShop(
                                appContext,
                                cleanupScope.generation
                            )
                        )
                    }
                },
                clearLanguage = {
                    withContext(Dispatchers.Main.immediate) {
                        cleanupScope.commit {
                            LanguageManager.clearPersistedLanguageForDeviceReassignment(appContext)
                        }
                    }
                },
                failed = { step, throwable ->
                    CoreLogger.e("DeviceUnbindCleanup", "撤销激活清理未完成 step=$step", throwable)
                    cleanupScope.requireCurrent()
                }
            )
            // Checked again after all steps, so a result is not returned for a generation that has
            // since been replaced, even when succeeded is false.
            cleanupScope.requireCurrent()
            DeviceDeactivationCleanupResult(
                completed = succeeded,
                generation = cleanupScope.generation
            )
        }
    }
}
