/*
 * Clears one shop's operational business data from the local Room database by running fixed SQL
 * statements keyed on a single shop id. The targets are order rows, desk rows, handover rows,
 * member recharge rows, inventory rows, selected core_key_value entries and sync outbox/inbox
 * events. Desk rows are updated to 'EMPTY' rather than deleted, and one statement writes a single
 * key-value row. Each single-table method runs its statement in its own transaction. reset runs
 * the interface's default reset inside one outer transaction, so the single-table calls it makes
 * join that transaction and commit or roll back together. Every statement object is taken from a
 * shared holder and handed back in a finally block, so a failed statement never keeps the holder
 * occupied.
 */
package com.selvero.xyxpos.core.data.reset;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

/**
 * Implements BusinessDataResetDao with one SharedSQLiteStatement holder per query, all bound to
 * the same RoomDatabase. None of the statements reads rows back. Each one reports either an
 * affected-row count or nothing, so callers learn how much was removed but never see what was
 * removed.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BusinessDataResetDao_Impl implements BusinessDataResetDao {
  // Database every statement holder compiles against and every method opens its transactions on.
  // reset relies on it being the same instance for all holders, because nested transactions only
  // merge when they run on one database.
  private final RoomDatabase __db;

  // Each holder below caches a compiled statement for one fixed query. acquire() hands out the
  // cached statement when it is free, and release() must follow every acquire(), otherwise later
  // calls keep compiling fresh statements.
  private final SharedSQLiteStatement __preparedStmtOfDeleteOrderProcessUploadTasks;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOrderProcessUploadBoundaries;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOrderProcessOrderLinks;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOrderBackendAcknowledgements;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOrderPaymentTransactions;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOrderAuditSnapshots;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOrderApprovalContinuations;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOrderGoodsItems;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOrderPackageItems;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOrderDetails;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOrderPayments;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOrderTaxRecords;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOrderAdditionalRecords;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOrderProcesses;

  private final SharedSQLiteStatement __preparedStmtOfDeleteHoldOrders;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOrders;

  private final SharedSQLiteStatement __preparedStmtOfDeleteDeskRecords;

  private final SharedSQLiteStatement __preparedStmtOfResetDeskStatuses;

  private final SharedSQLiteStatement __preparedStmtOfDeleteHandoverRecords;

  private final SharedSQLiteStatement __preparedStmtOfDeleteMemberRechargeRecords;

  private final SharedSQLiteStatement __preparedStmtOfDeleteInventoryLocks;

  private final SharedSQLiteStatement __preparedStmtOfDeleteInventorySettings;

  // The only holder whose query has more than one placeholder: 58 of them, and every one receives
  // the same shop id.
  private final SharedSQLiteStatement __preparedStmtOfDeleteOperationalKeyValues;

  private final SharedSQLiteStatement __preparedStmtOfDeleteResetOutboxEvents;

  private final SharedSQLiteStatement __preparedStmtOfDeleteResetInboxEvents;

  // The only holder that writes a row instead of deleting or resetting rows; it binds three
  // values, which are key, value and timestamp.
  private final SharedSQLiteStatement __preparedStmtOfUpsertResetKeyValue;

  // Builds all 26 statement holders up front, with nothing executed yet. The SQL text is fixed
  // here, so changing which rows a reset touches means editing these queries and their matching
  // bind code together.
  public BusinessDataResetDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Most queries filter on dept_id, but the shopId argument is what gets bound, so a row
    // survives a reset unless its dept_id equals the shop id passed in.
    this.__preparedStmtOfDeleteOrderProcessUploadTasks = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM order_process_upload_task WHERE dept_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOrderProcessUploadBoundaries = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM order_process_upload_boundary WHERE dept_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOrderProcessOrderLinks = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM order_process_order_link WHERE dept_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOrderBackendAcknowledgements = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM order_backend_acknowledgement WHERE dept_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOrderPaymentTransactions = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM order_payment_transaction WHERE dept_id = ?";
        return _query;
      }
    };
    // This table and order_approval_continuation are matched on shop_id rather than dept_id, so
    // renaming either column breaks only these two statements.
    this.__preparedStmtOfDeleteOrderAuditSnapshots = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM order_audit_request_snapshot WHERE shop_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOrderApprovalContinuations = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM order_approval_continuation WHERE shop_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOrderGoodsItems = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM order_goods_item WHERE dept_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOrderPackageItems = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM order_package_item WHERE dept_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOrderDetails = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM order_info_detail WHERE dept_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOrderPayments = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM order_payment WHERE dept_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOrderTaxRecords = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM order_tax_record WHERE dept_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOrderAdditionalRecords = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM order_additional_record WHERE dept_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOrderProcesses = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM order_process WHERE dept_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteHoldOrders = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM hold_order WHERE dept_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOrders = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM order_info WHERE dept_id = ?";
        return _query;
      }
    };
    // The desk tables use a camel-case deptId column, unlike the snake-case dept_id used by the
    // order tables above.
    this.__preparedStmtOfDeleteDeskRecords = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM desk_record WHERE deptId = ?";
        return _query;
      }
    };
    // Desk rows are kept and only their useStatus is overwritten with the literal 'EMPTY'. Any
    // code that reads desk status must treat that exact string as the cleared state.
    this.__preparedStmtOfResetDeskStatuses = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE desk_info SET useStatus = 'EMPTY' WHERE deptId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteHandoverRecords = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM handover_record WHERE dept_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteMemberRechargeRecords = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM member_recharge_record WHERE dept_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteInventoryLocks = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM goods_inventory_lock WHERE dept_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteInventorySettings = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM goods_inventory WHERE dept_id = ?";
        return _query;
      }
    };
    // Removes only core_key_value rows whose key embeds this shop's id, leaving other shops' keys
    // in place. GLOB clauses are case-sensitive, with * matching any run of characters. LIKE
    // clauses are case-insensitive for ASCII, with % matching any run and _ matching any one
    // character. The = clauses match a single exact key.
    this.__preparedStmtOfDeleteOperationalKeyValues = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The bound long is concatenated with || as text. For shopId 42, 'kds_state:' || ? || ':*'
        // becomes 'kds_state:42:*', which matches 'kds_state:42:a' but not 'kds_state:420:a',
        // because the ':' after the id fences it. 'pickup_clock:' || ? matches only
        // 'pickup_clock:42'.
        final String _query = "\n"
                + "        DELETE FROM core_key_value\n"
                + "        WHERE `key` LIKE 'order_sync_required:' || ? || ':%'\n"
                + "           OR `key` = 'desk_view_publication:' || ?\n"
                + "           OR `key` GLOB 'order_void_confirmed:' || ? || ':*'\n"
                + "           OR `key` GLOB 'order_void_retained:' || ? || ':*'\n"
                + "           OR `key` GLOB 'order_inventory_consumption_' || ? || '_*'\n"
                + "           OR `key` GLOB 'inventory_replica_version:' || ? || ':*'\n"
                + "           OR `key` GLOB 'member_recharge_publication:' || ? || ':*'\n"
                + "           OR `key` GLOB 'order.refund.audit.v1:' || ? || ':*'\n"
                + "           OR `key` LIKE 'order_sync_needs_review:v1:' || ? || ':%'\n"
                + "           OR `key` LIKE 'order_mutation_receipt:v2:' || ? || ':%'\n"
                + "           OR `key` LIKE 'order_mutation_publication:' || ? || ':%'\n"
                + "           OR `key` GLOB 'kds_state:' || ? || ':*'\n"
                + "           OR `key` GLOB 'kds_item_root:' || ? || ':*'\n"
                + "           OR `key` GLOB 'pickup_fact:' || ? || ':*'\n"
                + "           OR `key` GLOB 'pickup_receipt:' || ? || ':*'\n"
                + "           OR `key` GLOB 'pickup_received:' || ? || ':*'\n"
                + "           OR `key` = 'pickup_clock:' || ?\n"
                + "           OR `key` = 'pickup_screens:' || ?\n"
                + "           OR `key` = 'pickup_rules:' || ?\n"
                + "           OR `key` GLOB 'desk_open_receipt:' || ? || ':*'\n"
                + "           OR `key` GLOB 'desk_mutation_publication:' || ? || ':*'\n"
                + "           OR `key` GLOB 'table_status_snapshot:' || ? || ':*'\n"
                + "           OR `key` GLOB 'order_replica_version:' || ? || ':*'\n"
                + "           OR `key` GLOB 'outbox_conflation:' || ? || ':*'\n"
                + "           OR `key` GLOB 'desk_edit_receipt:' || ? || ':*'\n"
                + "           OR `key` GLOB 'desk_clean_receipt:' || ? || ':*'\n"
                + "           OR `key` GLOB 'pending_desk_clean:' || ? || ':*'\n"
                + "           OR `key` GLOB 'pending_desk_edit:' || ? || ':*'\n"
                + "           OR `key` GLOB 'approval_terminal_published:' || ? || ':*'\n"
                + "           OR `key` GLOB 'held_order_deletion_pending:' || ? || ':*'\n"
                + "           OR `key` GLOB 'pending_desk_open:' || ? || ':*'\n"
                + "           OR `key` GLOB 'pending_order_creation:' || ? || ':*'\n"
                + "           OR `key` LIKE 'completed_payment_local_confirmation:v1:' || ? || ':%'\n"
                + "           OR `key` LIKE 'order.payment.local.session.v1.' || ? || '.%'\n"
                + "           OR `key` LIKE 'order.payment.release.v1.' || ? || '.%'\n"
                + "            OR `key` LIKE 'master.switch.release.' || ? || '.%'\n"
                + "           OR `key` LIKE 'order.payment.mutation.barrier.v1.' || ? || '.%'\n"
                + "           OR `key` LIKE 'payment.creation.intent.v1.' || ? || '.%'\n"
                + "           OR `key` LIKE 'master_payment_receipt:v1:' || ? || ':%'\n"
                + "           OR `key` LIKE 'master_recharge_command:v1:' || ? || ':%'\n"
                + "           OR `key` LIKE 'master_recharge_payment:v1:' || ? || ':%'\n"
                + "           OR `key` LIKE 'goods_status_receipt:' || ? || ':%'\n"
                + "           OR `key` LIKE 'master_handover_command:v1:' || ? || ':%'\n"
                + "           OR `key` LIKE 'master_handover_pending:v1:' || ? || ':%'\n"
                + "           OR `key` LIKE 'master_handover_report_pending:v1:' || ? || ':%'\n"
                + "           OR `key` LIKE 'shift_cash_command:v1:' || ? || ':%'\n"
                + "           OR `key` LIKE 'shift_cash_publication:v1:' || ? || ':%'\n"
                + "           OR `key` GLOB 'shift_open_pending:v1:' || ? || ':*'\n"
                + "           OR `key` = 'pos.shift_session_records.' || ?\n"
                + "           OR `key` GLOB 'pos.shift.cash_reserve.' || ? || '.*'\n"
                + "           OR `key` GLOB 'pos.shift.modified_handover_cash.' || ? || '.*'\n"
                + "           OR `key` LIKE 'goods_status_publication:' || ? || ':%'\n"
                + "           OR `key` LIKE 'payment.creation.remote.v1.' || ? || '.%'\n"
                + "           OR `key` LIKE 'payment.creation.pending.v1.' || ? || '.%'\n"
                + "           OR `key` LIKE 'goods.inventory.dirty.v1:' || ? || ':%'\n"
                + "           OR `key` LIKE 'goods.inventory.backend.confirmed.v1:' || ? || ':%'\n"
                + "           OR `key` GLOB 'inventory_period_cfg_' || ? || '_*'\n"
                + "           OR `key` GLOB 'inventory_period_reset_' || ? || '_*'\n"
                + "        ";
        return _query;
      }
    };
    // Outbox and inbox sync events are matched on shop_id, so events from every source for this
    // shop are removed in one statement each.
    this.__preparedStmtOfDeleteResetOutboxEvents = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM sync_outbox_event WHERE shop_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteResetInboxEvents = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM sync_inbox_event WHERE shop_id = ?";
        return _query;
      }
    };
    // INSERT OR REPLACE drops any row that conflicts on a uniqueness constraint, then inserts the
    // new values. Writing the same key twice therefore leaves one row holding the latest value and
    // updated_at.
    this.__preparedStmtOfUpsertResetKeyValue = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "INSERT OR REPLACE INTO core_key_value (`key`, `value`, `updated_at`) VALUES (?, ?, ?)";
        return _query;
      }
    };
  }

  // Runs the interface's default reset inside one transaction and returns its result unchanged.
  // Each single-table method opens its own transaction, and on the Android database those nested
  // transactions join this outer one, so the work done inside it is committed or rolled back as
  // one unit.
  @Override
  public BusinessDataResetDatabaseResult reset(final long shopId, final String resetRequestId,
      final long resetAtMillis) {
    // Opened before the delegated call so that the nested transactions started by the individual
    // delete methods join this one instead of committing on their own.
    __db.beginTransaction();
    try {
      // The steps and their order come from the interface's default method, which receives shopId,
      // resetRequestId and resetAtMillis untouched.
      final BusinessDataResetDatabaseResult _result = BusinessDataResetDao.super.reset(shopId, resetRequestId, resetAtMillis);
      // Reached only if the delegated call returns normally. An exception skips this line, and
      // endTransaction then rolls back every delete made so far.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes order_process_upload_task rows for the shop and returns how many rows were removed,
  // with 0 when none matched. The same acquire, bind, transaction and release pattern repeats in
  // every single-statement method below.
  @Override
  public int deleteOrderProcessUploadTasks(final long shopId) {
    // Room check that runs before any statement is touched, guarding against calling this blocking
    // method from within a suspending Room transaction.
    __db.assertNotSuspendingTransaction();
    // Takes the cached compiled statement. From here on the release in the outer finally must run,
    // which is why the try starts right after binding.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrderProcessUploadTasks.acquire();
    int _argIndex = 1;
    // SQLite placeholders are numbered from 1, so the shop id fills the only '?' in the WHERE
    // clause.
    _stmt.bindLong(_argIndex, shopId);
    try {
      // When reset is already running, this transaction nests inside its transaction. When the
      // method is called on its own, this transaction commits the single delete.
      __db.beginTransaction();
      try {
        // executeUpdateDelete returns the number of rows the statement changed, which becomes the
        // method's return value.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Returns the statement to its holder even if execution threw, so the holder can reuse it on
      // the next call.
      __preparedStmtOfDeleteOrderProcessUploadTasks.release(_stmt);
    }
  }

  // Deletes order_process_upload_boundary rows whose dept_id equals shopId and returns the number
  // removed.
  @Override
  public int deleteOrderProcessUploadBoundaries(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrderProcessUploadBoundaries.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteOrderProcessUploadBoundaries.release(_stmt);
    }
  }

  // Deletes order_process_order_link rows for the shop and returns the count.
  @Override
  public int deleteOrderProcessOrderLinks(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrderProcessOrderLinks.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteOrderProcessOrderLinks.release(_stmt);
    }
  }

  // Deletes order_backend_acknowledgement rows for the shop and returns the count.
  @Override
  public int deleteOrderBackendAcknowledgements(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrderBackendAcknowledgements.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteOrderBackendAcknowledgements.release(_stmt);
    }
  }

  // Deletes order_payment_transaction rows for the shop. This table is separate from
  // order_payment, which deleteOrderPayments clears.
  @Override
  public int deleteOrderPaymentTransactions(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrderPaymentTransactions.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteOrderPaymentTransactions.release(_stmt);
    }
  }

  // Binds shopId against the shop_id column of order_audit_request_snapshot and returns the number
  // of snapshots deleted.
  @Override
  public int deleteOrderAuditSnapshots(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrderAuditSnapshots.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteOrderAuditSnapshots.release(_stmt);
    }
  }

  // Deletes order_approval_continuation rows by shop_id and returns the count.
  @Override
  public int deleteOrderApprovalContinuations(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrderApprovalContinuations.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteOrderApprovalContinuations.release(_stmt);
    }
  }

  // Deletes order_goods_item rows for the shop and returns the count.
  @Override
  public int deleteOrderGoodsItems(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrderGoodsItems.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteOrderGoodsItems.release(_stmt);
    }
  }

  // Deletes order_package_item rows for the shop and returns the count.
  @Override
  public int deleteOrderPackageItems(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrderPackageItems.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteOrderPackageItems.release(_stmt);
    }
  }

  // Deletes order_info_detail rows for the shop. The parent order_info rows are removed separately
  // by deleteOrders.
  @Override
  public int deleteOrderDetails(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrderDetails.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteOrderDetails.release(_stmt);
    }
  }

  // Deletes order_payment rows for the shop and returns the count.
  @Override
  public int deleteOrderPayments(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrderPayments.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteOrderPayments.release(_stmt);
    }
  }

  // Deletes order_tax_record rows for the shop and returns the count.
  @Override
  public int deleteOrderTaxRecords(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrderTaxRecords.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteOrderTaxRecords.release(_stmt);
    }
  }

  // Deletes order_additional_record rows for the shop and returns the count.
  @Override
  public int deleteOrderAdditionalRecords(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrderAdditionalRecords.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteOrderAdditionalRecords.release(_stmt);
    }
  }

  // Deletes order_process rows for the shop. Its upload task, boundary and link tables each have
  // their own method above.
  @Override
  public int deleteOrderProcesses(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrderProcesses.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteOrderProcesses.release(_stmt);
    }
  }

  // Deletes hold_order rows for the shop and returns the count.
  @Override
  public int deleteHoldOrders(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteHoldOrders.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteHoldOrders.release(_stmt);
    }
  }

  // Deletes order_info rows for the shop and returns the count.
  @Override
  public int deleteOrders(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrders.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteOrders.release(_stmt);
    }
  }

  // Deletes desk_record rows whose deptId equals shopId and returns the count.
  @Override
  public int deleteDeskRecords(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDeskRecords.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteDeskRecords.release(_stmt);
    }
  }

  // Sets useStatus to 'EMPTY' on every desk_info row of the shop. The returned count includes rows
  // that were already 'EMPTY', because SQLite counts each row the UPDATE matched.
  @Override
  public int resetDeskStatuses(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfResetDeskStatuses.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfResetDeskStatuses.release(_stmt);
    }
  }

  // Deletes handover_record rows for the shop and returns the count.
  @Override
  public int deleteHandoverRecords(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteHandoverRecords.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteHandoverRecords.release(_stmt);
    }
  }

  // Deletes member_recharge_record rows for the shop and returns the count.
  @Override
  public int deleteMemberRechargeRecords(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMemberRechargeRecords.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteMemberRechargeRecords.release(_stmt);
    }
  }

  // Deletes goods_inventory_lock rows for the shop and returns the count.
  @Override
  public int deleteInventoryLocks(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteInventoryLocks.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteInventoryLocks.release(_stmt);
    }
  }

  // Deletes goods_inventory rows for the shop and returns how many were removed.
  @Override
  public int deleteInventorySettings(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteInventorySettings.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteInventorySettings.release(_stmt);
    }
  }

  // Deletes the shop-scoped core_key_value rows selected by the 58-clause query. It returns the
  // total number of keys removed across all the patterns.
  @Override
  public int deleteOperationalKeyValues(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOperationalKeyValues.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    // Placeholder positions 1 through 58 follow the order of the clauses in the query. Adding or
    // removing a clause requires adding or removing a bind here, because an unbound placeholder is
    // treated as NULL, and NULL concatenated with text yields NULL, so that clause matches
    // nothing.
    _argIndex = 2;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 5;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 6;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 7;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 8;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 9;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 10;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 11;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 12;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 13;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 14;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 15;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 16;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 17;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 18;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 19;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 20;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 21;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 22;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 23;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 24;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 25;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 26;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 27;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 28;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 29;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 30;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 31;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 32;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 33;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 34;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 35;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 36;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 37;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 38;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 39;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 40;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 41;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 42;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 43;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 44;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 45;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 46;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 47;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 48;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 49;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 50;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 51;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 52;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 53;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 54;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 55;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 56;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 57;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 58;
    _stmt.bindLong(_argIndex, shopId);
    // Binding is finished before the try, so the release in the outer finally covers only the
    // execution.
    try {
      __db.beginTransaction();
      try {
        // A single DELETE covers all patterns, so a key that matches several clauses is still
        // removed and counted only once.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteOperationalKeyValues.release(_stmt);
    }
  }

  // Deletes sync_outbox_event rows by shop_id and returns the count.
  @Override
  public int deleteResetOutboxEvents(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteResetOutboxEvents.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteResetOutboxEvents.release(_stmt);
    }
  }

  // Deletes sync_inbox_event rows by shop_id and returns the count.
  @Override
  public int deleteResetInboxEvents(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteResetInboxEvents.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteResetInboxEvents.release(_stmt);
    }
  }

  // Writes one core_key_value row with the given key, value and timestamp, replacing any row it
  // conflicts with. It returns nothing, so callers cannot tell an insert from a replacement.
  @Override
  public void upsertResetKeyValue(final String key, final String value, final long updatedAtMillis) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpsertResetKeyValue.acquire();
    int _argIndex = 1;
    // A null key or value is bound as SQL NULL instead of throwing. Whether that row is then
    // accepted depends on the table's column constraints.
    if (key == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, key);
    }
    _argIndex = 2;
    if (value == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, value);
    }
    _argIndex = 3;
    // updatedAtMillis is stored as given; no clock is read here.
    _stmt.bindLong(_argIndex, updatedAtMillis);
    try {
      __db.beginTransaction();
      try {
        // The row id that executeInsert returns is discarded. Only the commit below matters.
        _stmt.executeInsert();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpsertResetKeyValue.release(_stmt);
    }
  }

  // Returns an empty list because every bound value here is a long or a String, so no type
  // converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
