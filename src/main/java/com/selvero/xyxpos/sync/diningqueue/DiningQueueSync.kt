/*
 * Carries dining-queue work between terminals and the leader, and replicates queue changes. A
 * terminal sends one of the whitelisted actions to the fence's leader through request, and the
 * leader serves it through handle; openDesk runs desk openings, including those tied to a queue
 * ticket. initialize must run first: it installs the persist hook that stamps each local change
 * with the next per-shop clock sequence and queues it as a reliable DINING_QUEUE_CHANGED message,
 * and it registers the handler that applies such messages on receivers. Received changes are
 * applied per key through markers that hold the lease and sequence, so replays under the same
 * lease are skipped. The remaining functions convert views, command results, boards and screen
 * settings to and from JSON for the wire.
 */
package com.selvero.xyxpos.sync.diningqueue

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreKeyValueDao
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.DeskCommandCompletion
import com.selvero.xyxpos.core.data.order.DeskOpeningCommand
import com.selvero.xyxpos.core.data.order.DeskOpeningCommands
import com.selvero.xyxpos.core.data.order.DeskOpeningRejectedException
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardGroup
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardParty
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardView
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommandResult
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfigManager
import com.selvero.xyxpos.core.diningqueue.DiningQueueCounter
import com.selvero.xyxpos.core.diningqueue.DiningQueueDesk
import com.selvero.xyxpos.core.diningqueue.DiningQueueJson
import com.selvero.xyxpos.core.diningqueue.DiningQueueReceiptShopInfo
import com.selvero.xyxpos.core.diningqueue.DiningQueueReplication
import com.selvero.xyxpos.core.diningqueue.DiningQueueRepository
import com.selvero.xyxpos.core.diningqueue.DiningQueueSnapshot
import com.selvero.xyxpos.core.diningqueue.DiningQueueView
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.pickup.CdsScreenAssignments
import com.selvero.xyxpos.core.pickup.PickupJson
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.pickup.PickupStore
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.LanControlRequests
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler
import com.selvero.xyxpos.sync.message.BusinessMessageManager
import com.selvero.xyxpos.sync.pickup.PickupSync
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Dining-queue business actions and replication of queue changes between terminals. */
object DiningQueueSync {
  /**
   * Action names sent over the LAN; the five are gathered in actions below, which requestOnIo and
   * allowsQueueTerminalControl check against.
   */
  const val READ = "DINING_QUEUE_READ"
  const val EXECUTE = "DINING_QUEUE_EXECUTE"
  const val BOARD = "DINING_QUEUE_BOARD"
  const val SCREENS = "DINING_QUEUE_SCREENS"
  const val SAVE_SCREENS = "DINING_QUEUE_SAVE_SCREENS"
  /**
   * The bus last passed to initialize, compared by identity so repeated calls with the same bus do
   * nothing.
   */
  private var installedBus: BusinessMessageManager? = null
  private val actions = setOf(
    READ,
    EXECUTE,
    BOARD,
    SCREENS,
    SAVE_SCREENS,
  )

  /**
   * Whether a dining-queue terminal may invoke [action]: every queue action except [BOARD],
   * plus OPEN_DESK, PING and DEVICE_DIRECTORY.
   */
  fun allowsQueueTerminalControl(action: String): Boolean =
    action in actions && action != BOARD || action in setOf("OPEN_DESK", "PING", "DEVICE_DIRECTORY")

  /**
   * Moves to the IO dispatcher and delegates to requestOnIo.
   */
  suspend fun request(
    manager: MasterSlaveSyncManager,
    fence: SyncLeaderFenceToken,
    action: String,
    body: JSONObject,
    validate: () -> Unit,
  ): JSONObject = withContext(Dispatchers.IO) {
    requestOnIo(
      action = action,
      manager = manager,
      fence = fence,
      body = body,
      validate = validate,
    )
  }

  /**
   * Sends [action] to the fence's leader with the fence lease in the body, which the leader checks
   * before it acts. The origin is validated before the send and again on the reply.
   */
  private suspend fun requestOnIo(
    action: String,
    manager: MasterSlaveSyncManager,
    fence: SyncLeaderFenceToken,
    body: JSONObject,
    validate: () -> Unit,
  ): JSONObject {
    // Unknown action names fail here, before validate or any network traffic.
    require(action in actions) { "UNKNOWN_DINING_QUEUE_ACTION" }
    validate()
    // Parsing the body's text builds a separate object, so adding leaseId leaves the caller's body
    // unchanged.
    val request = JSONObject(body.toString()).put("leaseId", fence.leaseId)
    val reply = LanControlRequests.request(
      manager = manager,
      peer = fence.leaderSn,
      action = action,
      body = request,
      validate = validate,
    )
    validate()
    return reply
  }

  /**
   * Leader side of request: moves to the IO dispatcher and passes everything to handleAction, with
   * the scope token as shopToken.
   */
  suspend fun handle(
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
    fence: SyncLeaderFenceToken,
    source: String,
    action: String,
    body: JSONObject,
    validateOrigin: () -> Unit,
  ): JSONObject = withContext(Dispatchers.IO) {
    handleAction(
      fence = fence,
      manager = manager,
      shopToken = token,
      action = action,
      source = source,
      body = body,
      validateOrigin = validateOrigin,
    )
  }

  /**
   * Synchronized so that two concurrent calls cannot both pass the identity check and install
   * hooks twice. A call with a different bus replaces the persist hook and registers the handler
   * on that bus as well.
   */
  @Synchronized
  fun initialize(provider: () -> MasterSlaveSyncManager?, bus: BusinessMessageManager) {
    if (installedBus === bus) {
      return
    }
    installedBus = bus
    // Runs only where the local node holds the leader fence for the seal's shop, inside an open
    // transaction. Example: a stored clock of "41" gives sequence 42, which is written back and
    // sent with the fence and the change. addExact throws instead of wrapping when the clock is at
    // Long.MAX_VALUE. A missing clock row counts as 0, so the first change gets sequence 1.
    DiningQueueReplication.persist = { db, seal, change ->
      val requiredManager = requireNotNull(provider())
      val fence = requireNotNull(requiredManager.currentLocalLeaderFenceToken())
      check(fence.shopId == seal.shopId && db.inTransaction())
      // The clock row and the outgoing message are written in the caller's transaction.
      val clockKey = "dining_queue:${seal.shopId}:clock"
      val dao = db.coreKeyValueDao()
      val current = dao.getByKey(clockKey)?.value?.toLong() ?: 0L
      val sequence = java.lang.Math.addExact(current, 1L)
      dao.insertOrReplace(CoreKeyValueEntity(clockKey, sequence.toString()))
      val payload = JSON.toJSONString(
        mapOf(
          "fence" to fence,
          "sequence" to sequence,
          "change" to change,
        ),
      )
      bus.persistReliableMessage(
        db,
        bus.buildMessage(
          type = BusinessMessageType.DINING_QUEUE_CHANGED,
          expectedShopId = seal.shopId,
          body = payload,
        ),
        seal,
      )
    }
    // Receivers of DINING_QUEUE_CHANGED apply the change through changedHandler.
    bus.registerHandler(BusinessMessageType.DINING_QUEUE_CHANGED, changedHandler(provider))
  }

  /**
   * Applies a replicated queue change. The sender must hold the coordinator fence the change
   * carries; the check is repeated inside the transaction that applies it.
   */
  private fun changedHandler(provider: () -> MasterSlaveSyncManager?): BusinessMessageHandler =
    object : BusinessMessageHandler {
      // Validates the sender before parsing the change, and again inside the transaction that
      // writes it. A failed check throws, and the change is not applied.
      override suspend fun handle(message: BusinessMessage) {
        val manager = requireNotNull(message.receivedSyncManager)
        val shop = requireNotNull(message.receivedShopScopeToken)
        val database = requireNotNull(message.receivedDatabase)
        // The !! throws if the body parses to null.
        val body = JSON.parseObject(message.body)!!
        val fence = PickupSync.fence(body)
        handleValidate(provider, manager, fence, message)
        val sequence = body.getLongValue("sequence")
        // getLongValue gives 0 for a missing field, so a body without a sequence is rejected.
        require(sequence > 0L && fence.shopId == shop.shopId)
        // A message without a change object is rejected before any transaction starts.
        val change = requireNotNull(body.getJSONObject("change"))
        // The repeated check catches a loss of authority between the first check and the start of
        // the write.
        ShopScopedDatabaseTransaction.run(database, shop, {
          handleValidate(provider, manager, fence, message)
        }) {
          applyChange(database, shop, fence, sequence, change)
        }
      }
    }

  /**
   * Executes a desk opening and returns its command id, record id and whether it committed; on
   * commit the captured completion is added under "result".
   */
  suspend fun openDesk(
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
    database: CoreRoomDatabase,
    source: String,
    receivedFence: SyncLeaderFenceToken?,
    body: JSONObject,
    validate: () -> Unit,
  ): JSONObject {
    val command = DeskOpeningCommand.decode(body)
    // The command must name the sending terminal as its source and belong to this shop.
    require(command.sourceSn == source && command.shopId == token.shopId)
    // singleOrNull gives null both when no business peer has this sn and when several do, so a
    // duplicated sn counts as an unknown sender.
    val sourcePeer = manager.businessPeers.singleOrNull { it.profile.sn == source }?.profile
    if (sourcePeer?.deviceType == SyncDeviceType.DINING_QUEUE) {
      // A queue terminal may only open a desk for a queue ticket, without operator, member or
      // free-text fields.
      require(
        command.diningQueueTicketId != null && command.operatorId == null &&
          command.operatorName == null && command.memberId == null &&
          command.memberText.isEmpty() && command.serviceStaffText.isEmpty() &&
          command.remark.isEmpty(),
      )
    }
    // A ticket-linked opening needs a known POS or queue terminal of this shop as sender. It also
    // needs the fence it arrived with to equal this node's current leader fence; a mismatch throws
    // IllegalStateException.
    if (command.diningQueueTicketId != null) {
      require(
        sourcePeer != null && sourcePeer.shopId == token.shopId &&
          (
            sourcePeer.deviceType == SyncDeviceType.POS ||
              sourcePeer.deviceType == SyncDeviceType.DINING_QUEUE
            )
      )
      check(receivedFence != null && manager.currentLocalLeaderFenceToken() == receivedFence)
    }
    // Only DeskOpeningRejectedException becomes committed=false; any other failure propagates to
    // the caller.
    val committed = try {
      OrderUtil.executeDeskOpening(database, command, token, validate)
      true
    } catch (_: DeskOpeningRejectedException) {
      false
    }
    val result = JSONObject().put("commandId", command.commandId)
      .put("recordId", command.recordId).put("committed", committed)
    // The completion is captured on the IO dispatcher and only for a committed opening.
    if (committed) {
      result.put(
        "result",
        withContext(Dispatchers.IO) {
          DeskCommandCompletion.capture(
            db = database,
            command = command.encode(),
            receiptKey = DeskOpeningCommands.receiptKey(command),
            recordIds = setOf(command.recordId),
            deskIds = setOf(command.deskId),
            token = token,
            validateExecution = validate,
          )
        },
      )
    }
    return result
  }

  /**
   * Applies a replicated change in a fixed order: deletions, tickets, counters, key-value rows,
   * then the clock. deletedTicketIds and counters may be absent; tickets and values are read
   * without a null check.
   */
  internal fun applyChange(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    fence: SyncLeaderFenceToken,
    sequence: Long,
    change: com.alibaba.fastjson.JSONObject,
  ) {
    val dao = database.coreKeyValueDao()
    val diningQueueDao = database.diningQueueDao()
    val shopId = token.shopId
    val deleted = ArrayList<String>()
    change.getJSONArray("deletedTicketIds")?.forEach { value ->
      val id = value as String
      // Only canonical lowercase UUID text passes, because an uppercase or otherwise non-canonical
      // id does not survive the round trip unchanged.
      require(UUID.fromString(id).toString() == id)
      // A deletion uses the same marker key as a ticket upsert, so a replay of that ticket at the
      // same or an earlier sequence under this lease is then skipped.
      applyOnce(shopId, dao, fence, sequence, "ticket:$id") {
        deleted += id
        // Mark the ticket's state keys as applied at this sequence so older replays of them are skipped.
        DiningQueueRepository.ticketStateKeys(shopId, id).forEach { key ->
          applyOnce(shopId, dao, fence, sequence, key) {}
        }
      }
    }
    // History is deleted in batches of 250; 600 deleted ids give batches of 250, 250 and 100. Only
    // ids whose deletion actually ran are included.
    deleted.chunked(250).forEach { chunk ->
      DiningQueueRepository.deleteTicketHistory(database, shopId, chunk)
    }
    change.getJSONArray("tickets").forEach { value ->
      val ticket = DiningQueueJson.ticket(value as com.alibaba.fastjson.JSONObject)
      require(ticket.shopId == shopId)
      applyOnce(shopId, dao, fence, sequence, "ticket:${ticket.id}") {
        // -1 is taken to mean the ticket row already exists. The existing row must then belong to
        // this shop before it is overwritten.
        if (diningQueueDao.insertReplica(ticket) == -1L) {
          val existingShop = diningQueueDao.ticketShop(ticket.id)
          require(existingShop == shopId)
          diningQueueDao.update(ticket)
        }
      }
    }
    // Every entry is parsed and its shop checked before applyOnce runs, so a bad entry fails
    // before the reset. Missing numeric fields read as 0.
    change.getJSONArray("counters")?.let { array ->
      val counters = array.map { value ->
        val counter = value as com.alibaba.fastjson.JSONObject
        DiningQueueCounter(counter.getLongValue("shopId"), counter.getLongValue("queueId"), counter.getLongValue("nextNumber"))
          .also { require(it.shopId == shopId) }
      }
      // Counters are replaced as a whole: all of the shop's counters are cleared, then the sent
      // list is saved.
      applyOnce(shopId, dao, fence, sequence, "counters") {
        diningQueueDao.resetCounters(shopId)
        counters.forEach(diningQueueDao::saveCounter)
      }
    }
    val rows = change.getJSONArray("values").map { value ->
      val row = value as com.alibaba.fastjson.JSONObject
      CoreKeyValueEntity(row.getString("key"), row.getString("value"))
    }
    val screensKey = PickupStore.screensKey(shopId)
    // Screen rows are accepted only together with the shop's dining-queue screen assignment row
    // and nothing else.
    val strictAssignmentBundle =
      rows.any { it.key == screensKey } &&
        rows.size == 2 &&
        rows.map { it.key }.toSet() == setOf(screensKey, CdsScreenAssignments.diningQueueKey(shopId))
    require(strictAssignmentBundle || rows.none { it.key == screensKey })
    val configKey = DiningQueueConfigManager.storageKey(shopId)
    rows.forEach { entity ->
      val key = entity.key
      // Each row must be a dining-queue key of this shop, the config key or the screens key; any
      // other key rejects the change.
      require(key.startsWith("dining_queue:$shopId:") || key == configKey || key == screensKey)
      // The config row goes through applyConfigRow, which validates its content and keeps its own
      // marker.
      if (key == configKey) {
        applyConfigRow(database, token, fence, sequence, entity.value)
      } else {
        applyOnce(shopId, dao, fence, sequence, key) {
          dao.insertOrReplace(entity)
        }
      }
    }
    // The clock only moves forward: a stored 50 and an incoming 48 leave 50.
    val clockKey = "dining_queue:$shopId:clock"
    val current = dao.getByKey(clockKey)?.value?.toLong() ?: 0L
    if (current < sequence) {
      dao.insertOrReplace(CoreKeyValueEntity(clockKey, sequence.toString()))
    }
  }

  /** Runs [action] unless the same lease already applied [key] at this or a later sequence. */
  private fun applyOnce(
    shopId: Long,
    dao: CoreKeyValueDao,
    token: SyncLeaderFenceToken,
    sequence: Long,
    key: String,
    action: () -> Unit,
  ) {
    // A marker from another lease never blocks. With marker {lease A, 7}: A at 7 is skipped, A at
    // 8 runs, and B at 1 runs.
    val markerKey = "dining_queue_received:$shopId:$key"
    // getString and getLong throw if a stored marker lacks leaseId or sequence.
    val existing = dao.getByKey(markerKey)?.value?.let(::JSONObject)
    if (
      existing?.getString("leaseId") == token.leaseId &&
      existing.getLong("sequence") >= sequence
    ) {
      return
    }
    action()
    dao.insertOrReplace(CoreKeyValueEntity(
      markerKey,
      JSONObject()
        .put("leaseId", token.leaseId)
        .put("sequence", sequence)
        .toString(),
    ))
  }

  /** Whether the screen rows were last applied under the lease of [fence]. */
  internal fun hasAppliedScreenAssignments(
    database: CoreRoomDatabase,
    fence: SyncLeaderFenceToken,
  ): Boolean {
    // Compares only the lease id, not the sequence; a missing marker yields false.
    val shopId = fence.shopId
    return database.coreKeyValueDao()
      .getByKey("dining_queue_received:$shopId:${PickupStore.screensKey(shopId)}")
      ?.value
      ?.let(::JSONObject)
      ?.optString("leaseId") == fence.leaseId
  }

  /** Applies a replicated config row unless the same lease already applied it at this or a later sequence. */
  internal fun applyConfigRow(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    fence: SyncLeaderFenceToken,
    sequence: Long,
    raw: String,
  ) {
    // Needs an open transaction, a fence for this token's shop and a positive sequence.
    require(fence.shopId == token.shopId && sequence > 0L && database.inTransaction())
    val dao = database.coreKeyValueDao()
    val key = DiningQueueConfigManager.storageKey(token.shopId)
    val markerKey = "dining_queue_received:${token.shopId}:$key"
    val existing = dao.getByKey(markerKey)?.value?.let(::JSONObject)
    if (
      existing?.getString("leaseId") == fence.leaseId &&
      existing.getLong("sequence") >= sequence
    ) {
      return
    }
    // Called only as a check: its result is unused, and if it throws, neither the row nor the
    // marker is written.
    DiningQueueConfigManager.decode(raw, token.shopId)
    dao.insertOrReplace(CoreKeyValueEntity(key, raw))
    dao.insertOrReplace(
      CoreKeyValueEntity(
        markerKey,
        JSONObject().put("leaseId", fence.leaseId).put("sequence", sequence).toString(),
      ),
    )
    // Advances the clock as applyChange does, because a config row may also arrive through this
    // function alone.
    val clockKey = "dining_queue:${token.shopId}:clock"
    val current = dao.getByKey(clockKey)?.value?.toLong() ?: 0L
    if (current < sequence) {
      dao.insertOrReplace(CoreKeyValueEntity(clockKey, sequence.toString()))
    }
  }

  /** Must run inside a database transaction. */
  internal fun readConfigReply(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    fence: SyncLeaderFenceToken,
  ): JSONObject {
    // Reading config and clock in one transaction pairs the returned config with the sequence that
    // covers it.
    check(database.inTransaction() && fence.shopId == token.shopId)
    val dao = database.coreKeyValueDao()
    // Both the config row and the clock row must exist; either one missing throws.
    val config = requireNotNull(dao.getByKey(DiningQueueConfigManager.storageKey(token.shopId))).value
    val sequence = requireNotNull(dao.getByKey("dining_queue:${token.shopId}:clock")).value.toLong()
    return JSONObject().put("config", config).put("sequence", sequence)
      .put("leaseId", fence.leaseId)
  }

  /**
   * Snapshot and desks are nested as JSON strings, not objects, and decodeView parses them back.
   * Optional parts are left out when null.
   */
  fun encode(view: DiningQueueView): JSONObject {
    val result = JSONObject()
    view.config?.let { result.put("config", DiningQueueConfigManager.encode(it)) }
    result.put("snapshot", JSON.toJSONString(view.snapshot))
    result.put("desks", JSON.toJSONString(view.desks))
    view.businessDate?.let { result.put("businessDate", it) }
    view.receiptShopInfo?.let {
      result.put(
        "receiptShopInfo",
        JSONObject()
          .put("shopId", it.shopId)
          .put("name", it.name)
          .put("address", it.address)
          .put("phone", it.phone)
          .put("closingTime", it.closingTime)
          .put("timeZone", it.timeZone),
      )
    }
    return result
  }

  /**
   * Rebuilds a view for shop; any ticket of another shop throws. An empty config string gives a
   * null config, and a blank businessDate gives null.
   */
  fun decodeView(body: JSONObject, shop: Long): DiningQueueView {
    val snapJson = JSON.parseObject(body.getString("snapshot"))
    val config = body.optString("config").takeIf { it.isNotEmpty() }
      ?.let { DiningQueueConfigManager.decode(it, shop) }
    fun tickets(name: String) = snapJson.getJSONArray(name).map {
      DiningQueueJson.ticket(it as com.alibaba.fastjson.JSONObject).also { ticket -> require(ticket.shopId == shop) }
    }
    val snapshot = DiningQueueSnapshot(
      accepting = snapJson.getBooleanValue("accepting"),
      waiting = tickets("waiting"),
      history = tickets("history"),
      nextIssueStartsFromZero = snapJson.getBooleanValue("nextIssueStartsFromZero"),
      screenEnabled = snapJson.getBoolean("screenEnabled"),
      recallWaitCounts = snapJson.getJSONObject("recallWaitCounts")?.mapValues { (_, count) ->
        count.toString().toInt()
      }.orEmpty(),
    )
    val desks = JSON.parseArray(body.getString("desks")).map { value ->
      val desk = value as com.alibaba.fastjson.JSONObject
      DiningQueueDesk(
        desk.getLongValue("id"),
        desk.getString("name"),
        desk.getLong("areaId"),
        desk.getString("areaName"),
        desk.getInteger("capacity"),
        desk.getLong("deskModelId"),
      )
    }
    return DiningQueueView(
      config = config,
      snapshot = snapshot,
      desks = desks,
      businessDate = body.optString("businessDate").takeIf { it.isNotBlank() },
      receiptShopInfo = decodeReceiptShopInfo(body, shop),
    )
  }

  /**
   * Returns null unless shopId is positive and matches the shop id in the payload. A blank or
   * missing name becomes an empty string; the other fields become null.
   */
  private fun decodeReceiptShopInfo(body: JSONObject, shopId: Long): DiningQueueReceiptShopInfo? =
    body.optJSONObject("receiptShopInfo")?.takeIf {
      shopId > 0L && it.optLong("shopId") == shopId
    }?.let {
      DiningQueueReceiptShopInfo(
        shopId = shopId,
        name = it.decodeReceiptShopInfoText("name").orEmpty(),
        address = it.decodeReceiptShopInfoText("address"),
        phone = it.decodeReceiptShopInfoText("phone"),
        closingTime = it.decodeReceiptShopInfoText("closingTime"),
        timeZone = it.decodeReceiptShopInfoText("timeZone"),
      )
    }

  /**
   * Non-string values, including JSON null and numbers, give null, as does blank text.
   */
  private fun JSONObject.decodeReceiptShopInfoText(key: String): String? =
    (opt(key) as? String)?.takeIf { it.isNotBlank() }

  /**
   * False, zero and null fields are omitted, and decodeResult restores their defaults.
   */
  fun encode(result: DiningQueueCommandResult): JSONObject = JSONObject().apply {
    result.ticket?.let { put("ticket", JSON.toJSONString(it)) }
    result.estimatedMinutes?.let { put("estimatedMinutes", it) }
    if (result.callWaitingForDesk) put("callWaitingForDesk", true)
    result.announcementText?.let { put("announcementText", it) }
    if (result.recallWaitCount > 0) put("recallWaitCount", result.recallWaitCount)
  }

  fun decodeResult(body: JSONObject, shop: Long): DiningQueueCommandResult {
    val ticket = body.optString("ticket").takeIf { it.isNotEmpty() }?.let {
      DiningQueueJson.ticket(JSON.parseObject(it)).also { ticket -> require(ticket.shopId == shop) }
    }
    return DiningQueueCommandResult(
      ticket = ticket,
      estimatedMinutes = body.optInt("estimatedMinutes").takeIf { body.has("estimatedMinutes") },
      callWaitingForDesk = body.optBoolean("callWaitingForDesk"),
      announcementText = body.optString("announcementText")
        .takeIf { body.has("announcementText") },
      recallWaitCount = body.optInt("recallWaitCount"),
    )
  }

  /**
   * Joins known and business peers and keeps this shop's ad displays. The first profile per sn is
   * kept, and the list is sorted by sn. A device without stored settings gets a default
   * PickupScreenConfig. The name always comes from the device's display name.
   */
  suspend fun listScreens(
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
  ): List<PickupScreenConfig> {
    val configured = DiningQueueRepository.screens(token)
    return (manager.knownPeers + manager.businessPeers)
      .map { it.profile }
      .filter { it.shopId == token.shopId && it.deviceType == SyncDeviceType.AD_DISPLAY }
      .distinctBy { it.sn }
      .sortedBy { it.sn }
      .map { device ->
        (configured[device.sn] ?: PickupScreenConfig(device.sn))
          .copy(name = device.displayName)
      }
  }

  suspend fun saveScreens(
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
    screens: List<PickupScreenConfig>,
    validate: () -> Unit,
  ) {
    // Only displays currently listed can be saved, and duplicate sns in the request are rejected.
    val activeDevices = listScreens(manager, token).associateBy { it.sn }
    require(screens.map { it.sn }.distinct().size == screens.size)
    DiningQueueRepository.saveScreens(
      token = token,
      changes = screens.map { screen ->
        require(AppLanguage.entries.any { it.name == screen.language })
        val device = requireNotNull(activeDevices[screen.sn])
        // The name from the listing replaces the one sent, so a sent name is not stored.
        screen.copy(name = device.name)
      },
    ) {
      validate()
    }
  }

  /**
   * The board travels as a JSON string under "board", and decodeBoard parses it back.
   */
  fun encode(board: DiningQueueBoardView): JSONObject =
    JSONObject().put("board", JSON.toJSONString(board))

  /**
   * groups and called must be present; a missing call yields null.
   */
  fun decodeBoard(body: JSONObject): DiningQueueBoardView {
    val root = JSON.parseObject(body.getString("board"))
    return DiningQueueBoardView(
      groups = root.getJSONArray("groups").map {
        val item = it as com.alibaba.fastjson.JSONObject
        DiningQueueBoardGroup(
          name = item.getString("name"),
          minPeople = item.getInteger("minPeople"),
          maxPeople = item.getInteger("maxPeople"),
          numbers = item.getJSONArray("numbers").map { number -> number as String },
        )
      },
      called = root.getJSONArray("called").map {
        val item = it as com.alibaba.fastjson.JSONObject
        DiningQueueBoardParty(
          number = item.getString("number"),
          group = item.getString("group"),
          guests = item.getIntValue("guests"),
          desk = item.getString("desk"),
        )
      },
      config = PickupJson.screen(root.getString("config")),
      call = root.getJSONObject("call")?.let(DiningQueueJson::boardCall),
    )
  }
}

/**
 * The manager must still be the provider's current one and the sender must hold [fence] as the
 * role coordinator.
 */
internal fun handleValidate(
  provider: () -> MasterSlaveSyncManager?,
  manager: MasterSlaveSyncManager,
  fence: SyncLeaderFenceToken,
  message: BusinessMessage,
) {
  // Identity check: a manager replaced since the message arrived fails here before the fence is
  // checked.
  check(provider() === manager)
  manager.requireValidatedRoleCoordinatorAuthority(fence, message.sourceSn)
}
