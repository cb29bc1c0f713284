package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;
import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.selvero.xyxpos.core.data.db.CoreBigDecimalConverters;
import com.selvero.xyxpos.core.data.shop.ShopTaxFeeEntity;
import java.lang.Boolean;
import java.lang.Class;
import java.lang.Integer;
import java.lang.Long;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.annotation.processing.Generated;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class ShopTaxFeeDao_Impl implements ShopTaxFeeDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ShopTaxFeeEntity> __insertionAdapterOfShopTaxFeeEntity;

  private final CoreBigDecimalConverters __coreBigDecimalConverters = new CoreBigDecimalConverters();

  private final EntityDeletionOrUpdateAdapter<ShopTaxFeeEntity> __deletionAdapterOfShopTaxFeeEntity;

  private final EntityDeletionOrUpdateAdapter<ShopTaxFeeEntity> __updateAdapterOfShopTaxFeeEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllRows;

  public ShopTaxFeeDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfShopTaxFeeEntity = new EntityInsertionAdapter<ShopTaxFeeEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `shop_tax_fee` (`id`,`status`,`name`,`paymentMethod`,`rate`,`serviceTaxable`,`deptId`,`createBy`,`createTime`,`updateBy`,`updateTime`,`labelInfoList`,`amount`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ShopTaxFeeEntity entity) {
        statement.bindLong(1, entity.getId());
        final Integer _tmp = entity.getStatus() == null ? null : (entity.getStatus() ? 1 : 0);
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _tmp);
        }
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getName());
        }
        if (entity.getPaymentMethod() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPaymentMethod());
        }
        final String _tmp_1 = __coreBigDecimalConverters.fromBigDecimal(entity.getRate());
        if (_tmp_1 == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmp_1);
        }
        final Integer _tmp_2 = entity.getServiceTaxable() == null ? null : (entity.getServiceTaxable() ? 1 : 0);
        if (_tmp_2 == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, _tmp_2);
        }
        if (entity.getDeptId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getDeptId());
        }
        if (entity.getCreateBy() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getCreateTime());
        }
        if (entity.getUpdateBy() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getUpdateBy());
        }
        if (entity.getUpdateTime() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getUpdateTime());
        }
        if (entity.getLabelInfoList() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getLabelInfoList());
        }
        final String _tmp_3 = __coreBigDecimalConverters.fromBigDecimal(entity.getAmount());
        if (_tmp_3 == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, _tmp_3);
        }
      }
    };
    this.__deletionAdapterOfShopTaxFeeEntity = new EntityDeletionOrUpdateAdapter<ShopTaxFeeEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `shop_tax_fee` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ShopTaxFeeEntity entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfShopTaxFeeEntity = new EntityDeletionOrUpdateAdapter<ShopTaxFeeEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `shop_tax_fee` SET `id` = ?,`status` = ?,`name` = ?,`paymentMethod` = ?,`rate` = ?,`serviceTaxable` = ?,`deptId` = ?,`createBy` = ?,`createTime` = ?,`updateBy` = ?,`updateTime` = ?,`labelInfoList` = ?,`amount` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ShopTaxFeeEntity entity) {
        statement.bindLong(1, entity.getId());
        final Integer _tmp = entity.getStatus() == null ? null : (entity.getStatus() ? 1 : 0);
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _tmp);
        }
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getName());
        }
        if (entity.getPaymentMethod() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPaymentMethod());
        }
        final String _tmp_1 = __coreBigDecimalConverters.fromBigDecimal(entity.getRate());
        if (_tmp_1 == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmp_1);
        }
        final Integer _tmp_2 = entity.getServiceTaxable() == null ? null : (entity.getServiceTaxable() ? 1 : 0);
        if (_tmp_2 == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, _tmp_2);
        }
        if (entity.getDeptId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getDeptId());
        }
        if (entity.getCreateBy() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getCreateTime());
        }
        if (entity.getUpdateBy() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getUpdateBy());
        }
        if (entity.getUpdateTime() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getUpdateTime());
        }
        if (entity.getLabelInfoList() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getLabelInfoList());
        }
        final String _tmp_3 = __coreBigDecimalConverters.fromBigDecimal(entity.getAmount());
        if (_tmp_3 == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, _tmp_3);
        }
        statement.bindLong(14, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteAllRows = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM shop_tax_fee WHERE deptId = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final ShopTaxFeeEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfShopTaxFeeEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<ShopTaxFeeEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfShopTaxFeeEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ShopTaxFeeEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfShopTaxFeeEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final List<ShopTaxFeeEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfShopTaxFeeEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ShopTaxFeeEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfShopTaxFeeEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllRows(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllRows.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAllRows.release(_stmt);
    }
  }

  @Override
  public List<ShopTaxFeeEntity> getAll(final long shopId) {
    final String _sql = "SELECT * FROM shop_tax_fee WHERE deptId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPaymentMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentMethod");
      final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "rate");
      final int _cursorIndexOfServiceTaxable = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceTaxable");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfLabelInfoList = CursorUtil.getColumnIndexOrThrow(_cursor, "labelInfoList");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
      final List<ShopTaxFeeEntity> _result = new ArrayList<ShopTaxFeeEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ShopTaxFeeEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Boolean _tmpStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp == null ? null : _tmp != 0;
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpPaymentMethod;
        if (_cursor.isNull(_cursorIndexOfPaymentMethod)) {
          _tmpPaymentMethod = null;
        } else {
          _tmpPaymentMethod = _cursor.getString(_cursorIndexOfPaymentMethod);
        }
        final BigDecimal _tmpRate;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfRate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfRate);
        }
        _tmpRate = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final Boolean _tmpServiceTaxable;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfServiceTaxable)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfServiceTaxable);
        }
        _tmpServiceTaxable = _tmp_2 == null ? null : _tmp_2 != 0;
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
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
        final String _tmpLabelInfoList;
        if (_cursor.isNull(_cursorIndexOfLabelInfoList)) {
          _tmpLabelInfoList = null;
        } else {
          _tmpLabelInfoList = _cursor.getString(_cursorIndexOfLabelInfoList);
        }
        final BigDecimal _tmpAmount;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfAmount);
        }
        _tmpAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        _item = new ShopTaxFeeEntity(_tmpId,_tmpStatus,_tmpName,_tmpPaymentMethod,_tmpRate,_tmpServiceTaxable,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpLabelInfoList,_tmpAmount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ShopTaxFeeEntity getById(final long id, final long shopId) {
    final String _sql = "SELECT * FROM shop_tax_fee WHERE id = ? AND deptId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPaymentMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentMethod");
      final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "rate");
      final int _cursorIndexOfServiceTaxable = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceTaxable");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfLabelInfoList = CursorUtil.getColumnIndexOrThrow(_cursor, "labelInfoList");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
      final ShopTaxFeeEntity _result;
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Boolean _tmpStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp == null ? null : _tmp != 0;
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpPaymentMethod;
        if (_cursor.isNull(_cursorIndexOfPaymentMethod)) {
          _tmpPaymentMethod = null;
        } else {
          _tmpPaymentMethod = _cursor.getString(_cursorIndexOfPaymentMethod);
        }
        final BigDecimal _tmpRate;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfRate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfRate);
        }
        _tmpRate = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final Boolean _tmpServiceTaxable;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfServiceTaxable)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfServiceTaxable);
        }
        _tmpServiceTaxable = _tmp_2 == null ? null : _tmp_2 != 0;
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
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
        final String _tmpLabelInfoList;
        if (_cursor.isNull(_cursorIndexOfLabelInfoList)) {
          _tmpLabelInfoList = null;
        } else {
          _tmpLabelInfoList = _cursor.getString(_cursorIndexOfLabelInfoList);
        }
        final BigDecimal _tmpAmount;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfAmount);
        }
        _tmpAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        _result = new ShopTaxFeeEntity(_tmpId,_tmpStatus,_tmpName,_tmpPaymentMethod,_tmpRate,_tmpServiceTaxable,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpLabelInfoList,_tmpAmount);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
