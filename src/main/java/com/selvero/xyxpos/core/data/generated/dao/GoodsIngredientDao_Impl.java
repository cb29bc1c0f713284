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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.selvero.xyxpos.core.data.db.CoreBigDecimalConverters;
import com.selvero.xyxpos.core.data.goods.GoodsIngredientEntity;
import java.lang.Boolean;
import java.lang.Class;
import java.lang.Integer;
import java.lang.Long;
import java.lang.Override;
import java.lang.String;
import java.lang.StringBuilder;
import java.lang.SuppressWarnings;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.annotation.processing.Generated;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class GoodsIngredientDao_Impl implements GoodsIngredientDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<GoodsIngredientEntity> __insertionAdapterOfGoodsIngredientEntity;

  private final CoreBigDecimalConverters __coreBigDecimalConverters = new CoreBigDecimalConverters();

  private final EntityDeletionOrUpdateAdapter<GoodsIngredientEntity> __deletionAdapterOfGoodsIngredientEntity;

  private final EntityDeletionOrUpdateAdapter<GoodsIngredientEntity> __updateAdapterOfGoodsIngredientEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllRows;

  public GoodsIngredientDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGoodsIngredientEntity = new EntityInsertionAdapter<GoodsIngredientEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `goods_ingredient` (`id`,`name`,`category_id`,`category_name`,`price`,`cost_price`,`remark`,`stall_id`,`temp_price_change`,`manual_discount`,`status`,`image`,`dept_id`,`stock_strategy`,`create_by`,`create_time`,`update_by`,`update_time`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GoodsIngredientEntity entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        statement.bindLong(3, entity.getCategoryId());
        if (entity.getCategoryName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getCategoryName());
        }
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(entity.getPrice());
        if (_tmp == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmp);
        }
        final String _tmp_1 = __coreBigDecimalConverters.fromBigDecimal(entity.getCostPrice());
        if (_tmp_1 == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp_1);
        }
        if (entity.getRemark() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getRemark());
        }
        if (entity.getStallId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getStallId());
        }
        final Integer _tmp_2 = entity.getTempPriceChange() == null ? null : (entity.getTempPriceChange() ? 1 : 0);
        if (_tmp_2 == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, _tmp_2);
        }
        final Integer _tmp_3 = entity.getManualDiscount() == null ? null : (entity.getManualDiscount() ? 1 : 0);
        if (_tmp_3 == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, _tmp_3);
        }
        final Integer _tmp_4 = entity.getStatus() == null ? null : (entity.getStatus() ? 1 : 0);
        if (_tmp_4 == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, _tmp_4);
        }
        if (entity.getImage() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getImage());
        }
        if (entity.getDeptId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getDeptId());
        }
        if (entity.getStockStrategy() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getStockStrategy());
        }
        if (entity.getCreateBy() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getCreateTime());
        }
        if (entity.getUpdateBy() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getUpdateBy());
        }
        if (entity.getUpdateTime() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getUpdateTime());
        }
      }
    };
    this.__deletionAdapterOfGoodsIngredientEntity = new EntityDeletionOrUpdateAdapter<GoodsIngredientEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `goods_ingredient` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GoodsIngredientEntity entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfGoodsIngredientEntity = new EntityDeletionOrUpdateAdapter<GoodsIngredientEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `goods_ingredient` SET `id` = ?,`name` = ?,`category_id` = ?,`category_name` = ?,`price` = ?,`cost_price` = ?,`remark` = ?,`stall_id` = ?,`temp_price_change` = ?,`manual_discount` = ?,`status` = ?,`image` = ?,`dept_id` = ?,`stock_strategy` = ?,`create_by` = ?,`create_time` = ?,`update_by` = ?,`update_time` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GoodsIngredientEntity entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        statement.bindLong(3, entity.getCategoryId());
        if (entity.getCategoryName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getCategoryName());
        }
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(entity.getPrice());
        if (_tmp == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmp);
        }
        final String _tmp_1 = __coreBigDecimalConverters.fromBigDecimal(entity.getCostPrice());
        if (_tmp_1 == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp_1);
        }
        if (entity.getRemark() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getRemark());
        }
        if (entity.getStallId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getStallId());
        }
        final Integer _tmp_2 = entity.getTempPriceChange() == null ? null : (entity.getTempPriceChange() ? 1 : 0);
        if (_tmp_2 == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, _tmp_2);
        }
        final Integer _tmp_3 = entity.getManualDiscount() == null ? null : (entity.getManualDiscount() ? 1 : 0);
        if (_tmp_3 == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, _tmp_3);
        }
        final Integer _tmp_4 = entity.getStatus() == null ? null : (entity.getStatus() ? 1 : 0);
        if (_tmp_4 == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, _tmp_4);
        }
        if (entity.getImage() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getImage());
        }
        if (entity.getDeptId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getDeptId());
        }
        if (entity.getStockStrategy() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getStockStrategy());
        }
        if (entity.getCreateBy() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getCreateTime());
        }
        if (entity.getUpdateBy() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getUpdateBy());
        }
        if (entity.getUpdateTime() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getUpdateTime());
        }
        statement.bindLong(19, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteAllRows = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM goods_ingredient WHERE dept_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final GoodsIngredientEntity ingredient) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGoodsIngredientEntity.insert(ingredient);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<GoodsIngredientEntity> ingredients) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGoodsIngredientEntity.insert(ingredients);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final GoodsIngredientEntity ingredient) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfGoodsIngredientEntity.handle(ingredient);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final GoodsIngredientEntity ingredient) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfGoodsIngredientEntity.handle(ingredient);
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
  public List<GoodsIngredientEntity> getAll(final long shopId) {
    final String _sql = "SELECT * FROM goods_ingredient WHERE dept_id = ? ORDER BY category_id ASC, id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
      final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "category_name");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfCostPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "cost_price");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfStallId = CursorUtil.getColumnIndexOrThrow(_cursor, "stall_id");
      final int _cursorIndexOfTempPriceChange = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_price_change");
      final int _cursorIndexOfManualDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "manual_discount");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfStockStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "stock_strategy");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final List<GoodsIngredientEntity> _result = new ArrayList<GoodsIngredientEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final GoodsIngredientEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final long _tmpCategoryId;
        _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
        final String _tmpCategoryName;
        if (_cursor.isNull(_cursorIndexOfCategoryName)) {
          _tmpCategoryName = null;
        } else {
          _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
        }
        final BigDecimal _tmpPrice;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPrice);
        }
        _tmpPrice = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final BigDecimal _tmpCostPrice;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCostPrice)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCostPrice);
        }
        _tmpCostPrice = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final Long _tmpStallId;
        if (_cursor.isNull(_cursorIndexOfStallId)) {
          _tmpStallId = null;
        } else {
          _tmpStallId = _cursor.getLong(_cursorIndexOfStallId);
        }
        final Boolean _tmpTempPriceChange;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfTempPriceChange)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfTempPriceChange);
        }
        _tmpTempPriceChange = _tmp_2 == null ? null : _tmp_2 != 0;
        final Boolean _tmpManualDiscount;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfManualDiscount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfManualDiscount);
        }
        _tmpManualDiscount = _tmp_3 == null ? null : _tmp_3 != 0;
        final Boolean _tmpStatus;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp_4 == null ? null : _tmp_4 != 0;
        final String _tmpImage;
        if (_cursor.isNull(_cursorIndexOfImage)) {
          _tmpImage = null;
        } else {
          _tmpImage = _cursor.getString(_cursorIndexOfImage);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpStockStrategy;
        if (_cursor.isNull(_cursorIndexOfStockStrategy)) {
          _tmpStockStrategy = null;
        } else {
          _tmpStockStrategy = _cursor.getString(_cursorIndexOfStockStrategy);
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
        _item = new GoodsIngredientEntity(_tmpId,_tmpName,_tmpCategoryId,_tmpCategoryName,_tmpPrice,_tmpCostPrice,_tmpRemark,_tmpStallId,_tmpTempPriceChange,_tmpManualDiscount,_tmpStatus,_tmpImage,_tmpDeptId,_tmpStockStrategy,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public GoodsIngredientEntity getById(final long id, final long shopId) {
    final String _sql = "SELECT * FROM goods_ingredient WHERE dept_id = ? AND id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
      final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "category_name");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfCostPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "cost_price");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfStallId = CursorUtil.getColumnIndexOrThrow(_cursor, "stall_id");
      final int _cursorIndexOfTempPriceChange = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_price_change");
      final int _cursorIndexOfManualDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "manual_discount");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfStockStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "stock_strategy");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final GoodsIngredientEntity _result;
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final long _tmpCategoryId;
        _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
        final String _tmpCategoryName;
        if (_cursor.isNull(_cursorIndexOfCategoryName)) {
          _tmpCategoryName = null;
        } else {
          _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
        }
        final BigDecimal _tmpPrice;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPrice);
        }
        _tmpPrice = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final BigDecimal _tmpCostPrice;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCostPrice)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCostPrice);
        }
        _tmpCostPrice = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final Long _tmpStallId;
        if (_cursor.isNull(_cursorIndexOfStallId)) {
          _tmpStallId = null;
        } else {
          _tmpStallId = _cursor.getLong(_cursorIndexOfStallId);
        }
        final Boolean _tmpTempPriceChange;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfTempPriceChange)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfTempPriceChange);
        }
        _tmpTempPriceChange = _tmp_2 == null ? null : _tmp_2 != 0;
        final Boolean _tmpManualDiscount;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfManualDiscount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfManualDiscount);
        }
        _tmpManualDiscount = _tmp_3 == null ? null : _tmp_3 != 0;
        final Boolean _tmpStatus;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp_4 == null ? null : _tmp_4 != 0;
        final String _tmpImage;
        if (_cursor.isNull(_cursorIndexOfImage)) {
          _tmpImage = null;
        } else {
          _tmpImage = _cursor.getString(_cursorIndexOfImage);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpStockStrategy;
        if (_cursor.isNull(_cursorIndexOfStockStrategy)) {
          _tmpStockStrategy = null;
        } else {
          _tmpStockStrategy = _cursor.getString(_cursorIndexOfStockStrategy);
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
        _result = new GoodsIngredientEntity(_tmpId,_tmpName,_tmpCategoryId,_tmpCategoryName,_tmpPrice,_tmpCostPrice,_tmpRemark,_tmpStallId,_tmpTempPriceChange,_tmpManualDiscount,_tmpStatus,_tmpImage,_tmpDeptId,_tmpStockStrategy,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<GoodsIngredientEntity> getByIds(final List<Long> ids, final long shopId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM goods_ingredient WHERE dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY category_id ASC, id ASC");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    for (Long _item : ids) {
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
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
      final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "category_name");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfCostPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "cost_price");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfStallId = CursorUtil.getColumnIndexOrThrow(_cursor, "stall_id");
      final int _cursorIndexOfTempPriceChange = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_price_change");
      final int _cursorIndexOfManualDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "manual_discount");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfStockStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "stock_strategy");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final List<GoodsIngredientEntity> _result = new ArrayList<GoodsIngredientEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final GoodsIngredientEntity _item_1;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final long _tmpCategoryId;
        _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
        final String _tmpCategoryName;
        if (_cursor.isNull(_cursorIndexOfCategoryName)) {
          _tmpCategoryName = null;
        } else {
          _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
        }
        final BigDecimal _tmpPrice;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPrice);
        }
        _tmpPrice = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final BigDecimal _tmpCostPrice;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCostPrice)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCostPrice);
        }
        _tmpCostPrice = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final Long _tmpStallId;
        if (_cursor.isNull(_cursorIndexOfStallId)) {
          _tmpStallId = null;
        } else {
          _tmpStallId = _cursor.getLong(_cursorIndexOfStallId);
        }
        final Boolean _tmpTempPriceChange;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfTempPriceChange)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfTempPriceChange);
        }
        _tmpTempPriceChange = _tmp_2 == null ? null : _tmp_2 != 0;
        final Boolean _tmpManualDiscount;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfManualDiscount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfManualDiscount);
        }
        _tmpManualDiscount = _tmp_3 == null ? null : _tmp_3 != 0;
        final Boolean _tmpStatus;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp_4 == null ? null : _tmp_4 != 0;
        final String _tmpImage;
        if (_cursor.isNull(_cursorIndexOfImage)) {
          _tmpImage = null;
        } else {
          _tmpImage = _cursor.getString(_cursorIndexOfImage);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpStockStrategy;
        if (_cursor.isNull(_cursorIndexOfStockStrategy)) {
          _tmpStockStrategy = null;
        } else {
          _tmpStockStrategy = _cursor.getString(_cursorIndexOfStockStrategy);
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
        _item_1 = new GoodsIngredientEntity(_tmpId,_tmpName,_tmpCategoryId,_tmpCategoryName,_tmpPrice,_tmpCostPrice,_tmpRemark,_tmpStallId,_tmpTempPriceChange,_tmpManualDiscount,_tmpStatus,_tmpImage,_tmpDeptId,_tmpStockStrategy,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime);
        _result.add(_item_1);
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
