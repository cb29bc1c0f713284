/*
 * Keeps a shop's dining queue in the Room database: tickets live in the dining queue DAO, while
 * flags, number counters, call times, recall debts, turn counts and request receipts live as
 * key-value rows under "dining_queue:<shopId>:<field>". Reads go through read, which runs on the
 * IO dispatcher inside a shop-scoped business read. Mutations go through write, which wraps them
 * in MasterBusinessHandoff and an authority-checked write transaction. Each call builds a fresh
 * Scope that records every ticket, counter and value it changes, and those changes are published
 * through DiningQueueReplication before the transaction block returns. execute is the idempotent
 * command entry: it replays a stored receipt for a repeated request id, or else runs the action
 * and stores a new receipt.
 */
package com.selvero.xyxpos.core.diningqueue

import java.util.TimeZone
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.order.DeskOpeningCommands
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.pickup.CdsScreenAssignments
import com.selvero.xyxpos.core.pickup.CdsScreenPurpose
import com.selvero.xyxpos.core.pickup.PickupJson
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.hjq.toast.Toaster
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Resolves the queue's time zone, falling back to the device default when none is set.
internal fun queueZone(zone: String?): TimeZone {
    // Blank strings count as unset, so both "" and "  " give the device default.
    val id = zone?.takeIf { it.isNotBlank() }
    return if (id != null) TimeZone.getTimeZone(id) ?: TimeZone.getDefault() else TimeZone.getDefault()
}

object DiningQueueRepository {

    /**
     * Builds the same key that Scope.key("reset_slot") produces, so code holding only a shop id
     * can address the stored slot.
     */
    internal fun resetSlotKey(shopId: Long) = "dining_queue:$shopId:reset_slot"

    /**
     * Holds one shop's queue state for the length of a single read or write, and collects
     * everything changed so that publish can replicate it afterwards.
     */
    class Scope(val db: CoreRoomDatabase, val shopId: Long) {
        val dao = db.diningQueueDao()
        private val kv = db.coreKeyValueDao()
        /**
         * Tickets inserted or updated in this scope, in order. A ticket changed twice appears
         * twice, and publish sends the list only in its final change.
         */
        val changedTickets = mutableListOf<DiningQueueTicket>()
        /**
         * When true, publish reads the current counter rows from the DAO at publish time instead
         * of keeping copies.
         */
        var countersChanged = false
        private val changedValues = mutableListOf<CoreKeyValueEntity>()
        /**
         * Ticket ids removed by clearAndReset; publish splits them into chunks of
         * HISTORY_BATCH_SIZE.
         */
        private val deletedTicketIds = mutableListOf<String>()
        /**
         * Receipts rewritten as purged by retireReceipts; publish spreads them over the same
         * chunks as the deletions.
         */
        private val retiredReceipts = mutableListOf<CoreKeyValueEntity>()
        /**
         * Set by applyScheduledReset; write returns it alongside the result so a toast can be
         * shown after the transaction.
         */
        var scheduledResetApplied = false

        /**
         * Every row for a shop shares one prefix, e.g. shop 7 with field "accepting" gives
         * "dining_queue:7:accepting".
         */
        private fun key(field: String) = "dining_queue:$shopId:$field"

        fun value(field: String) = kv.getByKey(key(field))?.value

        /**
         * Looks up "<field>:<id>" for each id in batches of 500 keys and maps the text after the
         * last colon back to the stored value as a Long. Ids without a row are absent from the
         * map. For example, field "called_at" and id "abc" read "dining_queue:7:called_at:abc",
         * and a stored "1700" yields "abc" to 1700.
         */
        fun longValues(field: String, ids: List<String>) = ids.asSequence()
            .map { key("$field:$it") }
            .chunked(500)
            .flatMap { kv.getByKeys(it).asSequence() }
            .associate { it.key.substringAfterLast(':') to it.value.toLong() }

        /**
         * Only the exact text "true" counts; a missing row or any other text is false.
         */
        fun flag(field: String) = value(field) == "true"

        fun savedScreens(): List<PickupScreenConfig> = value("screens")
            ?.let(PickupJson::screens)
            .orEmpty()

        fun nextIssueStartsFromZero() = dao.nextIssueStartsFromZero(shopId, key("reset_zero"))

        /**
         * Returns false when no screens are stored, true or false depending on whether any screen
         * is enabled, and null when the stored JSON fails to parse. Parse failures are logged,
         * while cancellation is rethrown rather than swallowed.
         */
        fun screenEnabled(): Boolean? {
            val json = value("screens") ?: return false
            return runCatching {
                PickupJson.screens(json).any { it.enabled }
            }.onFailure {
                if (it is CancellationException) throw it
                CoreLogger.e("DiningQueue", "读取排队屏配置失败 shopId=$shopId screens=$json", it)
            }.getOrNull()
        }

        /**
         * Writes at once and also remembers the row for replication; putting the same field twice
         * records two entries, and both are sent.
         */
        fun put(field: String, value: String) {
            val entity = CoreKeyValueEntity(key(field), value)
            kv.insertOrReplace(entity)
            changedValues += entity
        }

        fun update(ticket: DiningQueueTicket) {
            dao.update(ticket)
            changedTickets += ticket
        }

        /**
         * Does nothing when no replication hook is installed or nothing changed. Otherwise it
         * sends one or more DiningQueueChange values in order.
         */
        fun publish(token: ShopDataScopeToken) {
            val persist = DiningQueueReplication.persist ?: return
            if (changedTickets.isEmpty() && !countersChanged && changedValues.isEmpty() &&
                deletedTicketIds.isEmpty()) return
            // Example: 600 deleted ids and 100 retired receipts make 3 delete chunks and 1 receipt
            // chunk, so chunkCount is 3. The first change carries ids 0–249 with all 100 receipts,
            // the second carries ids 250–499, and the third carries ids 500–599 with the tickets,
            // counters and values.
            val deleteChunks = deletedTicketIds.chunked(HISTORY_BATCH_SIZE)
            val replaceChunks = retiredReceipts.chunked(HISTORY_BATCH_SIZE)
            val chunkCount = maxOf(1, deleteChunks.size, replaceChunks.size)
            repeat(chunkCount) { index ->
                val last = index == chunkCount - 1
                persist(
                    db,
                    token,
                    DiningQueueChange(
                        tickets = if (last) changedTickets else emptyList(),
                        counters = if (last && countersChanged) dao.counters(shopId) else null,
                        values = replaceChunks.getOrNull(index).orEmpty() +
                            if (last) changedValues else emptyList(),
                        deletedTicketIds = deleteChunks.getOrNull(index).orEmpty(),
                    ),
                )
            }
        }

        /**
         * Throws IllegalArgumentException when the shop has no ticket with this id.
         */
        fun ticket(id: String) = requireNotNull(dao.ticket(shopId, id))

        /**
         * A null cutoff is the manual full reset. A cutoff is the time of a scheduled slot, and it
         * is passed to the DAO so that only the ids it returns for that time are removed. With
         * deleteHistory false, no tickets are touched and only the counters and reset_zero change.
         */
        fun clearAndReset(cutoff: Long? = null, deleteHistory: Boolean = true) {
            val deleted = if (deleteHistory) {
                dao.ticketIdsBefore(shopId, cutoff ?: Long.MAX_VALUE)
            } else emptyList()
            if (deleted.isNotEmpty()) {
                val deletedSet = deleted.toHashSet()
                // The stored last call is cleared when there is no cutoff, when the call happened
                // before the cutoff, or when a deleted waiting ticket carries the called number; a
                // newer call for a surviving ticket stays. An unparseable value is logged and left
                // as it is.
                value("last_call")?.let { raw ->
                    runCatching { JSON.parseObject(raw) }
                        .onFailure {
                            if (it is CancellationException) throw it
                            CoreLogger.e("DiningQueue", "读取排队叫号失败 shopId=$shopId lastCall=$raw", it)
                        }
                        .getOrNull()
                        ?.let { last ->
                            if (cutoff == null || last.getLongValue("at") < cutoff ||
                                dao.waiting(shopId).any {
                                    it.id in deletedSet && it.number == last.getString("number")
                                }) {
                                put("last_call", "{}")
                            }
                        }
                }
                // deleteTicketHistory needs an open transaction, which the enclosing write
                // provides.
                deleted.chunked(HISTORY_BATCH_SIZE).forEach { deleteTicketHistory(db, shopId, it) }
                deletedTicketIds += deleted
                // Rewriting the receipts makes a later replay of a command for a deleted ticket
                // fail instead of returning a ticket that no longer exists.
                retireReceipts(deletedSet)
            }
            // A manual reset resets every counter; a scheduled reset hands the slot time to the
            // DAO's variant.
            if (cutoff == null) dao.resetCounters(shopId)
            else dao.resetCountersWithoutNewTickets(shopId, cutoff)
            countersChanged = true
            // "true" only after a manual reset; issue then numbers from 0 with a two-digit width
            // until the next scheduled reset.
            put("reset_zero", (cutoff == null).toString())
        }

        // 被清空票据的回执改写为 ticketPurged，重复请求时据此报错。
        private fun retireReceipts(deleted: Set<String>) {
            // Pages through every receipt key in order, HISTORY_BATCH_SIZE at a time, and uses the
            // last key of each page as the cursor. The loop ends when a page comes back empty.
            val prefix = key("receipt:")
            var after = ""
            while (true) {
                val receipts = kv.getByKeyPrefixPage(prefix, after, HISTORY_BATCH_SIZE)
                if (receipts.isEmpty()) return
                after = receipts.last().key
                val retired = receipts.mapNotNull { entity ->
                    if (!entity.key.startsWith(prefix)) return@mapNotNull null
                    val detail = runCatching { JSON.parseObject(entity.value) }
                        .onFailure {
                            if (it is CancellationException) throw it
                            CoreLogger.e("DiningQueue", "读取排队回执失败 receipt=$entity", it)
                        }
                        .getOrNull() ?: return@mapNotNull null
                    // The ticket id comes from the stored result ticket, or else from the ticketId
                    // inside the encoded command, which covers actions such as MISS that return no
                    // ticket. A receipt whose id cannot be resolved is kept as it is.
                    val ticketId = detail.getJSONObject("ticket")?.getString("id")
                        ?: detail.getString("command")?.let { encoded ->
                            runCatching { JSON.parseObject(encoded)?.getString("ticketId") }
                                .onFailure {
                                    if (it is CancellationException) throw it
                                    CoreLogger.e("DiningQueue", "读取排队命令失败 receipt=$entity", it)
                                }
                                .getOrNull()
                        }
                    if (ticketId !in deleted) return@mapNotNull null
                    // Only sourceSn and ticketPurged survive, so the purged check in execute
                    // throws IllegalStateException on a replay.
                    CoreKeyValueEntity(
                        entity.key,
                        JSONObject()
                            .fluentPut("sourceSn", detail.getString("sourceSn"))
                            .fluentPut("ticketPurged", true)
                            .toJSONString(),
                    )
                }
                if (retired.isNotEmpty()) {
                    kv.insertOrReplaceAll(retired)
                    retiredReceipts += retired
                }
            }
        }
    }

    fun isLocalAuthority(token: ShopDataScopeToken) =
        OrderSyncBridge.resolveOrderMutationAuthority(token) ==
            OrderMutationAuthorityMode.LOCAL_AUTHORITY

    suspend fun snapshot(token: ShopDataScopeToken, timeZone: String?) = read(token) { scope ->
        val tz = queueZone(timeZone)
        // Midnight of the current day in the queue's time zone is the lower bound passed for
        // history.
        val todayStart = java.util.Calendar.getInstance(tz).apply {
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }.timeInMillis
        val waiting = scope.dao.waiting(scope.shopId)
        DiningQueueSnapshot(
            accepting = scope.flag("accepting"),
            waiting = waiting,
            history = scope.dao.history(scope.shopId, todayStart),
            nextIssueStartsFromZero = scope.nextIssueStartsFromZero(),
            screenEnabled = scope.screenEnabled(),
            recallWaitCounts = recallWaitCounts(scope, waiting),
        )
    }

    /**
     * Only enabled desks whose use status is EMPTY are returned. The early empty return skips the
     * area and model queries.
     */
    suspend fun availableDesks(token: ShopDataScopeToken): List<DiningQueueDesk> = read(token) { scope ->
        val desks = scope.db.deskInfoDao()
            .getEnabledByUseStatus(scope.shopId, DeskStatusEnum.EMPTY.remoteValue).ifEmpty {
                return@read emptyList()
            }
        val areas = scope.db.deskAreaDao().getAll(scope.shopId).associateBy { it.id }
        val models = scope.db.deskModelDao().getAll(scope.shopId).associateBy { it.id }
        // Desks with no sort value go last, then they are ordered by name (a null name counts as
        // ""), and the id breaks any remaining tie.
        desks.sortedWith(compareBy({ it.sort ?: Int.MAX_VALUE }, { it.name ?: "" }, { it.id }))
            .map {
                DiningQueueDesk(
                    id = it.id,
                    name = it.name ?: "",
                    areaId = it.areaId,
                    areaName = areas[it.areaId]?.name ?: "",
                    capacity = models[it.modelId]?.standard,
                    deskModelId = it.modelId,
                )
            }
    }

    /**
     * Config, snapshot and desks are loaded by three separate reads. The snapshot uses the
     * configured time zone, or the device default when there is no config.
     */
    suspend fun view(token: ShopDataScopeToken): DiningQueueView {
        val config = DiningQueueConfigManager.load(token)
        val tz = config?.rules?.timeZone
        return DiningQueueView(
            config = config,
            snapshot = snapshot(token, tz),
            desks = availableDesks(token),
        )
    }

    /**
     * Screens are keyed by sn; a later duplicate sn replaces an earlier one.
     */
    suspend fun screens(token: ShopDataScopeToken) = read(token) { scope ->
        scope.savedScreens().associateBy { it.sn }
    }

    suspend fun saveScreens(token: ShopDataScopeToken, changes: List<PickupScreenConfig>, validateSource: () -> Unit) {
        write(token, validateSource) { scope ->
            CdsScreenAssignments.save(scope.db, token, CdsScreenPurpose.DINING_QUEUE, changes)
        }
    }

    suspend fun board(token: ShopDataScopeToken, sn: String) = read(token) { scope ->
        val screen = CdsScreenAssignments.read(
            scope.db,
            token,
        ).effective(CdsScreenPurpose.DINING_QUEUE, sn) ?: PickupScreenConfig(sn = sn)
        // A screen with neither display nor voice gets an empty board without the queue being
        // loaded.
        if (!screen.enabled && !screen.voice) {
            return@read DiningQueueBoardView(screen, emptyList(), emptyList(), null)
        }
        val config = DiningQueueConfigManager.read(scope.db, scope.shopId)
        val people = scope.dao.waiting(scope.shopId)
        val called = callTimes(scope, people)
        // Groups list only waiting tickets that were never called (no called_at value, or 0), in
        // DAO order. A group is named from its config entry, or from its first ticket's queueName
        // when the config has no such group.
        val groups = people.filter { (called[it.id] ?: 0L) == 0L }.groupBy { it.queueId }.map { (queueId, tickets) ->
            val group = config?.groups?.firstOrNull { it.id == queueId }
            DiningQueueBoardGroup(
                name = group?.name ?: tickets.first().queueName,
                minPeople = group?.minPeople,
                maxPeople = group?.maxPeople,
                numbers = tickets.map { it.number },
            )
        }
        val now = System.currentTimeMillis()
        // 已叫号的等位票，加上两分钟内入座的票
        val calledList = (people.filter { (called[it.id] ?: 0L) > 0L } +
            scope.dao.history(scope.shopId, now - 120_000).filter { it.status == "SEATED" })
            .sortedByDescending { called[it.id] ?: 0L }
            .map { DiningQueueBoardParty(it.number, it.queueName, it.guests, it.deskName) }
        // 只展示 8 秒内的最近一次叫号
        val current = scope.value("last_call")?.let { JSON.parseObject(it) }
            ?.takeIf { (now - it.getLongValue("at")) in 0..8000 }
            ?.let(DiningQueueJson::boardCall)
        DiningQueueBoardView(screen, groups, calledList, current)
    }

    suspend fun execute(
        token: ShopDataScopeToken,
        sourceSn: String,
        command: DiningQueueCommand,
        validateSource: () -> Unit = {},
    ): DiningQueueCommandResult = write(token, validateSource) { scope ->
        require(sourceSn.isNotBlank())
        val encodedCommand = command.encode().toString()
        val receiptKey = "receipt:${command.id}"
        // 同一请求号重复到达时按回执返回原结果
        scope.value(receiptKey)?.let { raw ->
            val receipt = JSON.parseObject(raw)
            require(receipt.getString("sourceSn") == sourceSn)
            check(!receipt.getBooleanValue("ticketPurged")) {
                "排队记录已清空 token=$token requestId=${command.id}"
            }
            require(receipt.getString("command") == encodedCommand)
            return@write DiningQueueCommandResult(
                ticket = receipt.getJSONObject("ticket")?.let(DiningQueueJson::ticket)?.takeIf {
                    scope.dao.ticket(scope.shopId, it.id) != null
                } ?: run {
                    check(receipt.getJSONObject("ticket") == null) {
                        "排队记录已清空 token=$token requestId=${command.id}"
                    }
                    null
                },
                estimatedMinutes = receipt.getInteger("estimatedMinutes"),
                announcementText = receipt.getString("announcementText"),
            )
        }
        // CALL's early returns skip the receipt at the end, so a repeated request with that id is
        // evaluated again.
        val result = when (command.action) {
            DiningQueueCommandAction.START, DiningQueueCommandAction.STOP -> {
                scope.put("accepting", (command.action == DiningQueueCommandAction.START).toString())
                DiningQueueCommandResult()
            }

            // ISSUE needs a stored config; without one, requireNotNull throws.
            DiningQueueCommandAction.ISSUE -> issue(
                scope,
                requireNotNull(DiningQueueConfigManager.read(scope.db, scope.shopId)),
                command.guests,
                command.phone,
                command.selfService,
            ).let { DiningQueueCommandResult(ticket = it.ticket, estimatedMinutes = it.estimatedMinutes) }

            // The ticket must still be waiting. If it still owes recall turns, the count is
            // returned and nothing is called. If no enabled desk is empty, callWaitingForDesk is
            // returned. Only then is the ticket's call count raised.
            DiningQueueCommandAction.CALL -> {
                val ticket = scope.ticket(command.ticketId)
                check(ticket.isWaiting)
                val waitCount = recallWaitCount(scope, ticket)
                if (waitCount > 0) return@write DiningQueueCommandResult(recallWaitCount = waitCount)
                if (!scope.db.deskInfoDao()
                        .hasEnabledByUseStatus(scope.shopId, DeskStatusEnum.EMPTY.remoteValue)
                ) {
                    return@write DiningQueueCommandResult(callWaitingForDesk = true)
                }
                val updated = ticket.copy(calls = ticket.calls + 1)
                scope.update(updated)
                val now = System.currentTimeMillis()
                val config = DiningQueueConfigManager.read(scope.db, scope.shopId)
                // Falls back to the bare number when there is no config or the rules give no
                // announcement.
                val announcement = config?.rules?.announcementFor(updated.number) ?: updated.number
                // Runs before called_at is stamped, because recordTurn counts a turn only while
                // called_at is absent or 0.
                recordTurn(scope, ticket)
                scope.put("called_at:${updated.id}", now.toString())
                scope.put(
                    "last_call",
                    JSONObject()
                        .fluentPut("id", command.id)
                        .fluentPut("number", updated.number)
                        .fluentPut("announcementText", announcement)
                        .fluentPut("at", now)
                        .toJSONString(),
                )
                DiningQueueCommandResult(ticket = updated, announcementText = announcement)
            }

            DiningQueueCommandAction.MISS -> {
                miss(scope, command.ticketId)
                DiningQueueCommandResult()
            }

            DiningQueueCommandAction.REQUEUE -> {
                requeue(
                    scope,
                    command.ticketId,
                    requireNotNull(DiningQueueConfigManager.read(scope.db, scope.shopId)).rules,
                )
                DiningQueueCommandResult()
            }
            // Refuses while tickets are waiting unless the clear was confirmed. Unconfirmed resets
            // keep history and only reset the counters.
            DiningQueueCommandAction.RESET -> {
                check(command.confirmedQueueClear || scope.dao.waitingCount(scope.shopId) == 0)
                clearAndResetManually(scope, System.currentTimeMillis(), command.confirmedQueueClear)
                DiningQueueCommandResult()
            }
        }
        // The receipt is written after the action inside the same write, so a retry with the same
        // request id replays this result.
        scope.put(
            receiptKey,
            JSON.toJSONString(
                mapOf(
                    "sourceSn" to sourceSn,
                    "command" to encodedCommand,
                    "ticket" to result.ticket,
                    "estimatedMinutes" to result.estimatedMinutes,
                    "announcementText" to result.announcementText,
                ),
            ),
        )
        result
    }

    /**
     * Sets the flag directly and writes no receipt.
     */
    suspend fun setAccepting(token: ShopDataScopeToken, accepting: Boolean) = write(token) { scope ->
        scope.put("accepting", accepting.toString())
    }

    suspend fun issue(
        token: ShopDataScopeToken,
        config: DiningQueueConfig,
        guests: Int,
        phone: String,
        selfService: Boolean,
    ): DiningQueueIssued = write(token) { scope ->
        issue(scope, config, guests, phone, selfService)
    }

    private fun issue(
        scope: Scope,
        config: DiningQueueConfig,
        guests: Int,
        phone: String,
        selfService: Boolean,
    ): DiningQueueIssued {
        // The config must belong to this shop and the queue must be accepting, otherwise require
        // throws.
        require(config.rules.deptId == scope.shopId && scope.flag("accepting"))
        val group = requireNotNull(config.groupForIssue(guests, selfService))
        // The phone number must be 3 to 20 ASCII digits.
        require(phone.length in 3..20 && phone.all { it in '0'..'9' })
        val now = System.currentTimeMillis()
        // The scheduled reset is applied before numbering, so the first ticket after a due slot
        // already uses the reset counter.
        applyScheduledReset(scope, config.rules, now)
        val startNumber = config.rules.startNumber
        val resetToZero = scope.flag("reset_zero")
        // Example: startNumber "001" gives width 3; after a manual reset the width is 2.
        val width = if (resetToZero) 2 else startNumber.length
        val waiting = scope.dao.waitingNumbers(scope.shopId).toHashSet()
        // Example: prefix "A", startNumber "001" and no counter give sequence 1 and number "A001".
        // If 1 is skipped, or "A001" is already waiting, "A002" is tried next. padStart never
        // truncates, so sequence 100 at width 2 gives "A100".
        var sequence = scope.dao.counter(scope.shopId, group.id)?.nextNumber ?: if (resetToZero) 0L else startNumber.toLong()
        var number = group.prefix + sequence.toString().padStart(width, '0')
        while (sequence.toLong() in config.rules.skippedNumbers || number in waiting) {
            sequence += 1
            number = group.prefix + sequence.toString().padStart(width, '0')
        }
        val currentGroupWaiting = scope.dao.groupWaiting(scope.shopId, group.id)
        // With deferCount 0, a new ticket goes to the end of its group unless a ticket with
        // outstanding recall turns stops it earlier.
        val insertion = insertionIndex(scope, currentGroupWaiting, deferCount = 0)
        val groupDeskModel = scope.db.deskModelDao().getById(group.deskModelId, scope.shopId)?.standard
        // Counts empty enabled desks whose configured capacity for this group is at least the
        // party size; an unknown capacity counts as 0.
        val availableDesks = scope.db.deskInfoDao()
            .getEnabledByUseStatus(scope.shopId, DeskStatusEnum.EMPTY.remoteValue)
            .count { (group.configuredDeskCapacity(it.id, it.modelId, groupDeskModel) ?: 0) >= guests }
        val ticket = placeInQueue(
            scope,
            DiningQueueTicket(
                id = UUID.randomUUID().toString(),
                shopId = scope.shopId,
                queueId = group.id,
                queueName = group.name,
                number = number,
                guests = guests,
                phone = phone,
                issuedAt = now,
                selfService = selfService,
                position = 0L,
                issuedAhead = insertion,
                issuedAvailableDeskCount = availableDesks,
            ),
            currentGroupWaiting, insertion, newTicket = true,
        )
        // Saving sequence + 1 means the next issue starts after the number actually used, skipped
        // numbers included.
        scope.dao.saveCounter(
            DiningQueueCounter(
                shopId = scope.shopId,
                queueId = group.id,
                nextNumber = sequence + 1L,
            )
        )
        scope.countersChanged = true
        // Example: an average wait of 5 minutes with 3 tickets ahead gives 15; the estimate is
        // null when no average is configured.
        return DiningQueueIssued(ticket, config.rules.averageWaitMinutes?.let { it * insertion })
    }

    suspend fun miss(token: ShopDataScopeToken, id: String) = write(token) { scope ->
        miss(scope, id)
    }

    /**
     * A turn is recorded first (only if the ticket was never called), then the ticket is closed as
     * MISSED.
     */
    private fun miss(scope: Scope, id: String) {
        val ticket = scope.ticket(id)
        check(ticket.isWaiting)
        recordTurn(scope, ticket)
        scope.update(
            ticket.copy(
                status = "MISSED",
                closedAt = System.currentTimeMillis(),
            ),
        )
    }

    suspend fun requeue(token: ShopDataScopeToken, id: String, rules: DiningQueueRules) =
        write(token) { scope ->
            requeue(scope, id, rules)
        }

    /**
     * The ticket must be MISSED, no waiting ticket may hold its number, and the rules must give a
     * deferCount.
     */
    private fun requeue(scope: Scope, id: String, rules: DiningQueueRules) {
        require(rules.deptId == scope.shopId)
        val old = scope.ticket(id)
        check(old.isMissed)
        check(!scope.dao.hasWaitingNumber(scope.shopId, old.number)) {
            "同号正在等位 shopId=${scope.shopId} ticket=$old"
        }
        val deferCount = requireNotNull(rules.deferCount)
        val currentGroupWaiting = scope.dao.groupWaiting(scope.shopId, old.queueId)
        val insertion = insertionIndex(
            scope,
            currentGroupWaiting,
            deferCount,
        )
        // The recall mark is queue turns + shop turns + deferCount, and an overflow throws
        // ArithmeticException. Example: 4 + 10 + 2 = 16, so recallWaitCounts reports 16 − 14 = 2
        // until two more turns pass.
        val turns = scope.value("turns:${old.queueId}")?.toLong() ?: 0L
        scope.put(
            "recall_after_turn:$id",
            Math.addExact(Math.addExact(turns, shopTurnCount(scope)), deferCount.toLong()).toString(),
        )
        // Resetting called_at and turn_recorded lets the reopened ticket count a turn again when
        // it is next called or missed.
        scope.put("called_at:$id", "0")
        scope.put("turn_recorded:$id", "false")
        placeInQueue(
            scope,
            old.copy(status = "WAITING", closedAt = null),
            currentGroupWaiting, insertion, newTicket = false,
        )
    }

    /**
     * Walks the group's waiting tickets in order. Each uncalled ticket with no outstanding debt
     * beyond the turns counted so far adds one turn. It stops before a ticket whose debt exceeds
     * both the turns counted and deferCount, and it stops after deferCount turns. Example: with
     * deferCount 2 and tickets a, b, c, all uncalled and without debts, the result is 2. With
     * deferCount 1 and ticket a owing 3, the result is 0.
     */
    private fun insertionIndex(
        scope: Scope,
        waiting: List<DiningQueueTicket>,
        deferCount: Int,
    ): Int {
        val waits = recallWaitCounts(scope, waiting)
        if (deferCount == 0 && waits.isEmpty()) return waiting.size
        val called = callTimes(scope, waiting)
        var turns = 0
        waiting.forEachIndexed { index, ticket ->
            val waitCount = waits[ticket.id] ?: 0
            // 一旦走到仍在欠债且本次过号不能超过的票前面，后方所有票自然也不能跨越。
            if (waitCount > turns && waitCount > deferCount) return index
            // 只有未被叫过的票计入顺延名额。
            if (waitCount <= turns && (called[ticket.id] ?: 0L) == 0L && ++turns == deferCount) {
                return index + 1
            }
        }
        return waiting.size
    }

    /**
     * The placed ticket takes the position of the ticket at index, each later ticket takes the
     * next one's position, and the last takes lastPosition + 1. Example: affected positions 5 and
     * 8 with lastPosition 9 give 5 to the new ticket, then 8 and 10. An index at the end gives
     * lastPosition + 1, or 1 when there is none.
     */
    private fun placeInQueue(
        scope: Scope,
        ticket: DiningQueueTicket,
        waiting: List<DiningQueueTicket>,
        index: Int,
        newTicket: Boolean,
    ): DiningQueueTicket {
        val affected = waiting.drop(index)
        val positions = affected.map { it.position } + ((scope.dao.lastPosition(scope.shopId) ?: 0L) + 1L)
        val placed = ticket.copy(position = positions.first())
        if (newTicket) {
            scope.dao.insert(placed)
            scope.changedTickets += placed
        } else {
            scope.update(placed)
        }
        val shifted = affected.mapIndexed { offset, item -> item.copy(position = positions[offset + 1]) }
        if (shifted.isNotEmpty()) {
            scope.dao.updateAll(shifted)
            scope.changedTickets += shifted
        }
        return placed
    }

    private fun recallWaitCount(scope: Scope, ticket: DiningQueueTicket) =
        recallWaitCounts(scope, listOf(ticket))[ticket.id] ?: 0

    /**
     * Remaining debt is the recall mark minus (queue turns + shop turns). Only positive remainders
     * are kept, so tickets with no mark, or whose debt is paid, are absent from the map.
     */
    private fun recallWaitCounts(scope: Scope, waiting: List<DiningQueueTicket>): Map<String, Int> {
        val recall = scope.longValues("recall_after_turn", waiting.map { it.id })
        if (recall.isEmpty()) return emptyMap()
        val affected = waiting.filter { it.id in recall }
        val turns = scope.longValues("turns", affected.map { it.queueId.toString() }.distinct())
        val shopTurns = shopTurnCount(scope)
        return affected.mapNotNull { ticket ->
            val remaining = recall.getValue(ticket.id) -
                Math.addExact(turns[ticket.queueId.toString()] ?: 0L, shopTurns)
            remaining.takeIf { it > 0L }?.let { ticket.id to it.toInt() }
        }.toMap()
    }

    private fun shopTurnCount(scope: Scope) = scope.value("shop_turns")?.toLong() ?: 0L

    /**
     * Only tickets with calls > 0 are looked up; requeued tickets may map to 0 because their
     * called_at is reset to "0".
     */
    private fun callTimes(scope: Scope, waiting: List<DiningQueueTicket>) =
        scope.longValues("called_at", waiting.filter { it.calls > 0 }.map { it.id })

    /**
     * Counts a turn at most once per ticket until requeue clears the flag. Calling and then
     * missing a ticket counts one turn, because the miss sees a positive called_at.
     */
    private fun recordTurn(scope: Scope, ticket: DiningQueueTicket) {
        if (!scope.flag("turn_recorded:${ticket.id}") &&
            (scope.value("called_at:${ticket.id}")?.toLong() ?: 0L) <= 0L
        ) {
            scope.put("shop_turns", Math.addExact(shopTurnCount(scope), 1L).toString())
            scope.put("turn_recorded:${ticket.id}", "true")
        }
    }

    /**
     * Must run inside an open transaction. It marks the seated ticket as changed and publishes
     * with its own scope, together with any turn recorded here.
     */
    internal fun publishSeated(database: CoreRoomDatabase, token: ShopDataScopeToken, ticketId: String) {
        check(database.inTransaction())
        val scope = Scope(database, token.shopId)
        val ticket = scope.ticket(ticketId)
        recordTurn(scope, ticket)
        scope.changedTickets += ticket
        scope.publish(token)
    }

    private fun clearAndResetManually(
        scope: Scope,
        now: Long,
        confirmedQueueClear: Boolean,
    ) {
        // After a manual clear, the latest due slot is stored if it is newer, so that slot's
        // scheduled reset does not clear the queue again on the next issue.
        scope.clearAndReset(deleteHistory = confirmedQueueClear)
        val config = DiningQueueConfigManager.read(scope.db, scope.shopId)
        val dueSlot = config?.rules?.resetSchedule()?.latestSlot(now)?.key
        if (dueSlot != null && scope.isNewResetSlot(dueSlot)) scope.put("reset_slot", dueSlot)
    }

    suspend fun applyScheduledReset(token: ShopDataScopeToken, now: Long = System.currentTimeMillis()) {
        // The cheap read decides whether to open a write at all. The write checks again through
        // the private overload, and the log runs only when it returns a slot key.
        if (read(token) { scope -> DiningQueueConfigManager.read(scope.db, scope.shopId)?.rules?.resetSchedule()?.latestSlot(now)?.key?.let { scope.isNewResetSlot(it) } == true }) {
            write(token) { scope ->
                DiningQueueConfigManager.read(scope.db, scope.shopId)?.rules?.let { applyScheduledReset(scope, it, now) }
            }?.let { slot -> CoreLogger.i("DiningQueue", "自动归零成功 token=$token slot=$slot") }
        }
    }

    /**
     * Returns null when there is no schedule or the slot was already applied. The slot time is the
     * cutoff passed to clearAndReset.
     */
    private fun applyScheduledReset(scope: Scope, rules: DiningQueueRules, now: Long): String? {
        val slot = rules.resetSchedule()?.latestSlot(now) ?: return null
        if (!scope.isNewResetSlot(slot.key)) return null
        scope.clearAndReset(slot.at)
        scope.scheduledResetApplied = true
        scope.put("reset_slot", slot.key)
        return slot.key
    }

    /**
     * A missing stored slot makes any slot new; otherwise keys are compared as plain strings.
     */
    private fun Scope.isNewResetSlot(slot: String) =
        value("reset_slot").let { it == null || it < slot }

    suspend fun seat(
        token: ShopDataScopeToken,
        ticket: DiningQueueTicket,
        deskId: Long,
        fromQueueTerminal: Boolean = false,
    ): DeskRecordEntity {
        // The mutation origin is captured before the database is touched. It is invoked once here
        // and also handed to DeskOpeningCommands.open along with the ticket id and party size.
        val capture = OrderSyncBridge.captureMutationOrigin(token)
        require(ticket.shopId == token.shopId)
        val database = CoreDatabaseManager.database
        capture()
        return DeskOpeningCommands.open(database, deskId, ticket.guests, null, "", "", "", token, ticket.id, fromQueueTerminal, capture)
    }

    /**
     * The check runs once at once, so a caller without local authority fails up front, and the
     * returned lambda can run it again inside a transaction.
     */
    fun captureAuthority(token: ShopDataScopeToken): () -> Unit {
        val capture = OrderSyncBridge.captureMutationOrigin(token)
        val authority: () -> Unit = {
            capture()
            check(isLocalAuthority(token)) { "排队只能由当前主POS办理 token=$token" }
        }
        authority()
        return authority
    }

    private suspend fun <T> read(
        token: ShopDataScopeToken,
        read: (Scope) -> T,
    ): T = run { withContext(Dispatchers.IO) { run { val database = CoreDatabaseManager.database
        database.withShopDataBusinessRead(token) { read(Scope(database, token.shopId)) }
    }
    }}

    // 执行结果附带本次是否触发了自动归零，用于事务外弹出提示。
    private suspend fun <T> write(
        token: ShopDataScopeToken,
        validateSource: () -> Unit = {},
        write: (Scope) -> T,
    ): T = run { val (value, publishResetToast) = MasterBusinessHandoff.executeBusiness { withContext(Dispatchers.IO) {
        val database = CoreDatabaseManager.database
        database.withShopDataBusinessAuthorityWrite(token, validateSource) {
            val scope = Scope(database, token.shopId)
            write(scope).also { scope.publish(token) } to scope.scheduledResetApplied
        }
    } }
    // The toast runs only after the business call returns. A toast failure is logged while
    // cancellation is rethrown.
    if (publishResetToast) {
        runCatching { Toaster.show(R.string.dining_queue_reset_done) }
            .onFailure {
                if (it is CancellationException) throw it
                CoreLogger.e("DiningQueue", "自动清零已完成，Toast 显示失败 token=$token", it)
            }
    }
    return@run value
    }

    /**
     * Requires an open transaction. It deletes the tickets and then their per-ticket state rows in
     * batches of HISTORY_BATCH_SIZE keys; an empty list does nothing after the check.
     */
    fun deleteTicketHistory(database: CoreRoomDatabase, shopId: Long, ids: List<String>) {
        check(database.inTransaction())
        if (ids.isEmpty()) return
        database.diningQueueDao().deleteTickets(shopId, ids)
        val dao = database.coreKeyValueDao()
        ids.flatMap { ticketStateKeys(shopId, it) }.chunked(HISTORY_BATCH_SIZE).forEach { dao.deleteByKeys(it) }
    }

    /**
     * Three rows per ticket; receipts and last_call are handled elsewhere.
     */
    fun ticketStateKeys(shopId: Long, ticketId: String) =
        listOf("called_at", "recall_after_turn", "turn_recorded").map { "dining_queue:$shopId:$it:$ticketId" }

    private const val HISTORY_BATCH_SIZE = 250
}
