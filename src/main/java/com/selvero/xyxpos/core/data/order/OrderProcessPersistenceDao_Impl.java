/*
 * Implements the order-process persistence DAO on a Room database. It binds entity fields into SQL
 * for four tables: process-order links, upload tasks, upload boundaries and backend
 * acknowledgements. It also reads rows back into entities, scoped by the shop id bound to dept_id.
 * Upload tasks move through guarded single-row UPDATEs: LOCAL is frozen to WAITING_DEPENDENCY
 * under a boundary, released to PENDING once that boundary is confirmed, claimed as IN_FLIGHT
 * under a lease token, then marked ACKNOWLEDGED or sent back to PENDING. Each guarded UPDATE
 * returns the number of rows it changed, so 0 tells the caller the guard did not hold. Public
 * multi-step operations run the inherited body inside one transaction, and paged reads use keyset
 * cursors (last seen key plus a limit) instead of offsets.
 */
package com.selvero.xyxpos.core.data.order;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity;
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class OrderProcessPersistenceDao_Impl extends OrderProcessPersistenceDao {
  // The single database that every adapter, statement and query below runs against. Transactions
  // begun here join any transaction the calling thread already holds, because Android SQLite nests
  // them.
  private final RoomDatabase __db;

  // Link inserts use OR IGNORE, so writing a link that already exists is a no-op rather than a
  // constraint error.
  private final EntityInsertionAdapter<OrderProcessOrderLinkEntity> __insertionAdapterOfOrderProcessOrderLinkEntity;

  // Task inserts also use OR IGNORE. A process that already has a task keeps its stored state,
  // lease and payload, so changing a stored task needs the update adapter or one of the guarded
  // statements.
  private final EntityInsertionAdapter<OrderProcessUploadTaskEntity> __insertionAdapterOfOrderProcessUploadTaskEntity;

  // Boundary inserts use OR IGNORE as well, so re-inserting a boundary cannot reset its
  // dependencies_confirmed flag.
  private final EntityInsertionAdapter<OrderProcessUploadBoundaryEntity> __insertionAdapterOfOrderProcessUploadBoundaryEntity;

  // Acknowledgement inserts keep any stored revision on conflict, so raising a revision goes
  // through advanceBackendAcknowledgementRow.
  private final EntityInsertionAdapter<OrderBackendAcknowledgementEntity> __insertionAdapterOfOrderBackendAcknowledgementEntity;

  // A whole-row update keyed by dept_id and process_id. It rewrites state and lease columns
  // without any of the state guards the shared statements apply.
  private final EntityDeletionOrUpdateAdapter<OrderProcessUploadTaskEntity> __updateAdapterOfOrderProcessUploadTaskEntity;

  // Each shared statement is compiled once and handed out by acquire. A method must give it back
  // with release in a finally block; while it is held, other calls each compile a fresh copy.
  private final SharedSQLiteStatement __preparedStmtOfUpdateVoidRecordValue;

  // Guarded move of a NEEDS_REVIEW task back to LOCAL, with a recovered payload and digest.
  private final SharedSQLiteStatement __preparedStmtOfRestoreLegacyDisplayTextTask;

  // Guarded move from LOCAL to WAITING_DEPENDENCY that attaches a boundary and the request to
  // send.
  private final SharedSQLiteStatement __preparedStmtOfFreezeTaskRow;

  // Raises an acknowledgement revision and never lowers it.
  private final SharedSQLiteStatement __preparedStmtOfAdvanceBackendAcknowledgementRow;

  // Flips a boundary's dependencies_confirmed flag from 0 to 1, once.
  private final SharedSQLiteStatement __preparedStmtOfConfirmBoundaryRow;

  // Moves every waiting task of one boundary to PENDING.
  private final SharedSQLiteStatement __preparedStmtOfReleaseBoundaryTasksRow;

  // Leases a PENDING task as IN_FLIGHT.
  private final SharedSQLiteStatement __preparedStmtOfClaimTaskRow;

  // Lets the lease holder finish a task as ACKNOWLEDGED.
  private final SharedSQLiteStatement __preparedStmtOfMarkAcknowledgedRow;

  // Lets the lease holder return a task to PENDING with a later due time.
  private final SharedSQLiteStatement __preparedStmtOfMarkRetryRow;

  // Records an error on a PENDING task without rescheduling it.
  private final SharedSQLiteStatement __preparedStmtOfRecordPendingFailureRow;

  // Time-based recovery of leases that have run out.
  private final SharedSQLiteStatement __preparedStmtOfRecoverExpiredLeasesRow;

  // Token-based recovery of one process's lease.
  private final SharedSQLiteStatement __preparedStmtOfRecoverEndedProcessLease;

  // Only builds objects; no SQL runs here. Each query string is compiled the first time its
  // adapter or statement is acquired.
  public OrderProcessPersistenceDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOrderProcessOrderLinkEntity = new EntityInsertionAdapter<OrderProcessOrderLinkEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column order here fixes bind positions 1 to 4 in bind below. Editing one without the
        // other would put values into the wrong columns.
        return "INSERT OR IGNORE INTO `order_process_order_link` (`dept_id`,`process_id`,`order_id`,`relation_type`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OrderProcessOrderLinkEntity entity) {
        // dept_id, process_id and order_id are bound with no null branch. Only relation_type can
        // be written as NULL.
        statement.bindLong(1, entity.getDeptId());
        statement.bindLong(2, entity.getProcessId());
        statement.bindLong(3, entity.getOrderId());
        if (entity.getRelationType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getRelationType());
        }
      }
    };
    this.__insertionAdapterOfOrderProcessUploadTaskEntity = new EntityInsertionAdapter<OrderProcessUploadTaskEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The 19 columns listed here map one-to-one onto bind positions 1 to 19 below. The same
        // positions are repeated in the update adapter, so a column change has to be made in all
        // three places.
        return "INSERT OR IGNORE INTO `order_process_upload_task` (`dept_id`,`process_id`,`order_id`,`record_id`,`owner_sn`,`transport`,`state`,`boundary_id`,`boundary_type`,`request_payload`,`request_digest`,`attempt_count`,`next_attempt_at_millis`,`lease_token`,`lease_until_millis`,`last_error`,`created_at_millis`,`updated_at_millis`,`acknowledged_at_millis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OrderProcessUploadTaskEntity entity) {
        statement.bindLong(1, entity.getDeptId());
        statement.bindLong(2, entity.getProcessId());
        // order_id and record_id may be NULL. loadClosedDeskTasks selects tasks by a NULL order_id
        // together with a linked desk record.
        if (entity.getOrderId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getOrderId());
        }
        if (entity.getRecordId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getRecordId());
        }
        // owner_sn, state, digest and token are compared with = in the guarded statements. A NULL
        // stored here makes every such guard fail for this row, because NULL never equals anything
        // in SQL.
        if (entity.getOwnerSn() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getOwnerSn());
        }
        if (entity.getTransport() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getTransport());
        }
        if (entity.getState() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getState());
        }
        if (entity.getBoundaryId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getBoundaryId());
        }
        if (entity.getBoundaryType() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getBoundaryType());
        }
        if (entity.getRequestPayload() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getRequestPayload());
        }
        if (entity.getRequestDigest() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getRequestDigest());
        }
        // attempt_count, next_attempt_at_millis and lease_until_millis are always written as
        // numbers. No lease is represented as token NULL with lease_until_millis 0, the same pair
        // the acknowledge, retry and recovery statements write.
        statement.bindLong(12, entity.getAttemptCount());
        statement.bindLong(13, entity.getNextAttemptAtMillis());
        if (entity.getLeaseToken() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getLeaseToken());
        }
        statement.bindLong(15, entity.getLeaseUntilMillis());
        if (entity.getLastError() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getLastError());
        }
        statement.bindLong(17, entity.getCreatedAtMillis());
        statement.bindLong(18, entity.getUpdatedAtMillis());
        // acknowledged_at_millis stays NULL until markAcknowledgedRow stamps it with that call's
        // now.
        if (entity.getAcknowledgedAtMillis() == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, entity.getAcknowledgedAtMillis());
        }
      }
    };
    this.__insertionAdapterOfOrderProcessUploadBoundaryEntity = new EntityInsertionAdapter<OrderProcessUploadBoundaryEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The boundary row carries two JSON text columns and the confirmation flag. The flag is
        // later switched only by confirmBoundaryRow or by the whole-row paths.
        return "INSERT OR IGNORE INTO `order_process_upload_boundary` (`dept_id`,`boundary_id`,`boundary_type`,`required_order_revisions_json`,`process_ids_json`,`business_receipt`,`owner_sn`,`created_at_millis`,`dependencies_confirmed`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OrderProcessUploadBoundaryEntity entity) {
        statement.bindLong(1, entity.getDeptId());
        if (entity.getBoundaryId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getBoundaryId());
        }
        if (entity.getBoundaryType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getBoundaryType());
        }
        if (entity.getRequiredOrderRevisionsJson() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getRequiredOrderRevisionsJson());
        }
        if (entity.getProcessIdsJson() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getProcessIdsJson());
        }
        if (entity.getBusinessReceipt() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getBusinessReceipt());
        }
        if (entity.getOwnerSn() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getOwnerSn());
        }
        statement.bindLong(8, entity.getCreatedAtMillis());
        // SQLite has no boolean type, so the flag is stored as 1 or 0. The claim, due-task and
        // waiting-boundary queries compare it against exactly those integers.
        final int _tmp = entity.getDependenciesConfirmed() ? 1 : 0;
        statement.bindLong(9, _tmp);
      }
    };
    this.__insertionAdapterOfOrderBackendAcknowledgementEntity = new EntityInsertionAdapter<OrderBackendAcknowledgementEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The key columns come first and the revision third. An existing row for the same key
        // keeps its revision, and raising it needs advanceBackendAcknowledgementRow.
        return "INSERT OR IGNORE INTO `order_backend_acknowledgement` (`dept_id`,`order_id`,`revision`,`confirmed_at_millis`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OrderBackendAcknowledgementEntity entity) {
        statement.bindLong(1, entity.getDeptId());
        statement.bindLong(2, entity.getOrderId());
        statement.bindLong(3, entity.getRevision());
        statement.bindLong(4, entity.getConfirmedAtMillis());
      }
    };
    this.__updateAdapterOfOrderProcessUploadTaskEntity = new EntityDeletionOrUpdateAdapter<OrderProcessUploadTaskEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT means a constraint failure aborts this statement, undoes its own change and
        // throws. The key columns appear in SET as well as WHERE.
        return "UPDATE OR ABORT `order_process_upload_task` SET `dept_id` = ?,`process_id` = ?,`order_id` = ?,`record_id` = ?,`owner_sn` = ?,`transport` = ?,`state` = ?,`boundary_id` = ?,`boundary_type` = ?,`request_payload` = ?,`request_digest` = ?,`attempt_count` = ?,`next_attempt_at_millis` = ?,`lease_token` = ?,`lease_until_millis` = ?,`last_error` = ?,`created_at_millis` = ?,`updated_at_millis` = ?,`acknowledged_at_millis` = ? WHERE `dept_id` = ? AND `process_id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OrderProcessUploadTaskEntity entity) {
        statement.bindLong(1, entity.getDeptId());
        statement.bindLong(2, entity.getProcessId());
        if (entity.getOrderId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getOrderId());
        }
        if (entity.getRecordId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getRecordId());
        }
        if (entity.getOwnerSn() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getOwnerSn());
        }
        if (entity.getTransport() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getTransport());
        }
        if (entity.getState() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getState());
        }
        if (entity.getBoundaryId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getBoundaryId());
        }
        if (entity.getBoundaryType() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getBoundaryType());
        }
        if (entity.getRequestPayload() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getRequestPayload());
        }
        if (entity.getRequestDigest() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getRequestDigest());
        }
        statement.bindLong(12, entity.getAttemptCount());
        statement.bindLong(13, entity.getNextAttemptAtMillis());
        if (entity.getLeaseToken() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getLeaseToken());
        }
        statement.bindLong(15, entity.getLeaseUntilMillis());
        if (entity.getLastError() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getLastError());
        }
        statement.bindLong(17, entity.getCreatedAtMillis());
        statement.bindLong(18, entity.getUpdatedAtMillis());
        if (entity.getAcknowledgedAtMillis() == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, entity.getAcknowledgedAtMillis());
        }
        // Positions 20 and 21 feed the WHERE clause and repeat positions 1 and 2. The row is found
        // by its key, and the key columns are rewritten with the same values.
        statement.bindLong(20, entity.getDeptId());
        statement.bindLong(21, entity.getProcessId());
      }
    };
    this.__preparedStmtOfUpdateVoidRecordValue = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Updates only. A key that has no row in core_key_value changes nothing and no row is
        // created.
        final String _query = "UPDATE core_key_value SET value = ?, updated_at = ? WHERE `key` = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRestoreLegacyDisplayTextTask = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The guard needs all of these: the task is still NEEDS_REVIEW, owned by the given owner,
        // has no payload and no boundary, and carries exactly the given last_error text. On a
        // match, last_error is cleared and the state becomes LOCAL, so a later freeze can attach
        // it to a boundary.
        final String _query = "UPDATE order_process_upload_task SET state = 'LOCAL', request_payload = ?, request_digest = ?, last_error = NULL, updated_at_millis = ? WHERE dept_id = ? AND process_id = ? AND owner_sn = ? AND state = 'NEEDS_REVIEW' AND request_payload IS NULL AND boundary_id IS NULL AND last_error = ?";
        return _query;
      }
    };
    this.__preparedStmtOfFreezeTaskRow = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The guard needs state LOCAL, no boundary yet and a matching owner_sn. Freezing the same
        // process a second time returns 0, and the payload and digest are written in the same step
        // that attaches the boundary, so a waiting task always has a request.
        final String _query = "UPDATE order_process_upload_task SET boundary_id = ?, boundary_type = ?, request_payload = ?, request_digest = ?, state = 'WAITING_DEPENDENCY', updated_at_millis = ? WHERE dept_id = ? AND process_id = ? AND state = 'LOCAL' AND boundary_id IS NULL AND owner_sn = ?";
        return _query;
      }
    };
    this.__preparedStmtOfAdvanceBackendAcknowledgementRow = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The revision < ? test makes this one-way. Example: with a stored revision of 3, a call
        // with 5 changes one row to 5, while a call with 3 or 2 changes nothing and keeps the old
        // confirmed_at_millis.
        final String _query = "UPDATE order_backend_acknowledgement SET revision = ?, confirmed_at_millis = ? WHERE dept_id = ? AND order_id = ? AND revision < ?";
        return _query;
      }
    };
    this.__preparedStmtOfConfirmBoundaryRow = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The = 0 test makes confirmation happen once. The first call returns 1 and every later
        // call returns 0, so exactly one caller sees itself as the one that confirmed the
        // boundary.
        final String _query = "UPDATE order_process_upload_boundary SET dependencies_confirmed = 1 WHERE dept_id = ? AND boundary_id = ? AND dependencies_confirmed = 0";
        return _query;
      }
    };
    this.__preparedStmtOfReleaseBoundaryTasksRow = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // next_attempt_at_millis is set to now, so released tasks are due at once for loadDueTasks
        // and claimTaskRow. Rows of the boundary that already left WAITING_DEPENDENCY are not
        // touched.
        final String _query = "UPDATE order_process_upload_task SET state = 'PENDING', next_attempt_at_millis = ?, updated_at_millis = ? WHERE dept_id = ? AND boundary_id = ? AND state = 'WAITING_DEPENDENCY'";
        return _query;
      }
    };
    this.__preparedStmtOfClaimTaskRow = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // A compare-and-set claim. The row must be PENDING and due, owned by ownerSn, carry the
        // expected digest, and belong to a confirmed boundary of the same shop. When two callers
        // race for one row, the first UPDATE turns it IN_FLIGHT and the second finds it no longer
        // PENDING, so it gets 0. A task whose boundary_id is NULL never passes the EXISTS test.
        final String _query = "UPDATE order_process_upload_task SET state = 'IN_FLIGHT', lease_token = ?, lease_until_millis = ?, attempt_count = attempt_count + 1, updated_at_millis = ? WHERE dept_id = ? AND process_id = ? AND owner_sn = ? AND request_digest = ? AND state = 'PENDING' AND next_attempt_at_millis <= ? AND EXISTS (SELECT 1 FROM order_process_upload_boundary b WHERE b.dept_id = ? AND b.boundary_id = order_process_upload_task.boundary_id AND b.dependencies_confirmed = 1)";
        return _query;
      }
    };
    this.__preparedStmtOfMarkAcknowledgedRow = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only the IN_FLIGHT row that holds both this digest and this lease token matches. A
        // caller whose lease was recovered and then re-claimed under a new token gets 0, so a late
        // success cannot close a newer attempt.
        final String _query = "UPDATE order_process_upload_task SET state = 'ACKNOWLEDGED', acknowledged_at_millis = ?, updated_at_millis = ?, lease_token = NULL, lease_until_millis = 0, last_error = NULL WHERE dept_id = ? AND process_id = ? AND state = 'IN_FLIGHT' AND request_digest = ? AND lease_token = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkRetryRow = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Uses the same lease-holder guard as acknowledgement. attempt_count is left alone because
        // the claim already counted the attempt, and a NULL errorCode clears last_error.
        final String _query = "UPDATE order_process_upload_task SET state = 'PENDING', next_attempt_at_millis = ?, last_error = ?, updated_at_millis = ?, lease_token = NULL, lease_until_millis = 0 WHERE dept_id = ? AND process_id = ? AND state = 'IN_FLIGHT' AND request_digest = ? AND lease_token = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRecordPendingFailureRow = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only PENDING rows of the given owner are touched. The due time, lease and attempt count
        // stay as they were, so the task is still picked up on its existing schedule.
        final String _query = "UPDATE order_process_upload_task SET last_error = ?, updated_at_millis = ? WHERE dept_id = ? AND process_id = ? AND owner_sn = ? AND state = 'PENDING'";
        return _query;
      }
    };
    this.__preparedStmtOfRecoverExpiredLeasesRow = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Recovers all of a shop's IN_FLIGHT rows whose lease ended at or before now. Example:
        // lease_until_millis 5000 is recovered at now 5000 but not at 4999. next_attempt_at_millis
        // keeps its value from claim time, which was at most the claim's now, so the row is due
        // again at once.
        final String _query = "UPDATE order_process_upload_task SET state = 'PENDING', lease_token = NULL, lease_until_millis = 0, updated_at_millis = ? WHERE dept_id = ? AND state = 'IN_FLIGHT' AND lease_until_millis <= ?";
        return _query;
      }
    };
    this.__preparedStmtOfRecoverEndedProcessLease = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Recovery by lease token rather than by time. Setting next_attempt_at_millis to 0 makes
        // the task sort first in loadDueTasks and count as due for any now of 0 or more.
        final String _query = "UPDATE order_process_upload_task SET state = 'PENDING', lease_token = NULL, lease_until_millis = 0, next_attempt_at_millis = 0, updated_at_millis = ? WHERE dept_id = ? AND process_id = ? AND state = 'IN_FLIGHT' AND lease_token = ?";
        return _query;
      }
    };
  }

  // Inserts one link in its own transaction. It returns the new rowid, or -1 when OR IGNORE
  // skipped an existing link, so the caller can tell a new link from a duplicate.
  @Override
  protected long insertLinkRow(@NonNull final OrderProcessOrderLinkEntity link) {
    // Throws if the calling thread is inside a Room suspending transaction, where blocking DAO
    // calls like this one are rejected.
    __db.assertNotSuspendingTransaction();
    // When the caller already holds a transaction this joins it. A throw here then skips
    // setTransactionSuccessful and marks the whole outer transaction for rollback.
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfOrderProcessOrderLinkEntity.insertAndReturnId(link);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Same contract for a task row. A -1 result means a task already exists for that dept_id and
  // process_id, and its stored state was not reset.
  @Override
  protected long insertTaskRow(@NonNull final OrderProcessUploadTaskEntity task) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfOrderProcessUploadTaskEntity.insertAndReturnId(task);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Returns -1 for a boundary that already exists. The stored dependencies_confirmed value is kept
  // either way.
  @Override
  protected long insertBoundaryRow(@NonNull final OrderProcessUploadBoundaryEntity boundary) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfOrderProcessUploadBoundaryEntity.insertAndReturnId(boundary);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Returns -1 when an acknowledgement for the same key exists. Raising its revision is a separate
  // call to advanceBackendAcknowledgementRow.
  @Override
  protected long insertBackendAcknowledgementRow(
      @NonNull final OrderBackendAcknowledgementEntity confirmation) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfOrderBackendAcknowledgementEntity.insertAndReturnId(confirmation);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Overwrites the whole task row with the entity's values, including state and lease columns. The
  // affected-row count from handle is dropped, so an entity whose key has no stored row changes
  // nothing and no error is raised.
  @Override
  protected void updateImportedTaskRow(@NonNull final OrderProcessUploadTaskEntity task) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfOrderProcessUploadTaskEntity.handle(task);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Runs the inherited insertLinks body inside one transaction. If that body throws, every link
  // written during this call rolls back. Unlike the single-row methods, the wrappers do not check
  // for a suspending transaction.
  @Override
  public void insertLinks(@NonNull final List<OrderProcessOrderLinkEntity> links) {
    __db.beginTransaction();
    try {
      super.insertLinks(links);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // The inherited result is returned only after endTransaction in the finally block has committed.
  // A failed commit throws instead of returning a result.
  @Override
  public boolean recordLocalTask(@NonNull final OrderProcessUploadTaskEntity task) {
    __db.beginTransaction();
    try {
      final boolean _result = super.recordLocalTask(task);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // The boundary and its participant tasks are handled in one transaction, so a failure part way
  // through leaves neither a boundary without frozen tasks nor frozen tasks without their boundary
  // row.
  @Override
  public void freezeBoundary(@NonNull final OrderProcessUploadBoundaryEntity boundary,
      @NonNull final List<OrderProcessUploadTaskEntity> participants) {
    __db.beginTransaction();
    try {
      super.freezeBoundary(boundary, participants);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Wraps the inherited confirmation logic so that any insert and any revision advance it performs
  // commit together.
  @Override
  public void recordBackendConfirmation(
      @NonNull final OrderBackendAcknowledgementEntity confirmation) {
    __db.beginTransaction();
    try {
      super.recordBackendConfirmation(confirmation);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Whatever the inherited body does with confirmBoundaryRow and releaseBoundaryTasksRow commits
  // or rolls back together, so a confirmed boundary is not left with its tasks still waiting after
  // a failure inside this call.
  @Override
  public boolean confirmBoundaryDependencies(final long shopId, @NonNull final String boundaryId,
      final long now) {
    __db.beginTransaction();
    try {
      final boolean _result = super.confirmBoundaryDependencies(shopId, boundaryId, now);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // The inherited freeze of a closed desk's task runs in one transaction with any other writes it
  // makes.
  @Override
  public void freezeClosedDeskTask(final long shopId, final long processId, final long now) {
    __db.beginTransaction();
    try {
      super.freezeClosedDeskTask(shopId, processId, now);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Runs the inherited checks inside one transaction, so its queries read the database without
  // interleaved writes from other connections. A throw rolls back any write the body made.
  @Override
  public boolean canCloseUnpublishedDraft(final long shopId,
      @NonNull final List<Long> orderIds) {
    __db.beginTransaction();
    try {
      final boolean _result = super.canCloseUnpublishedDraft(shopId, orderIds);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Merges all four imported lists as one unit. If any insert or update in the inherited body
  // throws, nothing from this import stays.
  @Override
  public void mergeImportedPersistence(final long shopId,
      @NonNull final List<OrderProcessOrderLinkEntity> links,
      @NonNull final List<OrderProcessUploadBoundaryEntity> boundaries,
      @NonNull final List<OrderProcessUploadTaskEntity> tasks,
      @NonNull final List<OrderBackendAcknowledgementEntity> backendAcknowledgements) {
    __db.beginTransaction();
    try {
      super.mergeImportedPersistence(shopId, links, boundaries, tasks, backendAcknowledgements);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // A null value is stored as SQL NULL. A null key binds NULL, and `key` = NULL matches no row.
  @Override
  protected void updateVoidRecordValue(@NonNull final String key, @Nullable final String value,
      final long updatedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateVoidRecordValue.acquire();
    int _argIndex = 1;
    if (value == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, value);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, updatedAt);
    _argIndex = 3;
    if (key == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, key);
    }
    // The statement is bound before the transaction starts. The finally block ends the transaction
    // and then returns the statement to its shared slot, even when the update throws.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateVoidRecordValue.release(_stmt);
    }
  }

  // Returns 1 when the task was restored and 0 when it no longer matches, for example because it
  // was already restored, has another owner or holds a different error text. Candidates come from
  // loadLegacyDisplayTextTasks, whose filter includes every condition checked here.
  @Override
  public int restoreLegacyDisplayTextTask(final long shopId, final long processId,
      @NonNull final String ownerSn, @NonNull final String legacyMarker,
      @NonNull final String recoveredPayload, @NonNull final String recoveredDigest,
      final long updatedAtMillis) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRestoreLegacyDisplayTextTask.acquire();
    // Positions 1 to 3 fill the SET clause and positions 4 to 7 fill the WHERE clause, in the
    // order the placeholders appear in the SQL.
    int _argIndex = 1;
    if (recoveredPayload == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, recoveredPayload);
    }
    _argIndex = 2;
    if (recoveredDigest == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, recoveredDigest);
    }
    _argIndex = 3;
    _stmt.bindLong(_argIndex, updatedAtMillis);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 5;
    _stmt.bindLong(_argIndex, processId);
    _argIndex = 6;
    if (ownerSn == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, ownerSn);
    }
    _argIndex = 7;
    if (legacyMarker == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, legacyMarker);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfRestoreLegacyDisplayTextTask.release(_stmt);
    }
  }

  // Returns 1 when the task was attached to the boundary and 0 when it was not LOCAL, already had
  // a boundary, or belongs to another owner.
  @Override
  protected int freezeTaskRow(final long shopId, final long processId,
      @NonNull final String boundaryId, @NonNull final String boundaryType,
      @NonNull final String requestPayload, @NonNull final String requestDigest,
      @NonNull final String ownerSn, final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfFreezeTaskRow.acquire();
    // Positions 1 to 5 are the new boundary, request and timestamp values. Positions 6 to 8
    // identify the row and its owner.
    int _argIndex = 1;
    if (boundaryId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, boundaryId);
    }
    _argIndex = 2;
    if (boundaryType == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, boundaryType);
    }
    _argIndex = 3;
    if (requestPayload == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, requestPayload);
    }
    _argIndex = 4;
    if (requestDigest == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, requestDigest);
    }
    _argIndex = 5;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 6;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 7;
    _stmt.bindLong(_argIndex, processId);
    _argIndex = 8;
    if (ownerSn == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, ownerSn);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfFreezeTaskRow.release(_stmt);
    }
  }

  // The revision is bound twice: at position 1 as the new value and at position 5 as the guard. A
  // result of 0 covers both no acknowledgement row for the order and a stored revision already at
  // or above this one.
  @Override
  protected int advanceBackendAcknowledgementRow(final long shopId, final long orderId,
      final long revision, final long confirmedAtMillis) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfAdvanceBackendAcknowledgementRow.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, revision);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, confirmedAtMillis);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, orderId);
    _argIndex = 5;
    _stmt.bindLong(_argIndex, revision);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfAdvanceBackendAcknowledgementRow.release(_stmt);
    }
  }

  // Returns 1 only for the call that switched the flag. Repeat calls, or a boundary id with no row
  // in this shop, return 0.
  @Override
  protected int confirmBoundaryRow(final long shopId, @NonNull final String boundaryId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfConfirmBoundaryRow.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 2;
    if (boundaryId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, boundaryId);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfConfirmBoundaryRow.release(_stmt);
    }
  }

  // Returns how many tasks moved to PENDING, which can be several for one boundary. now is bound
  // twice, as the new due time and as updated_at_millis.
  @Override
  protected int releaseBoundaryTasksRow(final long shopId, @NonNull final String boundaryId,
      final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfReleaseBoundaryTasksRow.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 4;
    if (boundaryId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, boundaryId);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfReleaseBoundaryTasksRow.release(_stmt);
    }
  }

  // Returns 1 when the lease was taken and 0 otherwise. The caller picks leaseUntilMillis.
  // Example: now 1500 and lease until 31500 on a task due at 1000 gives 1; recoverExpiredLeasesRow
  // at now 31500 or later would then return it to PENDING.
  @Override
  protected int claimTaskRow(final long shopId, final long processId,
      @NonNull final String ownerSn, @NonNull final String requestDigest,
      @NonNull final String leaseToken, final long leaseUntilMillis, final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClaimTaskRow.acquire();
    int _argIndex = 1;
    if (leaseToken == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, leaseToken);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, leaseUntilMillis);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 4;
    // shopId is bound twice: at position 4 for the task's dept_id and at position 9 for the
    // boundary subquery. now is also bound twice: at position 3 for updated_at_millis and at
    // position 8 as the due-time cutoff.
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 5;
    _stmt.bindLong(_argIndex, processId);
    _argIndex = 6;
    if (ownerSn == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, ownerSn);
    }
    _argIndex = 7;
    if (requestDigest == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, requestDigest);
    }
    _argIndex = 8;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 9;
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfClaimTaskRow.release(_stmt);
    }
  }

  // now is bound to both acknowledged_at_millis and updated_at_millis, so the two are always equal
  // after acknowledgement. A 0 result means the lease or digest no longer matches.
  @Override
  protected int markAcknowledgedRow(final long shopId, final long processId,
      @NonNull final String requestDigest, @NonNull final String leaseToken, final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAcknowledgedRow.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, processId);
    _argIndex = 5;
    if (requestDigest == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, requestDigest);
    }
    _argIndex = 6;
    if (leaseToken == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, leaseToken);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkAcknowledgedRow.release(_stmt);
    }
  }

  // nextAttemptAtMillis is the new due time. Example: a retry at now 2000 with a delay of 3000
  // passes 5000, and loadDueTasks skips the row until its now reaches 5000.
  @Override
  protected int markRetryRow(final long shopId, final long processId,
      @NonNull final String requestDigest, @NonNull final String leaseToken,
      @Nullable final String errorCode, final long nextAttemptAtMillis, final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkRetryRow.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, nextAttemptAtMillis);
    _argIndex = 2;
    if (errorCode == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, errorCode);
    }
    _argIndex = 3;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 5;
    _stmt.bindLong(_argIndex, processId);
    _argIndex = 6;
    if (requestDigest == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, requestDigest);
    }
    _argIndex = 7;
    if (leaseToken == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, leaseToken);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkRetryRow.release(_stmt);
    }
  }

  // Returns 1 when a PENDING task of that owner was annotated. IN_FLIGHT or finished tasks are
  // left alone and give 0.
  @Override
  protected int recordPendingFailureRow(final long shopId, final long processId,
      @NonNull final String ownerSn, @Nullable final String lastError, final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRecordPendingFailureRow.acquire();
    int _argIndex = 1;
    if (lastError == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, lastError);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, processId);
    _argIndex = 5;
    if (ownerSn == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, ownerSn);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfRecordPendingFailureRow.release(_stmt);
    }
  }

  // now is bound twice: as updated_at_millis and as the expiry cutoff. The result counts every row
  // recovered for the shop in one statement.
  @Override
  protected int recoverExpiredLeasesRow(final long shopId, final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRecoverExpiredLeasesRow.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, now);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfRecoverExpiredLeasesRow.release(_stmt);
    }
  }

  // A token that belongs to a lease already acknowledged, retried or recovered matches no
  // IN_FLIGHT row, so the call returns 0 and changes nothing.
  @Override
  public int recoverEndedProcessLease(final long shopId, final long processId,
      @NonNull final String leaseToken, final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRecoverEndedProcessLease.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, processId);
    _argIndex = 4;
    if (leaseToken == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, leaseToken);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfRecoverEndedProcessLease.release(_stmt);
    }
  }

  // Builds one placeholder per key. Example: keys a and b give IN (?,?) with arguments 1 and 2. An
  // empty list gives IN (), which SQLite accepts and which matches nothing. Keys with no row are
  // simply missing from the result, and row order is not defined because there is no ORDER BY.
  @Override
  @NonNull
  protected List<CoreKeyValueEntity> getVoidRecordRows(@NonNull final List<String> keys) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM core_key_value WHERE `key` IN (");
    final int _inputSize = keys.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    // Query objects are pooled by argument count, so this one must be given back with release in
    // the finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : keys) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    // maybeCopy is false and no cancellation signal is passed, so the live cursor is read directly
    // on the calling thread.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      // Presized to the cursor's row count so the list does not need to grow while rows are added.
      final List<CoreKeyValueEntity> _result = new ArrayList<CoreKeyValueEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CoreKeyValueEntity _item_1;
        final String _tmpKey;
        if (_cursor.isNull(_cursorIndexOfKey)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getString(_cursorIndexOfKey);
        }
        final String _tmpValue;
        if (_cursor.isNull(_cursorIndexOfValue)) {
          _tmpValue = null;
        } else {
          _tmpValue = _cursor.getString(_cursorIndexOfValue);
        }
        final long _tmpUpdatedAt;
        // updated_at is read with getLong and no null check, unlike key and value.
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        _item_1 = new CoreKeyValueEntity(_tmpKey,_tmpValue,_tmpUpdatedAt);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Loads the shop's desk records whose id is in recordIds. Example: ids 4 and 5 bind shopId at
  // position 1 and the ids at positions 2 and 3. desk_record uses camelCase columns such as
  // deptId, unlike the snake_case upload tables.
  @Override
  @NonNull
  public List<DeskRecordEntity> getProcessDeskRecords(final long shopId,
      @NonNull final List<Long> recordIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM desk_record WHERE deptId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND id IN (");
    final int _inputSize = recordIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    for (Long _item : recordIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "deskId");
      final int _cursorIndexOfDinerNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "dinerNumber");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "memberId");
      final int _cursorIndexOfMemberText = CursorUtil.getColumnIndexOrThrow(_cursor, "memberText");
      final int _cursorIndexOfServiceStaffText = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceStaffText");
      final int _cursorIndexOfOpenDeskRemarkText = CursorUtil.getColumnIndexOrThrow(_cursor, "openDeskRemarkText");
      final int _cursorIndexOfCloseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "closeTime");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfOrderFlowStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "orderFlowStatus");
      final int _cursorIndexOfDeskFlowStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "deskFlowStatus");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "orderType");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final List<DeskRecordEntity> _result = new ArrayList<DeskRecordEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DeskRecordEntity _item_1;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Integer _tmpDinerNumber;
        if (_cursor.isNull(_cursorIndexOfDinerNumber)) {
          _tmpDinerNumber = null;
        } else {
          _tmpDinerNumber = _cursor.getInt(_cursorIndexOfDinerNumber);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final Long _tmpMemberId;
        if (_cursor.isNull(_cursorIndexOfMemberId)) {
          _tmpMemberId = null;
        } else {
          _tmpMemberId = _cursor.getLong(_cursorIndexOfMemberId);
        }
        final String _tmpMemberText;
        if (_cursor.isNull(_cursorIndexOfMemberText)) {
          _tmpMemberText = null;
        } else {
          _tmpMemberText = _cursor.getString(_cursorIndexOfMemberText);
        }
        final String _tmpServiceStaffText;
        if (_cursor.isNull(_cursorIndexOfServiceStaffText)) {
          _tmpServiceStaffText = null;
        } else {
          _tmpServiceStaffText = _cursor.getString(_cursorIndexOfServiceStaffText);
        }
        final String _tmpOpenDeskRemarkText;
        if (_cursor.isNull(_cursorIndexOfOpenDeskRemarkText)) {
          _tmpOpenDeskRemarkText = null;
        } else {
          _tmpOpenDeskRemarkText = _cursor.getString(_cursorIndexOfOpenDeskRemarkText);
        }
        final String _tmpCloseTime;
        if (_cursor.isNull(_cursorIndexOfCloseTime)) {
          _tmpCloseTime = null;
        } else {
          _tmpCloseTime = _cursor.getString(_cursorIndexOfCloseTime);
        }
        final Boolean _tmpStatus;
        final Integer _tmpStatus_1;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus_1 = null;
        } else {
          _tmpStatus_1 = _cursor.getInt(_cursorIndexOfStatus);
        }
        // status keeps three states: NULL stays null, 0 becomes false and any other integer
        // becomes true.
        _tmpStatus = _tmpStatus_1 == null ? null : _tmpStatus_1 != 0;
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpOrderFlowStatus;
        if (_cursor.isNull(_cursorIndexOfOrderFlowStatus)) {
          _tmpOrderFlowStatus = null;
        } else {
          _tmpOrderFlowStatus = _cursor.getString(_cursorIndexOfOrderFlowStatus);
        }
        final String _tmpDeskFlowStatus;
        if (_cursor.isNull(_cursorIndexOfDeskFlowStatus)) {
          _tmpDeskFlowStatus = null;
        } else {
          _tmpDeskFlowStatus = _cursor.getString(_cursorIndexOfDeskFlowStatus);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpCreateBy;
        if (_cursor.isNull(_cursorIndexOfCreateBy)) {
          _tmpCreateBy = null;
        } else {
          _tmpCreateBy = _cursor.getString(_cursorIndexOfCreateBy);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final boolean _tmpIsDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
        // is_deleted is read as a plain int, so any non-zero value becomes true.
        _tmpIsDeleted = _tmp != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        // The arguments follow DeskRecordEntity's constructor order, which must stay aligned with
        // the column reads above.
        _item_1 = new DeskRecordEntity(_tmpId,_tmpDeskId,_tmpDinerNumber,_tmpOrderId,_tmpMemberId,_tmpMemberText,_tmpServiceStaffText,_tmpOpenDeskRemarkText,_tmpCloseTime,_tmpStatus,_tmpDeptId,_tmpOrderFlowStatus,_tmpDeskFlowStatus,_tmpOrderType,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpIsDeleted,_tmpDeletedAt);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every link of the shop whose order_id is in orderIds, several per order if present. A
  // null element binds NULL and matches nothing.
  @Override
  @NonNull
  public List<OrderProcessOrderLinkEntity> getLinksForOrders(final long shopId,
      @NonNull final List<Long> orderIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM order_process_order_link WHERE dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND order_id IN (");
    final int _inputSize = orderIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    for (Long _item : orderIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfProcessId = CursorUtil.getColumnIndexOrThrow(_cursor, "process_id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfRelationType = CursorUtil.getColumnIndexOrThrow(_cursor, "relation_type");
      final List<OrderProcessOrderLinkEntity> _result = new ArrayList<OrderProcessOrderLinkEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderProcessOrderLinkEntity _item_1;
        final long _tmpDeptId;
        // The three key columns are read as primitives with no null check. Only relation_type is
        // tested for NULL.
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final long _tmpProcessId;
        _tmpProcessId = _cursor.getLong(_cursorIndexOfProcessId);
        final long _tmpOrderId;
        _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        final String _tmpRelationType;
        if (_cursor.isNull(_cursorIndexOfRelationType)) {
          _tmpRelationType = null;
        } else {
          _tmpRelationType = _cursor.getString(_cursorIndexOfRelationType);
        }
        _item_1 = new OrderProcessOrderLinkEntity(_tmpDeptId,_tmpProcessId,_tmpOrderId,_tmpRelationType);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Same mapping as getLinksForOrders, but filtered by process_id. Rows come back in whatever
  // order SQLite produces.
  @Override
  @NonNull
  public List<OrderProcessOrderLinkEntity> getLinksForProcesses(final long shopId,
      @NonNull final List<Long> processIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM order_process_order_link WHERE dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND process_id IN (");
    final int _inputSize = processIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    for (Long _item : processIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfProcessId = CursorUtil.getColumnIndexOrThrow(_cursor, "process_id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfRelationType = CursorUtil.getColumnIndexOrThrow(_cursor, "relation_type");
      final List<OrderProcessOrderLinkEntity> _result = new ArrayList<OrderProcessOrderLinkEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderProcessOrderLinkEntity _item_1;
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final long _tmpProcessId;
        _tmpProcessId = _cursor.getLong(_cursorIndexOfProcessId);
        final long _tmpOrderId;
        _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        final String _tmpRelationType;
        if (_cursor.isNull(_cursorIndexOfRelationType)) {
          _tmpRelationType = null;
        } else {
          _tmpRelationType = _cursor.getString(_cursorIndexOfRelationType);
        }
        _item_1 = new OrderProcessOrderLinkEntity(_tmpDeptId,_tmpProcessId,_tmpOrderId,_tmpRelationType);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the candidate ids that exist in order_info for the shop. Example: candidates 1, 2 and
  // 3 with only 1 and 3 stored give 1 and 3, in no set order. Unlike countOrderParent, is_deleted
  // is not tested here.
  @Override
  @NonNull
  protected List<Long> getOrderParentIds(final long shopId, @NonNull final List<Long> candidateIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT id FROM order_info WHERE dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND id IN (");
    final int _inputSize = candidateIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    for (Long _item : candidateIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Long _item_1;
        // Column 0 is the only selected column, id.
        if (_cursor.isNull(0)) {
          _item_1 = null;
        } else {
          _item_1 = _cursor.getLong(0);
        }
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the task for one process of the shop, or null when there is none. LIMIT 1 stops the
  // read after the first row.
  @Override
  @Nullable
  public OrderProcessUploadTaskEntity getTask(final long shopId, final long processId) {
    final String _sql = "SELECT * FROM order_process_upload_task WHERE dept_id = ? AND process_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, processId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfProcessId = CursorUtil.getColumnIndexOrThrow(_cursor, "process_id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "record_id");
      final int _cursorIndexOfOwnerSn = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_sn");
      final int _cursorIndexOfTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "transport");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfBoundaryId = CursorUtil.getColumnIndexOrThrow(_cursor, "boundary_id");
      final int _cursorIndexOfBoundaryType = CursorUtil.getColumnIndexOrThrow(_cursor, "boundary_type");
      final int _cursorIndexOfRequestPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "request_payload");
      final int _cursorIndexOfRequestDigest = CursorUtil.getColumnIndexOrThrow(_cursor, "request_digest");
      final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt_count");
      final int _cursorIndexOfNextAttemptAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "next_attempt_at_millis");
      final int _cursorIndexOfLeaseToken = CursorUtil.getColumnIndexOrThrow(_cursor, "lease_token");
      final int _cursorIndexOfLeaseUntilMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lease_until_millis");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_millis");
      final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at_millis");
      final int _cursorIndexOfAcknowledgedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "acknowledged_at_millis");
      final OrderProcessUploadTaskEntity _result;
      // moveToFirst is false on an empty result, which is how the null return is chosen.
      if (_cursor.moveToFirst()) {
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final long _tmpProcessId;
        _tmpProcessId = _cursor.getLong(_cursorIndexOfProcessId);
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final Long _tmpRecordId;
        if (_cursor.isNull(_cursorIndexOfRecordId)) {
          _tmpRecordId = null;
        } else {
          _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        }
        final String _tmpOwnerSn;
        if (_cursor.isNull(_cursorIndexOfOwnerSn)) {
          _tmpOwnerSn = null;
        } else {
          _tmpOwnerSn = _cursor.getString(_cursorIndexOfOwnerSn);
        }
        final String _tmpTransport;
        if (_cursor.isNull(_cursorIndexOfTransport)) {
          _tmpTransport = null;
        } else {
          _tmpTransport = _cursor.getString(_cursorIndexOfTransport);
        }
        final String _tmpState;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final String _tmpBoundaryId;
        if (_cursor.isNull(_cursorIndexOfBoundaryId)) {
          _tmpBoundaryId = null;
        } else {
          _tmpBoundaryId = _cursor.getString(_cursorIndexOfBoundaryId);
        }
        final String _tmpBoundaryType;
        if (_cursor.isNull(_cursorIndexOfBoundaryType)) {
          _tmpBoundaryType = null;
        } else {
          _tmpBoundaryType = _cursor.getString(_cursorIndexOfBoundaryType);
        }
        final String _tmpRequestPayload;
        if (_cursor.isNull(_cursorIndexOfRequestPayload)) {
          _tmpRequestPayload = null;
        } else {
          _tmpRequestPayload = _cursor.getString(_cursorIndexOfRequestPayload);
        }
        final String _tmpRequestDigest;
        if (_cursor.isNull(_cursorIndexOfRequestDigest)) {
          _tmpRequestDigest = null;
        } else {
          _tmpRequestDigest = _cursor.getString(_cursorIndexOfRequestDigest);
        }
        final int _tmpAttemptCount;
        _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
        final long _tmpNextAttemptAtMillis;
        _tmpNextAttemptAtMillis = _cursor.getLong(_cursorIndexOfNextAttemptAtMillis);
        final String _tmpLeaseToken;
        if (_cursor.isNull(_cursorIndexOfLeaseToken)) {
          _tmpLeaseToken = null;
        } else {
          _tmpLeaseToken = _cursor.getString(_cursorIndexOfLeaseToken);
        }
        final long _tmpLeaseUntilMillis;
        _tmpLeaseUntilMillis = _cursor.getLong(_cursorIndexOfLeaseUntilMillis);
        final String _tmpLastError;
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _tmpLastError = null;
        } else {
          _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        }
        final long _tmpCreatedAtMillis;
        _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
        final long _tmpUpdatedAtMillis;
        _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
        final Long _tmpAcknowledgedAtMillis;
        if (_cursor.isNull(_cursorIndexOfAcknowledgedAtMillis)) {
          _tmpAcknowledgedAtMillis = null;
        } else {
          _tmpAcknowledgedAtMillis = _cursor.getLong(_cursorIndexOfAcknowledgedAtMillis);
        }
        _result = new OrderProcessUploadTaskEntity(_tmpDeptId,_tmpProcessId,_tmpOrderId,_tmpRecordId,_tmpOwnerSn,_tmpTransport,_tmpState,_tmpBoundaryId,_tmpBoundaryType,_tmpRequestPayload,_tmpRequestDigest,_tmpAttemptCount,_tmpNextAttemptAtMillis,_tmpLeaseToken,_tmpLeaseUntilMillis,_tmpLastError,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpAcknowledgedAtMillis);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the shop's tasks for the given processes sorted by process_id, so callers get a stable
  // order. Processes without a task are simply absent from the list.
  @Override
  @NonNull
  public List<OrderProcessUploadTaskEntity> getTasksForProcesses(final long shopId,
      @NonNull final List<Long> processIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM order_process_upload_task WHERE dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND process_id IN (");
    final int _inputSize = processIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY process_id");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    for (Long _item : processIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfProcessId = CursorUtil.getColumnIndexOrThrow(_cursor, "process_id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "record_id");
      final int _cursorIndexOfOwnerSn = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_sn");
      final int _cursorIndexOfTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "transport");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfBoundaryId = CursorUtil.getColumnIndexOrThrow(_cursor, "boundary_id");
      final int _cursorIndexOfBoundaryType = CursorUtil.getColumnIndexOrThrow(_cursor, "boundary_type");
      final int _cursorIndexOfRequestPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "request_payload");
      final int _cursorIndexOfRequestDigest = CursorUtil.getColumnIndexOrThrow(_cursor, "request_digest");
      final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt_count");
      final int _cursorIndexOfNextAttemptAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "next_attempt_at_millis");
      final int _cursorIndexOfLeaseToken = CursorUtil.getColumnIndexOrThrow(_cursor, "lease_token");
      final int _cursorIndexOfLeaseUntilMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lease_until_millis");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_millis");
      final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at_millis");
      final int _cursorIndexOfAcknowledgedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "acknowledged_at_millis");
      final List<OrderProcessUploadTaskEntity> _result = new ArrayList<OrderProcessUploadTaskEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderProcessUploadTaskEntity _item_1;
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final long _tmpProcessId;
        _tmpProcessId = _cursor.getLong(_cursorIndexOfProcessId);
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final Long _tmpRecordId;
        if (_cursor.isNull(_cursorIndexOfRecordId)) {
          _tmpRecordId = null;
        } else {
          _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        }
        final String _tmpOwnerSn;
        if (_cursor.isNull(_cursorIndexOfOwnerSn)) {
          _tmpOwnerSn = null;
        } else {
          _tmpOwnerSn = _cursor.getString(_cursorIndexOfOwnerSn);
        }
        final String _tmpTransport;
        if (_cursor.isNull(_cursorIndexOfTransport)) {
          _tmpTransport = null;
        } else {
          _tmpTransport = _cursor.getString(_cursorIndexOfTransport);
        }
        final String _tmpState;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final String _tmpBoundaryId;
        if (_cursor.isNull(_cursorIndexOfBoundaryId)) {
          _tmpBoundaryId = null;
        } else {
          _tmpBoundaryId = _cursor.getString(_cursorIndexOfBoundaryId);
        }
        final String _tmpBoundaryType;
        if (_cursor.isNull(_cursorIndexOfBoundaryType)) {
          _tmpBoundaryType = null;
        } else {
          _tmpBoundaryType = _cursor.getString(_cursorIndexOfBoundaryType);
        }
        final String _tmpRequestPayload;
        if (_cursor.isNull(_cursorIndexOfRequestPayload)) {
          _tmpRequestPayload = null;
        } else {
          _tmpRequestPayload = _cursor.getString(_cursorIndexOfRequestPayload);
        }
        final String _tmpRequestDigest;
        if (_cursor.isNull(_cursorIndexOfRequestDigest)) {
          _tmpRequestDigest = null;
        } else {
          _tmpRequestDigest = _cursor.getString(_cursorIndexOfRequestDigest);
        }
        final int _tmpAttemptCount;
        _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
        final long _tmpNextAttemptAtMillis;
        _tmpNextAttemptAtMillis = _cursor.getLong(_cursorIndexOfNextAttemptAtMillis);
        final String _tmpLeaseToken;
        if (_cursor.isNull(_cursorIndexOfLeaseToken)) {
          _tmpLeaseToken = null;
        } else {
          _tmpLeaseToken = _cursor.getString(_cursorIndexOfLeaseToken);
        }
        final long _tmpLeaseUntilMillis;
        _tmpLeaseUntilMillis = _cursor.getLong(_cursorIndexOfLeaseUntilMillis);
        final String _tmpLastError;
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _tmpLastError = null;
        } else {
          _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        }
        final long _tmpCreatedAtMillis;
        _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
        final long _tmpUpdatedAtMillis;
        _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
        final Long _tmpAcknowledgedAtMillis;
        if (_cursor.isNull(_cursorIndexOfAcknowledgedAtMillis)) {
          _tmpAcknowledgedAtMillis = null;
        } else {
          _tmpAcknowledgedAtMillis = _cursor.getLong(_cursorIndexOfAcknowledgedAtMillis);
        }
        _item_1 = new OrderProcessUploadTaskEntity(_tmpDeptId,_tmpProcessId,_tmpOrderId,_tmpRecordId,_tmpOwnerSn,_tmpTransport,_tmpState,_tmpBoundaryId,_tmpBoundaryType,_tmpRequestPayload,_tmpRequestDigest,_tmpAttemptCount,_tmpNextAttemptAtMillis,_tmpLeaseToken,_tmpLeaseUntilMillis,_tmpLastError,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpAcknowledgedAtMillis);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reads one page of tasks that restoreLegacyDisplayTextTask can move back to LOCAL. Passing a
  // row's own owner_sn and last_error as ownerSn and legacyMarker satisfies that method's guard
  // while the row is unchanged.
  @Override
  @NonNull
  public List<OrderProcessUploadTaskEntity> loadLegacyDisplayTextTasks(final long shopId,
      final long afterProcessId, final int limit) {
    // Besides the restore guard, this requires transport PROCESS, a non-null owner_sn and one of
    // five fixed last_error texts. Pages by process_id: after a page of 50 ending at 812, the next
    // call passes 812, and an empty page ends the scan. Restored rows leave the filter, and a
    // negative limit means no limit in SQLite.
    final String _sql = "SELECT * FROM order_process_upload_task WHERE dept_id = ? AND process_id > ? AND transport = 'PROCESS' AND state = 'NEEDS_REVIEW' AND owner_sn IS NOT NULL AND request_payload IS NULL AND boundary_id IS NULL AND last_error IN ('订单流程授权人标识、姓名和时间必须同时提供', '订单流程操作人姓名快照无效', '订单流程授权人姓名过长', '订单流程原因内容过长', '订单流程原因说明过长') ORDER BY process_id LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, afterProcessId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfProcessId = CursorUtil.getColumnIndexOrThrow(_cursor, "process_id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "record_id");
      final int _cursorIndexOfOwnerSn = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_sn");
      final int _cursorIndexOfTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "transport");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfBoundaryId = CursorUtil.getColumnIndexOrThrow(_cursor, "boundary_id");
      final int _cursorIndexOfBoundaryType = CursorUtil.getColumnIndexOrThrow(_cursor, "boundary_type");
      final int _cursorIndexOfRequestPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "request_payload");
      final int _cursorIndexOfRequestDigest = CursorUtil.getColumnIndexOrThrow(_cursor, "request_digest");
      final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt_count");
      final int _cursorIndexOfNextAttemptAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "next_attempt_at_millis");
      final int _cursorIndexOfLeaseToken = CursorUtil.getColumnIndexOrThrow(_cursor, "lease_token");
      final int _cursorIndexOfLeaseUntilMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lease_until_millis");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_millis");
      final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at_millis");
      final int _cursorIndexOfAcknowledgedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "acknowledged_at_millis");
      final List<OrderProcessUploadTaskEntity> _result = new ArrayList<OrderProcessUploadTaskEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderProcessUploadTaskEntity _item;
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final long _tmpProcessId;
        _tmpProcessId = _cursor.getLong(_cursorIndexOfProcessId);
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final Long _tmpRecordId;
        if (_cursor.isNull(_cursorIndexOfRecordId)) {
          _tmpRecordId = null;
        } else {
          _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        }
        final String _tmpOwnerSn;
        if (_cursor.isNull(_cursorIndexOfOwnerSn)) {
          _tmpOwnerSn = null;
        } else {
          _tmpOwnerSn = _cursor.getString(_cursorIndexOfOwnerSn);
        }
        final String _tmpTransport;
        if (_cursor.isNull(_cursorIndexOfTransport)) {
          _tmpTransport = null;
        } else {
          _tmpTransport = _cursor.getString(_cursorIndexOfTransport);
        }
        final String _tmpState;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final String _tmpBoundaryId;
        if (_cursor.isNull(_cursorIndexOfBoundaryId)) {
          _tmpBoundaryId = null;
        } else {
          _tmpBoundaryId = _cursor.getString(_cursorIndexOfBoundaryId);
        }
        final String _tmpBoundaryType;
        if (_cursor.isNull(_cursorIndexOfBoundaryType)) {
          _tmpBoundaryType = null;
        } else {
          _tmpBoundaryType = _cursor.getString(_cursorIndexOfBoundaryType);
        }
        final String _tmpRequestPayload;
        if (_cursor.isNull(_cursorIndexOfRequestPayload)) {
          _tmpRequestPayload = null;
        } else {
          _tmpRequestPayload = _cursor.getString(_cursorIndexOfRequestPayload);
        }
        final String _tmpRequestDigest;
        if (_cursor.isNull(_cursorIndexOfRequestDigest)) {
          _tmpRequestDigest = null;
        } else {
          _tmpRequestDigest = _cursor.getString(_cursorIndexOfRequestDigest);
        }
        final int _tmpAttemptCount;
        _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
        final long _tmpNextAttemptAtMillis;
        _tmpNextAttemptAtMillis = _cursor.getLong(_cursorIndexOfNextAttemptAtMillis);
        final String _tmpLeaseToken;
        if (_cursor.isNull(_cursorIndexOfLeaseToken)) {
          _tmpLeaseToken = null;
        } else {
          _tmpLeaseToken = _cursor.getString(_cursorIndexOfLeaseToken);
        }
        final long _tmpLeaseUntilMillis;
        _tmpLeaseUntilMillis = _cursor.getLong(_cursorIndexOfLeaseUntilMillis);
        final String _tmpLastError;
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _tmpLastError = null;
        } else {
          _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        }
        final long _tmpCreatedAtMillis;
        _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
        final long _tmpUpdatedAtMillis;
        _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
        final Long _tmpAcknowledgedAtMillis;
        if (_cursor.isNull(_cursorIndexOfAcknowledgedAtMillis)) {
          _tmpAcknowledgedAtMillis = null;
        } else {
          _tmpAcknowledgedAtMillis = _cursor.getLong(_cursorIndexOfAcknowledgedAtMillis);
        }
        _item = new OrderProcessUploadTaskEntity(_tmpDeptId,_tmpProcessId,_tmpOrderId,_tmpRecordId,_tmpOwnerSn,_tmpTransport,_tmpState,_tmpBoundaryId,_tmpBoundaryType,_tmpRequestPayload,_tmpRequestDigest,_tmpAttemptCount,_tmpNextAttemptAtMillis,_tmpLeaseToken,_tmpLeaseUntilMillis,_tmpLastError,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpAcknowledgedAtMillis);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counts order_process rows with this id in the shop. A value above 0 shows the parent process
  // exists, and soft-deleted processes are not filtered out.
  @Override
  protected int countProcessParent(final long shopId, final long processId) {
    final String _sql = "SELECT COUNT(*) FROM order_process WHERE id = ? AND dept_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, processId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) always returns exactly one row, so the else branch only guards an empty cursor.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the candidate ids that exist in order_process for the shop. Callers can compare the
  // result against the candidates to find missing parents.
  @Override
  @NonNull
  protected List<Long> getProcessParentIds(final long shopId,
      @NonNull final List<Long> candidateIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT id FROM order_process WHERE dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND id IN (");
    final int _inputSize = candidateIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    for (Long _item : candidateIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Long _item_1;
        if (_cursor.isNull(0)) {
          _item_1 = null;
        } else {
          _item_1 = _cursor.getLong(0);
        }
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the boundary with this id in the shop, or null when there is none.
  @Override
  @Nullable
  public OrderProcessUploadBoundaryEntity getBoundary(final long shopId,
      @NonNull final String boundaryId) {
    final String _sql = "SELECT * FROM order_process_upload_boundary WHERE dept_id = ? AND boundary_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    if (boundaryId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, boundaryId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfBoundaryId = CursorUtil.getColumnIndexOrThrow(_cursor, "boundary_id");
      final int _cursorIndexOfBoundaryType = CursorUtil.getColumnIndexOrThrow(_cursor, "boundary_type");
      final int _cursorIndexOfRequiredOrderRevisionsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "required_order_revisions_json");
      final int _cursorIndexOfProcessIdsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "process_ids_json");
      final int _cursorIndexOfBusinessReceipt = CursorUtil.getColumnIndexOrThrow(_cursor, "business_receipt");
      final int _cursorIndexOfOwnerSn = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_sn");
      final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_millis");
      final int _cursorIndexOfDependenciesConfirmed = CursorUtil.getColumnIndexOrThrow(_cursor, "dependencies_confirmed");
      final OrderProcessUploadBoundaryEntity _result;
      if (_cursor.moveToFirst()) {
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final String _tmpBoundaryId;
        if (_cursor.isNull(_cursorIndexOfBoundaryId)) {
          _tmpBoundaryId = null;
        } else {
          _tmpBoundaryId = _cursor.getString(_cursorIndexOfBoundaryId);
        }
        final String _tmpBoundaryType;
        if (_cursor.isNull(_cursorIndexOfBoundaryType)) {
          _tmpBoundaryType = null;
        } else {
          _tmpBoundaryType = _cursor.getString(_cursorIndexOfBoundaryType);
        }
        final String _tmpRequiredOrderRevisionsJson;
        if (_cursor.isNull(_cursorIndexOfRequiredOrderRevisionsJson)) {
          _tmpRequiredOrderRevisionsJson = null;
        } else {
          _tmpRequiredOrderRevisionsJson = _cursor.getString(_cursorIndexOfRequiredOrderRevisionsJson);
        }
        final String _tmpProcessIdsJson;
        if (_cursor.isNull(_cursorIndexOfProcessIdsJson)) {
          _tmpProcessIdsJson = null;
        } else {
          _tmpProcessIdsJson = _cursor.getString(_cursorIndexOfProcessIdsJson);
        }
        final String _tmpBusinessReceipt;
        if (_cursor.isNull(_cursorIndexOfBusinessReceipt)) {
          _tmpBusinessReceipt = null;
        } else {
          _tmpBusinessReceipt = _cursor.getString(_cursorIndexOfBusinessReceipt);
        }
        final String _tmpOwnerSn;
        if (_cursor.isNull(_cursorIndexOfOwnerSn)) {
          _tmpOwnerSn = null;
        } else {
          _tmpOwnerSn = _cursor.getString(_cursorIndexOfOwnerSn);
        }
        final long _tmpCreatedAtMillis;
        _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
        final boolean _tmpDependenciesConfirmed;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDependenciesConfirmed);
        // Any non-zero stored value counts as confirmed.
        _tmpDependenciesConfirmed = _tmp != 0;
        _result = new OrderProcessUploadBoundaryEntity(_tmpDeptId,_tmpBoundaryId,_tmpBoundaryType,_tmpRequiredOrderRevisionsJson,_tmpProcessIdsJson,_tmpBusinessReceipt,_tmpOwnerSn,_tmpCreatedAtMillis,_tmpDependenciesConfirmed);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the shop's boundaries whose ids are in boundaryIds, in no set order. Unknown ids are
  // skipped.
  @Override
  @NonNull
  public List<OrderProcessUploadBoundaryEntity> getBoundariesByIds(final long shopId,
      @NonNull final List<String> boundaryIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM order_process_upload_boundary WHERE dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND boundary_id IN (");
    final int _inputSize = boundaryIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    for (String _item : boundaryIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfBoundaryId = CursorUtil.getColumnIndexOrThrow(_cursor, "boundary_id");
      final int _cursorIndexOfBoundaryType = CursorUtil.getColumnIndexOrThrow(_cursor, "boundary_type");
      final int _cursorIndexOfRequiredOrderRevisionsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "required_order_revisions_json");
      final int _cursorIndexOfProcessIdsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "process_ids_json");
      final int _cursorIndexOfBusinessReceipt = CursorUtil.getColumnIndexOrThrow(_cursor, "business_receipt");
      final int _cursorIndexOfOwnerSn = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_sn");
      final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_millis");
      final int _cursorIndexOfDependenciesConfirmed = CursorUtil.getColumnIndexOrThrow(_cursor, "dependencies_confirmed");
      final List<OrderProcessUploadBoundaryEntity> _result = new ArrayList<OrderProcessUploadBoundaryEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderProcessUploadBoundaryEntity _item_1;
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final String _tmpBoundaryId;
        if (_cursor.isNull(_cursorIndexOfBoundaryId)) {
          _tmpBoundaryId = null;
        } else {
          _tmpBoundaryId = _cursor.getString(_cursorIndexOfBoundaryId);
        }
        final String _tmpBoundaryType;
        if (_cursor.isNull(_cursorIndexOfBoundaryType)) {
          _tmpBoundaryType = null;
        } else {
          _tmpBoundaryType = _cursor.getString(_cursorIndexOfBoundaryType);
        }
        final String _tmpRequiredOrderRevisionsJson;
        if (_cursor.isNull(_cursorIndexOfRequiredOrderRevisionsJson)) {
          _tmpRequiredOrderRevisionsJson = null;
        } else {
          _tmpRequiredOrderRevisionsJson = _cursor.getString(_cursorIndexOfRequiredOrderRevisionsJson);
        }
        final String _tmpProcessIdsJson;
        if (_cursor.isNull(_cursorIndexOfProcessIdsJson)) {
          _tmpProcessIdsJson = null;
        } else {
          _tmpProcessIdsJson = _cursor.getString(_cursorIndexOfProcessIdsJson);
        }
        final String _tmpBusinessReceipt;
        if (_cursor.isNull(_cursorIndexOfBusinessReceipt)) {
          _tmpBusinessReceipt = null;
        } else {
          _tmpBusinessReceipt = _cursor.getString(_cursorIndexOfBusinessReceipt);
        }
        final String _tmpOwnerSn;
        if (_cursor.isNull(_cursorIndexOfOwnerSn)) {
          _tmpOwnerSn = null;
        } else {
          _tmpOwnerSn = _cursor.getString(_cursorIndexOfOwnerSn);
        }
        final long _tmpCreatedAtMillis;
        _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
        final boolean _tmpDependenciesConfirmed;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDependenciesConfirmed);
        _tmpDependenciesConfirmed = _tmp != 0;
        _item_1 = new OrderProcessUploadBoundaryEntity(_tmpDeptId,_tmpBoundaryId,_tmpBoundaryType,_tmpRequiredOrderRevisionsJson,_tmpProcessIdsJson,_tmpBusinessReceipt,_tmpOwnerSn,_tmpCreatedAtMillis,_tmpDependenciesConfirmed);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Pages through boundaries still awaiting confirmation, ordered by created_at_millis and then
  // boundary_id. The caller passes the last row's pair to get the next page.
  @Override
  @NonNull
  public List<OrderProcessUploadBoundaryEntity> getWaitingBoundariesAfter(final long shopId,
      final long afterCreatedAtMillis, @NonNull final String afterBoundaryId, final int limit) {
    // The OR expresses (created, id) > (afterCreated, afterId). Example: after a page ending at
    // created 1700 with id B2, the next page starts with ids above B2 at 1700, then anything
    // created after 1700. Boundaries confirmed in between drop out of later pages.
    final String _sql = "SELECT * FROM order_process_upload_boundary WHERE dept_id = ? AND dependencies_confirmed = 0 AND (created_at_millis > ? OR (created_at_millis = ? AND boundary_id > ?)) ORDER BY created_at_millis, boundary_id LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, afterCreatedAtMillis);
    _argIndex = 3;
    _statement.bindLong(_argIndex, afterCreatedAtMillis);
    _argIndex = 4;
    if (afterBoundaryId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, afterBoundaryId);
    }
    _argIndex = 5;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfBoundaryId = CursorUtil.getColumnIndexOrThrow(_cursor, "boundary_id");
      final int _cursorIndexOfBoundaryType = CursorUtil.getColumnIndexOrThrow(_cursor, "boundary_type");
      final int _cursorIndexOfRequiredOrderRevisionsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "required_order_revisions_json");
      final int _cursorIndexOfProcessIdsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "process_ids_json");
      final int _cursorIndexOfBusinessReceipt = CursorUtil.getColumnIndexOrThrow(_cursor, "business_receipt");
      final int _cursorIndexOfOwnerSn = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_sn");
      final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_millis");
      final int _cursorIndexOfDependenciesConfirmed = CursorUtil.getColumnIndexOrThrow(_cursor, "dependencies_confirmed");
      final List<OrderProcessUploadBoundaryEntity> _result = new ArrayList<OrderProcessUploadBoundaryEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderProcessUploadBoundaryEntity _item;
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final String _tmpBoundaryId;
        if (_cursor.isNull(_cursorIndexOfBoundaryId)) {
          _tmpBoundaryId = null;
        } else {
          _tmpBoundaryId = _cursor.getString(_cursorIndexOfBoundaryId);
        }
        final String _tmpBoundaryType;
        if (_cursor.isNull(_cursorIndexOfBoundaryType)) {
          _tmpBoundaryType = null;
        } else {
          _tmpBoundaryType = _cursor.getString(_cursorIndexOfBoundaryType);
        }
        final String _tmpRequiredOrderRevisionsJson;
        if (_cursor.isNull(_cursorIndexOfRequiredOrderRevisionsJson)) {
          _tmpRequiredOrderRevisionsJson = null;
        } else {
          _tmpRequiredOrderRevisionsJson = _cursor.getString(_cursorIndexOfRequiredOrderRevisionsJson);
        }
        final String _tmpProcessIdsJson;
        if (_cursor.isNull(_cursorIndexOfProcessIdsJson)) {
          _tmpProcessIdsJson = null;
        } else {
          _tmpProcessIdsJson = _cursor.getString(_cursorIndexOfProcessIdsJson);
        }
        final String _tmpBusinessReceipt;
        if (_cursor.isNull(_cursorIndexOfBusinessReceipt)) {
          _tmpBusinessReceipt = null;
        } else {
          _tmpBusinessReceipt = _cursor.getString(_cursorIndexOfBusinessReceipt);
        }
        final String _tmpOwnerSn;
        if (_cursor.isNull(_cursorIndexOfOwnerSn)) {
          _tmpOwnerSn = null;
        } else {
          _tmpOwnerSn = _cursor.getString(_cursorIndexOfOwnerSn);
        }
        final long _tmpCreatedAtMillis;
        _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
        final boolean _tmpDependenciesConfirmed;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDependenciesConfirmed);
        _tmpDependenciesConfirmed = _tmp != 0;
        _item = new OrderProcessUploadBoundaryEntity(_tmpDeptId,_tmpBoundaryId,_tmpBoundaryType,_tmpRequiredOrderRevisionsJson,_tmpProcessIdsJson,_tmpBusinessReceipt,_tmpOwnerSn,_tmpCreatedAtMillis,_tmpDependenciesConfirmed);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the shop's stored acknowledgements for the given orders, at most one row per stored
  // key. Orders never acknowledged have no entry.
  @Override
  @NonNull
  protected List<OrderBackendAcknowledgementEntity> getBackendAcknowledgementRows(
      final long shopId, @NonNull final List<Long> orderIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM order_backend_acknowledgement WHERE dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND order_id IN (");
    final int _inputSize = orderIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    for (Long _item : orderIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
      final int _cursorIndexOfConfirmedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmed_at_millis");
      final List<OrderBackendAcknowledgementEntity> _result = new ArrayList<OrderBackendAcknowledgementEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderBackendAcknowledgementEntity _item_1;
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final long _tmpOrderId;
        _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        final long _tmpRevision;
        _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
        final long _tmpConfirmedAtMillis;
        _tmpConfirmedAtMillis = _cursor.getLong(_cursorIndexOfConfirmedAtMillis);
        _item_1 = new OrderBackendAcknowledgementEntity(_tmpDeptId,_tmpOrderId,_tmpRevision,_tmpConfirmedAtMillis);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Unlike the other parent lookups, this one excludes soft-deleted orders, so a deleted order
  // counts as 0.
  @Override
  protected int countOrderParent(final long shopId, final long orderId) {
    final String _sql = "SELECT COUNT(*) FROM order_info WHERE is_deleted = 0 AND id = ? AND dept_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, orderId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Loads one page of tasks ready to claim. A task qualifies when it is PENDING, due by now, and
  // its boundary exists in the same shop with dependencies confirmed. Paging is by
  // next_attempt_at_millis and then process_id, matching the ORDER BY.
  @Override
  @NonNull
  public List<OrderProcessUploadTaskEntity> loadDueTasks(final long shopId, final long now,
      final int limit, final long afterAttemptAtMillis, final long afterProcessId) {
    // The INNER JOIN drops tasks that have no matching boundary row. Example with now 10000: after
    // a page ending at (4000, 77), the next call passes 4000 and 77 and gets tasks at 4000 with
    // process id above 77, then tasks due after 4000 up to 10000.
    final String _sql = "SELECT t.* FROM order_process_upload_task t INNER JOIN order_process_upload_boundary b ON b.dept_id = t.dept_id AND b.boundary_id = t.boundary_id WHERE t.dept_id = ? AND t.state = 'PENDING' AND t.next_attempt_at_millis <= ? AND b.dependencies_confirmed = 1 AND (t.next_attempt_at_millis > ? OR (t.next_attempt_at_millis = ? AND t.process_id > ?)) ORDER BY t.next_attempt_at_millis, t.process_id LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 6);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, now);
    _argIndex = 3;
    _statement.bindLong(_argIndex, afterAttemptAtMillis);
    _argIndex = 4;
    _statement.bindLong(_argIndex, afterAttemptAtMillis);
    _argIndex = 5;
    _statement.bindLong(_argIndex, afterProcessId);
    _argIndex = 6;
    // limit is bound last because LIMIT is the final placeholder. 0 returns no rows and a negative
    // value means no limit.
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfProcessId = CursorUtil.getColumnIndexOrThrow(_cursor, "process_id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "record_id");
      final int _cursorIndexOfOwnerSn = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_sn");
      final int _cursorIndexOfTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "transport");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfBoundaryId = CursorUtil.getColumnIndexOrThrow(_cursor, "boundary_id");
      final int _cursorIndexOfBoundaryType = CursorUtil.getColumnIndexOrThrow(_cursor, "boundary_type");
      final int _cursorIndexOfRequestPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "request_payload");
      final int _cursorIndexOfRequestDigest = CursorUtil.getColumnIndexOrThrow(_cursor, "request_digest");
      final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt_count");
      final int _cursorIndexOfNextAttemptAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "next_attempt_at_millis");
      final int _cursorIndexOfLeaseToken = CursorUtil.getColumnIndexOrThrow(_cursor, "lease_token");
      final int _cursorIndexOfLeaseUntilMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lease_until_millis");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_millis");
      final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at_millis");
      final int _cursorIndexOfAcknowledgedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "acknowledged_at_millis");
      final List<OrderProcessUploadTaskEntity> _result = new ArrayList<OrderProcessUploadTaskEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderProcessUploadTaskEntity _item;
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final long _tmpProcessId;
        _tmpProcessId = _cursor.getLong(_cursorIndexOfProcessId);
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final Long _tmpRecordId;
        if (_cursor.isNull(_cursorIndexOfRecordId)) {
          _tmpRecordId = null;
        } else {
          _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        }
        final String _tmpOwnerSn;
        if (_cursor.isNull(_cursorIndexOfOwnerSn)) {
          _tmpOwnerSn = null;
        } else {
          _tmpOwnerSn = _cursor.getString(_cursorIndexOfOwnerSn);
        }
        final String _tmpTransport;
        if (_cursor.isNull(_cursorIndexOfTransport)) {
          _tmpTransport = null;
        } else {
          _tmpTransport = _cursor.getString(_cursorIndexOfTransport);
        }
        final String _tmpState;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final String _tmpBoundaryId;
        if (_cursor.isNull(_cursorIndexOfBoundaryId)) {
          _tmpBoundaryId = null;
        } else {
          _tmpBoundaryId = _cursor.getString(_cursorIndexOfBoundaryId);
        }
        final String _tmpBoundaryType;
        if (_cursor.isNull(_cursorIndexOfBoundaryType)) {
          _tmpBoundaryType = null;
        } else {
          _tmpBoundaryType = _cursor.getString(_cursorIndexOfBoundaryType);
        }
        final String _tmpRequestPayload;
        if (_cursor.isNull(_cursorIndexOfRequestPayload)) {
          _tmpRequestPayload = null;
        } else {
          _tmpRequestPayload = _cursor.getString(_cursorIndexOfRequestPayload);
        }
        final String _tmpRequestDigest;
        if (_cursor.isNull(_cursorIndexOfRequestDigest)) {
          _tmpRequestDigest = null;
        } else {
          _tmpRequestDigest = _cursor.getString(_cursorIndexOfRequestDigest);
        }
        final int _tmpAttemptCount;
        _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
        final long _tmpNextAttemptAtMillis;
        _tmpNextAttemptAtMillis = _cursor.getLong(_cursorIndexOfNextAttemptAtMillis);
        final String _tmpLeaseToken;
        if (_cursor.isNull(_cursorIndexOfLeaseToken)) {
          _tmpLeaseToken = null;
        } else {
          _tmpLeaseToken = _cursor.getString(_cursorIndexOfLeaseToken);
        }
        final long _tmpLeaseUntilMillis;
        _tmpLeaseUntilMillis = _cursor.getLong(_cursorIndexOfLeaseUntilMillis);
        final String _tmpLastError;
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _tmpLastError = null;
        } else {
          _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        }
        final long _tmpCreatedAtMillis;
        _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
        final long _tmpUpdatedAtMillis;
        _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
        final Long _tmpAcknowledgedAtMillis;
        if (_cursor.isNull(_cursorIndexOfAcknowledgedAtMillis)) {
          _tmpAcknowledgedAtMillis = null;
        } else {
          _tmpAcknowledgedAtMillis = _cursor.getLong(_cursorIndexOfAcknowledgedAtMillis);
        }
        _item = new OrderProcessUploadTaskEntity(_tmpDeptId,_tmpProcessId,_tmpOrderId,_tmpRecordId,_tmpOwnerSn,_tmpTransport,_tmpState,_tmpBoundaryId,_tmpBoundaryType,_tmpRequestPayload,_tmpRequestDigest,_tmpAttemptCount,_tmpNextAttemptAtMillis,_tmpLeaseToken,_tmpLeaseUntilMillis,_tmpLastError,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpAcknowledgedAtMillis);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Finds LOCAL tasks that never got a boundary or an order, whose desk record in the same shop
  // has been closed and emptied, and which no link row ties to any order. Results are paged by
  // process_id.
  @Override
  @NonNull
  public List<OrderProcessUploadTaskEntity> loadClosedDeskTasks(final long shopId,
      final long afterProcessId, final int limit) {
    // COALESCE treats a NULL desk orderId like 0. closeTime must be non-NULL and non-empty, and
    // deskFlowStatus must be EMPTY. The NOT EXISTS clause excludes any process with a link, so
    // only processes tied to no order are returned.
    final String _sql = "SELECT t.* FROM order_process_upload_task t INNER JOIN desk_record r ON r.deptId = t.dept_id AND r.id = t.record_id WHERE t.dept_id = ? AND t.state = 'LOCAL' AND t.boundary_id IS NULL AND t.order_id IS NULL AND COALESCE(r.orderId, 0) = 0 AND r.closeTime IS NOT NULL AND r.closeTime != '' AND r.deskFlowStatus = 'EMPTY' AND NOT EXISTS (SELECT 1 FROM order_process_order_link l WHERE l.dept_id = t.dept_id AND l.process_id = t.process_id) AND t.process_id > ? ORDER BY t.process_id LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, afterProcessId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfProcessId = CursorUtil.getColumnIndexOrThrow(_cursor, "process_id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "record_id");
      final int _cursorIndexOfOwnerSn = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_sn");
      final int _cursorIndexOfTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "transport");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfBoundaryId = CursorUtil.getColumnIndexOrThrow(_cursor, "boundary_id");
      final int _cursorIndexOfBoundaryType = CursorUtil.getColumnIndexOrThrow(_cursor, "boundary_type");
      final int _cursorIndexOfRequestPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "request_payload");
      final int _cursorIndexOfRequestDigest = CursorUtil.getColumnIndexOrThrow(_cursor, "request_digest");
      final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt_count");
      final int _cursorIndexOfNextAttemptAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "next_attempt_at_millis");
      final int _cursorIndexOfLeaseToken = CursorUtil.getColumnIndexOrThrow(_cursor, "lease_token");
      final int _cursorIndexOfLeaseUntilMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lease_until_millis");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_millis");
      final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at_millis");
      final int _cursorIndexOfAcknowledgedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "acknowledged_at_millis");
      final List<OrderProcessUploadTaskEntity> _result = new ArrayList<OrderProcessUploadTaskEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderProcessUploadTaskEntity _item;
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final long _tmpProcessId;
        _tmpProcessId = _cursor.getLong(_cursorIndexOfProcessId);
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final Long _tmpRecordId;
        if (_cursor.isNull(_cursorIndexOfRecordId)) {
          _tmpRecordId = null;
        } else {
          _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        }
        final String _tmpOwnerSn;
        if (_cursor.isNull(_cursorIndexOfOwnerSn)) {
          _tmpOwnerSn = null;
        } else {
          _tmpOwnerSn = _cursor.getString(_cursorIndexOfOwnerSn);
        }
        final String _tmpTransport;
        if (_cursor.isNull(_cursorIndexOfTransport)) {
          _tmpTransport = null;
        } else {
          _tmpTransport = _cursor.getString(_cursorIndexOfTransport);
        }
        final String _tmpState;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final String _tmpBoundaryId;
        if (_cursor.isNull(_cursorIndexOfBoundaryId)) {
          _tmpBoundaryId = null;
        } else {
          _tmpBoundaryId = _cursor.getString(_cursorIndexOfBoundaryId);
        }
        final String _tmpBoundaryType;
        if (_cursor.isNull(_cursorIndexOfBoundaryType)) {
          _tmpBoundaryType = null;
        } else {
          _tmpBoundaryType = _cursor.getString(_cursorIndexOfBoundaryType);
        }
        final String _tmpRequestPayload;
        if (_cursor.isNull(_cursorIndexOfRequestPayload)) {
          _tmpRequestPayload = null;
        } else {
          _tmpRequestPayload = _cursor.getString(_cursorIndexOfRequestPayload);
        }
        final String _tmpRequestDigest;
        if (_cursor.isNull(_cursorIndexOfRequestDigest)) {
          _tmpRequestDigest = null;
        } else {
          _tmpRequestDigest = _cursor.getString(_cursorIndexOfRequestDigest);
        }
        final int _tmpAttemptCount;
        _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
        final long _tmpNextAttemptAtMillis;
        _tmpNextAttemptAtMillis = _cursor.getLong(_cursorIndexOfNextAttemptAtMillis);
        final String _tmpLeaseToken;
        if (_cursor.isNull(_cursorIndexOfLeaseToken)) {
          _tmpLeaseToken = null;
        } else {
          _tmpLeaseToken = _cursor.getString(_cursorIndexOfLeaseToken);
        }
        final long _tmpLeaseUntilMillis;
        _tmpLeaseUntilMillis = _cursor.getLong(_cursorIndexOfLeaseUntilMillis);
        final String _tmpLastError;
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _tmpLastError = null;
        } else {
          _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        }
        final long _tmpCreatedAtMillis;
        _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
        final long _tmpUpdatedAtMillis;
        _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
        final Long _tmpAcknowledgedAtMillis;
        if (_cursor.isNull(_cursorIndexOfAcknowledgedAtMillis)) {
          _tmpAcknowledgedAtMillis = null;
        } else {
          _tmpAcknowledgedAtMillis = _cursor.getLong(_cursorIndexOfAcknowledgedAtMillis);
        }
        _item = new OrderProcessUploadTaskEntity(_tmpDeptId,_tmpProcessId,_tmpOrderId,_tmpRecordId,_tmpOwnerSn,_tmpTransport,_tmpState,_tmpBoundaryId,_tmpBoundaryType,_tmpRequestPayload,_tmpRequestDigest,_tmpAttemptCount,_tmpNextAttemptAtMillis,_tmpLeaseToken,_tmpLeaseUntilMillis,_tmpLastError,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpAcknowledgedAtMillis);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counts the given orders that pass every draft check. They must not be deleted, must be in the
  // shop, must not be reported (a NULL reported counts as 0), must have a live hold_order row with
  // the same id, and must have no payment and no backend acknowledgement.
  @Override
  protected int countUnpublishedDraftOrders(final long shopId,
      @NonNull final List<Long> orderIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT COUNT(*) FROM order_info o WHERE o.is_deleted = 0 AND o.dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND o.id IN (");
    final int _inputSize = orderIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // An order with a desk record qualifies only if that record has no deskId and no other live
    // order of the shop shares the record outside the given list. A NULL element in the list makes
    // that NOT IN unknown for every sibling.
    _stringBuilder.append(") AND (o.desk_record_id IS NULL OR (EXISTS (SELECT 1 FROM desk_record d WHERE d.id = o.desk_record_id AND d.deptId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND d.deskId IS NULL) AND NOT EXISTS (SELECT 1 FROM order_info sibling WHERE sibling.is_deleted = 0 AND sibling.dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND sibling.desk_record_id = o.desk_record_id AND sibling.id NOT IN (");
    final int _inputSize_1 = orderIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    _stringBuilder.append(")))) AND COALESCE(o.reported, 0) = 0 AND EXISTS (SELECT 1 FROM hold_order h WHERE h.is_deleted = 0 AND h.id = o.id AND h.dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(") AND NOT EXISTS (SELECT 1 FROM order_payment p WHERE p.order_id = o.id AND p.dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(") AND NOT EXISTS (SELECT 1 FROM order_backend_acknowledgement a WHERE a.order_id = o.id AND a.dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Example with orderIds 7 and 9: 1 + 2 + 1 + 1 + 2 + 1 + 1 + 1 = 10 arguments. Position 1 is
    // the shop, 2 and 3 are the ids, 4 and 5 are the shop, 6 and 7 are the ids again, and 8 to 10
    // are the shop.
    final int _argCount = 1 + _inputSize + 1 + 1 + _inputSize_1 + 1 + 1 + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    for (Long _item : orderIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // Every position is derived from the list sizes, in the same order the placeholders were
    // appended to the SQL. Changing the SQL without changing these sums binds values to the wrong
    // placeholders.
    _argIndex = 2 + _inputSize;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2 + _inputSize + 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2 + _inputSize + 1 + 1;
    for (Long _item_1 : orderIds) {
      if (_item_1 == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item_1);
      }
      _argIndex++;
    }
    _argIndex = 2 + _inputSize + 1 + 1 + _inputSize_1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2 + _inputSize + 1 + 1 + _inputSize_1 + 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2 + _inputSize + 1 + 1 + _inputSize_1 + 1 + 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns ids of the shop's processes owned by the given drafts. A process qualifies if its
  // order_id is in the list. A process with a NULL order_id qualifies if a live listed order
  // points at its record, or if its record_id is itself in the list and no desk_record with that
  // id exists in the shop.
  @Override
  @NonNull
  protected List<Long> getDraftOwnedProcessIds(final long shopId,
      @NonNull final List<Long> draftOrderIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT id FROM order_process p WHERE dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND (order_id IN (");
    final int _inputSize = draftOrderIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") OR (order_id IS NULL AND (EXISTS (SELECT 1 FROM order_info o WHERE o.is_deleted = 0 AND o.dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND o.id IN (");
    final int _inputSize_1 = draftOrderIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    _stringBuilder.append(") AND o.desk_record_id = p.record_id) OR (record_id IN (");
    final int _inputSize_2 = draftOrderIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_2);
    _stringBuilder.append(") AND NOT EXISTS (SELECT 1 FROM desk_record d WHERE d.id = p.record_id AND d.deptId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(")))))");
    final String _sql = _stringBuilder.toString();
    // Example with draftOrderIds 7 and 9: 1 + 2 + 1 + 2 + 2 + 1 = 9 arguments. Position 1 is the
    // shop, 2 and 3 are the ids, 4 is the shop, 5 and 6 are the ids, 7 and 8 are the ids again,
    // and 9 is the shop.
    final int _argCount = 1 + _inputSize + 1 + _inputSize_1 + _inputSize_2 + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    for (Long _item : draftOrderIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    _argIndex = 2 + _inputSize;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2 + _inputSize + 1;
    for (Long _item_1 : draftOrderIds) {
      if (_item_1 == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item_1);
      }
      _argIndex++;
    }
    _argIndex = 2 + _inputSize + 1 + _inputSize_1;
    for (Long _item_2 : draftOrderIds) {
      if (_item_2 == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item_2);
      }
      _argIndex++;
    }
    _argIndex = 2 + _inputSize + 1 + _inputSize_1 + _inputSize_2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Long _item_3;
        if (_cursor.isNull(0)) {
          _item_3 = null;
        } else {
          _item_3 = _cursor.getLong(0);
        }
        _result.add(_item_3);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counts links of the given processes whose order is not one of the drafts. Example: process 5
  // linked to orders 7 and 12 with drafts 7 and 9 counts 1. An empty draft list makes NOT IN ()
  // true and counts every link, while a NULL draft id makes NOT IN unknown and counts none.
  @Override
  protected int countProcessesLinkedOutsideDrafts(final long shopId,
      @NonNull final List<Long> processIds, @NonNull final List<Long> draftOrderIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT COUNT(*) FROM order_process_order_link WHERE dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND process_id IN (");
    final int _inputSize = processIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND order_id NOT IN (");
    final int _inputSize_1 = draftOrderIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize + _inputSize_1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    for (Long _item : processIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The draft ids start right after the process ids, at position 2 plus the number of process
    // ids.
    _argIndex = 2 + _inputSize;
    for (Long _item_1 : draftOrderIds) {
      if (_item_1 == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item_1);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every IN_FLIGHT task of the shop, whether or not its lease has expired. The result is
  // not paged or ordered, so each row's lease_token can be handed to recoverEndedProcessLease.
  @Override
  @NonNull
  public List<OrderProcessUploadTaskEntity> loadProcessRestartLeases(final long shopId) {
    final String _sql = "SELECT * FROM order_process_upload_task WHERE dept_id = ? AND state = 'IN_FLIGHT'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfProcessId = CursorUtil.getColumnIndexOrThrow(_cursor, "process_id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "record_id");
      final int _cursorIndexOfOwnerSn = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_sn");
      final int _cursorIndexOfTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "transport");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfBoundaryId = CursorUtil.getColumnIndexOrThrow(_cursor, "boundary_id");
      final int _cursorIndexOfBoundaryType = CursorUtil.getColumnIndexOrThrow(_cursor, "boundary_type");
      final int _cursorIndexOfRequestPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "request_payload");
      final int _cursorIndexOfRequestDigest = CursorUtil.getColumnIndexOrThrow(_cursor, "request_digest");
      final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt_count");
      final int _cursorIndexOfNextAttemptAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "next_attempt_at_millis");
      final int _cursorIndexOfLeaseToken = CursorUtil.getColumnIndexOrThrow(_cursor, "lease_token");
      final int _cursorIndexOfLeaseUntilMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lease_until_millis");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_millis");
      final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at_millis");
      final int _cursorIndexOfAcknowledgedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "acknowledged_at_millis");
      final List<OrderProcessUploadTaskEntity> _result = new ArrayList<OrderProcessUploadTaskEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderProcessUploadTaskEntity _item;
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final long _tmpProcessId;
        _tmpProcessId = _cursor.getLong(_cursorIndexOfProcessId);
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final Long _tmpRecordId;
        if (_cursor.isNull(_cursorIndexOfRecordId)) {
          _tmpRecordId = null;
        } else {
          _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        }
        final String _tmpOwnerSn;
        if (_cursor.isNull(_cursorIndexOfOwnerSn)) {
          _tmpOwnerSn = null;
        } else {
          _tmpOwnerSn = _cursor.getString(_cursorIndexOfOwnerSn);
        }
        final String _tmpTransport;
        if (_cursor.isNull(_cursorIndexOfTransport)) {
          _tmpTransport = null;
        } else {
          _tmpTransport = _cursor.getString(_cursorIndexOfTransport);
        }
        final String _tmpState;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final String _tmpBoundaryId;
        if (_cursor.isNull(_cursorIndexOfBoundaryId)) {
          _tmpBoundaryId = null;
        } else {
          _tmpBoundaryId = _cursor.getString(_cursorIndexOfBoundaryId);
        }
        final String _tmpBoundaryType;
        if (_cursor.isNull(_cursorIndexOfBoundaryType)) {
          _tmpBoundaryType = null;
        } else {
          _tmpBoundaryType = _cursor.getString(_cursorIndexOfBoundaryType);
        }
        final String _tmpRequestPayload;
        if (_cursor.isNull(_cursorIndexOfRequestPayload)) {
          _tmpRequestPayload = null;
        } else {
          _tmpRequestPayload = _cursor.getString(_cursorIndexOfRequestPayload);
        }
        final String _tmpRequestDigest;
        if (_cursor.isNull(_cursorIndexOfRequestDigest)) {
          _tmpRequestDigest = null;
        } else {
          _tmpRequestDigest = _cursor.getString(_cursorIndexOfRequestDigest);
        }
        final int _tmpAttemptCount;
        _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
        final long _tmpNextAttemptAtMillis;
        _tmpNextAttemptAtMillis = _cursor.getLong(_cursorIndexOfNextAttemptAtMillis);
        final String _tmpLeaseToken;
        if (_cursor.isNull(_cursorIndexOfLeaseToken)) {
          _tmpLeaseToken = null;
        } else {
          _tmpLeaseToken = _cursor.getString(_cursorIndexOfLeaseToken);
        }
        final long _tmpLeaseUntilMillis;
        _tmpLeaseUntilMillis = _cursor.getLong(_cursorIndexOfLeaseUntilMillis);
        final String _tmpLastError;
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _tmpLastError = null;
        } else {
          _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        }
        final long _tmpCreatedAtMillis;
        _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
        final long _tmpUpdatedAtMillis;
        _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
        final Long _tmpAcknowledgedAtMillis;
        if (_cursor.isNull(_cursorIndexOfAcknowledgedAtMillis)) {
          _tmpAcknowledgedAtMillis = null;
        } else {
          _tmpAcknowledgedAtMillis = _cursor.getLong(_cursorIndexOfAcknowledgedAtMillis);
        }
        _item = new OrderProcessUploadTaskEntity(_tmpDeptId,_tmpProcessId,_tmpOrderId,_tmpRecordId,_tmpOwnerSn,_tmpTransport,_tmpState,_tmpBoundaryId,_tmpBoundaryType,_tmpRequestPayload,_tmpRequestDigest,_tmpAttemptCount,_tmpNextAttemptAtMillis,_tmpLeaseToken,_tmpLeaseUntilMillis,_tmpLastError,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpAcknowledgedAtMillis);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because every column maps directly to a SQLite type. The booleans are
  // converted inline in the read and bind code above.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
