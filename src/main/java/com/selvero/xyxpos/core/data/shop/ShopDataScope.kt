/*
 * Guards shop business data so reads and writes only touch the currently bound shop and binding
 * generation. Callers capture a token (shop id plus generation) and later check it, or run a
 * block, through the require, with and is methods, which throw IllegalStateException on mismatch.
 * Publishing goes through the coordinator, which hands each callback a generation; every publish
 * overload then copies that generation into bindingGenerationState in a finally block. Exceptions
 * from a checked publish are wrapped when the publication generation differs from the expected
 * one.
 */
package com.selvero.xyxpos.core.data.shop

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ShopDataScope {
    private val bindingCoordinator = ShopBindingGenerationCoordinator()
    /**
     * Seeded from the coordinator when the object is first used; afterwards only the publish
     * overloads here write to it.
     */
    private val _bindingGenerationState = MutableStateFlow(bindingCoordinator.currentGeneration())
    val bindingGenerationState: StateFlow<Long> = _bindingGenerationState.asStateFlow()

    /**
     * 通过代际协调器发布当前店铺快照，发布结束后把最新代际写入状态流。
     */
    fun <T> publishBoundShopSnapshot(
        advanceGeneration: Boolean,
        publishSnapshot: () -> T
    ): T = bindingCoordinator.publishBinding(
        advanceGeneration
    ) { generation ->
        try {
            publishSnapshot()
        } finally {
            // 无论快照发布是否成功，都同步最新代际。
            _bindingGenerationState.value = generation
        }
    }

    /**
     * Same as the flag overload, but the coordinator is given a predicate to decide whether to
     * advance.
     */
    fun <T> publishBoundShopSnapshot(
        shouldAdvanceGeneration: () -> Boolean,
        publishSnapshot: () -> T
    ): T = bindingCoordinator.publishBinding(shouldAdvanceGeneration) { generation ->
        try {
            publishSnapshot()
        } finally {
            // 无论快照发布是否成功，都同步最新代际。
            _bindingGenerationState.value = generation
        }
    }

    /**
     * 按令牌的代际发布，发布前重新核对令牌店铺仍是当前店铺。
     */
    fun <T> publishBoundShopSnapshot(
        expectedToken: ShopDataScopeToken,
        shouldAdvanceGeneration: () -> Boolean,
        publishSnapshot: () -> T
    ): T = bindingCoordinator.publishBindingChecked(
        expectedGeneration = expectedToken.generation,
        validateScope = {
            val current = requireCurrentShopId()
            check(current == expectedToken.shopId) {
                "店铺已切换，拒绝发布旧绑定：expected=${expectedToken.shopId}, current=$current"
            }
        },
        shouldAdvanceGeneration = shouldAdvanceGeneration
    ) { generation ->
        try {
            publishSnapshot()
        } catch (failure: Throwable) {
            // Only Exception subclasses are wrapped; Errors and other non-Exception throwables are
            // rethrown unchanged, and the finally block still runs.
            if (failure is Exception) throw publicationFailure(expectedToken.generation, generation, failure)
            throw failure
        } finally {
            // 无论快照发布是否成功，都同步最新代际。
            _bindingGenerationState.value = generation
        }
    }

    /**
     * 按期望代际校验后发布，发布回调会拿到发布时的代际。
     */
    fun <T> publishBoundShopSnapshot(
        expectedGeneration: Long,
        shouldAdvanceGeneration: () -> Boolean = { true },
        publishSnapshot: (Long) -> T
    ): T = bindingCoordinator.publishBindingChecked(
        expectedGeneration = expectedGeneration,
        validateScope = {},
        shouldAdvanceGeneration = shouldAdvanceGeneration
    ) { generation ->
        try {
            publishSnapshot(generation)
        } catch (failure: Throwable) {
            if (failure is Exception) throw publicationFailure(expectedGeneration, generation, failure)
            throw failure
        } finally {
            _bindingGenerationState.value = generation
        }
    }

    private fun publicationFailure(
        expectedGeneration: Long,
        publicationGeneration: Long,
        failure: Exception
    ): Exception {
        // Coroutine cancellation and same-generation failures pass through as they are; for
        // example expected 5 with publication 6 becomes ShopBindingPublicationException(5, 6,
        // cause).
        if (failure is CancellationException || expectedGeneration == publicationGeneration) return failure
        return ShopBindingPublicationException(expectedGeneration, publicationGeneration, failure)
    }

    /**
     * 在期望代际内执行；若代际已经变化，原始状态异常统一呈现为取消。
     */
    fun <T> withActiveBindingGeneration(
        expectedGeneration: Long,
        block: () -> T
    ): T = try {
        // Any IllegalStateException is handled here, whether from the generation check or from
        // block itself.
        withUnchangedBindingGeneration(expectedGeneration, block)
    } catch (e: IllegalStateException) {
        // Reads the state flow, not the coordinator, so the comparison uses the last published
        // generation; expected 3 with current 4 becomes a CancellationException that keeps the
        // original as cause.
        val current = bindingGenerationState.value
        if (current != expectedGeneration) {
            throw CancellationException(
                "设备清理身份已变化 expected=$expectedGeneration current=$current"
            ).also { it.initCause(e) }
        }
        throw e
    }

    /**
     * 在同一次代际读取内同时捕获店铺 ID 与设备绑定代际。
     */
    fun captureToken(): ShopDataScopeToken = bindingCoordinator.withCurrentGeneration { generation ->
        ShopDataScopeToken(shopId = requireCurrentShopId(), generation = generation)
    }

    /**
     * Same single generation read as captureToken, but returns null instead of throwing when no
     * shop is bound.
     */
    fun captureTokenOrNull(): ShopDataScopeToken? = bindingCoordinator.withCurrentGeneration { generation ->
        currentShopIdOrNull()?.let { ShopDataScopeToken(it, generation) }
    }

    fun <T> withUnchangedBindingGeneration(expectedGeneration: Long, block: () -> T): T =
        bindingCoordinator.withCurrentGeneration { generation ->
            check(generation == expectedGeneration) { "设备绑定身份已变化，请重试" }
            // block runs only after the check passes, inside the coordinator's
            // withCurrentGeneration call.
            block()
        }

    fun currentShopIdOrNull(): Long? = ShopInfoManager.currentShopIdOrNull()

    /**
     * False when no shop is bound, and false for a null dataShopId.
     */
    fun contains(dataShopId: Long?): Boolean =
        currentShopIdOrNull()?.let { current -> dataShopId == current } == true

    fun requireCurrentShopId(): Long =
        currentShopIdOrNull() ?: error("当前设备尚未绑定有效店铺，不能读写营业数据")

    /**
     * Compares the shop id only; the binding generation is not checked.
     */
    fun requireUnchanged(expectedShopId: Long): Long {
        val current = requireCurrentShopId()
        check(current == expectedShopId) {
            "店铺已切换，拒绝写入旧店数据：expected=$expectedShopId, current=$current"
        }
        return current
    }

    fun requireUnchanged(expectedToken: ShopDataScopeToken): Long =
        bindingCoordinator.withCurrentGeneration { generation ->
            val current = requireCurrentShopId()
            // Both shop id and generation must match the token, for example 7/4 against a current
            // 7/5 fails.
            check(current == expectedToken.shopId && generation == expectedToken.generation) {
                "店铺绑定代际已变化，拒绝写入旧任务：" +
                    "expected=${expectedToken.shopId}/${expectedToken.generation}, " +
                    "current=$current/$generation"
            }
            current
        }

    /** True while the bound shop and its generation still equal the token's. */
    fun isCurrentToken(token: ShopDataScopeToken): Boolean =
        bindingCoordinator.withCurrentGeneration { generation ->
            currentShopIdOrNull() == token.shopId && generation == token.generation
        }

    /** 在读取店铺前后各读一次代际，确认店铺与代际仍与令牌一致。 */
    fun requirePublishedBinding(expectedToken: ShopDataScopeToken): Long {
        // Reading the generation before and after the shop read catches a change that happens in
        // the middle of the read; both readings must equal the token's generation.
        val beforeGeneration = bindingCoordinator.currentGeneration()
        // Uses ShopInfoManager.currentBoundShopIdOrNull, not the currentShopIdOrNull used by the
        // other checks.
        val currentShopId = ShopInfoManager.currentBoundShopIdOrNull()
        val afterGeneration = bindingCoordinator.currentGeneration()
        check(
            currentShopId == expectedToken.shopId &&
                beforeGeneration == expectedToken.generation &&
                afterGeneration == expectedToken.generation
        ) {
            "店铺绑定代际已变化，拒绝使用旧发布身份：expected=$expectedToken, currentShopId=$currentShopId " +
                "beforeGeneration=$beforeGeneration afterGeneration=$afterGeneration"
        }
        // The check has already made this equal to the token's non-null shopId, so this only
        // narrows the type.
        return requireNotNull(currentShopId)
    }

    /** 在已发布代际内校验令牌后执行 block。 */
    fun <T> withPublishedBinding(expectedToken: ShopDataScopeToken, block: () -> T): T =
        bindingCoordinator.withPublishedGeneration {
            // The token is checked inside withPublishedGeneration before block runs, so a mismatch
            // throws and block is skipped.
            requirePublishedBinding(expectedToken)
            block()
        }

    /** 在当前代际内确认店铺与代际未变后执行 block。 */
    fun <T> withUnchanged(expectedToken: ShopDataScopeToken, block: () -> T): T =
        bindingCoordinator.withCurrentGeneration { generation ->
            val current = requireCurrentShopId()
            check(current == expectedToken.shopId && generation == expectedToken.generation) {
                "店铺绑定代际已变化，拒绝写入旧任务：" +
                    "expected=${expectedToken.shopId}/${expectedToken.generation}, " +
                    "current=$current/$generation"
            }
            // Unlike withPublishedBinding, this uses a single generation read and
            // currentShopIdOrNull.
            block()
        }

    /**
     * A missing bound shop throws IllegalStateException; a bad incoming id throws
     * IllegalArgumentException.
     */
    fun resolveIncomingShopId(dataShopId: Long?): Long {
        val current = requireCurrentShopId()
        // Null, zero or negative ids are rejected; with a current shop of 7, an incoming 0 fails
        // here and 8 fails the match below.
        val incoming = dataShopId?.takeIf { it > 0L }
            ?: throw IllegalArgumentException("数据缺少有效店铺编号，拒绝写入")
        require(incoming == current) {
            "数据店铺不匹配，拒绝写入：expected=$current, actual=$incoming"
        }
        return current
    }

    /**
     * Checks first that the shop has not changed since the request, using the shop id only.
     */
    fun resolveCorrelatedResponseShopId(dataShopId: Long?, expectedShopId: Long): Long {
        val current = requireUnchanged(expectedShopId)
        val responseShopId = dataShopId?.takeIf { it > 0L }
        // A missing or non-positive response id is accepted; with 7 expected, null or 0 passes and
        // 9 throws. The result is the current id, which equals expectedShopId.
        require(responseShopId == null || responseShopId == expectedShopId) {
            "响应店铺与请求店铺不匹配：expected=$expectedShopId, actual=$responseShopId"
        }
        return current
    }
}
