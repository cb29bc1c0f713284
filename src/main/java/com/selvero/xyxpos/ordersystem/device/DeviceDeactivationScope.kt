/*
 * Carries a binding generation through a deactivation flow. Each step runs under ShopDataScope's
 * active-generation check. The generation moves only when a publication error, a clear result or a
 * scope token supplies a new one.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.shop.ShopBindingPublicationException
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.concurrent.CancellationException

// 跟踪停用流程的绑定代次，并在每一步验证它仍是活动代次。
internal class DeviceDeactivationScope(initialGeneration: Long) {
    var generation = initialGeneration
        private set

    fun requireCurrent() {
        // An empty commit runs nothing but the generation check.
        commit { }
    }

    fun <T> commit(action: () -> T): T {
        return ShopDataScope.withActiveBindingGeneration(generation, action)
    }

    // 发布失败时，若异常针对的是当前代次，则采用其发布代次；
    // 随后重新验证并抛出原异常。
    fun <T> publish(action: () -> T): T {
        return try {
            action()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Only a publication error aimed at this scope's generation moves it. An error for
            // another generation leaves the value unchanged for the check that follows.
            if (e is ShopBindingPublicationException && e.expectedGeneration == generation) {
                generation = e.publicationGeneration
            }
            // If this check throws, its error replaces e.
            requireCurrent()
            throw e
        }
    }

    fun adopt(result: DeviceBindingClearResult) {
        generation = result.generation
        // The generation is adopted and checked before the committed flag, so a result for an
        // inactive generation fails the scope check first.
        requireCurrent()
        check(result.committed) { "撤销设备绑定未提交 generation=$generation" }
    }

    fun adopt(token: ShopDataScopeToken) {
        generation = token.generation
        requireCurrent()
    }
}
