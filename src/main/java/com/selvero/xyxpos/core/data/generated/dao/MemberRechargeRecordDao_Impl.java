/*
 * Persists and reads member recharge rows in the member_recharge_record table, implementing
 * MemberRechargeRecordDao on top of a RoomDatabase. Writes go through three adapters built once in
 * the constructor; each holds one SQL statement and a bind routine that maps entity getters to
 * numbered placeholders. Every write runs inside its own begin, success and end transaction, so a
 * failure rolls it back. Reads take a pooled RoomSQLiteQuery, bind the arguments, resolve column
 * indices by name and turn each row into a MemberRechargeRecordEntity, converting amount through
 * the shared converter field. Every read, and the bulk handover update, filters on dept_id, while
 * insert, delete and update act on the entity as given.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.db.CoreBigDecimalConverters;
import com.selvero.xyxpos.core.data.member.MemberRechargeRecordEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MemberRechargeRecordDao_Impl implements MemberRechargeRecordDao {
  // Database that every adapter and query runs against; its transaction calls bracket each write,
  // and it compiles the statement used by updateHandoverId.
  private final RoomDatabase db;

  // Insert adapter used by both insert and insertAll; its statement is INSERT OR REPLACE, so an
  // entity whose id collides with a stored row replaces that row instead of failing.
  private final EntityInsertionAdapter<MemberRechargeRecordEntity> __insertionAdapterOfMemberRechargeRecordEntity;

  // Delete adapter keyed on id alone; the entity's other fields, dept included, are never
  // consulted when removing the row.
  private final EntityDeletionOrUpdateAdapter<MemberRechargeRecordEntity> __deletionAdapterOfMemberRechargeRecordEntity;

  // Update adapter that rewrites all thirteen columns of the row whose id equals the entity's id.
  private final EntityDeletionOrUpdateAdapter<MemberRechargeRecordEntity> __updateAdapterOfMemberRechargeRecordEntity;

  // One converter instance shared by every bind and every read in this class; it turns amount
  // between BigDecimal and the text stored in the amount column.
  private final CoreBigDecimalConverters __coreBigDecimalConverters = new CoreBigDecimalConverters();

  // Builds the three write adapters once against the given database so their statements can be
  // reused across calls; no query runs here.
  public MemberRechargeRecordDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfMemberRechargeRecordEntity = new EntityInsertionAdapter<MemberRechargeRecordEntity>(__db) {
      @Override
      public String createQuery() {
        // Thirteen placeholders in column order; bind below must fill indices 1 to 13 in exactly
        // this order, or values land in the wrong columns.
        return "INSERT OR REPLACE INTO `member_recharge_record` (`id`,`dept_id`,`member_id`,`staff_id`,`staff_name`,`amount`,`pay_type_code`,`pay_type_name`,`payment_method_id`,`pay_channel_id`,`pay_no`,`create_time`,`handover_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, MemberRechargeRecordEntity entity) {
        // id and member_id are bound as primitives with no null check, while every other column is
        // null-checked and written as SQL NULL when its getter returns null.
        statement.bindLong(1, entity.getId());
        // A null dept_id is stored as NULL, and such a row is then invisible to every
        // dept-filtered query here, because dept_id = ? is never true for NULL.
        if (entity.getDeptId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getDeptId());
        }
        statement.bindLong(3, entity.getMemberId());
        if (entity.getStaffId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getStaffId());
        }
        if (entity.getStaffName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getStaffName());
        }
        // amount is converted to text first; the null check applies to the converted string, so
        // whatever the converter returns as null is stored as SQL NULL.
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(entity.getAmount());
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp);
        }
        if (entity.getPayTypeCode() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPayTypeCode());
        }
        if (entity.getPayTypeName() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getPayTypeName());
        }
        // payment_method_id and pay_channel_id are boxed Longs, so the null check alone picks
        // between NULL and the number; a value of 0 is stored as 0, not as NULL.
        if (entity.getPaymentMethodId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getPaymentMethodId());
        }
        if (entity.getPayChannelId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getPayChannelId());
        }
        // pay_no is the column getByPayNo and getByPayNos match on; a row stored with NULL here
        // cannot be reached through either of them.
        if (entity.getPayNo() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getPayNo());
        }
        // create_time is stored as plain text; the range and ordering queries below compare it as
        // text, so the format written here decides how those queries sort and filter.
        if (entity.getCreateTime() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getCreateTime());
        }
        // A NULL handover_id leaves the row open to updateHandoverId; once a value is set, that
        // method will not overwrite it.
        if (entity.getHandoverId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getHandoverId());
        }
      }
    };
    this.__deletionAdapterOfMemberRechargeRecordEntity = new EntityDeletionOrUpdateAdapter<MemberRechargeRecordEntity>(__db) {
      @Override
      public String createQuery() {
        // Removes at most the row with the bound id; if none has it, nothing changes and no error
        // is raised.
        return "DELETE FROM `member_recharge_record` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, MemberRechargeRecordEntity entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfMemberRechargeRecordEntity = new EntityDeletionOrUpdateAdapter<MemberRechargeRecordEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation abort this statement and undo its changes, after
        // which update ends its transaction without marking it successful. Placeholder 14 is the
        // WHERE id, separate from placeholder 1, which sets the id column.
        return "UPDATE OR ABORT `member_recharge_record` SET `id` = ?,`dept_id` = ?,`member_id` = ?,`staff_id` = ?,`staff_name` = ?,`amount` = ?,`pay_type_code` = ?,`pay_type_name` = ?,`payment_method_id` = ?,`pay_channel_id` = ?,`pay_no` = ?,`create_time` = ?,`handover_id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, MemberRechargeRecordEntity entity) {
        // Indices 1 to 13 mirror the insert binding exactly, including the null handling and the
        // amount conversion.
        statement.bindLong(1, entity.getId());
        if (entity.getDeptId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getDeptId());
        }
        statement.bindLong(3, entity.getMemberId());
        if (entity.getStaffId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getStaffId());
        }
        if (entity.getStaffName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getStaffName());
        }
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(entity.getAmount());
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp);
        }
        if (entity.getPayTypeCode() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPayTypeCode());
        }
        if (entity.getPayTypeName() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getPayTypeName());
        }
        if (entity.getPaymentMethodId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getPaymentMethodId());
        }
        if (entity.getPayChannelId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getPayChannelId());
        }
        if (entity.getPayNo() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getPayNo());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getCreateTime());
        }
        if (entity.getHandoverId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getHandoverId());
        }
        // The same id is bound to both 1 and 14, so the row keeps its id; an entity whose id
        // matches no row updates nothing.
        statement.bindLong(14, entity.getId());
      }
    };
  }

  // Inserts or replaces one row inside a transaction of its own.
  @Override
  public void insert(final MemberRechargeRecordEntity entity) {
    // Rejects a call made from within a suspending transaction, since this method blocks and opens
    // its own transaction.
    db.assertNotSuspendingTransaction();
    // The transaction begins only after the assertion, so a rejected call leaves no open
    // transaction behind.
    db.beginTransaction();
    try {
      __insertionAdapterOfMemberRechargeRecordEntity.insert(entity);
      // Marked successful only after the insert returns; if it throws, this line is skipped and
      // endTransaction rolls the change back.
      db.setTransactionSuccessful();
    } finally {
      // endTransaction in finally closes the transaction on every path; whether it commits depends
      // only on whether setTransactionSuccessful ran.
      db.endTransaction();
    }
  }

  // All entities go in under one transaction, so the batch is all or nothing: with three entities
  // where the second fails, the first is rolled back too. An empty list opens and commits a
  // transaction that writes nothing.
  @Override
  public void insertAll(final List<MemberRechargeRecordEntity> entities) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // The adapter runs its one statement once per entity in list order; a later entity with the
      // same id as an earlier one replaces the row written for the earlier one.
      __insertionAdapterOfMemberRechargeRecordEntity.insert(entities);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  // Deletes the row matching the entity's id inside its own transaction.
  @Override
  public void delete(final MemberRechargeRecordEntity entity) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // handle returns the number of rows removed, which is discarded here, so callers cannot tell
      // whether a row existed.
      __deletionAdapterOfMemberRechargeRecordEntity.handle(entity);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  // Overwrites the stored row for the entity's id inside its own transaction.
  @Override
  public void update(final MemberRechargeRecordEntity entity) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // The affected-row count from handle is discarded; updating an absent id silently does
      // nothing.
      __updateAdapterOfMemberRechargeRecordEntity.handle(entity);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  // Returns every row for one dept, in whatever order SQLite yields, since the query has no ORDER
  // BY. Rows with a NULL dept_id never match.
  @Override
  public List<MemberRechargeRecordEntity> getAll(final long deptId) {
    final String _sql = "SELECT * FROM member_recharge_record WHERE dept_id = ?";
    // acquire takes a statement from Room's shared pool sized for one argument; it must be
    // released in the finally block below so the pool can reuse it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // deptId is the only argument and fills placeholder 1.
    _statement.bindLong(_argIndex, deptId);
    db.assertNotSuspendingTransaction();
    // false asks Room not to copy the cursor into memory and null passes no cancellation signal,
    // so rows are read straight from the live cursor.
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Column positions are resolved by name once, before the loop; the column order of SELECT *
      // therefore does not matter, but a missing column throws here before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "member_id");
      final int _cursorIndexOfStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "staff_id");
      final int _cursorIndexOfStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "staff_name");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
      final int _cursorIndexOfPayTypeCode = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type_code");
      final int _cursorIndexOfPayTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type_name");
      final int _cursorIndexOfPaymentMethodId = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_method_id");
      final int _cursorIndexOfPayChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_channel_id");
      final int _cursorIndexOfPayNo = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_no");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      // Sized to the row count so the list does not grow while filling; an empty result gives an
      // empty list, never null.
      final List<MemberRechargeRecordEntity> _result = new ArrayList<MemberRechargeRecordEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final MemberRechargeRecordEntity _item;
        final long _tmpId;
        // id and member_id are read without an isNull check, matching their primitive fields; the
        // remaining columns go through isNull first, so SQL NULL becomes Java null rather than a
        // value from getLong or getString.
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final long _tmpMemberId;
        _tmpMemberId = _cursor.getLong(_cursorIndexOfMemberId);
        final Long _tmpStaffId;
        if (_cursor.isNull(_cursorIndexOfStaffId)) {
          _tmpStaffId = null;
        } else {
          _tmpStaffId = _cursor.getLong(_cursorIndexOfStaffId);
        }
        final String _tmpStaffName;
        if (_cursor.isNull(_cursorIndexOfStaffName)) {
          _tmpStaffName = null;
        } else {
          _tmpStaffName = _cursor.getString(_cursorIndexOfStaffName);
        }
        final String _tmp;
        // The NULL check keeps getString from being called on a NULL amount; the resulting null is
        // still passed on to the converter.
        if (_cursor.isNull(_cursorIndexOfAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfAmount);
        }
        final BigDecimal _tmpAmount;
        // The amount text, or null, is handed to the converter, which alone decides the BigDecimal
        // placed on the entity.
        _tmpAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmpPayTypeCode;
        if (_cursor.isNull(_cursorIndexOfPayTypeCode)) {
          _tmpPayTypeCode = null;
        } else {
          _tmpPayTypeCode = _cursor.getString(_cursorIndexOfPayTypeCode);
        }
        final String _tmpPayTypeName;
        if (_cursor.isNull(_cursorIndexOfPayTypeName)) {
          _tmpPayTypeName = null;
        } else {
          _tmpPayTypeName = _cursor.getString(_cursorIndexOfPayTypeName);
        }
        final Long _tmpPaymentMethodId;
        if (_cursor.isNull(_cursorIndexOfPaymentMethodId)) {
          _tmpPaymentMethodId = null;
        } else {
          _tmpPaymentMethodId = _cursor.getLong(_cursorIndexOfPaymentMethodId);
        }
        final Long _tmpPayChannelId;
        if (_cursor.isNull(_cursorIndexOfPayChannelId)) {
          _tmpPayChannelId = null;
        } else {
          _tmpPayChannelId = _cursor.getLong(_cursorIndexOfPayChannelId);
        }
        final String _tmpPayNo;
        if (_cursor.isNull(_cursorIndexOfPayNo)) {
          _tmpPayNo = null;
        } else {
          _tmpPayNo = _cursor.getString(_cursorIndexOfPayNo);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        // Constructor arguments follow column order; adding or reordering a column needs the same
        // change here, in the other read methods and in both bind routines.
        _item = new MemberRechargeRecordEntity(_tmpId,_tmpDeptId,_tmpMemberId,_tmpStaffId,_tmpStaffName,_tmpAmount,_tmpPayTypeCode,_tmpPayTypeName,_tmpPaymentMethodId,_tmpPayChannelId,_tmpPayNo,_tmpCreateTime,_tmpHandoverId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the statement goes back to the pool, both on success and when
      // an exception leaves the loop.
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up one row by id, but only within the given dept: a matching id stored under another
  // dept yields null.
  @Override
  public MemberRechargeRecordEntity getById(final long id, final long deptId) {
    final String _sql = "SELECT * FROM member_recharge_record WHERE id = ? AND dept_id = ? LIMIT 1";
    // Two arguments: id at 1 and dept at 2, matching the order of the placeholders in the SQL
    // text.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, deptId);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "member_id");
      final int _cursorIndexOfStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "staff_id");
      final int _cursorIndexOfStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "staff_name");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
      final int _cursorIndexOfPayTypeCode = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type_code");
      final int _cursorIndexOfPayTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type_name");
      final int _cursorIndexOfPaymentMethodId = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_method_id");
      final int _cursorIndexOfPayChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_channel_id");
      final int _cursorIndexOfPayNo = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_no");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final MemberRechargeRecordEntity _result;
      // moveToFirst is false on an empty result, which is the only path to the null return below;
      // LIMIT 1 means at most one row is ever built.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final long _tmpMemberId;
        _tmpMemberId = _cursor.getLong(_cursorIndexOfMemberId);
        final Long _tmpStaffId;
        if (_cursor.isNull(_cursorIndexOfStaffId)) {
          _tmpStaffId = null;
        } else {
          _tmpStaffId = _cursor.getLong(_cursorIndexOfStaffId);
        }
        final String _tmpStaffName;
        if (_cursor.isNull(_cursorIndexOfStaffName)) {
          _tmpStaffName = null;
        } else {
          _tmpStaffName = _cursor.getString(_cursorIndexOfStaffName);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfAmount);
        }
        final BigDecimal _tmpAmount;
        _tmpAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmpPayTypeCode;
        if (_cursor.isNull(_cursorIndexOfPayTypeCode)) {
          _tmpPayTypeCode = null;
        } else {
          _tmpPayTypeCode = _cursor.getString(_cursorIndexOfPayTypeCode);
        }
        final String _tmpPayTypeName;
        if (_cursor.isNull(_cursorIndexOfPayTypeName)) {
          _tmpPayTypeName = null;
        } else {
          _tmpPayTypeName = _cursor.getString(_cursorIndexOfPayTypeName);
        }
        final Long _tmpPaymentMethodId;
        if (_cursor.isNull(_cursorIndexOfPaymentMethodId)) {
          _tmpPaymentMethodId = null;
        } else {
          _tmpPaymentMethodId = _cursor.getLong(_cursorIndexOfPaymentMethodId);
        }
        final Long _tmpPayChannelId;
        if (_cursor.isNull(_cursorIndexOfPayChannelId)) {
          _tmpPayChannelId = null;
        } else {
          _tmpPayChannelId = _cursor.getLong(_cursorIndexOfPayChannelId);
        }
        final String _tmpPayNo;
        if (_cursor.isNull(_cursorIndexOfPayNo)) {
          _tmpPayNo = null;
        } else {
          _tmpPayNo = _cursor.getString(_cursorIndexOfPayNo);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        _result = new MemberRechargeRecordEntity(_tmpId,_tmpDeptId,_tmpMemberId,_tmpStaffId,_tmpStaffName,_tmpAmount,_tmpPayTypeCode,_tmpPayTypeName,_tmpPaymentMethodId,_tmpPayChannelId,_tmpPayNo,_tmpCreateTime,_tmpHandoverId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Finds the newest row with this pay number in the dept. Rows sort by create_time text
  // descending, then by id descending, so of two rows with equal create_time and ids 5 and 7, id 7
  // is returned.
  @Override
  public MemberRechargeRecordEntity getByPayNo(final String payNo, final long deptId) {
    final String _sql = "SELECT * FROM member_recharge_record WHERE dept_id = ? AND pay_no = ? ORDER BY create_time DESC, id DESC LIMIT 1";
    // Pool entry for two arguments; dept is placeholder 1 here, the reverse of getById, because
    // this SQL lists dept_id first.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deptId);
    _argIndex = 2;
    // A null payNo is bound as NULL, and pay_no = NULL is never true in SQL, so the method returns
    // null rather than matching rows that have no pay number.
    if (payNo == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, payNo);
    }
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "member_id");
      final int _cursorIndexOfStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "staff_id");
      final int _cursorIndexOfStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "staff_name");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
      final int _cursorIndexOfPayTypeCode = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type_code");
      final int _cursorIndexOfPayTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type_name");
      final int _cursorIndexOfPaymentMethodId = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_method_id");
      final int _cursorIndexOfPayChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_channel_id");
      final int _cursorIndexOfPayNo = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_no");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final MemberRechargeRecordEntity _result;
      // Only the first row of the sorted result is read; older rows with the same pay number are
      // ignored.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final long _tmpMemberId;
        _tmpMemberId = _cursor.getLong(_cursorIndexOfMemberId);
        final Long _tmpStaffId;
        if (_cursor.isNull(_cursorIndexOfStaffId)) {
          _tmpStaffId = null;
        } else {
          _tmpStaffId = _cursor.getLong(_cursorIndexOfStaffId);
        }
        final String _tmpStaffName;
        if (_cursor.isNull(_cursorIndexOfStaffName)) {
          _tmpStaffName = null;
        } else {
          _tmpStaffName = _cursor.getString(_cursorIndexOfStaffName);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfAmount);
        }
        final BigDecimal _tmpAmount;
        _tmpAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmpPayTypeCode;
        if (_cursor.isNull(_cursorIndexOfPayTypeCode)) {
          _tmpPayTypeCode = null;
        } else {
          _tmpPayTypeCode = _cursor.getString(_cursorIndexOfPayTypeCode);
        }
        final String _tmpPayTypeName;
        if (_cursor.isNull(_cursorIndexOfPayTypeName)) {
          _tmpPayTypeName = null;
        } else {
          _tmpPayTypeName = _cursor.getString(_cursorIndexOfPayTypeName);
        }
        final Long _tmpPaymentMethodId;
        if (_cursor.isNull(_cursorIndexOfPaymentMethodId)) {
          _tmpPaymentMethodId = null;
        } else {
          _tmpPaymentMethodId = _cursor.getLong(_cursorIndexOfPaymentMethodId);
        }
        final Long _tmpPayChannelId;
        if (_cursor.isNull(_cursorIndexOfPayChannelId)) {
          _tmpPayChannelId = null;
        } else {
          _tmpPayChannelId = _cursor.getLong(_cursorIndexOfPayChannelId);
        }
        final String _tmpPayNo;
        if (_cursor.isNull(_cursorIndexOfPayNo)) {
          _tmpPayNo = null;
        } else {
          _tmpPayNo = _cursor.getString(_cursorIndexOfPayNo);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        _result = new MemberRechargeRecordEntity(_tmpId,_tmpDeptId,_tmpMemberId,_tmpStaffId,_tmpStaffName,_tmpAmount,_tmpPayTypeCode,_tmpPayTypeName,_tmpPaymentMethodId,_tmpPayChannelId,_tmpPayNo,_tmpCreateTime,_tmpHandoverId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Fetches rows whose pay number is any of the given ones, newest first, in one query; a pay
  // number recorded several times yields every matching row, not only the latest.
  @Override
  public List<MemberRechargeRecordEntity> getByPayNos(final List<String> payNos, final long deptId) {
    // The SQL text is rebuilt on every call because its placeholder count depends on the list
    // size.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM member_recharge_record WHERE dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND pay_no IN (");
    // The IN list gets one placeholder per element: three pay numbers give IN (?,?,?) and four
    // arguments in total.
    final int _inputSize = payNos.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY create_time DESC, id DESC");
    final String _sql = _stringBuilder.toString();
    // Argument 1 is the dept and arguments 2 onward are the list entries in iteration order; for
    // three entries they occupy indices 2, 3 and 4.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deptId);
    _argIndex = 2;
    for (String _item : payNos) {
      // Null entries are bound as NULL, which can never satisfy IN, so they match nothing rather
      // than raising an error.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "member_id");
      final int _cursorIndexOfStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "staff_id");
      final int _cursorIndexOfStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "staff_name");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
      final int _cursorIndexOfPayTypeCode = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type_code");
      final int _cursorIndexOfPayTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type_name");
      final int _cursorIndexOfPaymentMethodId = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_method_id");
      final int _cursorIndexOfPayChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_channel_id");
      final int _cursorIndexOfPayNo = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_no");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      // Rows come back in the SQL sort order, not in the order of payNos.
      final List<MemberRechargeRecordEntity> _result = new ArrayList<MemberRechargeRecordEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final MemberRechargeRecordEntity _item_1;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final long _tmpMemberId;
        _tmpMemberId = _cursor.getLong(_cursorIndexOfMemberId);
        final Long _tmpStaffId;
        if (_cursor.isNull(_cursorIndexOfStaffId)) {
          _tmpStaffId = null;
        } else {
          _tmpStaffId = _cursor.getLong(_cursorIndexOfStaffId);
        }
        final String _tmpStaffName;
        if (_cursor.isNull(_cursorIndexOfStaffName)) {
          _tmpStaffName = null;
        } else {
          _tmpStaffName = _cursor.getString(_cursorIndexOfStaffName);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfAmount);
        }
        final BigDecimal _tmpAmount;
        _tmpAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmpPayTypeCode;
        if (_cursor.isNull(_cursorIndexOfPayTypeCode)) {
          _tmpPayTypeCode = null;
        } else {
          _tmpPayTypeCode = _cursor.getString(_cursorIndexOfPayTypeCode);
        }
        final String _tmpPayTypeName;
        if (_cursor.isNull(_cursorIndexOfPayTypeName)) {
          _tmpPayTypeName = null;
        } else {
          _tmpPayTypeName = _cursor.getString(_cursorIndexOfPayTypeName);
        }
        final Long _tmpPaymentMethodId;
        if (_cursor.isNull(_cursorIndexOfPaymentMethodId)) {
          _tmpPaymentMethodId = null;
        } else {
          _tmpPaymentMethodId = _cursor.getLong(_cursorIndexOfPaymentMethodId);
        }
        final Long _tmpPayChannelId;
        if (_cursor.isNull(_cursorIndexOfPayChannelId)) {
          _tmpPayChannelId = null;
        } else {
          _tmpPayChannelId = _cursor.getLong(_cursorIndexOfPayChannelId);
        }
        final String _tmpPayNo;
        if (_cursor.isNull(_cursorIndexOfPayNo)) {
          _tmpPayNo = null;
        } else {
          _tmpPayNo = _cursor.getString(_cursorIndexOfPayNo);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        _item_1 = new MemberRechargeRecordEntity(_tmpId,_tmpDeptId,_tmpMemberId,_tmpStaffId,_tmpStaffName,_tmpAmount,_tmpPayTypeCode,_tmpPayTypeName,_tmpPaymentMethodId,_tmpPayChannelId,_tmpPayNo,_tmpCreateTime,_tmpHandoverId);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Same shape as getByPayNos but keyed on member_id: returns every recharge for any listed member
  // in the dept, newest create_time first, with the larger id first on ties.
  @Override
  public List<MemberRechargeRecordEntity> getByMemberIds(final List<Long> memberIds, final long deptId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM member_recharge_record WHERE dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND member_id IN (");
    // Two member ids build IN (?,?), and the dept is bound at 1 with the ids at 2 and 3.
    final int _inputSize = memberIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY create_time DESC, id DESC");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deptId);
    _argIndex = 2;
    for (Long _item : memberIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        // Boxed Long values unbox for bindLong; a null entry is bound as NULL and matches no row.
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "member_id");
      final int _cursorIndexOfStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "staff_id");
      final int _cursorIndexOfStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "staff_name");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
      final int _cursorIndexOfPayTypeCode = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type_code");
      final int _cursorIndexOfPayTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type_name");
      final int _cursorIndexOfPaymentMethodId = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_method_id");
      final int _cursorIndexOfPayChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_channel_id");
      final int _cursorIndexOfPayNo = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_no");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final List<MemberRechargeRecordEntity> _result = new ArrayList<MemberRechargeRecordEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final MemberRechargeRecordEntity _item_1;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final long _tmpMemberId;
        _tmpMemberId = _cursor.getLong(_cursorIndexOfMemberId);
        final Long _tmpStaffId;
        if (_cursor.isNull(_cursorIndexOfStaffId)) {
          _tmpStaffId = null;
        } else {
          _tmpStaffId = _cursor.getLong(_cursorIndexOfStaffId);
        }
        final String _tmpStaffName;
        if (_cursor.isNull(_cursorIndexOfStaffName)) {
          _tmpStaffName = null;
        } else {
          _tmpStaffName = _cursor.getString(_cursorIndexOfStaffName);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfAmount);
        }
        final BigDecimal _tmpAmount;
        _tmpAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmpPayTypeCode;
        if (_cursor.isNull(_cursorIndexOfPayTypeCode)) {
          _tmpPayTypeCode = null;
        } else {
          _tmpPayTypeCode = _cursor.getString(_cursorIndexOfPayTypeCode);
        }
        final String _tmpPayTypeName;
        if (_cursor.isNull(_cursorIndexOfPayTypeName)) {
          _tmpPayTypeName = null;
        } else {
          _tmpPayTypeName = _cursor.getString(_cursorIndexOfPayTypeName);
        }
        final Long _tmpPaymentMethodId;
        if (_cursor.isNull(_cursorIndexOfPaymentMethodId)) {
          _tmpPaymentMethodId = null;
        } else {
          _tmpPaymentMethodId = _cursor.getLong(_cursorIndexOfPaymentMethodId);
        }
        final Long _tmpPayChannelId;
        if (_cursor.isNull(_cursorIndexOfPayChannelId)) {
          _tmpPayChannelId = null;
        } else {
          _tmpPayChannelId = _cursor.getLong(_cursorIndexOfPayChannelId);
        }
        final String _tmpPayNo;
        if (_cursor.isNull(_cursorIndexOfPayNo)) {
          _tmpPayNo = null;
        } else {
          _tmpPayNo = _cursor.getString(_cursorIndexOfPayNo);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        _item_1 = new MemberRechargeRecordEntity(_tmpId,_tmpDeptId,_tmpMemberId,_tmpStaffId,_tmpStaffName,_tmpAmount,_tmpPayTypeCode,_tmpPayTypeName,_tmpPaymentMethodId,_tmpPayChannelId,_tmpPayNo,_tmpCreateTime,_tmpHandoverId);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns rows in the dept whose create_time text falls in either of two half-open windows,
  // oldest first with id breaking ties. Each window keeps its lower bound and drops its upper
  // bound, and a row inside both windows still appears once because the conditions are ORed in a
  // single WHERE clause.
  @Override
  public List<MemberRechargeRecordEntity> getStoreRechargeRangeCandidates(final long deptId,
      final String startDate, final String endDateExclusive, final String startDateSlash,
      final String endDateExclusiveSlash) {
    // Comparisons are on text, character by character: with bounds 0100 and 0200, a create_time of
    // 0150 is inside, 0200 is outside, and 01 sorts before 0100 and is outside as well. Stored
    // values only behave as ranges when they share the fixed-width layout of the bounds.
    final String _sql = "SELECT * FROM member_recharge_record WHERE dept_id = ? AND ((create_time >= ? AND create_time < ?) OR (create_time >= ? AND create_time < ?)) ORDER BY create_time ASC, id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deptId);
    _argIndex = 2;
    // A null bound is bound as NULL; any comparison with NULL is not true, so that whole window
    // matches nothing while the other window still applies.
    if (startDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, startDate);
    }
    _argIndex = 3;
    if (endDateExclusive == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, endDateExclusive);
    }
    // Arguments 4 and 5 form the second window, independent of the first pair; passing the same
    // strings as 2 and 3 just repeats the first window.
    _argIndex = 4;
    if (startDateSlash == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, startDateSlash);
    }
    _argIndex = 5;
    if (endDateExclusiveSlash == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, endDateExclusiveSlash);
    }
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "member_id");
      final int _cursorIndexOfStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "staff_id");
      final int _cursorIndexOfStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "staff_name");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
      final int _cursorIndexOfPayTypeCode = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type_code");
      final int _cursorIndexOfPayTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type_name");
      final int _cursorIndexOfPaymentMethodId = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_method_id");
      final int _cursorIndexOfPayChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_channel_id");
      final int _cursorIndexOfPayNo = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_no");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      // Ascending order here, unlike the descending lookups above, so callers receive rows oldest
      // first.
      final List<MemberRechargeRecordEntity> _result = new ArrayList<MemberRechargeRecordEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final MemberRechargeRecordEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final long _tmpMemberId;
        _tmpMemberId = _cursor.getLong(_cursorIndexOfMemberId);
        final Long _tmpStaffId;
        if (_cursor.isNull(_cursorIndexOfStaffId)) {
          _tmpStaffId = null;
        } else {
          _tmpStaffId = _cursor.getLong(_cursorIndexOfStaffId);
        }
        final String _tmpStaffName;
        if (_cursor.isNull(_cursorIndexOfStaffName)) {
          _tmpStaffName = null;
        } else {
          _tmpStaffName = _cursor.getString(_cursorIndexOfStaffName);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfAmount);
        }
        final BigDecimal _tmpAmount;
        _tmpAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmpPayTypeCode;
        if (_cursor.isNull(_cursorIndexOfPayTypeCode)) {
          _tmpPayTypeCode = null;
        } else {
          _tmpPayTypeCode = _cursor.getString(_cursorIndexOfPayTypeCode);
        }
        final String _tmpPayTypeName;
        if (_cursor.isNull(_cursorIndexOfPayTypeName)) {
          _tmpPayTypeName = null;
        } else {
          _tmpPayTypeName = _cursor.getString(_cursorIndexOfPayTypeName);
        }
        final Long _tmpPaymentMethodId;
        if (_cursor.isNull(_cursorIndexOfPaymentMethodId)) {
          _tmpPaymentMethodId = null;
        } else {
          _tmpPaymentMethodId = _cursor.getLong(_cursorIndexOfPaymentMethodId);
        }
        final Long _tmpPayChannelId;
        if (_cursor.isNull(_cursorIndexOfPayChannelId)) {
          _tmpPayChannelId = null;
        } else {
          _tmpPayChannelId = _cursor.getLong(_cursorIndexOfPayChannelId);
        }
        final String _tmpPayNo;
        if (_cursor.isNull(_cursorIndexOfPayNo)) {
          _tmpPayNo = null;
        } else {
          _tmpPayNo = _cursor.getString(_cursorIndexOfPayNo);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        _item = new MemberRechargeRecordEntity(_tmpId,_tmpDeptId,_tmpMemberId,_tmpStaffId,_tmpStaffName,_tmpAmount,_tmpPayTypeCode,_tmpPayTypeName,_tmpPaymentMethodId,_tmpPayChannelId,_tmpPayNo,_tmpCreateTime,_tmpHandoverId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Lists rows in the dept tied to one handover id. IS is used instead of =, so a null handoverId
  // matches rows whose handover_id is NULL, the same rows updateHandoverId is allowed to set.
  @Override
  public List<MemberRechargeRecordEntity> getByHandoverId(final Long handoverId, final long deptId) {
    final String _sql = "SELECT * FROM member_recharge_record WHERE handover_id IS ? AND dept_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // With handoverId 42, IS behaves like = and only rows holding 42 match; with null, only NULL
    // rows match.
    if (handoverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, handoverId);
    }
    _argIndex = 2;
    // The dept is at index 2 here because handover_id comes first in the WHERE clause.
    _statement.bindLong(_argIndex, deptId);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "member_id");
      final int _cursorIndexOfStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "staff_id");
      final int _cursorIndexOfStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "staff_name");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
      final int _cursorIndexOfPayTypeCode = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type_code");
      final int _cursorIndexOfPayTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type_name");
      final int _cursorIndexOfPaymentMethodId = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_method_id");
      final int _cursorIndexOfPayChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_channel_id");
      final int _cursorIndexOfPayNo = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_no");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final List<MemberRechargeRecordEntity> _result = new ArrayList<MemberRechargeRecordEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final MemberRechargeRecordEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final long _tmpMemberId;
        _tmpMemberId = _cursor.getLong(_cursorIndexOfMemberId);
        final Long _tmpStaffId;
        if (_cursor.isNull(_cursorIndexOfStaffId)) {
          _tmpStaffId = null;
        } else {
          _tmpStaffId = _cursor.getLong(_cursorIndexOfStaffId);
        }
        final String _tmpStaffName;
        if (_cursor.isNull(_cursorIndexOfStaffName)) {
          _tmpStaffName = null;
        } else {
          _tmpStaffName = _cursor.getString(_cursorIndexOfStaffName);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfAmount);
        }
        final BigDecimal _tmpAmount;
        _tmpAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmpPayTypeCode;
        if (_cursor.isNull(_cursorIndexOfPayTypeCode)) {
          _tmpPayTypeCode = null;
        } else {
          _tmpPayTypeCode = _cursor.getString(_cursorIndexOfPayTypeCode);
        }
        final String _tmpPayTypeName;
        if (_cursor.isNull(_cursorIndexOfPayTypeName)) {
          _tmpPayTypeName = null;
        } else {
          _tmpPayTypeName = _cursor.getString(_cursorIndexOfPayTypeName);
        }
        final Long _tmpPaymentMethodId;
        if (_cursor.isNull(_cursorIndexOfPaymentMethodId)) {
          _tmpPaymentMethodId = null;
        } else {
          _tmpPaymentMethodId = _cursor.getLong(_cursorIndexOfPaymentMethodId);
        }
        final Long _tmpPayChannelId;
        if (_cursor.isNull(_cursorIndexOfPayChannelId)) {
          _tmpPayChannelId = null;
        } else {
          _tmpPayChannelId = _cursor.getLong(_cursorIndexOfPayChannelId);
        }
        final String _tmpPayNo;
        if (_cursor.isNull(_cursorIndexOfPayNo)) {
          _tmpPayNo = null;
        } else {
          _tmpPayNo = _cursor.getString(_cursorIndexOfPayNo);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        _item = new MemberRechargeRecordEntity(_tmpId,_tmpDeptId,_tmpMemberId,_tmpStaffId,_tmpStaffName,_tmpAmount,_tmpPayTypeCode,_tmpPayTypeName,_tmpPaymentMethodId,_tmpPayChannelId,_tmpPayNo,_tmpCreateTime,_tmpHandoverId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Sets newHandoverId on the listed rows of one dept, but only on rows whose handover_id is still
  // NULL; rows already set keep their value, so a second call with a different id leaves the first
  // value in place.
  @Override
  public void updateHandoverId(final List<Long> ids, final long newHandoverId, final long deptId) {
    // The statement below is compiled directly on the database for each call rather than taken
    // from the query pool.
    db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE member_recharge_record SET handover_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" WHERE id IN (");
    final int _inputSize = ids.size();
    // Placeholder layout: 1 for the new handover id, then one per listed id, then the dept last.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND handover_id IS NULL AND dept_id = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = db.compileStatement(_sql);
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, newHandoverId);
    _argIndex = 2;
    // Entries bind in iteration order; a null id is bound as NULL and matches no row under IN.
    for (Long _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The dept index is computed from the list size rather than taken from the loop counter; for
    // ids [10, 11], newHandoverId goes to 1, the ids to 2 and 3, and deptId to 2 + 2 = 4.
    _argIndex = 2 + _inputSize;
    _stmt.bindLong(_argIndex, deptId);
    // The update runs in its own transaction, begun only after every argument is bound.
    db.beginTransaction();
    try {
      // The count of updated rows is discarded; ids that are absent, belong to another dept or
      // already have a handover id are skipped without any signal.
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  // Reports no converters to be supplied from outside; the BigDecimal converter is instead
  // constructed by this class as a field.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
