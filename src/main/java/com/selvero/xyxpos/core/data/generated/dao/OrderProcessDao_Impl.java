/*
 * Stores and reads rows of the order_process table through Room, mapping each row to and from an
 * OrderProcessEntity with 31 columns. Writes go through one insertion adapter whose INSERT OR
 * IGNORE statement is filled by a bind method in column order. Each query reads its cursor by
 * column name and rebuilds entities through the same 31-argument constructor. The five quantity
 * and amount fields are bound as text produced by one shared CoreBigDecimalConverters instance and
 * are turned back into BigDecimal by the same instance on read. Every query is scoped by a shop id
 * matched against dept_id, and each one releases its pooled statement and closes its cursor in a
 * finally block.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.db.CoreBigDecimalConverters;
import com.selvero.xyxpos.core.data.order.OrderProcessEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements OrderProcessDao against a single RoomDatabase. The class keeps no per-call state: its
 * only fields are the database, the prepared insertion adapter and the converter, all set once
 * when the object is built, so one instance can serve repeated calls.
 */
public final class OrderProcessDao_Impl implements OrderProcessDao {
  /**
   * Database handle used by every query and transaction in this class; it is set by the
   * constructor and never replaced.
   */
  private final RoomDatabase __db;

  /**
   * Insertion adapter created in the constructor. It owns both the INSERT statement text and the
   * bind logic, and insertRows passes it whole lists.
   */
  private final EntityInsertionAdapter<OrderProcessEntity> __insertionAdapterOfOrderProcessEntity;

  /**
   * Single converter instance shared by bind and by all five query methods, so amounts are written
   * and read through the same text form. Because this class creates it here rather than receiving
   * it, getRequiredConverters can report no required converters.
   */
  private final CoreBigDecimalConverters __coreBigDecimalConverters = new CoreBigDecimalConverters();

  /**
   * Builds the insertion adapter over the given database. The adapter is an anonymous inner class
   * so that its bind method can reach the shared converter field. Nothing is queried or written
   * during construction.
   */
  public OrderProcessDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOrderProcessEntity = new EntityInsertionAdapter<OrderProcessEntity>(__db) {
      @Override
      public String createQuery() {
        // A row that would break a uniqueness or other constraint is skipped instead of replacing
        // the stored row or failing the call. The 31 columns listed here pair with the bind
        // indices below by position: column n takes index n. For example, operation_quantity is
        // the 15th column and is bound at index 15, and target_desk_name is the 31st.
        return "INSERT OR IGNORE INTO `order_process` (`id`,`record_id`,`process_type`,`operation_source`,`create_by`,`create_time`,`description`,`dept_id`,`order_id`,`operator_id`,`operator_name`,`order_sn`,`goods_id`,`goods_snapshot_id`,`operation_quantity`,`authorizer_id`,`authorizer_name`,`authorization_time`,`order_amount`,`impact_amount`,`before_amount`,`after_amount`,`reason_id`,`reason_type`,`reason_text`,`reason_remark`,`order_type`,`settle_time`,`business_date`,`source_desk_name`,`target_desk_name`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OrderProcessEntity value) {
        // Only id is bound without a null test. The readers below match this by reading id into a
        // primitive long with no isNull check.
        stmt.bindLong(1, value.getId());
        // record_id is what getByDeskRecordId filters on, and the desk-record branch of
        // getByOrderIds matches on it as well. A null here leaves the row reachable only through
        // its order_id or the link table.
        if (value.getRecordId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getRecordId());
        }
        if (value.getProcessType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getProcessType());
        }
        if (value.getOperationSource() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getOperationSource());
        }
        if (value.getCreateBy() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCreateBy());
        }
        if (value.getCreateTime() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCreateTime());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getDescription());
        }
        // Every query in this class compares dept_id with the caller's shop id. In SQL, NULL = ?
        // is never true, so a row stored with NULL here is returned by none of them.
        if (value.getDeptId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getDeptId());
        }
        // order_id decides which queries see the row. Only rows left NULL here match
        // getByDeskRecordId and the desk-record branch of getByOrderIds, while a non-null value
        // makes the row match the direct order_id branch.
        if (value.getOrderId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getOrderId());
        }
        if (value.getOperatorId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getOperatorId());
        }
        if (value.getOperatorName() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getOperatorName());
        }
        if (value.getOrderSn() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getOrderSn());
        }
        if (value.getGoodsId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getGoodsId());
        }
        if (value.getGoodsSnapshotId() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getGoodsSnapshotId());
        }
        // The quantity passes through the converter first, and it is the converter's result, not
        // the entity field, that is tested for null. Whatever text the converter returns is what
        // gets stored, and later that same text is handed back to toBigDecimal.
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(value.getOperationQuantity());
        if (_tmp == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _tmp);
        }
        if (value.getAuthorizerId() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, value.getAuthorizerId());
        }
        if (value.getAuthorizerName() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getAuthorizerName());
        }
        if (value.getAuthorizationTime() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getAuthorizationTime());
        }
        // The four amount fields use the same pattern at indices 19 to 22. Each one has its own
        // temporary, so a converted value cannot carry over to the wrong index.
        final String _tmp_1 = __coreBigDecimalConverters.fromBigDecimal(value.getOrderAmount());
        if (_tmp_1 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, _tmp_1);
        }
        final String _tmp_2 = __coreBigDecimalConverters.fromBigDecimal(value.getImpactAmount());
        if (_tmp_2 == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, _tmp_2);
        }
        final String _tmp_3 = __coreBigDecimalConverters.fromBigDecimal(value.getBeforeAmount());
        if (_tmp_3 == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, _tmp_3);
        }
        final String _tmp_4 = __coreBigDecimalConverters.fromBigDecimal(value.getAfterAmount());
        if (_tmp_4 == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, _tmp_4);
        }
        // Indices 23 to 31 return to plain nullable binding. Their order must stay aligned with
        // the column list in createQuery. If two text columns were swapped, the values would be
        // stored under the wrong names without any error.
        if (value.getReasonId() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindLong(23, value.getReasonId());
        }
        if (value.getReasonType() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getReasonType());
        }
        if (value.getReasonText() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getReasonText());
        }
        if (value.getReasonRemark() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, value.getReasonRemark());
        }
        if (value.getOrderType() == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindString(27, value.getOrderType());
        }
        if (value.getSettleTime() == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, value.getSettleTime());
        }
        if (value.getBusinessDate() == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindString(29, value.getBusinessDate());
        }
        if (value.getSourceDeskName() == null) {
          stmt.bindNull(30);
        } else {
          stmt.bindString(30, value.getSourceDeskName());
        }
        // target_desk_name fills the 31st and last placeholder. Adding a column means extending
        // the query text, this bind sequence, every column lookup and every constructor call in
        // the readers together.
        if (value.getTargetDeskName() == null) {
          stmt.bindNull(31);
        } else {
          stmt.bindString(31, value.getTargetDeskName());
        }
      }
    };
  }

  /**
   * Inserts the whole list in one transaction and returns one row id per entity, in list order.
   * With OR IGNORE, an entity skipped on conflict produces -1 rather than an exception. For three
   * entities where only the second conflicts, the list looks like [a, -1, b]. If any insert
   * throws, success is never marked and endTransaction rolls back the whole batch.
   */
  @Override
  public List<Long> insertRows(final List<OrderProcessEntity> entities) {
    // Room check made before the blocking transaction starts. It throws if the call arrives from
    // inside a suspending Room transaction context.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The ids are computed before success is marked, so a failure during the batch leaves the
      // transaction unmarked and it is rolled back.
      final List<Long> _result = __insertionAdapterOfOrderProcessEntity.insertAndReturnIdsList(entities);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Runs on every path. It commits when setTransactionSuccessful was reached and rolls back
      // otherwise, including when an exception is already propagating.
      __db.endTransaction();
    }
  }

  /**
   * Wraps the interface's own default insert in a transaction. Whatever writes that default method
   * makes through this database then commit or roll back together.
   */
  @Override
  public void insert(final OrderProcessEntity entity) {
    __db.beginTransaction();
    try {
      // OrderProcessDao.super invokes the interface's default body rather than this override.
      // Without that qualifier the call would recurse back into this method.
      OrderProcessDao.super.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Uses the same wrapping as insert for the list form. One transaction covers the whole call to
   * the default insertAll, so an exception anywhere inside it discards every write that call made
   * through this database.
   */
  @Override
  public void insertAll(final List<OrderProcessEntity> entities) {
    __db.beginTransaction();
    try {
      OrderProcessDao.super.insertAll(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns every process row whose dept_id equals shopId. The query has no ORDER BY, so the row
   * order is not fixed by this code. When nothing matches, the result is an empty list, not null.
   */
  @Override
  public List<OrderProcessEntity> getAll(final long shopId) {
    final String _sql = "SELECT * FROM order_process WHERE dept_id = ?";
    // Takes a pooled query object sized for one argument. It must be released after use, which the
    // finally block does even when reading throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Bind positions count from 1 as in SQLite, so the single placeholder, dept_id, is index 1.
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    // Runs the statement on the database without copying the cursor and without a cancellation
    // signal. The cursor stays open until the finally block closes it.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column is looked up by name once before the loop, so the row loop uses fixed indices.
      // A missing column throws here, before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "record_id");
      final int _cursorIndexOfProcessType = CursorUtil.getColumnIndexOrThrow(_cursor, "process_type");
      final int _cursorIndexOfOperationSource = CursorUtil.getColumnIndexOrThrow(_cursor, "operation_source");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfOperatorId = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_id");
      final int _cursorIndexOfOperatorName = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_name");
      final int _cursorIndexOfOrderSn = CursorUtil.getColumnIndexOrThrow(_cursor, "order_sn");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfGoodsSnapshotId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_snapshot_id");
      final int _cursorIndexOfOperationQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "operation_quantity");
      final int _cursorIndexOfAuthorizerId = CursorUtil.getColumnIndexOrThrow(_cursor, "authorizer_id");
      final int _cursorIndexOfAuthorizerName = CursorUtil.getColumnIndexOrThrow(_cursor, "authorizer_name");
      final int _cursorIndexOfAuthorizationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "authorization_time");
      final int _cursorIndexOfOrderAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "order_amount");
      final int _cursorIndexOfImpactAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "impact_amount");
      final int _cursorIndexOfBeforeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "before_amount");
      final int _cursorIndexOfAfterAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "after_amount");
      final int _cursorIndexOfReasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "reason_id");
      final int _cursorIndexOfReasonType = CursorUtil.getColumnIndexOrThrow(_cursor, "reason_type");
      final int _cursorIndexOfReasonText = CursorUtil.getColumnIndexOrThrow(_cursor, "reason_text");
      final int _cursorIndexOfReasonRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "reason_remark");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfSettleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_time");
      final int _cursorIndexOfBusinessDate = CursorUtil.getColumnIndexOrThrow(_cursor, "business_date");
      final int _cursorIndexOfSourceDeskName = CursorUtil.getColumnIndexOrThrow(_cursor, "source_desk_name");
      final int _cursorIndexOfTargetDeskName = CursorUtil.getColumnIndexOrThrow(_cursor, "target_desk_name");
      // The list capacity is taken from the row count, so the list does not need to grow while
      // rows are added.
      final List<OrderProcessEntity> _result = new ArrayList<OrderProcessEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderProcessEntity _item;
        final long _tmpId;
        // id is read with no isNull test, matching the primitive long the entity constructor takes
        // for it.
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpRecordId;
        // Android cursors return 0 from getLong on a NULL column. This isNull test is what keeps
        // an absent record_id null instead of turning it into 0, and every nullable Long below
        // repeats the test for the same reason.
        if (_cursor.isNull(_cursorIndexOfRecordId)) {
          _tmpRecordId = null;
        } else {
          _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        }
        final String _tmpProcessType;
        if (_cursor.isNull(_cursorIndexOfProcessType)) {
          _tmpProcessType = null;
        } else {
          _tmpProcessType = _cursor.getString(_cursorIndexOfProcessType);
        }
        final String _tmpOperationSource;
        if (_cursor.isNull(_cursorIndexOfOperationSource)) {
          _tmpOperationSource = null;
        } else {
          _tmpOperationSource = _cursor.getString(_cursorIndexOfOperationSource);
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
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final Long _tmpOperatorId;
        if (_cursor.isNull(_cursorIndexOfOperatorId)) {
          _tmpOperatorId = null;
        } else {
          _tmpOperatorId = _cursor.getLong(_cursorIndexOfOperatorId);
        }
        final String _tmpOperatorName;
        if (_cursor.isNull(_cursorIndexOfOperatorName)) {
          _tmpOperatorName = null;
        } else {
          _tmpOperatorName = _cursor.getString(_cursorIndexOfOperatorName);
        }
        final String _tmpOrderSn;
        if (_cursor.isNull(_cursorIndexOfOrderSn)) {
          _tmpOrderSn = null;
        } else {
          _tmpOrderSn = _cursor.getString(_cursorIndexOfOrderSn);
        }
        final Long _tmpGoodsId;
        if (_cursor.isNull(_cursorIndexOfGoodsId)) {
          _tmpGoodsId = null;
        } else {
          _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        }
        final Long _tmpGoodsSnapshotId;
        if (_cursor.isNull(_cursorIndexOfGoodsSnapshotId)) {
          _tmpGoodsSnapshotId = null;
        } else {
          _tmpGoodsSnapshotId = _cursor.getLong(_cursorIndexOfGoodsSnapshotId);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfOperationQuantity)) {
          _tmp = null;
        } else {
          // operation_quantity is read back as text, with NULL kept as null, and then handed to
          // the converter. This mirrors how bind stored it at index 15.
          _tmp = _cursor.getString(_cursorIndexOfOperationQuantity);
        }
        final BigDecimal _tmpOperationQuantity;
        _tmpOperationQuantity = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final Long _tmpAuthorizerId;
        if (_cursor.isNull(_cursorIndexOfAuthorizerId)) {
          _tmpAuthorizerId = null;
        } else {
          _tmpAuthorizerId = _cursor.getLong(_cursorIndexOfAuthorizerId);
        }
        final String _tmpAuthorizerName;
        if (_cursor.isNull(_cursorIndexOfAuthorizerName)) {
          _tmpAuthorizerName = null;
        } else {
          _tmpAuthorizerName = _cursor.getString(_cursorIndexOfAuthorizerName);
        }
        final String _tmpAuthorizationTime;
        if (_cursor.isNull(_cursorIndexOfAuthorizationTime)) {
          _tmpAuthorizationTime = null;
        } else {
          _tmpAuthorizationTime = _cursor.getString(_cursorIndexOfAuthorizationTime);
        }
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfOrderAmount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfOrderAmount);
        }
        // order_amount takes the same text-to-BigDecimal route. The converter, not this method,
        // decides what a null or unusual string becomes.
        final BigDecimal _tmpOrderAmount;
        _tmpOrderAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfImpactAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfImpactAmount);
        }
        final BigDecimal _tmpImpactAmount;
        _tmpImpactAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfBeforeAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfBeforeAmount);
        }
        final BigDecimal _tmpBeforeAmount;
        _tmpBeforeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfAfterAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfAfterAmount);
        }
        final BigDecimal _tmpAfterAmount;
        _tmpAfterAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        final Long _tmpReasonId;
        if (_cursor.isNull(_cursorIndexOfReasonId)) {
          _tmpReasonId = null;
        } else {
          _tmpReasonId = _cursor.getLong(_cursorIndexOfReasonId);
        }
        final String _tmpReasonType;
        if (_cursor.isNull(_cursorIndexOfReasonType)) {
          _tmpReasonType = null;
        } else {
          _tmpReasonType = _cursor.getString(_cursorIndexOfReasonType);
        }
        final String _tmpReasonText;
        if (_cursor.isNull(_cursorIndexOfReasonText)) {
          _tmpReasonText = null;
        } else {
          _tmpReasonText = _cursor.getString(_cursorIndexOfReasonText);
        }
        final String _tmpReasonRemark;
        if (_cursor.isNull(_cursorIndexOfReasonRemark)) {
          _tmpReasonRemark = null;
        } else {
          _tmpReasonRemark = _cursor.getString(_cursorIndexOfReasonRemark);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpSettleTime;
        if (_cursor.isNull(_cursorIndexOfSettleTime)) {
          _tmpSettleTime = null;
        } else {
          _tmpSettleTime = _cursor.getString(_cursorIndexOfSettleTime);
        }
        final String _tmpBusinessDate;
        if (_cursor.isNull(_cursorIndexOfBusinessDate)) {
          _tmpBusinessDate = null;
        } else {
          _tmpBusinessDate = _cursor.getString(_cursorIndexOfBusinessDate);
        }
        final String _tmpSourceDeskName;
        if (_cursor.isNull(_cursorIndexOfSourceDeskName)) {
          _tmpSourceDeskName = null;
        } else {
          _tmpSourceDeskName = _cursor.getString(_cursorIndexOfSourceDeskName);
        }
        final String _tmpTargetDeskName;
        if (_cursor.isNull(_cursorIndexOfTargetDeskName)) {
          _tmpTargetDeskName = null;
        } else {
          _tmpTargetDeskName = _cursor.getString(_cursorIndexOfTargetDeskName);
        }
        // The constructor arguments follow the INSERT column order. Reordering the entity's
        // constructor means changing this call and the matching call in each of the other four
        // readers.
        _item = new OrderProcessEntity(_tmpId,_tmpRecordId,_tmpProcessType,_tmpOperationSource,_tmpCreateBy,_tmpCreateTime,_tmpDescription,_tmpDeptId,_tmpOrderId,_tmpOperatorId,_tmpOperatorName,_tmpOrderSn,_tmpGoodsId,_tmpGoodsSnapshotId,_tmpOperationQuantity,_tmpAuthorizerId,_tmpAuthorizerName,_tmpAuthorizationTime,_tmpOrderAmount,_tmpImpactAmount,_tmpBeforeAmount,_tmpAfterAmount,_tmpReasonId,_tmpReasonType,_tmpReasonText,_tmpReasonRemark,_tmpOrderType,_tmpSettleTime,_tmpBusinessDate,_tmpSourceDeskName,_tmpTargetDeskName);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the statement is released, because the query object is only
      // safe to hand back to the pool once nothing still reads through it.
      _cursor.close();
      // Release returns the query object to Room's shared pool, so it must not be touched after
      // this line.
      _statement.release();
    }
  }

  /**
   * Looks up one row by id within a shop. LIMIT 1 stops after the first match. The result is null
   * when the id is absent or is stored under another dept_id. For example, id 7 stored with
   * dept_id 3 and queried with shopId 4 returns null.
   */
  @Override
  public OrderProcessEntity getById(final long id, final long shopId) {
    final String _sql = "SELECT * FROM order_process WHERE id = ? AND dept_id = ? LIMIT 1";
    // Two arguments are bound: id at index 1 and shopId at index 2, in the order their
    // placeholders appear in the WHERE clause.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "record_id");
      final int _cursorIndexOfProcessType = CursorUtil.getColumnIndexOrThrow(_cursor, "process_type");
      final int _cursorIndexOfOperationSource = CursorUtil.getColumnIndexOrThrow(_cursor, "operation_source");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfOperatorId = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_id");
      final int _cursorIndexOfOperatorName = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_name");
      final int _cursorIndexOfOrderSn = CursorUtil.getColumnIndexOrThrow(_cursor, "order_sn");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfGoodsSnapshotId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_snapshot_id");
      final int _cursorIndexOfOperationQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "operation_quantity");
      final int _cursorIndexOfAuthorizerId = CursorUtil.getColumnIndexOrThrow(_cursor, "authorizer_id");
      final int _cursorIndexOfAuthorizerName = CursorUtil.getColumnIndexOrThrow(_cursor, "authorizer_name");
      final int _cursorIndexOfAuthorizationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "authorization_time");
      final int _cursorIndexOfOrderAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "order_amount");
      final int _cursorIndexOfImpactAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "impact_amount");
      final int _cursorIndexOfBeforeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "before_amount");
      final int _cursorIndexOfAfterAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "after_amount");
      final int _cursorIndexOfReasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "reason_id");
      final int _cursorIndexOfReasonType = CursorUtil.getColumnIndexOrThrow(_cursor, "reason_type");
      final int _cursorIndexOfReasonText = CursorUtil.getColumnIndexOrThrow(_cursor, "reason_text");
      final int _cursorIndexOfReasonRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "reason_remark");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfSettleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_time");
      final int _cursorIndexOfBusinessDate = CursorUtil.getColumnIndexOrThrow(_cursor, "business_date");
      final int _cursorIndexOfSourceDeskName = CursorUtil.getColumnIndexOrThrow(_cursor, "source_desk_name");
      final int _cursorIndexOfTargetDeskName = CursorUtil.getColumnIndexOrThrow(_cursor, "target_desk_name");
      final OrderProcessEntity _result;
      // moveToFirst returns false on an empty cursor, which is the only path that leads to the
      // null result below.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpRecordId;
        if (_cursor.isNull(_cursorIndexOfRecordId)) {
          _tmpRecordId = null;
        } else {
          _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        }
        final String _tmpProcessType;
        if (_cursor.isNull(_cursorIndexOfProcessType)) {
          _tmpProcessType = null;
        } else {
          _tmpProcessType = _cursor.getString(_cursorIndexOfProcessType);
        }
        final String _tmpOperationSource;
        if (_cursor.isNull(_cursorIndexOfOperationSource)) {
          _tmpOperationSource = null;
        } else {
          _tmpOperationSource = _cursor.getString(_cursorIndexOfOperationSource);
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
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          // dept_id was matched against shopId in the WHERE clause, so any row reaching this read
          // has a non-null dept_id. The nullable read is kept to mirror the entity field.
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final Long _tmpOperatorId;
        if (_cursor.isNull(_cursorIndexOfOperatorId)) {
          _tmpOperatorId = null;
        } else {
          _tmpOperatorId = _cursor.getLong(_cursorIndexOfOperatorId);
        }
        final String _tmpOperatorName;
        if (_cursor.isNull(_cursorIndexOfOperatorName)) {
          _tmpOperatorName = null;
        } else {
          _tmpOperatorName = _cursor.getString(_cursorIndexOfOperatorName);
        }
        final String _tmpOrderSn;
        if (_cursor.isNull(_cursorIndexOfOrderSn)) {
          _tmpOrderSn = null;
        } else {
          _tmpOrderSn = _cursor.getString(_cursorIndexOfOrderSn);
        }
        final Long _tmpGoodsId;
        if (_cursor.isNull(_cursorIndexOfGoodsId)) {
          _tmpGoodsId = null;
        } else {
          _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        }
        final Long _tmpGoodsSnapshotId;
        if (_cursor.isNull(_cursorIndexOfGoodsSnapshotId)) {
          _tmpGoodsSnapshotId = null;
        } else {
          _tmpGoodsSnapshotId = _cursor.getLong(_cursorIndexOfGoodsSnapshotId);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfOperationQuantity)) {
          _tmp = null;
        } else {
          // The quantity text is converted exactly as in getAll. The converter receives null
          // whenever the stored column is NULL.
          _tmp = _cursor.getString(_cursorIndexOfOperationQuantity);
        }
        final BigDecimal _tmpOperationQuantity;
        _tmpOperationQuantity = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final Long _tmpAuthorizerId;
        if (_cursor.isNull(_cursorIndexOfAuthorizerId)) {
          _tmpAuthorizerId = null;
        } else {
          _tmpAuthorizerId = _cursor.getLong(_cursorIndexOfAuthorizerId);
        }
        final String _tmpAuthorizerName;
        if (_cursor.isNull(_cursorIndexOfAuthorizerName)) {
          _tmpAuthorizerName = null;
        } else {
          _tmpAuthorizerName = _cursor.getString(_cursorIndexOfAuthorizerName);
        }
        final String _tmpAuthorizationTime;
        if (_cursor.isNull(_cursorIndexOfAuthorizationTime)) {
          _tmpAuthorizationTime = null;
        } else {
          _tmpAuthorizationTime = _cursor.getString(_cursorIndexOfAuthorizationTime);
        }
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfOrderAmount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfOrderAmount);
        }
        final BigDecimal _tmpOrderAmount;
        _tmpOrderAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfImpactAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfImpactAmount);
        }
        final BigDecimal _tmpImpactAmount;
        _tmpImpactAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfBeforeAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfBeforeAmount);
        }
        final BigDecimal _tmpBeforeAmount;
        _tmpBeforeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfAfterAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfAfterAmount);
        }
        final BigDecimal _tmpAfterAmount;
        _tmpAfterAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        final Long _tmpReasonId;
        if (_cursor.isNull(_cursorIndexOfReasonId)) {
          _tmpReasonId = null;
        } else {
          _tmpReasonId = _cursor.getLong(_cursorIndexOfReasonId);
        }
        final String _tmpReasonType;
        if (_cursor.isNull(_cursorIndexOfReasonType)) {
          _tmpReasonType = null;
        } else {
          _tmpReasonType = _cursor.getString(_cursorIndexOfReasonType);
        }
        final String _tmpReasonText;
        if (_cursor.isNull(_cursorIndexOfReasonText)) {
          _tmpReasonText = null;
        } else {
          _tmpReasonText = _cursor.getString(_cursorIndexOfReasonText);
        }
        final String _tmpReasonRemark;
        if (_cursor.isNull(_cursorIndexOfReasonRemark)) {
          _tmpReasonRemark = null;
        } else {
          _tmpReasonRemark = _cursor.getString(_cursorIndexOfReasonRemark);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpSettleTime;
        if (_cursor.isNull(_cursorIndexOfSettleTime)) {
          _tmpSettleTime = null;
        } else {
          _tmpSettleTime = _cursor.getString(_cursorIndexOfSettleTime);
        }
        final String _tmpBusinessDate;
        if (_cursor.isNull(_cursorIndexOfBusinessDate)) {
          _tmpBusinessDate = null;
        } else {
          _tmpBusinessDate = _cursor.getString(_cursorIndexOfBusinessDate);
        }
        final String _tmpSourceDeskName;
        if (_cursor.isNull(_cursorIndexOfSourceDeskName)) {
          _tmpSourceDeskName = null;
        } else {
          _tmpSourceDeskName = _cursor.getString(_cursorIndexOfSourceDeskName);
        }
        final String _tmpTargetDeskName;
        if (_cursor.isNull(_cursorIndexOfTargetDeskName)) {
          _tmpTargetDeskName = null;
        } else {
          _tmpTargetDeskName = _cursor.getString(_cursorIndexOfTargetDeskName);
        }
        // Builds the single entity with the same argument order as every other reader. Only one
        // row is ever read, since the cursor is not advanced past the first.
        _result = new OrderProcessEntity(_tmpId,_tmpRecordId,_tmpProcessType,_tmpOperationSource,_tmpCreateBy,_tmpCreateTime,_tmpDescription,_tmpDeptId,_tmpOrderId,_tmpOperatorId,_tmpOperatorName,_tmpOrderSn,_tmpGoodsId,_tmpGoodsSnapshotId,_tmpOperationQuantity,_tmpAuthorizerId,_tmpAuthorizerName,_tmpAuthorizationTime,_tmpOrderAmount,_tmpImpactAmount,_tmpBeforeAmount,_tmpAfterAmount,_tmpReasonId,_tmpReasonType,_tmpReasonText,_tmpReasonRemark,_tmpOrderType,_tmpSettleTime,_tmpBusinessDate,_tmpSourceDeskName,_tmpTargetDeskName);
      } else {
        // No matching row leaves the result null. Callers must handle null rather than an
        // exception for a missing id.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Fetches rows whose id appears in the given list, limited to one shop and sorted by create_time
   * and then id. The SQL is built per call because the number of IN placeholders equals the list
   * size. For ids [5, 9] the text reads id IN (?,?) AND dept_id = ?, so shopId lands at index 3.
   */
  @Override
  public List<OrderProcessEntity> getByIds(final List<Long> ids, final long shopId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM order_process WHERE id IN (");
    // size() is called with no null test, so a null list throws before any SQL is built. Repeated
    // ids each get their own placeholder.
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" ORDER BY create_time, id");
    final String _sql = _stringBuilder.toString();
    // Reserves one slot per id plus one for shopId. With an empty list this gives 1, and the IN
    // group has no placeholders.
    final int _argCount = _inputSize + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : ids) {
      // A null element is bound as SQL NULL. Since id IN (NULL) never compares true, such an
      // element matches no row but still uses up its index.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The index is set explicitly to the slot after the ids rather than taken from the loop's
    // final value. Both come to 1 + size, so for two ids shopId goes to index 3.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    // Results follow ORDER BY create_time, id. create_time is bound as text, so the sort uses
    // SQLite's comparison of the stored values rather than a parsed time, and id breaks ties.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "record_id");
      final int _cursorIndexOfProcessType = CursorUtil.getColumnIndexOrThrow(_cursor, "process_type");
      final int _cursorIndexOfOperationSource = CursorUtil.getColumnIndexOrThrow(_cursor, "operation_source");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfOperatorId = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_id");
      final int _cursorIndexOfOperatorName = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_name");
      final int _cursorIndexOfOrderSn = CursorUtil.getColumnIndexOrThrow(_cursor, "order_sn");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfGoodsSnapshotId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_snapshot_id");
      final int _cursorIndexOfOperationQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "operation_quantity");
      final int _cursorIndexOfAuthorizerId = CursorUtil.getColumnIndexOrThrow(_cursor, "authorizer_id");
      final int _cursorIndexOfAuthorizerName = CursorUtil.getColumnIndexOrThrow(_cursor, "authorizer_name");
      final int _cursorIndexOfAuthorizationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "authorization_time");
      final int _cursorIndexOfOrderAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "order_amount");
      final int _cursorIndexOfImpactAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "impact_amount");
      final int _cursorIndexOfBeforeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "before_amount");
      final int _cursorIndexOfAfterAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "after_amount");
      final int _cursorIndexOfReasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "reason_id");
      final int _cursorIndexOfReasonType = CursorUtil.getColumnIndexOrThrow(_cursor, "reason_type");
      final int _cursorIndexOfReasonText = CursorUtil.getColumnIndexOrThrow(_cursor, "reason_text");
      final int _cursorIndexOfReasonRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "reason_remark");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfSettleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_time");
      final int _cursorIndexOfBusinessDate = CursorUtil.getColumnIndexOrThrow(_cursor, "business_date");
      final int _cursorIndexOfSourceDeskName = CursorUtil.getColumnIndexOrThrow(_cursor, "source_desk_name");
      final int _cursorIndexOfTargetDeskName = CursorUtil.getColumnIndexOrThrow(_cursor, "target_desk_name");
      // The list is sized from the cursor count. Each id matches at most one row, so the result is
      // never longer than the number of distinct ids given.
      final List<OrderProcessEntity> _result = new ArrayList<OrderProcessEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // The row variable is named _item_1 because _item already names the loop variable over ids
        // earlier in this method.
        final OrderProcessEntity _item_1;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpRecordId;
        if (_cursor.isNull(_cursorIndexOfRecordId)) {
          _tmpRecordId = null;
        } else {
          _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        }
        final String _tmpProcessType;
        if (_cursor.isNull(_cursorIndexOfProcessType)) {
          _tmpProcessType = null;
        } else {
          _tmpProcessType = _cursor.getString(_cursorIndexOfProcessType);
        }
        final String _tmpOperationSource;
        if (_cursor.isNull(_cursorIndexOfOperationSource)) {
          _tmpOperationSource = null;
        } else {
          _tmpOperationSource = _cursor.getString(_cursorIndexOfOperationSource);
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
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final Long _tmpOperatorId;
        if (_cursor.isNull(_cursorIndexOfOperatorId)) {
          _tmpOperatorId = null;
        } else {
          _tmpOperatorId = _cursor.getLong(_cursorIndexOfOperatorId);
        }
        final String _tmpOperatorName;
        if (_cursor.isNull(_cursorIndexOfOperatorName)) {
          _tmpOperatorName = null;
        } else {
          _tmpOperatorName = _cursor.getString(_cursorIndexOfOperatorName);
        }
        final String _tmpOrderSn;
        if (_cursor.isNull(_cursorIndexOfOrderSn)) {
          _tmpOrderSn = null;
        } else {
          _tmpOrderSn = _cursor.getString(_cursorIndexOfOrderSn);
        }
        final Long _tmpGoodsId;
        if (_cursor.isNull(_cursorIndexOfGoodsId)) {
          _tmpGoodsId = null;
        } else {
          _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        }
        final Long _tmpGoodsSnapshotId;
        if (_cursor.isNull(_cursorIndexOfGoodsSnapshotId)) {
          _tmpGoodsSnapshotId = null;
        } else {
          _tmpGoodsSnapshotId = _cursor.getLong(_cursorIndexOfGoodsSnapshotId);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfOperationQuantity)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfOperationQuantity);
        }
        final BigDecimal _tmpOperationQuantity;
        // Quantity and amount columns below all share the converter instance held by this DAO, so
        // a change to the stored text format affects every reader at once.
        _tmpOperationQuantity = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final Long _tmpAuthorizerId;
        if (_cursor.isNull(_cursorIndexOfAuthorizerId)) {
          _tmpAuthorizerId = null;
        } else {
          _tmpAuthorizerId = _cursor.getLong(_cursorIndexOfAuthorizerId);
        }
        final String _tmpAuthorizerName;
        if (_cursor.isNull(_cursorIndexOfAuthorizerName)) {
          _tmpAuthorizerName = null;
        } else {
          _tmpAuthorizerName = _cursor.getString(_cursorIndexOfAuthorizerName);
        }
        final String _tmpAuthorizationTime;
        if (_cursor.isNull(_cursorIndexOfAuthorizationTime)) {
          _tmpAuthorizationTime = null;
        } else {
          _tmpAuthorizationTime = _cursor.getString(_cursorIndexOfAuthorizationTime);
        }
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfOrderAmount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfOrderAmount);
        }
        final BigDecimal _tmpOrderAmount;
        _tmpOrderAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfImpactAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfImpactAmount);
        }
        final BigDecimal _tmpImpactAmount;
        _tmpImpactAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfBeforeAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfBeforeAmount);
        }
        final BigDecimal _tmpBeforeAmount;
        _tmpBeforeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfAfterAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfAfterAmount);
        }
        final BigDecimal _tmpAfterAmount;
        _tmpAfterAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        final Long _tmpReasonId;
        if (_cursor.isNull(_cursorIndexOfReasonId)) {
          _tmpReasonId = null;
        } else {
          _tmpReasonId = _cursor.getLong(_cursorIndexOfReasonId);
        }
        final String _tmpReasonType;
        if (_cursor.isNull(_cursorIndexOfReasonType)) {
          _tmpReasonType = null;
        } else {
          _tmpReasonType = _cursor.getString(_cursorIndexOfReasonType);
        }
        final String _tmpReasonText;
        if (_cursor.isNull(_cursorIndexOfReasonText)) {
          _tmpReasonText = null;
        } else {
          _tmpReasonText = _cursor.getString(_cursorIndexOfReasonText);
        }
        final String _tmpReasonRemark;
        if (_cursor.isNull(_cursorIndexOfReasonRemark)) {
          _tmpReasonRemark = null;
        } else {
          _tmpReasonRemark = _cursor.getString(_cursorIndexOfReasonRemark);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpSettleTime;
        if (_cursor.isNull(_cursorIndexOfSettleTime)) {
          _tmpSettleTime = null;
        } else {
          _tmpSettleTime = _cursor.getString(_cursorIndexOfSettleTime);
        }
        final String _tmpBusinessDate;
        if (_cursor.isNull(_cursorIndexOfBusinessDate)) {
          _tmpBusinessDate = null;
        } else {
          _tmpBusinessDate = _cursor.getString(_cursorIndexOfBusinessDate);
        }
        final String _tmpSourceDeskName;
        if (_cursor.isNull(_cursorIndexOfSourceDeskName)) {
          _tmpSourceDeskName = null;
        } else {
          _tmpSourceDeskName = _cursor.getString(_cursorIndexOfSourceDeskName);
        }
        final String _tmpTargetDeskName;
        if (_cursor.isNull(_cursorIndexOfTargetDeskName)) {
          _tmpTargetDeskName = null;
        } else {
          _tmpTargetDeskName = _cursor.getString(_cursorIndexOfTargetDeskName);
        }
        // Rows come back in create_time order, not in the order of the ids list. A caller that
        // needs the input order must re-sort.
        _item_1 = new OrderProcessEntity(_tmpId,_tmpRecordId,_tmpProcessType,_tmpOperationSource,_tmpCreateBy,_tmpCreateTime,_tmpDescription,_tmpDeptId,_tmpOrderId,_tmpOperatorId,_tmpOperatorName,_tmpOrderSn,_tmpGoodsId,_tmpGoodsSnapshotId,_tmpOperationQuantity,_tmpAuthorizerId,_tmpAuthorizerName,_tmpAuthorizationTime,_tmpOrderAmount,_tmpImpactAmount,_tmpBeforeAmount,_tmpAfterAmount,_tmpReasonId,_tmpReasonType,_tmpReasonText,_tmpReasonRemark,_tmpOrderType,_tmpSettleTime,_tmpBusinessDate,_tmpSourceDeskName,_tmpTargetDeskName);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the rows tied to a desk record that have no order_id yet, within one shop. They are
   * sorted by create_time with id breaking ties. Rows that already carry an order_id are left out
   * even when their record_id matches.
   */
  @Override
  public List<OrderProcessEntity> getByDeskRecordId(final long recordId, final long shopId) {
    // In ascending SQLite order, NULL create_time values sort before all others. id then orders
    // rows whose create_time is equal or NULL.
    final String _sql = "SELECT * FROM order_process WHERE record_id = ? AND dept_id = ? AND order_id IS NULL ORDER BY create_time, id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // recordId fills index 1 and shopId index 2. The third condition, order_id IS NULL, takes no
    // argument.
    _statement.bindLong(_argIndex, recordId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "record_id");
      final int _cursorIndexOfProcessType = CursorUtil.getColumnIndexOrThrow(_cursor, "process_type");
      final int _cursorIndexOfOperationSource = CursorUtil.getColumnIndexOrThrow(_cursor, "operation_source");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfOperatorId = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_id");
      final int _cursorIndexOfOperatorName = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_name");
      final int _cursorIndexOfOrderSn = CursorUtil.getColumnIndexOrThrow(_cursor, "order_sn");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfGoodsSnapshotId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_snapshot_id");
      final int _cursorIndexOfOperationQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "operation_quantity");
      final int _cursorIndexOfAuthorizerId = CursorUtil.getColumnIndexOrThrow(_cursor, "authorizer_id");
      final int _cursorIndexOfAuthorizerName = CursorUtil.getColumnIndexOrThrow(_cursor, "authorizer_name");
      final int _cursorIndexOfAuthorizationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "authorization_time");
      final int _cursorIndexOfOrderAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "order_amount");
      final int _cursorIndexOfImpactAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "impact_amount");
      final int _cursorIndexOfBeforeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "before_amount");
      final int _cursorIndexOfAfterAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "after_amount");
      final int _cursorIndexOfReasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "reason_id");
      final int _cursorIndexOfReasonType = CursorUtil.getColumnIndexOrThrow(_cursor, "reason_type");
      final int _cursorIndexOfReasonText = CursorUtil.getColumnIndexOrThrow(_cursor, "reason_text");
      final int _cursorIndexOfReasonRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "reason_remark");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfSettleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_time");
      final int _cursorIndexOfBusinessDate = CursorUtil.getColumnIndexOrThrow(_cursor, "business_date");
      final int _cursorIndexOfSourceDeskName = CursorUtil.getColumnIndexOrThrow(_cursor, "source_desk_name");
      final int _cursorIndexOfTargetDeskName = CursorUtil.getColumnIndexOrThrow(_cursor, "target_desk_name");
      // An empty list comes back when the desk record has no pending rows. It also comes back when
      // every one of its rows already has an order_id.
      final List<OrderProcessEntity> _result = new ArrayList<OrderProcessEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderProcessEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpRecordId;
        if (_cursor.isNull(_cursorIndexOfRecordId)) {
          _tmpRecordId = null;
        } else {
          _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        }
        final String _tmpProcessType;
        if (_cursor.isNull(_cursorIndexOfProcessType)) {
          _tmpProcessType = null;
        } else {
          _tmpProcessType = _cursor.getString(_cursorIndexOfProcessType);
        }
        final String _tmpOperationSource;
        if (_cursor.isNull(_cursorIndexOfOperationSource)) {
          _tmpOperationSource = null;
        } else {
          _tmpOperationSource = _cursor.getString(_cursorIndexOfOperationSource);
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
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final Long _tmpOrderId;
        // The WHERE clause requires order_id IS NULL, so this read yields null for every row this
        // query returns.
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final Long _tmpOperatorId;
        if (_cursor.isNull(_cursorIndexOfOperatorId)) {
          _tmpOperatorId = null;
        } else {
          _tmpOperatorId = _cursor.getLong(_cursorIndexOfOperatorId);
        }
        final String _tmpOperatorName;
        if (_cursor.isNull(_cursorIndexOfOperatorName)) {
          _tmpOperatorName = null;
        } else {
          _tmpOperatorName = _cursor.getString(_cursorIndexOfOperatorName);
        }
        final String _tmpOrderSn;
        if (_cursor.isNull(_cursorIndexOfOrderSn)) {
          _tmpOrderSn = null;
        } else {
          _tmpOrderSn = _cursor.getString(_cursorIndexOfOrderSn);
        }
        final Long _tmpGoodsId;
        if (_cursor.isNull(_cursorIndexOfGoodsId)) {
          _tmpGoodsId = null;
        } else {
          _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        }
        final Long _tmpGoodsSnapshotId;
        if (_cursor.isNull(_cursorIndexOfGoodsSnapshotId)) {
          _tmpGoodsSnapshotId = null;
        } else {
          _tmpGoodsSnapshotId = _cursor.getLong(_cursorIndexOfGoodsSnapshotId);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfOperationQuantity)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfOperationQuantity);
        }
        final BigDecimal _tmpOperationQuantity;
        // The quantity is rebuilt through the same converter as in the other readers, so
        // unassigned desk-record rows carry the same numeric form as rows already tied to orders.
        _tmpOperationQuantity = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final Long _tmpAuthorizerId;
        if (_cursor.isNull(_cursorIndexOfAuthorizerId)) {
          _tmpAuthorizerId = null;
        } else {
          _tmpAuthorizerId = _cursor.getLong(_cursorIndexOfAuthorizerId);
        }
        final String _tmpAuthorizerName;
        if (_cursor.isNull(_cursorIndexOfAuthorizerName)) {
          _tmpAuthorizerName = null;
        } else {
          _tmpAuthorizerName = _cursor.getString(_cursorIndexOfAuthorizerName);
        }
        final String _tmpAuthorizationTime;
        if (_cursor.isNull(_cursorIndexOfAuthorizationTime)) {
          _tmpAuthorizationTime = null;
        } else {
          _tmpAuthorizationTime = _cursor.getString(_cursorIndexOfAuthorizationTime);
        }
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfOrderAmount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfOrderAmount);
        }
        final BigDecimal _tmpOrderAmount;
        _tmpOrderAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfImpactAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfImpactAmount);
        }
        final BigDecimal _tmpImpactAmount;
        _tmpImpactAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfBeforeAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfBeforeAmount);
        }
        final BigDecimal _tmpBeforeAmount;
        _tmpBeforeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfAfterAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfAfterAmount);
        }
        final BigDecimal _tmpAfterAmount;
        _tmpAfterAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        final Long _tmpReasonId;
        if (_cursor.isNull(_cursorIndexOfReasonId)) {
          _tmpReasonId = null;
        } else {
          _tmpReasonId = _cursor.getLong(_cursorIndexOfReasonId);
        }
        final String _tmpReasonType;
        if (_cursor.isNull(_cursorIndexOfReasonType)) {
          _tmpReasonType = null;
        } else {
          _tmpReasonType = _cursor.getString(_cursorIndexOfReasonType);
        }
        final String _tmpReasonText;
        if (_cursor.isNull(_cursorIndexOfReasonText)) {
          _tmpReasonText = null;
        } else {
          _tmpReasonText = _cursor.getString(_cursorIndexOfReasonText);
        }
        final String _tmpReasonRemark;
        if (_cursor.isNull(_cursorIndexOfReasonRemark)) {
          _tmpReasonRemark = null;
        } else {
          _tmpReasonRemark = _cursor.getString(_cursorIndexOfReasonRemark);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpSettleTime;
        if (_cursor.isNull(_cursorIndexOfSettleTime)) {
          _tmpSettleTime = null;
        } else {
          _tmpSettleTime = _cursor.getString(_cursorIndexOfSettleTime);
        }
        final String _tmpBusinessDate;
        if (_cursor.isNull(_cursorIndexOfBusinessDate)) {
          _tmpBusinessDate = null;
        } else {
          _tmpBusinessDate = _cursor.getString(_cursorIndexOfBusinessDate);
        }
        final String _tmpSourceDeskName;
        if (_cursor.isNull(_cursorIndexOfSourceDeskName)) {
          _tmpSourceDeskName = null;
        } else {
          _tmpSourceDeskName = _cursor.getString(_cursorIndexOfSourceDeskName);
        }
        final String _tmpTargetDeskName;
        if (_cursor.isNull(_cursorIndexOfTargetDeskName)) {
          _tmpTargetDeskName = null;
        } else {
          _tmpTargetDeskName = _cursor.getString(_cursorIndexOfTargetDeskName);
        }
        // Each unassigned row becomes an entity with a null orderId. Callers can tell these rows
        // apart from order-bound ones by that field.
        _item = new OrderProcessEntity(_tmpId,_tmpRecordId,_tmpProcessType,_tmpOperationSource,_tmpCreateBy,_tmpCreateTime,_tmpDescription,_tmpDeptId,_tmpOrderId,_tmpOperatorId,_tmpOperatorName,_tmpOrderSn,_tmpGoodsId,_tmpGoodsSnapshotId,_tmpOperationQuantity,_tmpAuthorizerId,_tmpAuthorizerName,_tmpAuthorizationTime,_tmpOrderAmount,_tmpImpactAmount,_tmpBeforeAmount,_tmpAfterAmount,_tmpReasonId,_tmpReasonType,_tmpReasonText,_tmpReasonRemark,_tmpOrderType,_tmpSettleTime,_tmpBusinessDate,_tmpSourceDeskName,_tmpTargetDeskName);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Collects every process row tied to any of the given orders within one shop, by three routes. A
   * row matches through its own order_id, through a link row in order_process_order_link, or, when
   * its order_id is NULL, through the desk record that order_info gives for the order. DISTINCT
   * p.* makes a row reached by several routes appear once, and the results are sorted by
   * create_time, then id.
   */
  @Override
  public List<OrderProcessEntity> getByOrderIds(final List<Long> orderIds, final long shopId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // shopId is bound three times: once for the outer table and once for each subquery, so every
    // route is scoped to the same shop.
    _stringBuilder.append("SELECT DISTINCT p.* FROM order_process p WHERE p.dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND (p.order_id IN (");
    // The same list is expanded three times. The three size variables hold equal values, and each
    // one sizes one IN group.
    final int _inputSize = orderIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    // The link table route picks process rows by id through l.process_id. Such a row can carry a
    // different order_id, or none, and still be returned.
    _stringBuilder.append(" OR p.id IN (SELECT l.process_id FROM order_process_order_link l WHERE l.dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND l.order_id IN (");
    final int _inputSize_1 = orderIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    _stringBuilder.append(")");
    // This branch applies only to rows whose order_id is NULL. It maps each given order to its
    // desk_record_id in order_info and matches process rows whose record_id equals one of those
    // values.
    _stringBuilder.append(") OR (p.order_id IS NULL AND p.record_id IN (SELECT o.desk_record_id FROM order_info o WHERE o.dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND o.id IN (");
    final int _inputSize_2 = orderIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_2);
    // The three closing parentheses end, in order, the o.id IN group, the order_info subquery and
    // the branch opened by OR (.
    _stringBuilder.append(")))");
    // The leading parenthesis closes the group opened after dept_id = ?. That group keeps the
    // three OR routes under the shared shop condition.
    _stringBuilder.append(") ORDER BY p.create_time, p.id");
    final String _sql = _stringBuilder.toString();
    // Example with orderIds [11, 12]: 1 + 2 + 1 + 2 + 1 + 2 = 9 slots. They are laid out as shopId
    // at 1, orders at 2 and 3, shopId at 4, orders at 5 and 6, shopId at 7, and orders at 8 and 9.
    final int _argCount = 1 + _inputSize + 1 + _inputSize_1 + 1 + _inputSize_2;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    // First id group starts at index 2, right after the outer shopId. A null element is bound as
    // NULL and matches nothing in any group.
    for (Long _item : orderIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // Each group's start is recomputed from the sizes rather than carried over from the loop. For
    // two ids this puts the second shopId at 4.
    _argIndex = 2 + _inputSize;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2 + _inputSize + 1;
    for (Long _item_1 : orderIds) {
      if (_item_1 == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item_1);
      }
      _argIndex++;
    }
    // The third shopId slot is 2 + n + 1 + n. For n = 2 that is 7, and the last group then fills 8
    // and 9.
    _argIndex = 2 + _inputSize + 1 + _inputSize_1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2 + _inputSize + 1 + _inputSize_1 + 1;
    for (Long _item_2 : orderIds) {
      if (_item_2 == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item_2);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Names resolve without the p. prefix because p.* returns the table's plain column names.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "record_id");
      final int _cursorIndexOfProcessType = CursorUtil.getColumnIndexOrThrow(_cursor, "process_type");
      final int _cursorIndexOfOperationSource = CursorUtil.getColumnIndexOrThrow(_cursor, "operation_source");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfOperatorId = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_id");
      final int _cursorIndexOfOperatorName = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_name");
      final int _cursorIndexOfOrderSn = CursorUtil.getColumnIndexOrThrow(_cursor, "order_sn");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfGoodsSnapshotId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_snapshot_id");
      final int _cursorIndexOfOperationQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "operation_quantity");
      final int _cursorIndexOfAuthorizerId = CursorUtil.getColumnIndexOrThrow(_cursor, "authorizer_id");
      final int _cursorIndexOfAuthorizerName = CursorUtil.getColumnIndexOrThrow(_cursor, "authorizer_name");
      final int _cursorIndexOfAuthorizationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "authorization_time");
      final int _cursorIndexOfOrderAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "order_amount");
      final int _cursorIndexOfImpactAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "impact_amount");
      final int _cursorIndexOfBeforeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "before_amount");
      final int _cursorIndexOfAfterAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "after_amount");
      final int _cursorIndexOfReasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "reason_id");
      final int _cursorIndexOfReasonType = CursorUtil.getColumnIndexOrThrow(_cursor, "reason_type");
      final int _cursorIndexOfReasonText = CursorUtil.getColumnIndexOrThrow(_cursor, "reason_text");
      final int _cursorIndexOfReasonRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "reason_remark");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfSettleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_time");
      final int _cursorIndexOfBusinessDate = CursorUtil.getColumnIndexOrThrow(_cursor, "business_date");
      final int _cursorIndexOfSourceDeskName = CursorUtil.getColumnIndexOrThrow(_cursor, "source_desk_name");
      final int _cursorIndexOfTargetDeskName = CursorUtil.getColumnIndexOrThrow(_cursor, "target_desk_name");
      // The row count already reflects DISTINCT, so the list is sized for unique rows.
      final List<OrderProcessEntity> _result = new ArrayList<OrderProcessEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderProcessEntity _item_3;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpRecordId;
        if (_cursor.isNull(_cursorIndexOfRecordId)) {
          _tmpRecordId = null;
        } else {
          _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        }
        final String _tmpProcessType;
        if (_cursor.isNull(_cursorIndexOfProcessType)) {
          _tmpProcessType = null;
        } else {
          _tmpProcessType = _cursor.getString(_cursorIndexOfProcessType);
        }
        final String _tmpOperationSource;
        if (_cursor.isNull(_cursorIndexOfOperationSource)) {
          _tmpOperationSource = null;
        } else {
          _tmpOperationSource = _cursor.getString(_cursorIndexOfOperationSource);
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
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          // For rows found through the desk-record branch this is null. For rows found through the
          // link table it may hold an order outside the requested list.
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final Long _tmpOperatorId;
        if (_cursor.isNull(_cursorIndexOfOperatorId)) {
          _tmpOperatorId = null;
        } else {
          _tmpOperatorId = _cursor.getLong(_cursorIndexOfOperatorId);
        }
        final String _tmpOperatorName;
        if (_cursor.isNull(_cursorIndexOfOperatorName)) {
          _tmpOperatorName = null;
        } else {
          _tmpOperatorName = _cursor.getString(_cursorIndexOfOperatorName);
        }
        final String _tmpOrderSn;
        if (_cursor.isNull(_cursorIndexOfOrderSn)) {
          _tmpOrderSn = null;
        } else {
          _tmpOrderSn = _cursor.getString(_cursorIndexOfOrderSn);
        }
        final Long _tmpGoodsId;
        if (_cursor.isNull(_cursorIndexOfGoodsId)) {
          _tmpGoodsId = null;
        } else {
          _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        }
        final Long _tmpGoodsSnapshotId;
        if (_cursor.isNull(_cursorIndexOfGoodsSnapshotId)) {
          _tmpGoodsSnapshotId = null;
        } else {
          _tmpGoodsSnapshotId = _cursor.getLong(_cursorIndexOfGoodsSnapshotId);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfOperationQuantity)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfOperationQuantity);
        }
        final BigDecimal _tmpOperationQuantity;
        // Quantities in the combined result pass through the same converter whichever route found
        // the row.
        _tmpOperationQuantity = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final Long _tmpAuthorizerId;
        if (_cursor.isNull(_cursorIndexOfAuthorizerId)) {
          _tmpAuthorizerId = null;
        } else {
          _tmpAuthorizerId = _cursor.getLong(_cursorIndexOfAuthorizerId);
        }
        final String _tmpAuthorizerName;
        if (_cursor.isNull(_cursorIndexOfAuthorizerName)) {
          _tmpAuthorizerName = null;
        } else {
          _tmpAuthorizerName = _cursor.getString(_cursorIndexOfAuthorizerName);
        }
        final String _tmpAuthorizationTime;
        if (_cursor.isNull(_cursorIndexOfAuthorizationTime)) {
          _tmpAuthorizationTime = null;
        } else {
          _tmpAuthorizationTime = _cursor.getString(_cursorIndexOfAuthorizationTime);
        }
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfOrderAmount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfOrderAmount);
        }
        final BigDecimal _tmpOrderAmount;
        _tmpOrderAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfImpactAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfImpactAmount);
        }
        final BigDecimal _tmpImpactAmount;
        _tmpImpactAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfBeforeAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfBeforeAmount);
        }
        final BigDecimal _tmpBeforeAmount;
        _tmpBeforeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfAfterAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfAfterAmount);
        }
        final BigDecimal _tmpAfterAmount;
        _tmpAfterAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        final Long _tmpReasonId;
        if (_cursor.isNull(_cursorIndexOfReasonId)) {
          _tmpReasonId = null;
        } else {
          _tmpReasonId = _cursor.getLong(_cursorIndexOfReasonId);
        }
        final String _tmpReasonType;
        if (_cursor.isNull(_cursorIndexOfReasonType)) {
          _tmpReasonType = null;
        } else {
          _tmpReasonType = _cursor.getString(_cursorIndexOfReasonType);
        }
        final String _tmpReasonText;
        if (_cursor.isNull(_cursorIndexOfReasonText)) {
          _tmpReasonText = null;
        } else {
          _tmpReasonText = _cursor.getString(_cursorIndexOfReasonText);
        }
        final String _tmpReasonRemark;
        if (_cursor.isNull(_cursorIndexOfReasonRemark)) {
          _tmpReasonRemark = null;
        } else {
          _tmpReasonRemark = _cursor.getString(_cursorIndexOfReasonRemark);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpSettleTime;
        if (_cursor.isNull(_cursorIndexOfSettleTime)) {
          _tmpSettleTime = null;
        } else {
          _tmpSettleTime = _cursor.getString(_cursorIndexOfSettleTime);
        }
        final String _tmpBusinessDate;
        if (_cursor.isNull(_cursorIndexOfBusinessDate)) {
          _tmpBusinessDate = null;
        } else {
          _tmpBusinessDate = _cursor.getString(_cursorIndexOfBusinessDate);
        }
        final String _tmpSourceDeskName;
        if (_cursor.isNull(_cursorIndexOfSourceDeskName)) {
          _tmpSourceDeskName = null;
        } else {
          _tmpSourceDeskName = _cursor.getString(_cursorIndexOfSourceDeskName);
        }
        final String _tmpTargetDeskName;
        if (_cursor.isNull(_cursorIndexOfTargetDeskName)) {
          _tmpTargetDeskName = null;
        } else {
          _tmpTargetDeskName = _cursor.getString(_cursorIndexOfTargetDeskName);
        }
        // The row variable is named _item_3 because _item, _item_1 and _item_2 already name the
        // three loops over orderIds above.
        _item_3 = new OrderProcessEntity(_tmpId,_tmpRecordId,_tmpProcessType,_tmpOperationSource,_tmpCreateBy,_tmpCreateTime,_tmpDescription,_tmpDeptId,_tmpOrderId,_tmpOperatorId,_tmpOperatorName,_tmpOrderSn,_tmpGoodsId,_tmpGoodsSnapshotId,_tmpOperationQuantity,_tmpAuthorizerId,_tmpAuthorizerName,_tmpAuthorizationTime,_tmpOrderAmount,_tmpImpactAmount,_tmpBeforeAmount,_tmpAfterAmount,_tmpReasonId,_tmpReasonType,_tmpReasonText,_tmpReasonRemark,_tmpOrderType,_tmpSettleTime,_tmpBusinessDate,_tmpSourceDeskName,_tmpTargetDeskName);
        _result.add(_item_3);
      }
      // The list mixes rows from all three routes, ordered only by create_time and id, not grouped
      // by order.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Lists the converter classes the database would have to supply for this DAO. It is empty
   * because the one converter used here is created by this class's own field initializer.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
