/*
 * Builds, signs, serializes, parses and checks order-mutation command envelopes, using fastjson
 * ordered JSON objects so that field order is fixed. On the sending side, normalizeDisplayFields
 * cleans display text, and buildFrozen then validates the request, encodes it, hashes it and
 * returns an envelope with no leader fence. sign binds a leader fence to that envelope, and encode
 * writes the envelope as JSON. On the receiving side, decode parses the text, rebuilds the request
 * and runs the same validate. For types whose carriesNewItems is true, a fingerprint mismatch is
 * only logged, and a malformed fingerprint is replaced. The object keeps no mutable state; only
 * its regexes and size limits are shared.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.parser.Feature
import com.selvero.xyxpos.core.data.order.DishCancellationInput
import com.selvero.xyxpos.core.data.order.OrderCancellationInput
import com.selvero.xyxpos.core.data.order.OrderGoodsQuantity
import com.selvero.xyxpos.core.data.order.OrderItemSnapshotJsonCodec
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.order.OrderPaymentCommitFactOrigin
import com.selvero.xyxpos.core.data.order.OrderPaymentCommitInput
import com.selvero.xyxpos.core.data.order.OrderPaymentCreationRiskBinding
import com.selvero.xyxpos.core.data.order.normalizeOrderProcessDisplayName
import com.selvero.xyxpos.core.data.order.truncateOrderDisplayText
import com.selvero.xyxpos.core.data.order.OrderRefundInput
import com.selvero.xyxpos.core.data.order.OrderRemarkInput
import com.selvero.xyxpos.core.data.order.OrderRemarkTargetType
import com.selvero.xyxpos.core.data.order.OrderSettlementCompletionInput
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscountType
import com.selvero.xyxpos.core.data.order.OrderSettlementMutationInput
import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.order.PendingOrderPayment
import com.selvero.xyxpos.core.data.order.SplitOrderMutationInput
import com.selvero.xyxpos.core.data.order.requireValidSplitOrderInput
import com.selvero.xyxpos.core.data.payment.OrderPaymentMutationSnapshot
import com.selvero.xyxpos.core.data.payment.OrderPaymentRequestAmountMode
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionRequest
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.log.CoreLogRedactor
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.log.CoreRecoveryTrace
import com.selvero.xyxpos.core.log.diagnosticOrNull
import com.selvero.xyxpos.sync.core.LanSha256Integrity
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import java.math.BigDecimal
import java.security.MessageDigest

/**
 * Has no mutable fields. Each call builds its own JSON objects and its own MessageDigest, so calls
 * share nothing except the constant regexes and limits.
 */
internal object OrderMutationCodec {

    // Strips invalid control characters from every display field and truncates
    // each field to its limit; text that becomes empty this way turns into null.
    fun normalizeDisplayFields(request: OrderMutationRequest): OrderMutationRequest {
        // Returns null for null input. Otherwise it drops every character that
        // isCompatibilityInvalid rejects (ISO controls other than newline, carriage return and
        // tab) and passes the rest to truncateOrderDisplayText with the field's limit.
        fun displayText(value: String?, limit: Int): String? {
            if (value == null) return null
            val cleaned = buildString {
                for (ch in value) if (!ch.isCompatibilityInvalid()) append(ch)
            }
            if (cleaned.isEmpty() && value.isNotEmpty()) return null
            return cleaned.truncateOrderDisplayText(limit)
        }

        // tableName is non-null in the request, so a name that cleans to nothing is stored as ""
        // instead of null.
        return request.copy(
            tableName = displayText(request.tableName, 256) ?: "",
            items = request.items.map {
                // Cover text is never stripped character by character; it is kept whole or
                // dropped. It survives only if it has at most 8192 characters and no invalid
                // control character, which are the same two checks validateGoodsItems applies to
                // cover.
                val safeCover = it.cover?.takeIf { cover ->
                    cover.length <= 8192 && cover.none { ch -> ch.isCompatibilityInvalid() }
                }
                // These limits are the same numbers validateGoodsItems checks for each field. The
                // code, selection and time fields are passed through unchanged here, so they must
                // already be within their own limits.
                it.copy(
                    name = displayText(it.name, 512),
                    description = displayText(it.description, 4096),
                    specName = displayText(it.specName, 4096),
                    categoryName = displayText(it.categoryName, 4096),
                    unitName = displayText(it.unitName, 4096),
                    remark = displayText(it.remark, 4096),
                    createBy = displayText(it.createBy, 256),
                    updateBy = displayText(it.updateBy, 256),
                    cover = safeCover
                )
            },
            packageItems = request.packageItems.map {
                // Package covers follow the same keep-or-drop rule as goods covers: at most 8192
                // characters and no invalid control character.
                val safeCover = it.cover?.takeIf { cover ->
                    cover.length <= 8192 && cover.none { ch -> ch.isCompatibilityInvalid() }
                }
                // Package lines have fewer display fields. Code, components and time fields are
                // copied as they are and are checked only later, by validatePackageItems.
                it.copy(
                    name = displayText(it.name, 512),
                    categoryName = displayText(it.categoryName, 4096),
                    remark = displayText(it.remark, 4096),
                    createBy = displayText(it.createBy, 256),
                    updateBy = displayText(it.updateBy, 256),
                    cover = safeCover
                )
            },
            remark = displayText(request.remark, 4096),
            splitDiscardReason = displayText(request.splitDiscardReason, 4096),
            serviceStaffName = displayText(request.serviceStaffName, 256),
            processOperatorName = request.processOperatorId?.let {
                // A name is kept only when processOperatorId is present. Without an id it becomes
                // null, which satisfies the rule in validateRequestPayload that a name must come
                // with an id.
                normalizeOrderProcessDisplayName(request.processOperatorName)
            },
            memberText = if (request.type == OrderMutationType.UPDATE_MEMBER) {
                // For UPDATE_MEMBER a non-null member text that cleans to nothing becomes ""
                // rather than null, because validateRequestPayload requires memberText to be
                // non-null for that type.
                request.memberText?.let { displayText(it, 256) ?: "" }
            } else {
                // Other types pass memberText through untouched; validation then requires it to be
                // null for them.
                request.memberText
            },
            remarkInput = request.remarkInput?.let {
                // Remark text is non-null in OrderRemarkInput, so text that cleans to nothing
                // becomes "".
                it.copy(text = displayText(it.text, 4096) ?: "")
            },
            paymentCommitInput = request.paymentCommitInput?.let { input ->
                val label = displayText(input.payment.label, 128) ?: ""
                // Returns the same input object when cleaning left the label unchanged, and copies
                // the nested payment only when the label actually changed.
                if (label == input.payment.label) input else input.copy(
                    payment = input.payment.copy(label = label)
                )
            }
        )
    }

    /**
     * Protocol version 1 is accepted for every mutation type. When it is used with a
     * carriesNewItems type, validate also requires the frozen request text.
     */
    private const val ORIGINAL_VERSION = 1
    /**
     * Version 2 is accepted only for types whose carriesNewItems is true. Such envelopes carry no
     * frozen text, and their fingerprint is taken over canonical JSON.
     */
    private const val CANONICAL_ITEMS_VERSION = 2

    /**
     * Written as taskType in every encoded envelope, and required by decode. isMutationPayload
     * looks for this exact value.
     */
    const val TASK_TYPE_ORDER_MUTATION: String = "order_mutation_v1"

    /**
     * Accepts only the lowercase, hyphenated 8-4-4-4-12 hex form, matched against the whole
     * string. An uppercase UUID is rejected.
     */
    private val COMMAND_ID_PATTERN = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    /**
     * Accepts exactly the lowercase 64-character hex form that sha256() produces.
     */
    private val SHA256_PATTERN = Regex("[0-9a-f]{64}")
    /**
     * Both a character limit and a byte limit apply, because UTF-8 can need up to three bytes per
     * character. For example, two million CJK characters pass the character limit but take about
     * six million bytes.
     */
    private const val MAX_ENCODED_PAYLOAD_CHARS = 4_194_304
    private const val MAX_ENCODED_PAYLOAD_BYTES = 4_194_304
    private const val MAX_APPROVAL_CONTEXT_LENGTH = 512 * 1024
    private const val MAX_PACKAGE_COMPONENTS_LENGTH = 256 * 1024
    private const val MAX_SELECTION_TEXT_LENGTH = 64 * 1024
    private const val MAX_PAYMENT_CHANNEL_FIELD_LENGTH = 128
    private const val MAX_PAYMENT_CONFIRMED_BY_LENGTH = 128
    private const val MAX_PAYMENT_IDENTIFIER_LENGTH = 256
    private const val MAX_PAYMENT_AMOUNT_TEXT_LENGTH = 64
    private const val MAX_PROCESS_OPERATOR_NAME_LENGTH = 100
    /**
     * Applies to the sum of goods lines and package lines in one request.
     */
    private const val MAX_MUTATION_LINE_COUNT = 500
    private const val MAX_STAFF_NAME_LENGTH = 256
    private const val MAX_REMARK_LENGTH = 4096
    private const val MAX_ITEM_NAME_LENGTH = 512
    private const val MAX_ITEM_TEXT_LENGTH = 4096
    /**
     * Upper bound for integer package quantities; goods quantities are BigDecimal and are capped
     * separately in validateGoodsItems.
     */
    private const val MAX_LINE_QUANTITY = 1_000_000

    // ─────────────────────────── 编码（生产端）───────────────────────────────

    /**
     * 用调用方提供的 UUID 构造不含运输 fence 的信封。
     */
    fun buildFrozen(
        commandId: String,
        shopId: Long,
        sourceSn: String,
        request: OrderMutationRequest,
        masterDataVersion: Long = 0L
    ): OrderMutationEnvelope {
        // The command id must already be in canonical UUID form. It is reused unchanged through
        // sign and encode.
        require(COMMAND_ID_PATTERN.matches(commandId)) { "订单命令 commandId 不是规范 UUID" }
        require(shopId > 0L) { "订单命令店铺无效" }
        // The source node id must pass the identifier rules: non-blank, no leading or trailing
        // whitespace, at most 256 characters and no ISO control characters.
        sourceSn.requireSn("订单命令来源节点")
        // Validation runs before encoding, so a request that breaks a rule never gets a
        // fingerprint.
        validateRequestPayload(request, shopId)
        // encodeRequest uses ordered objects with a fixed key order, so the same request always
        // yields the same string. The fingerprint is the SHA-256 of exactly this string.
        val encodedPayload = encodeRequest(request).toJSONString()
        requireEncodedSize(encodedPayload, "订单命令业务内容")
        val fingerprint = encodedPayload.sha256()
        // For carriesNewItems types the exact encoded text is frozen. encode later re-emits it,
        // and decode hashes it again, so both sides work from the same bytes.
        val legacyJson = encodedPayload.takeIf {
            request.type.carriesNewItems
        }
        // Always stamped with protocol version 1. A blank leader id, zero epoch and blank lease id
        // are what isFenceMissing treats as "no fence", which sign requires.
        val frozen = OrderMutationEnvelope(
            protocolVersion = ORIGINAL_VERSION,
            masterDataVersion = masterDataVersion,
            commandId = commandId,
            requestFingerprint = fingerprint,
            shopId = shopId,
            sourceSn = sourceSn,
            expectedLeaderSn = "",
            expectedLeaderEpoch = 0L,
            expectedLeaderLeaseId = "",
            request = request,
            legacyRequestJson = legacyJson
        )
        // Re-checks the whole envelope. For types without carriesNewItems, validate recomputes
        // fingerprintUnchecked, which for those types hashes the same encoded string, so the two
        // values agree.
        validate(frozen)
        return frozen
    }

    /** 运输前一次性绑定当前 leader tenure；业务 commandId 与摘要不会变化。 */
    fun sign(frozen: OrderMutationEnvelope, fence: SyncLeaderFenceToken): OrderMutationEnvelope {
        // An envelope can be signed only once, because a second call finds fence fields already
        // set and fails.
        require(isFenceMissing(frozen)) { "订单命令持久意图意外携带运输 fence" }
        // The fence must belong to the envelope's shop and name a leader. The epoch and lease id
        // are checked by validate below.
        require(fence.shopId == frozen.shopId && fence.leaderSn.isNotBlank()) {
            "订单命令 fence 与店铺不一致"
        }
        // Only the three fence fields change; commandId, fingerprint and request stay as they
        // were. validate then requires a complete fence, so a token with epoch 0 or a blank lease
        // id throws here.
        return frozen.copy(
            expectedLeaderSn = fence.leaderSn,
            expectedLeaderEpoch = fence.epoch,
            expectedLeaderLeaseId = fence.leaseId
        ).also(::validate)
    }

    /** 编码为可入包/可发送的确定性 JSON。 */
    fun encode(envelope: OrderMutationEnvelope): String {
        // Only envelopes that pass every rule are encoded, including envelopes not produced by
        // buildFrozen.
        validate(envelope)
        // An ordered JSONObject keeps insertion order, so the header keys always come out in this
        // sequence and the request follows them.
        val root = JSONObject(true)
            .fluentPut("taskType", TASK_TYPE_ORDER_MUTATION)
            .fluentPut("protocolVersion", envelope.protocolVersion)
            .fluentPut("masterDataVersion", envelope.masterDataVersion)
            .fluentPut("commandId", envelope.commandId)
            .fluentPut("requestFingerprint", envelope.requestFingerprint)
            .fluentPut("shopId", envelope.shopId)
            .fluentPut("sourceSn", envelope.sourceSn)
            .fluentPut("expectedLeaderSn", envelope.expectedLeaderSn)
            .fluentPut("expectedLeaderEpoch", envelope.expectedLeaderEpoch)
            .fluentPut("expectedLeaderLeaseId", envelope.expectedLeaderLeaseId)
        // When frozen text exists, it is parsed with OrderedField and embedded, so its key order
        // is the order it was hashed in. Otherwise the request is encoded afresh.
        val request = envelope.legacyRequestJson?.let {
            JSON.parseObject(it, Feature.OrderedField)
        } ?: encodeRequest(envelope.request)
        root.put("request", request)
        val encoded = root.toJSONString()
        // buildFrozen checked only the request part; this checks the full envelope, header
        // included, against the same limits.
        requireEncodedSize(encoded, "订单命令信封")
        return encoded
    }

    /** 解码并校验订单命令信封。 */
    fun decode(raw: String): OrderMutationEnvelope {
        // The size check runs before parsing, so oversized input is rejected without building a
        // JSON tree.
        requireEncodedSize(raw, "订单命令信封")
        val value = JSON.parseObject(raw, Feature.OrderedField)
        require(value.getString("taskType") == TASK_TYPE_ORDER_MUTATION) { "订单命令任务类型无效" }
        // getIntValue yields 0 for a missing version, and validate rejects 0.
        val version = value.getIntValue("protocolVersion")
        val requestObject = value.getJSONObject("request")
            ?: throw IllegalArgumentException("订单命令缺少 request")
        // decodeRequest only converts fields; range and consistency checks happen in validate
        // below.
        val request = decodeRequest(requestObject)
        // Missing text fields become "" and missing numbers become 0, so validate rejects them
        // with its usual messages instead of a null error. For example, an empty commandId fails
        // the UUID regex, and a shopId of 0 fails the shop check.
        val envelope = OrderMutationEnvelope(
            protocolVersion = version,
            masterDataVersion = value.getLongValue("masterDataVersion"),
            commandId = value.getString("commandId").orEmpty(),
            requestFingerprint = value.getString("requestFingerprint").orEmpty(),
            shopId = value.getLongValue("shopId"),
            sourceSn = value.getString("sourceSn").orEmpty(),
            expectedLeaderSn = value.getString("expectedLeaderSn").orEmpty(),
            expectedLeaderEpoch = value.getLongValue("expectedLeaderEpoch"),
            expectedLeaderLeaseId = value.getString("expectedLeaderLeaseId").orEmpty(),
            request = request,
            legacyRequestJson = if (
                version == ORIGINAL_VERSION && request.type.carriesNewItems
            ) requestObject.toJSONString() else null
        )
        // For carriesNewItems types validate does not check the fingerprint, so the block below
        // handles it.
        validate(envelope)
        // 菜品命令的摘要不一致只记录诊断；摘要格式无效时改用重算值。
        if (request.type.carriesNewItems) {
            // For version 1 the recomputed fingerprint is taken over the kept request text. For
            // version 2 it is taken over the canonical JSON built by fingerprintUnchecked.
            val recomputedFingerprint = envelope.legacyRequestJson?.sha256()
                ?: fingerprintUnchecked(request)
            val formatValid = SHA256_PATTERN.matches(envelope.requestFingerprint)
            // A mismatch is reported but does not reject the command; the envelope is still
            // returned.
            if (envelope.requestFingerprint != recomputedFingerprint) {
                // The summary holds only identifiers, type and version, so it can be placed in the
                // plain log message.
                val diagnosticSummary =
                    "commandId=${envelope.commandId} orderId=${request.orderId} " +
                        "type=${request.type} shopId=${envelope.shopId} " +
                        "sourceSn=${envelope.sourceSn} protocolVersion=$version"
                // The raw payload is appended to the summary and passed through
                // CoreLogRedactor.redact before it goes to diagnosticOrNull with the logging
                // block.
                val diagnosticRaw =
                    CoreLogRedactor.redact("$diagnosticSummary raw=$raw")
                diagnosticOrNull(diagnosticRaw) {
                    // The sender's digest is printed only when it is well formed; otherwise "null"
                    // is shown next to the computed value.
                    CoreLogger.w(
                        "OrderMutationCodec",
                        "订单命令业务摘要不一致，继续处理 $diagnosticSummary " +
                            "formatValid=${formatValid} " +
                            "provided=${envelope.requestFingerprint.takeIf { formatValid }} " +
                            "computed=$recomputedFingerprint"
                    )
                    // Also records a recovery trace under this key with the summary, attaching the
                    // received envelope text as the "received" body.
                    CoreRecoveryTrace("order_mutation_fingerprint", diagnosticSummary)
                        .body("received", raw)
                }
            }
            // A malformed digest is replaced by the recomputed one, so later code always sees 64
            // lowercase hex characters. A well-formed but different digest is kept as sent.
            if (!formatValid) {
                return envelope.copy(requestFingerprint = recomputedFingerprint)
            }
        }
        return envelope
    }

    /**
     * Plain substring test with no parsing. It matches the compact key-colon-value form that
     * toJSONString writes in encode; text with whitespace around the colon would not match.
     */
    fun isMutationPayload(raw: String): Boolean =
        raw.contains("\"taskType\":\"$TASK_TYPE_ORDER_MUTATION\"")

    /** 三个 fence 字段均缺席时视为未携带运输 fence。 */
    fun isFenceMissing(envelope: OrderMutationEnvelope): Boolean {
        // The fence counts as missing only when all three fields are empty or zero. A partial
        // fence is neither missing nor complete, and validate rejects it.
        val sn = envelope.expectedLeaderSn.isBlank()
        val epoch = envelope.expectedLeaderEpoch == 0L
        val lease = envelope.expectedLeaderLeaseId.isBlank()
        return sn && epoch && lease
    }

    /**
     * Passes a null shop, so each item's deptId need only be positive and is not compared with a
     * shop id.
     */
    fun fingerprint(request: OrderMutationRequest): String {
        validateRequestPayload(request, shopId = null)
        return fingerprintUnchecked(request)
    }

    /**
     * carriesNewItems types hash canonical JSON rebuilt from the encoded request; other types hash
     * the encoded string itself. In both cases the size limit is checked before hashing.
     */
    private fun fingerprintUnchecked(request: OrderMutationRequest): String =
        encodeRequest(request).toJSONString().let { encoded ->
            requireEncodedSize(encoded, "订单命令业务内容")
            if (request.type.carriesNewItems) {
                encoded.canonicalOrderMutationRequest()
            } else {
                encoded
            }
        }.sha256()

    /**
     * Shared by buildFrozen, sign, encode and decode, so an envelope must meet the same rules
     * whether it is being built, sent or received.
     */
    private fun validate(envelope: OrderMutationEnvelope) {
        // Example: a CANCEL_ORDER envelope with version 2 fails here, because version 2 is allowed
        // only for carriesNewItems types.
        require(
            envelope.protocolVersion == ORIGINAL_VERSION ||
                (
                    envelope.protocolVersion == CANONICAL_ITEMS_VERSION &&
                        envelope.request.type.carriesNewItems
                    )
        ) { "订单命令协议版本不支持" }
        require(envelope.masterDataVersion >= 0L) { "订单命令营业数据代际无效" }
        require(COMMAND_ID_PATTERN.matches(envelope.commandId)) { "订单命令 commandId 不是规范 UUID" }
        // Only types without carriesNewItems need a well-formed digest here; for the others,
        // decode deals with the digest format.
        if (!envelope.request.type.carriesNewItems) {
            require(SHA256_PATTERN.matches(envelope.requestFingerprint)) { "订单命令业务摘要格式无效" }
        }
        require(envelope.shopId > 0L) { "订单命令店铺无效" }
        envelope.sourceSn.requireSn("订单命令来源节点")
        validateRequestPayload(envelope.request, envelope.shopId)
        val request = envelope.request
        // Each type sets which payloads may be present. Adding an OrderMutationType without
        // listing it here fails to compile, because a when over an enum subject must be
        // exhaustive.
        when (request.type) {
            OrderMutationType.CREATE_ORDER,
            OrderMutationType.CREATE_QUICK_ORDER,
            OrderMutationType.ADD_DISH -> {
                // Item-bearing commands need at least one goods or package line, and may not carry
                // settlement or payment payloads.
                require(request.items.isNotEmpty() || request.packageItems.isNotEmpty()) { "库存敏感订单命令缺少菜品" }
                require(request.settlementInput == null) { "菜品命令不能携带结算输入" }
                require(request.paymentCommitInput == null) { "菜品命令不能携带支付事实" }
            }
            OrderMutationType.UPDATE_REMARK,
            OrderMutationType.URGE_DISH,
            OrderMutationType.REVOKE_PAYMENT,
            OrderMutationType.REFUND_ORDER,
            OrderMutationType.CANCEL_ORDER,
            OrderMutationType.CANCEL_DISH,
            OrderMutationType.MOVE_ORDER,
            OrderMutationType.SPLIT_ORDER,
            OrderMutationType.UPDATE_DINERS,
            OrderMutationType.UPDATE_DINING_TYPE,
            OrderMutationType.UPDATE_MEMBER,
            OrderMutationType.UPDATE_SERVICE_STAFF,
            OrderMutationType.RETRIEVE_HELD_ORDER -> {
                // These commands carry no item lines, no settlement input and no payment fact;
                // their type-specific inputs are paired in validateRequestPayload.
                require(request.items.isEmpty() && request.packageItems.isEmpty())
                require(request.settlementInput == null && request.paymentCommitInput == null)
            }
            OrderMutationType.UPDATE_SETTLEMENT,
            OrderMutationType.COMPLETE_SETTLEMENT -> {
                require(request.items.isEmpty() && request.packageItems.isEmpty()) { "结算命令不能携带客户端商品快照" }
                // UPDATE_SETTLEMENT must carry settlement input; COMPLETE_SETTLEMENT may carry it,
                // and any input present is checked the same way.
                if (request.type == OrderMutationType.UPDATE_SETTLEMENT) {
                    requireNotNull(request.settlementInput)
                }
                request.settlementInput?.let(::requireSettlementInput)
                require(request.paymentCommitInput == null) { "结算命令不能携带支付事实" }
            }
            OrderMutationType.PAYMENT_COMMIT -> {
                require(request.items.isEmpty() && request.packageItems.isEmpty()) { "支付提交命令不能携带客户端商品快照" }
                require(request.settlementInput == null) { "支付提交命令不能携带结算输入" }
                // A payment commit must carry its payment fact, which is then cross-checked
                // against the envelope's command id, order id and base revision.
                val paymentInput = requireNotNull(request.paymentCommitInput) { "支付提交命令缺少强支付事实" }
                requirePaymentCommitInput(
                    input = paymentInput,
                    envelopeCommandId = envelope.commandId,
                    requestOrderId = request.orderId,
                    baseOrderRevision = request.baseOrderRevision
                )
            }
        }
        // Frozen request text must be present exactly for version 1 carriesNewItems envelopes,
        // which is the case in which encode embeds that text instead of re-encoding.
        if (
            envelope.protocolVersion == ORIGINAL_VERSION &&
            request.type.carriesNewItems
        ) {
            require(envelope.legacyRequestJson != null) { "旧版菜品命令缺少冻结正文" }
        } else {
            require(envelope.legacyRequestJson == null) { "当前订单命令不能携带旧版正文" }
        }
        // For these types the stored digest must equal a fresh hash of the request, so any change
        // to the request or to the digest after buildFrozen fails.
        if (!request.type.carriesNewItems) {
            require(envelope.requestFingerprint == fingerprintUnchecked(envelope.request)) {
                "订单命令业务摘要不一致"
            }
        }
        val fenceMissing = isFenceMissing(envelope)
        // A complete fence needs a non-blank leader id, an epoch above 0 and a non-blank lease id.
        val fenceComplete = envelope.expectedLeaderSn.isNotBlank() &&
            envelope.expectedLeaderEpoch > 0L &&
            envelope.expectedLeaderLeaseId.isNotBlank()
        require(fenceMissing || fenceComplete) { "订单命令 fence 不完整" }
        // Only a complete fence has its leader id and lease id checked against the identifier
        // rules.
        if (fenceComplete) {
            envelope.expectedLeaderSn.requireSn("订单命令目标主机节点")
            envelope.expectedLeaderLeaseId.requireIdentifier(256, "订单命令租约")
        }
    }

    /**
     * Passing a null shopId, as fingerprint does, skips the comparison of each item's deptId with
     * the shop and keeps only the positivity check.
     */
    private fun validateRequestPayload(
        request: OrderMutationRequest,
        shopId: Long?
    ) {
        // The order id must be positive, and the base revision may be 0 but not negative.
        require(request.orderId > 0L) { "订单命令 orderId 无效" }
        require(request.baseOrderRevision >= 0) { "订单命令基线版本无效" }
        request.deskId.requirePositiveWhenPresent("订单命令桌台")
        request.expectedDeskRecordId.requirePositiveWhenPresent("订单命令桌台记录")
        request.targetDeskRecordId.requirePositiveWhenPresent("订单命令目标桌台记录")
        request.serviceStaffId.requirePositiveWhenPresent("订单命令服务员工")
        request.vipMemId.requirePositiveWhenPresent("订单命令会员")
        request.approvalOriginDetailId.requirePositiveWhenPresent("订单命令审核批次")
        // A process operator name without an id is rejected; an id without a name is allowed.
        require(request.processOperatorName == null || request.processOperatorId != null) {
            "订单命令流程操作人姓名必须有对应编号"
        }
        request.processOperatorId.requirePositiveWhenPresent("订单命令流程操作人")
        request.processOperatorName?.requireIdentifier(
            MAX_PROCESS_OPERATOR_NAME_LENGTH,
            "订单命令流程操作人姓名"
        )
        // Diner count must be from 1 to 10,000; 0 is rejected here, although settlement input
        // allows 0.
        require(request.dinerCount in 1..10_000) { "订单命令就餐人数无效" }
        // The table name may be blank but may not exceed 256 characters or contain invalid control
        // characters.
        request.tableName.requireText(256, allowBlank = true, label = "订单命令桌台名称")
        request.orderSource.requireIdentifier(64, "订单命令来源")
        // Held drafts are allowed only for CREATE_QUICK_ORDER; a later check also limits their
        // order source.
        require(!request.asHeldDraft || request.type == OrderMutationType.CREATE_QUICK_ORDER) {
            "只有快速订单允许保存挂单草稿"
        }
        // Each type-specific input is present exactly when the type matches, tested by comparing
        // two booleans. For example, UPDATE_REMARK without remarkInput gives true == false and
        // fails, and any other type with remarkInput gives false == true and fails.
        require((request.type == OrderMutationType.UPDATE_REMARK) == (request.remarkInput != null))
        require((request.type == OrderMutationType.CANCEL_ORDER) == (request.cancelInput != null))
        require((request.type == OrderMutationType.CANCEL_DISH) == (request.dishCancellationInput != null))
        require((request.type == OrderMutationType.MOVE_ORDER) == (request.moveTargetDeskId != null))
        request.moveTargetDeskId.requirePositiveWhenPresent("换桌目标桌台")
        require((request.type == OrderMutationType.SPLIT_ORDER) == (request.splitInput != null))
        require((request.type == OrderMutationType.COMPLETE_SETTLEMENT) == (request.completionInput != null))
        require((request.type == OrderMutationType.REVOKE_PAYMENT) == (request.revokePaymentId != null))
        require((request.type == OrderMutationType.REFUND_ORDER) == (request.refundInput != null))
        // A revoke payment id must be positive; its presence is already tied to REVOKE_PAYMENT
        // above.
        request.revokePaymentId?.let { require(it > 0L) }
        // An urge item id is allowed only on URGE_DISH and must be positive. URGE_DISH itself does
        // not require one.
        request.urgeItemId?.let { require(it > 0L && request.type == OrderMutationType.URGE_DISH) }
        // The manual refund confirmation flag may be true only on REVOKE_PAYMENT.
        require(!request.manualRefundConfirmed || request.type == OrderMutationType.REVOKE_PAYMENT)
        request.completionInput?.let {
            // The `!= false` form lets a null change amount pass and rejects only a negative one.
            require(it.enteredChangeAmount?.let { amount -> amount.signum() >= 0 } != false)
            // Only these four sources are accepted, and every source other than POS must be marked
            // automatic.
            require(it.source in setOf("POS", "SELF", "H5", "WEB"))
            require(it.automatic || it.source == "POS")
        }
        request.splitInput?.let { input ->
            requireValidSplitOrderInput(input, request.orderId)
        }
        // Damaged quantity must lie from 0 to the cancelled quantity. For example, cancelling 3
        // with 4 damaged fails.
        request.dishCancellationInput?.let {
            require(
                it.itemId > 0L && it.quantity > 0 &&
                    it.damagedQuantity in 0..it.quantity
            )
        }
        request.remarkInput?.let {
            require(it.targetId > 0L)
            // A remark aimed at the order itself must name this request's order id; other target
            // types only need a positive id.
            require(it.targetType != OrderRemarkTargetType.ORDER || it.targetId == request.orderId)
            it.text.requireText(MAX_REMARK_LENGTH, allowBlank = true, "备注命令文本")
        }
        // Together with the rule above, a held draft must be a quick order from CASHIER or WAITER.
        require(!request.asHeldDraft || request.orderSource == "CASHIER" || request.orderSource == "WAITER") {
            "挂单草稿必须由营业终端发起"
        }
        request.orderType.requireNullableText(64, "订单命令订单类型")
        request.remark.requireNullableText(MAX_REMARK_LENGTH, "订单命令备注")
        request.splitDiscardReason.requireNullableText(MAX_REMARK_LENGTH, "拆单合并废弃理由")
        request.serviceStaffName.requireNullableText(MAX_STAFF_NAME_LENGTH, "订单命令服务员工名称")
        request.memberText.requireNullableText(MAX_STAFF_NAME_LENGTH, "订单命令会员展示文本")
        // Member text belongs only to UPDATE_MEMBER, and UPDATE_MEMBER must carry it.
        require(request.memberText == null || request.type == OrderMutationType.UPDATE_MEMBER)
        require(
            request.type != OrderMutationType.UPDATE_MEMBER || request.memberText != null
        )
        require(
            request.type != OrderMutationType.UPDATE_SERVICE_STAFF ||
                request.serviceStaffId != null
        )
        // Changing dining type is limited to the two non-table order types.
        require(
            request.type != OrderMutationType.UPDATE_DINING_TYPE ||
                request.orderType in setOf("NO_TABLE_IN", "TAKE_OUT")
        )
        request.approvalContextJson.requireNullableText(
            MAX_APPROVAL_CONTEXT_LENGTH,
            "订单命令审核上下文"
        )
        // Approval id and context go together: with no id the context must be null, and with an id
        // the context must be non-blank.
        require(
            if (request.approvalOriginDetailId == null) {
                request.approvalContextJson == null
            } else {
                !request.approvalContextJson.isNullOrBlank()
            }
        ) { "订单命令审核批次与上下文不完整" }
        // A non-null order type string must map to an OrderType, or the request fails; null stays
        // null.
        val orderType = request.orderType?.let { raw ->
            requireNotNull(OrderType.fromValue(raw)) { "订单命令订单类型无效" }
        }
        when (request.type) {
            OrderMutationType.CREATE_ORDER -> {
                // A desk order needs a positive desk, type DINE_IN and no target quick-desk
                // record.
                require(request.deskId?.let { it > 0L } == true) { "有桌订单命令缺少桌台" }
                require(orderType == OrderType.DINE_IN) { "有桌订单命令订单类型无效" }
                require(request.targetDeskRecordId == null) { "有桌订单命令不能携带目标快速桌记录" }
            }
            OrderMutationType.CREATE_QUICK_ORDER -> {
                // A quick order may not bind a desk and must be NO_TABLE_IN or TAKE_OUT.
                require(request.deskId == null) { "快速订单命令不能绑定正式桌台" }
                require(
                    orderType == OrderType.NO_TABLE_IN || orderType == OrderType.TAKE_OUT
                ) { "快速订单命令订单类型无效" }
                val local = request.expectedDeskRecordId
                val target = request.targetDeskRecordId
                // When both desk record ids are given they must be equal; either one alone is
                // accepted.
                require(local == null || target == null || local == target) {
                    "快速订单命令桌台容器身份冲突"
                }
            }
            else -> Unit
        }
        // Caps goods and package lines together at 500, so for example 300 goods lines plus 201
        // package lines fails.
        require(request.items.size + request.packageItems.size <= MAX_MUTATION_LINE_COUNT) {
            "订单命令菜品批次过大"
        }
        validateGoodsItems(request, shopId)
        validatePackageItems(request, shopId)
    }

    /**
     * Checks every goods line. expectedShopId may be null, in which case only the deptId's
     * positivity is checked.
     */
    private fun validateGoodsItems(
        request: OrderMutationRequest,
        expectedShopId: Long?
    ) {
        // Non-null ids must be unique, and null ids are ignored. For example, ids [5, null, 5]
        // reduce to [5, 5], whose set has one element, so the check fails.
        require(request.items.mapNotNull { it.id }.let { it.size == it.toSet().size }) {
            "订单命令包含重复普通菜品主键"
        }
        request.items.forEachIndexed { index, item ->
            item.id.requirePositiveWhenPresent("订单命令普通菜品主键[$index]")
            item.detailId.requirePositiveWhenPresent("订单命令普通菜品批次[$index]")
            // A missing goods id is treated as 0 and so is rejected.
            require((item.goodsId ?: 0L) > 0L) { "订单命令普通菜品商品身份无效[$index]" }
            item.categoryId.requirePositiveWhenPresent("订单命令普通菜品分类[$index]")
            item.unitId.requirePositiveWhenPresent("订单命令普通菜品单位[$index]")
            item.stallId.requirePositiveWhenPresent("订单命令普通菜品档口[$index]")
            item.specId.requirePositiveWhenPresent("订单命令普通菜品规格[$index]")
            // A line that names a parent order must name this request's order.
            require(item.orderId == null || item.orderId == request.orderId) {
                "订单命令普通菜品父订单不一致[$index]"
            }
            // A line's detailId must equal the request's approval detail id, so without an
            // approval id every line's detailId must be null.
            require(item.detailId == null || item.detailId == request.approvalOriginDetailId) {
                "订单命令普通菜品父批次不一致[$index]"
            }
            requireCommandShop(item.deptId, expectedShopId, "订单命令普通菜品店铺[$index]")
            item.name.requireNullableText(MAX_ITEM_NAME_LENGTH, "订单命令普通菜品名称[$index]")
            item.code.requireNullableText(256, "订单命令普通菜品编码[$index]")
            item.ingredientItems.requireNullableText(MAX_SELECTION_TEXT_LENGTH, "订单命令普通菜品加料[$index]")
            item.practiceItems.requireNullableText(MAX_SELECTION_TEXT_LENGTH, "订单命令普通菜品做法[$index]")
            item.remark.requireNullableText(MAX_REMARK_LENGTH, "订单命令普通菜品备注[$index]")
            item.description.requireNullableText(MAX_ITEM_TEXT_LENGTH, "订单命令普通菜品描述[$index]")
            item.specName.requireNullableText(MAX_ITEM_TEXT_LENGTH, "订单命令普通菜品规格名称[$index]")
            item.categoryName.requireNullableText(MAX_ITEM_TEXT_LENGTH, "订单命令普通菜品分类名称[$index]")
            item.unitName.requireNullableText(MAX_ITEM_TEXT_LENGTH, "订单命令普通菜品单位名称[$index]")
            item.cover.requireNullableText(8192, "订单命令普通菜品图片[$index]")
            item.createBy.requireNullableText(256, "订单命令普通菜品创建人[$index]")
            item.updateBy.requireNullableText(256, "订单命令普通菜品更新人[$index]")
            item.createTime.requireNullableText(128, "订单命令普通菜品创建时间[$index]")
            item.updateTime.requireNullableText(128, "订单命令普通菜品更新时间[$index]")
            // Quantity is required, must be accepted by positiveQuantityOrNull for the line's
            // weightDishes mode, and must not exceed 1,000,000.
            val quantity = requireNotNull(item.quantity) { "订单命令普通菜品缺少数量[$index]" }
            require(
                OrderGoodsQuantity.positiveQuantityOrNull(quantity, item.weightDishes) != null &&
                    quantity <= BigDecimal.valueOf(1_000_000)
            ) { "订单命令普通菜品数量无效[$index]" }
            // The refunded count is compared in operation units with the ordered count, so a
            // refund may be 0 but never more than what was ordered.
            val ordered = OrderGoodsQuantity.operationCount(quantity, item.weightDishes)
            require(
                OrderGoodsQuantity.isValidStoredQuantity(item.refundCount, item.weightDishes) &&
                    OrderGoodsQuantity.operationCount(item.refundCount, item.weightDishes)
                        .let { refund -> refund >= 0 && refund <= ordered }
            ) { "订单命令普通菜品退菜数量无效[$index]" }
            // Only the list price is required; the other amounts may be null but never negative.
            item.price.requireNonNegative(true, "订单命令普通菜品原价[$index]")
            item.discountPrice.requireNonNegative(false, "订单命令普通菜品折扣价[$index]")
            item.vipPrice.requireNonNegative(false, "订单命令普通菜品会员价[$index]")
            item.practiceAmount.requireNonNegative(false, "订单命令普通菜品做法金额[$index]")
            item.ingredientAmount.requireNonNegative(false, "订单命令普通菜品加料金额[$index]")
            // Each `?.let { … } != false` check lets null pass and rejects only a present value
            // outside its range.
            require(item.discountRate?.let { it in 0..100 } != false) { "订单命令普通菜品折扣率无效[$index]" }
            require(item.makeTime?.let { it >= 0 } != false) { "订单命令普通菜品制作时长无效[$index]" }
            require(item.maxCount?.let { it >= 0 } != false) { "订单命令普通菜品加料上限无效[$index]" }
            require(item.minCount?.let { it > 0 } != false) { "订单命令普通菜品起售数量无效[$index]" }
            require(item.incrementCount?.let { it > 0 } != false) { "订单命令普通菜品增量无效[$index]" }
        }
    }

    /**
     * Package lines follow the same identity, parent and shop rules as goods lines, but with
     * integer quantities.
     */
    private fun validatePackageItems(
        request: OrderMutationRequest,
        expectedShopId: Long?
    ) {
        // As with goods lines, null ids are skipped and non-null ids must be distinct.
        require(request.packageItems.mapNotNull { it.id }.let { it.size == it.toSet().size }) {
            "订单命令包含重复套餐主键"
        }
        request.packageItems.forEachIndexed { index, item ->
            item.id.requirePositiveWhenPresent("订单命令套餐主键[$index]")
            item.detailId.requirePositiveWhenPresent("订单命令套餐批次[$index]")
            require((item.packageId ?: 0L) > 0L) { "订单命令套餐身份无效[$index]" }
            require(item.orderId == null || item.orderId == request.orderId) {
                "订单命令套餐父订单不一致[$index]"
            }
            require(item.detailId == null || item.detailId == request.approvalOriginDetailId) {
                "订单命令套餐父批次不一致[$index]"
            }
            requireCommandShop(item.deptId, expectedShopId, "订单命令套餐店铺[$index]")
            item.name.requireNullableText(MAX_ITEM_NAME_LENGTH, "订单命令套餐名称[$index]")
            item.code.requireNullableText(256, "订单命令套餐编码[$index]")
            item.remark.requireNullableText(MAX_REMARK_LENGTH, "订单命令套餐备注[$index]")
            item.categoryName.requireNullableText(MAX_ITEM_TEXT_LENGTH, "订单命令套餐分类名称[$index]")
            item.cover.requireNullableText(8192, "订单命令套餐图片[$index]")
            item.items.requireNullableText(MAX_PACKAGE_COMPONENTS_LENGTH, "订单命令套餐组成[$index]")
            item.createBy.requireNullableText(256, "订单命令套餐创建人[$index]")
            item.updateBy.requireNullableText(256, "订单命令套餐更新人[$index]")
            item.createTime.requireNullableText(128, "订单命令套餐创建时间[$index]")
            item.updateTime.requireNullableText(128, "订单命令套餐更新时间[$index]")
            val quantity = requireNotNull(item.quantity) { "订单命令套餐缺少数量[$index]" }
            // Quantity must be from 1 to 1,000,000.
            require(quantity in 1..MAX_LINE_QUANTITY) {
                "订单命令套餐数量无效[$index]"
            }
            // Unlike goods lines, a package refund count is required. It must lie from 0 to the
            // quantity, so for example quantity 2 with 3 refunded fails.
            val refunded = requireNotNull(item.refundCount) { "订单命令套餐缺少退菜数量[$index]" }
            require(refunded in 0..quantity) { "订单命令套餐退菜数量无效[$index]" }
            item.price.requireNonNegative(true, "订单命令套餐价格[$index]")
        }
    }

    /**
     * The line's shop must be present and positive, and must equal the expected shop whenever one
     * is given.
     */
    private fun requireCommandShop(
        actual: Long?,
        expected: Long?,
        label: String
    ) {
        require(actual != null && actual > 0L) { "$label 无效" }
        require(expected == null || actual == expected) { "$label 不匹配" }
    }

    /**
     * Null passes; a present value must be above 0, so 0 and negative ids are rejected.
     */
    private fun Long?.requirePositiveWhenPresent(label: String) {
        this?.let { require(it > 0L) { "$label 无效" } }
    }

    /**
     * When required is true a null value fails with the "missing" message; any present value must
     * be at least zero.
     */
    private fun BigDecimal?.requireNonNegative(required: Boolean, label: String) {
        require(!required || this != null) { "$label 缺失" }
        this?.let { require(it >= BigDecimal.ZERO) { "$label 无效" } }
    }

    private fun String.requireSn(label: String) = requireIdentifier(256, label)

    /**
     * Identifiers must be non-blank, have no leading or trailing whitespace (" A1" fails the trim
     * comparison), stay within the limit, and contain no ISO control character at all, tab and
     * newline included.
     */
    private fun String.requireIdentifier(limit: Int, label: String) {
        require(isNotBlank() && this == trim() && length <= limit) { "$label 无效" }
        require(all { !it.isISOControl() }) { "$label 包含控制字符" }
    }

    private fun String?.requireNullableIdentifier(limit: Int, label: String) {
        this?.requireIdentifier(limit, label)
    }

    private fun String?.requireNullableText(limit: Int, label: String) {
        this?.requireText(limit, allowBlank = true, label = label)
    }

    /**
     * Text may contain newline, carriage return and tab, unlike identifiers. allowBlank decides
     * whether an empty or whitespace-only value passes.
     */
    private fun String.requireText(
        limit: Int,
        allowBlank: Boolean,
        label: String
    ) {
        require(length <= limit && (allowBlank || isNotBlank())) { "$label 无效" }
        require(all { !it.isCompatibilityInvalid() }) { "$label 包含非法控制字符" }
    }

    /**
     * isISOControl covers U+0000–U+001F and U+007F–U+009F; the three common whitespace controls
     * are excluded from that set here.
     */
    private fun Char.isCompatibilityInvalid(): Boolean =
        isISOControl() && this != '\n' && this != '\r' && this != '\t'

    /**
     * Key order here fixes the encoded string, and so the fingerprint. Moving, adding or renaming
     * a key changes the fingerprint of every request without carriesNewItems, and validate would
     * then reject envelopes hashed under the old order.
     */
    private fun encodeRequest(request: OrderMutationRequest): JSONObject = JSONObject(true)
        .fluentPut("type", request.type.name)
        .fluentPut("orderId", request.orderId)
        .fluentPut("baseOrderRevision", request.baseOrderRevision)
        .fluentPut("deskId", request.deskId)
        .fluentPut("expectedDeskRecordId", request.expectedDeskRecordId)
        .fluentPut("tableName", request.tableName)
        // 菜品快照经 JSON 字符串往返编码为 JSON 数组。
        .fluentPut("items", JSON.parseArray(JSON.toJSONString(request.items)))
        .fluentPut("packageItems", JSON.parseArray(JSON.toJSONString(request.packageItems)))
        .fluentPut("orderSource", request.orderSource)
        .fluentPut("orderType", request.orderType)
        .fluentPut("remark", request.remark)
        .fluentPut("splitDiscardReason", request.splitDiscardReason)
        .fluentPut("serviceStaffId", request.serviceStaffId)
        .fluentPut("serviceStaffName", request.serviceStaffName)
        .fluentPut("processOperatorId", request.processOperatorId)
        .fluentPut("processOperatorName", request.processOperatorName)
        .fluentPut("bindDeskRecordOrderId", request.bindDeskRecordOrderId)
        .fluentPut("vipMemId", request.vipMemId)
        .also { root ->
            request.memberText?.let { root["memberText"] = it }
            // Keys added inside these also blocks are written only when their value is non-null,
            // so absent inputs leave no key.
            request.moveTargetDeskId?.let { root["moveTargetDeskId"] = it }
            // Each split entry keeps the order of the input list; the lists are not sorted, so a
            // different order gives a different fingerprint.
            request.splitInput?.let { input ->
                root["splitInput"] = input.map { split ->
                    JSONObject(true)
                        .fluentPut("orderId", split.orderId)
                        .fluentPut("baseRevision", split.baseRevision)
                        .fluentPut("goodsItemIds", split.goodsItemIds)
                        .fluentPut("packageItemIds", split.packageItemIds)
                        .fluentPut("retainPrimaryOrder", split.retainPrimaryOrder)
                }
            }
            request.dishCancellationInput?.let { dishCancellation ->
                root["dishCancellationInput"] = JSONObject(true)
                    .fluentPut("itemId", dishCancellation.itemId)
                    .fluentPut("packageItem", dishCancellation.packageItem)
                    .fluentPut("quantity", dishCancellation.quantity)
                    .fluentPut("returnInventory", dishCancellation.returnInventory)
                    .fluentPut("damagedQuantity", dishCancellation.damagedQuantity)
            }
            request.cancelInput?.let { cancellation ->
                root["cancelInput"] = JSONObject(true)
                    .fluentPut("returnInventory", cancellation.returnInventory)
                    .fluentPut("printGuestTicket", cancellation.printGuestTicket)
                    .fluentPut("printKitchenTicket", cancellation.printKitchenTicket)
            }
        }
        .fluentPut("dinerCount", request.dinerCount)
        .fluentPut("applySettlementSummary", request.applySettlementSummary)
        .fluentPut("asHeldDraft", request.asHeldDraft)
        .also { root ->
            request.remarkInput?.let { input ->
                root["remarkInput"] = JSONObject(true)
                    .fluentPut("targetType", input.targetType.name)
                    .fluentPut("targetId", input.targetId)
                    .fluentPut("text", input.text)
            }
        }
        .fluentPut("targetDeskRecordId", request.targetDeskRecordId)
        .fluentPut("approvalOriginDetailId", request.approvalOriginDetailId)
        .fluentPut("approvalContextJson", request.approvalContextJson)
        .fluentPut("settlementInput", request.settlementInput?.let(::encodeSettlementInput))
        .also { root ->
            request.revokePaymentId?.let { root["revokePaymentId"] = it }
            request.urgeItemId?.let { root["urgeItemId"] = it }
            // The flag is written only when true; decode reads a missing key as false, so the
            // value survives a round trip.
            if (request.manualRefundConfirmed) root["manualRefundConfirmed"] = true
            // Refund print flags use the keys printGuest and printKitchen, unlike the cancelInput
            // keys, and decodeRequest reads the same short names.
            request.refundInput?.let { input ->
                root["refundInput"] = JSONObject(true)
                    .fluentPut("returnInventory", input.returnInventory)
                    .fluentPut("printGuest", input.printGuestTicket)
                    .fluentPut("printKitchen", input.printKitchenTicket)
            }
            // The change amount is written with toPlainString, so it never uses exponent notation;
            // decode reads it back with getBigDecimal.
            request.completionInput?.let { input ->
                root["completionInput"] = JSONObject(true)
                    .fluentPut("requireTableClear", input.requireTableClear)
                    .fluentPut("change", input.enteredChangeAmount?.toPlainString())
                    .fluentPut("source", input.source)
                    .fluentPut("automatic", input.automatic)
            }
        }
        .fluentPut(
            "paymentCommitInput",
            request.paymentCommitInput?.let(::encodePaymentCommitInput)
        )

    /**
     * Converts the JSON without checking ranges; decode calls validate afterwards. getLongValue
     * and getIntValue turn a missing key into 0, while getLong returns null.
     */
    private fun decodeRequest(value: JSONObject): OrderMutationRequest = OrderMutationRequest(
        type = OrderMutationType.valueOf(value.getString("type")),
        orderId = value.getLongValue("orderId"),
        baseOrderRevision = value.getIntValue("baseOrderRevision"),
        deskId = value.getLong("deskId"),
        expectedDeskRecordId = value.getLong("expectedDeskRecordId"),
        tableName = value.getString("tableName") ?: "",
        items = OrderItemSnapshotJsonCodec.requireObjectArray(value.getJSONArray("items"), "订单命令普通菜品")
            .map { OrderItemSnapshotJsonCodec.decodeGoodsItem(it) },
        packageItems = OrderItemSnapshotJsonCodec.requireObjectArray(value.getJSONArray("packageItems"), "订单命令套餐")
            .map { OrderItemSnapshotJsonCodec.decodePackageItem(it) },
        orderSource = value.getString("orderSource").orEmpty(),
        orderType = value.getString("orderType"),
        remark = value.getString("remark"),
        splitDiscardReason = value.getString("splitDiscardReason"),
        serviceStaffId = value.getLong("serviceStaffId"),
        serviceStaffName = value.getString("serviceStaffName"),
        processOperatorId = value.decodeProcessOperatorId(),
        processOperatorName = when (val raw = value["processOperatorName"]) {
            null -> null
            is String -> raw
            else -> throw IllegalArgumentException("订单命令流程操作人姓名必须为文本")
        },
        bindDeskRecordOrderId = value.getBooleanValue("bindDeskRecordOrderId"),
        vipMemId = value.getLong("vipMemId"),
        memberText = value.getString("memberText"),
        moveTargetDeskId = value.getLong("moveTargetDeskId"),
        splitInput = value.getJSONArray("splitInput")?.let { array ->
            List(array.size) { index ->
                val input = array.getJSONObject(index)
                // Ids are parsed from each element's string form, so a non-numeric element throws
                // NumberFormatException.
                SplitOrderMutationInput(
                    orderId = input.getLong("orderId"),
                    baseRevision = input.getInteger("baseRevision"),
                    goodsItemIds = input.getJSONArray("goodsItemIds").map { it.toString().toLong() },
                    packageItemIds = input.getJSONArray("packageItemIds").map { it.toString().toLong() },
                    retainPrimaryOrder = input.getBooleanValue("retainPrimaryOrder")
                )
            }
        },
        dishCancellationInput = value.getJSONObject("dishCancellationInput")?.let {
            // Booleans are read with an `as? Boolean` cast, so a string "true" or a number is
            // rejected, and every field is required.
            DishCancellationInput(
                itemId = it.getLong("itemId") ?: throw IllegalArgumentException("Required value was null."),
                packageItem = it["packageItem"] as? Boolean ?: throw IllegalArgumentException("Required value was null."),
                quantity = it.getInteger("quantity") ?: throw IllegalArgumentException("Required value was null."),
                returnInventory = it["returnInventory"] as? Boolean ?: throw IllegalArgumentException("Required value was null."),
                damagedQuantity = it.getInteger("damagedQuantity") ?: throw IllegalArgumentException("Required value was null.")
            )
        },
        cancelInput = value.getJSONObject("cancelInput")?.let {
            // As with dish cancellation, all three flags must be real JSON booleans.
            OrderCancellationInput(
                returnInventory = it["returnInventory"] as? Boolean
                    ?: throw IllegalArgumentException("Required value was null."),
                printGuestTicket = it["printGuestTicket"] as? Boolean
                    ?: throw IllegalArgumentException("Required value was null."),
                printKitchenTicket = it["printKitchenTicket"] as? Boolean
                    ?: throw IllegalArgumentException("Required value was null.")
            )
        },
        dinerCount = value.getIntValue("dinerCount"),
        applySettlementSummary = value.getBooleanValue("applySettlementSummary"),
        asHeldDraft = value.getBooleanValue("asHeldDraft"),
        remarkInput = value.getJSONObject("remarkInput")?.let {
            // An unknown target type name makes valueOf throw; a missing id becomes 0 and is
            // rejected by the targetId check.
            OrderRemarkInput(
                targetType = OrderRemarkTargetType.valueOf(it.getString("targetType")),
                targetId = it.getLongValue("targetId"),
                text = it.getString("text") ?: throw IllegalArgumentException("Required value was null.")
            )
        },
        targetDeskRecordId = value.getLong("targetDeskRecordId"),
        approvalOriginDetailId = value.getLong("approvalOriginDetailId"),
        approvalContextJson = value.getString("approvalContextJson"),
        settlementInput = value.getJSONObject("settlementInput")?.decodeSettlementInput(),
        revokePaymentId = value.getLong("revokePaymentId"),
        urgeItemId = value.getLong("urgeItemId"),
        manualRefundConfirmed = value.getBooleanValue("manualRefundConfirmed"),
        refundInput = value.getJSONObject("refundInput")?.let {
            // Missing refund flags are read as false rather than rejected.
            OrderRefundInput(
                returnInventory = it.getBooleanValue("returnInventory"),
                printGuestTicket = it.getBooleanValue("printGuest"),
                printKitchenTicket = it.getBooleanValue("printKitchen")
            )
        },
        completionInput = value.getJSONObject("completionInput")?.let {
            // A missing source becomes null, which then fails the allowed-source check in
            // validateRequestPayload.
            OrderSettlementCompletionInput(
                requireTableClear = it.getBooleanValue("requireTableClear"),
                enteredChangeAmount = it.getBigDecimal("change"),
                source = it.getString("source"),
                automatic = it.getBooleanValue("automatic")
            )
        },
        paymentCommitInput = value.getJSONObject("paymentCommitInput")?.decodePaymentCommitInput()
    )

    /**
     * The id must be a JSON number. longValueExact then rejects fractions and out-of-range values:
     * 12.5 and 1e20 both become IllegalArgumentException, while a string such as "12" fails the
     * Number check.
     */
    private fun JSONObject.decodeProcessOperatorId(): Long? {
        val raw = this["processOperatorId"] ?: return null
        require(raw is Number) { "订单命令流程操作人编号必须为整数" }
        return try {
            BigDecimal(raw.toString()).longValueExact()
        } catch (cause: Throwable) {
            throw IllegalArgumentException("订单命令流程操作人编号超出有效整数范围", cause)
        }
    }

    /**
     * Enum-typed fields are written differently: amountMode and factOrigin by name, and
     * currencyCalculation, payStatus and source by their value. The matching decode must read each
     * one the same way.
     */
    private fun encodePaymentCommitInput(input: OrderPaymentCommitInput): JSONObject =
        JSONObject(true)
            .fluentPut("commandId", input.commandId)
            .fluentPut("sessionId", input.sessionId)
            .fluentPut(
                "paymentRequest",
                JSONObject(true)
                    .fluentPut("orderRevision", input.paymentRequest.frozenOrder.orderRevision)
                    .fluentPut(
                        "canonicalRemainingAmount",
                        input.paymentRequest.frozenOrder.canonicalRemainingAmount
                    )
                    .fluentPut("requestedAmount", input.paymentRequest.requestedAmount)
                    .fluentPut("amountMode", input.paymentRequest.amountMode.name)
                    .fluentPut("currencyScale", input.paymentRequest.currencyScale)
                    .fluentPut("currencyCalculation", input.paymentRequest.currencyCalculation.value)
                    .fluentPut("requestedMinorUnit", input.paymentRequest.requestedMinorUnit)
                    .fluentPut("remainingMinorUnit", input.paymentRequest.remainingMinorUnit)
            )
            .fluentPut("factOrigin", input.factOrigin.name)
            .fluentPut(
                "creationRiskBinding",
                input.creationRiskBinding?.let {
                    JSONObject(true)
                        .fluentPut("clientRequestId", it.clientRequestId)
                        .fluentPut("requestFingerprint", it.requestFingerprint)
                }
            )
            .fluentPut("finalizeSettlement", input.finalizeSettlement)
            .fluentPut("requireTableClear", input.requireTableClear)
            .fluentPut(
                "payment",
                JSONObject(true)
                    .fluentPut("deskId", input.payment.deskId)
                    .fluentPut("orderId", input.payment.orderId)
                    .fluentPut("paymentId", input.payment.paymentId)
                    .fluentPut("paymentNo", input.payment.paymentNo)
                    .fluentPut("transactionRecordId", input.payment.transactionRecordId)
                    .fluentPut("transactionId", input.payment.transactionId)
                    .fluentPut("paymentMethodId", input.payment.paymentMethodId)
                    .fluentPut("channelId", input.payment.channelId)
                    .fluentPut("label", input.payment.label)
                    .fluentPut("channelTypeCode", input.payment.channelTypeCode)
                    .fluentPut("channelType", input.payment.channelType)
                    .fluentPut("transactionChannelCode", input.payment.transactionChannelCode)
                    .fluentPut("scanPayment", input.payment.scanPayment)
                    .fluentPut("createBy", input.payment.createBy)
                    .fluentPut("vipMemId", input.payment.vipMemId)
                    .fluentPut("amount", input.payment.amount)
                    .fluentPut("changeAmount", input.payment.changeAmount)
                    .fluentPut("payStatus", input.payment.payStatus.value)
                    .fluentPut("qrCode", input.payment.qrCode)
                    .fluentPut("source", input.payment.source.value)
                    .fluentPut("confirmedBy", input.payment.confirmedBy)
                    .fluentPut(
                        "isAccountingPayment",
                        input.payment.isAccountingPayment
                    )
                    .fluentPut("createdAt", input.payment.createdAt)
            )

    /**
     * The paymentRequest and payment objects are required; validate performs the remaining checks
     * after decoding.
     */
    private fun JSONObject.decodePaymentCommitInput(): OrderPaymentCommitInput {
        val snapshot = requireNotNull(getJSONObject("paymentRequest")) {
            "支付提交命令缺少冻结支付请求"
        }
        val fact = requireNotNull(getJSONObject("payment")) {
            "支付提交命令缺少支付事实"
        }
        // 缺少冻结货币规则时直接失败，不当作 0 处理。
        require(
            snapshot.containsKey("currencyScale") &&
                snapshot.containsKey("currencyCalculation") &&
                snapshot.containsKey("requestedMinorUnit") &&
                snapshot.containsKey("remainingMinorUnit")
        ) { "支付提交命令缺少冻结货币规则" }
        // Missing text fields become "", so the identifier checks in requirePaymentCommitInput
        // reject them.
        return OrderPaymentCommitInput(
            commandId = getString("commandId").orEmpty(),
            sessionId = getString("sessionId").orEmpty(),
            paymentRequest = OrderPaymentSessionRequest(
                frozenOrder = OrderPaymentMutationSnapshot(
                    orderRevision = snapshot.getIntValue("orderRevision"),
                    canonicalRemainingAmount =
                        snapshot.getString("canonicalRemainingAmount").orEmpty()
                ),
                requestedAmount = snapshot.getString("requestedAmount").orEmpty(),
                amountMode = OrderPaymentRequestAmountMode.valueOf(
                    snapshot.getString("amountMode")
                ),
                currencyScale = snapshot.getIntValue("currencyScale"),
                currencyCalculation = ShopCurrencyCalculation.valueOf(
                    snapshot.getString("currencyCalculation")
                ),
                requestedMinorUnit = snapshot.getLongValue("requestedMinorUnit"),
                remainingMinorUnit = snapshot.getLongValue("remainingMinorUnit")
            ),
            factOrigin = OrderPaymentCommitFactOrigin.valueOf(getString("factOrigin")),
            creationRiskBinding = getJSONObject("creationRiskBinding")?.let {
                OrderPaymentCreationRiskBinding(
                    clientRequestId = it.getString("clientRequestId").orEmpty(),
                    requestFingerprint = it.getString("requestFingerprint").orEmpty()
                )
            },
            payment = PendingOrderPayment(
                deskId = fact.getLong("deskId"),
                orderId = fact.getLongValue("orderId"),
                paymentId = fact.getLongValue("paymentId"),
                paymentNo = fact.getString("paymentNo"),
                transactionRecordId = fact.getLongValue("transactionRecordId"),
                transactionId = fact.getString("transactionId").orEmpty(),
                paymentMethodId = fact.getLongValue("paymentMethodId"),
                channelId = fact.getLong("channelId"),
                label = fact.getString("label").orEmpty(),
                channelTypeCode = fact.getString("channelTypeCode").orEmpty(),
                channelType = fact.getString("channelType").orEmpty(),
                transactionChannelCode = fact.getString("transactionChannelCode"),
                scanPayment = fact.getBooleanValue("scanPayment"),
                createBy = fact.getString("createBy"),
                vipMemId = fact.getLong("vipMemId"),
                amount = fact.getBigDecimal("amount") ?: throw IllegalArgumentException("Required value was null."),
                changeAmount = fact.getBigDecimal("changeAmount") ?: BigDecimal.ZERO,
                payStatus = PayStatus.fromValue(fact.getString("payStatus"))
                    ?: throw IllegalArgumentException("支付提交命令支付状态无效"),
                qrCode = fact.getString("qrCode"),
                source = PaymentRequestSource.entries.firstOrNull {
                    // Source is matched against each entry's value text; no match throws.
                    it.value == fact.getString("source")
                } ?: throw IllegalArgumentException("支付提交命令来源无效"),
                confirmedBy = fact.getString("confirmedBy").orEmpty(),
                isAccountingPayment = fact.getBooleanValue("isAccountingPayment"),
                createdAt = fact.getString("createdAt").orEmpty()
            ),
            finalizeSettlement = getBooleanValue("finalizeSettlement"),
            requireTableClear = getBooleanValue("requireTableClear")
        )
    }

    /**
     * Called from validate for PAYMENT_COMMIT with the envelope's command id and the request's
     * order id and base revision.
     */
    private fun requirePaymentCommitInput(
        input: OrderPaymentCommitInput,
        envelopeCommandId: String,
        requestOrderId: Long,
        baseOrderRevision: Int
    ) {
        // The embedded command id must equal the envelope's, which ties the payment fact to this
        // command.
        require(input.commandId == envelopeCommandId) { "支付提交命令 ID 与信封不一致" }
        require(COMMAND_ID_PATTERN.matches(input.commandId)) {
            "订单命令 commandId 不是规范 UUID"
        }
        input.sessionId.requireIdentifier(MAX_PAYMENT_IDENTIFIER_LENGTH, "支付提交会话")
        require(input.payment.orderId == requestOrderId) { "支付提交命令订单身份不一致" }
        // The revision frozen with the payment session must equal the request's base revision.
        require(input.paymentRequest.frozenOrder.orderRevision == baseOrderRevision) {
            "支付提交命令基线版本与租约冻结版本不一致"
        }
        // Amounts are held as text and are checked here only as identifiers of at most 64
        // characters, not parsed as numbers.
        input.paymentRequest.frozenOrder.canonicalRemainingAmount.requireIdentifier(
            MAX_PAYMENT_AMOUNT_TEXT_LENGTH,
            "支付提交冻结应付金额"
        )
        input.paymentRequest.requestedAmount.requireIdentifier(
            MAX_PAYMENT_AMOUNT_TEXT_LENGTH,
            "支付提交请求金额"
        )
        // The risk binding is optional; when present it needs a client request id and a lowercase
        // 64-hex fingerprint.
        input.creationRiskBinding?.let { binding ->
            binding.clientRequestId.requireIdentifier(
                MAX_PAYMENT_IDENTIFIER_LENGTH,
                "支付提交创建请求"
            )
            require(binding.requestFingerprint.matches(SHA256_PATTERN)) {
                "支付提交创建请求摘要无效"
            }
        }
        val payment = input.payment
        payment.deskId.requirePositiveWhenPresent("支付提交桌台")
        payment.channelId.requirePositiveWhenPresent("支付提交渠道")
        payment.vipMemId.requirePositiveWhenPresent("支付提交会员")
        payment.paymentNo.requireNullableIdentifier(
            MAX_PAYMENT_IDENTIFIER_LENGTH,
            "支付提交支付单号"
        )
        payment.transactionId.requireIdentifier(
            MAX_PAYMENT_IDENTIFIER_LENGTH,
            "支付提交交易流水"
        )
        // confirmedBy must be non-blank and at most 128 characters, and must then also pass the
        // identifier rules.
        require(
            payment.confirmedBy.isNotBlank() &&
                payment.confirmedBy.length <= MAX_PAYMENT_CONFIRMED_BY_LENGTH
        ) { "支付提交命令确认操作人无效" }
        payment.confirmedBy.requireIdentifier(
            MAX_PAYMENT_CONFIRMED_BY_LENGTH,
            "支付提交确认操作人"
        )
        // Limits every channel field to 128 characters; a null transactionChannelCode counts as
        // length 0.
        require(
            payment.label.length <= MAX_PAYMENT_CHANNEL_FIELD_LENGTH &&
                payment.channelTypeCode.length <= MAX_PAYMENT_CHANNEL_FIELD_LENGTH &&
                payment.channelType.length <= MAX_PAYMENT_CHANNEL_FIELD_LENGTH &&
                payment.transactionChannelCode.orEmpty().length <= MAX_PAYMENT_CHANNEL_FIELD_LENGTH
        ) { "支付提交命令冻结支付渠道属性过长" }
        // The label may be blank and may contain tab or newline; the channel type fields that
        // follow must be identifiers.
        payment.label.requireText(
            MAX_PAYMENT_CHANNEL_FIELD_LENGTH,
            allowBlank = true,
            "支付提交渠道名称"
        )
        payment.channelTypeCode.requireIdentifier(
            MAX_PAYMENT_CHANNEL_FIELD_LENGTH,
            "支付提交渠道类型编码"
        )
        payment.channelType.requireIdentifier(
            MAX_PAYMENT_CHANNEL_FIELD_LENGTH,
            "支付提交渠道类型"
        )
        payment.transactionChannelCode.requireNullableIdentifier(
            MAX_PAYMENT_CHANNEL_FIELD_LENGTH,
            "支付提交交易渠道编码"
        )
        // A QR code may be absent; when present it may run to 32,768 characters.
        payment.qrCode.requireNullableText(8 * 4096, "支付提交二维码")
        payment.createdAt.requireIdentifier(128, "支付提交确认时间")
    }

    /**
     * Checks the input, then writes it so that equal inputs produce equal JSON regardless of list
     * or map order.
     */
    private fun encodeSettlementInput(input: OrderSettlementMutationInput): JSONObject {
        requireSettlementInput(input)
        return JSONObject(true)
            .fluentPut(
                "discount",
                JSONObject(true)
                    .fluentPut("type", input.discount.type.name)
                    .fluentPut("value", input.discount.value)
                    .fluentPut("label", input.discount.label)
                    .fluentPut("reason", input.discount.reason)
            )
            .fluentPut("dinerCount", input.dinerCount)
            .fluentPut(
                "receivedPayments",
                input.receivedPayments
                    .sortedWith(
                        compareBy<OrderSettlementPaymentLine> {
                            // Payment lines are sorted by paymentId, then label, then amount.
                            // Example: lines with ids 9 and 4 are written as 4 then 9 whatever
                            // their input order.
                            it.paymentId
                        }.thenBy { it.label }.thenBy { it.amount }
                    )
                    .map { line ->
                        JSONObject(true)
                            .fluentPut("paymentId", line.paymentId)
                            .fluentPut("label", line.label)
                            .fluentPut("amount", line.amount)
                            .fluentPut("actionText", line.actionText)
                    }
            )
            .fluentPut("selectedEraseConfigId", input.selectedEraseConfigId)
            .fluentPut(
                "manualAdditionalFeeAmounts",
                JSONObject(true).apply {
                    // Fee keys are sorted as Long values before being written as strings, so {12:
                    // a, 3: b} comes out as "3" then "12" in numeric order.
                    input.manualAdditionalFeeAmounts.toSortedMap().forEach { (id, amount) ->
                        put(id.toString(), amount)
                    }
                }
            )
    }

    /**
     * A missing discount value becomes zero, and payment lines that are not objects are parsed
     * from their string form.
     */
    private fun JSONObject.decodeSettlementInput(): OrderSettlementMutationInput {
        val discount = requireNotNull(getJSONObject("discount")) {
            "结算命令缺少折扣输入"
        }
        val input = OrderSettlementMutationInput(
            discount = OrderSettlementDiscount(
                type = OrderSettlementDiscountType.valueOf(discount.getString("type")),
                value = discount.getBigDecimal("value") ?: BigDecimal.ZERO,
                label = discount.getString("label"),
                reason = discount.getString("reason")
            ),
            dinerCount = getIntValue("dinerCount"),
            receivedPayments = getJSONArray("receivedPayments")?.map { element ->
                val line = element as? JSONObject ?: JSON.parseObject(element.toString())
                OrderSettlementPaymentLine(
                    paymentId = line.getLong("paymentId"),
                    label = line.getString("label").orEmpty(),
                    amount = line.getBigDecimal("amount") ?: throw IllegalArgumentException("Required value was null."),
                    actionText = line.getString("actionText")
                )
            }.orEmpty(),
            selectedEraseConfigId = getLong("selectedEraseConfigId"),
            manualAdditionalFeeAmounts = getJSONObject("manualAdditionalFeeAmounts")
                ?.entries
                ?.associate { (id, amount) ->
                    val key = id.toLongOrNull()?.takeIf { it > 0L }
                        ?: throw IllegalArgumentException("结算命令附加费 ID 无效")
                    val value = (amount as? Number)?.toString()?.toBigDecimalOrNull()
                        ?: throw IllegalArgumentException("结算命令附加费金额无效")
                    key to value
                }
                .orEmpty()
        )
        // Decoded input is checked by the same rules encodeSettlementInput applies before writing.
        requireSettlementInput(input)
        return input
    }

    /**
     * Diner count may be 0 here, and each received payment needs a positive id and a non-negative
     * amount.
     */
    private fun requireSettlementInput(input: OrderSettlementMutationInput) {
        require(input.dinerCount >= 0) { "结算命令就餐人数无效" }
        require(input.discount.value >= BigDecimal.ZERO) { "结算命令折扣值无效" }
        input.receivedPayments.forEach { payment ->
            require(
                payment.paymentId?.let { it > 0L } == true &&
                    payment.amount >= BigDecimal.ZERO
            ) { "结算命令已收款快照无效" }
        }
        // Every payment id is already known to be non-null, so mapNotNull drops nothing and this
        // compares distinct ids with line count. For example, ids [7, 7] give 1 versus 2 and fail.
        require(
            input.receivedPayments.mapNotNull { it.paymentId }.distinct().size ==
                input.receivedPayments.size
        ) { "结算命令包含重复支付行" }
        // No erase configuration (null) passes; a given configuration id must be 0 or more.
        require(input.selectedEraseConfigId?.let { it >= 0L } != false) { "结算命令抹零配置无效" }
        input.manualAdditionalFeeAmounts.forEach { (id, amount) ->
            require(id > 0L && amount >= BigDecimal.ZERO) { "结算命令手动附加费无效" }
        }
    }

    /**
     * Hashes the UTF-8 bytes and returns 64 lowercase hex characters, the form SHA256_PATTERN
     * expects.
     */
    private fun String.sha256(): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(toByteArray(Charsets.UTF_8))
        // Masking with 0xFF turns a signed byte into 0–255, so for example -1 prints as "ff"
        // rather than a negative number.
        return digest.joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }
    }

    /**
     * Re-parses the encoded request and returns LanSha256Integrity.canonicalJson of it; this
     * output, not the encoded string, is what carriesNewItems fingerprints hash.
     */
    private fun String.canonicalOrderMutationRequest(): String {
        return LanSha256Integrity.canonicalJson(
            com.alibaba.fastjson.JSON.parseObject(this)
        )
    }

    /**
     * The character count is checked first, before any byte array is allocated, and then the UTF-8
     * byte count is checked.
     */
    private fun requireEncodedSize(encoded: String, label: String) {
        require(encoded.length <= MAX_ENCODED_PAYLOAD_CHARS) { "$label 字符数超过上限" }
        val bytes = encoded.toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_ENCODED_PAYLOAD_BYTES) { "$label 字节数超过上限" }
    }
}
