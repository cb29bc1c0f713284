/*
 * Stores and loads GoodsInfoEntity rows in the goods_info table of a Room database, mapping each
 * entity to 38 bound columns and back. Writes go through helpers built once in the constructor: an
 * insert-or-replace adapter, a delete-by-id adapter, an update-by-id adapter, and a shared
 * statement that deletes every row for one dept_id. Each write first checks it is not inside a
 * suspending transaction, then runs in its own transaction that is marked successful only after
 * the statement returns, so an exception rolls it back. The three readers bind their arguments,
 * walk a cursor, and rebuild entities field by field. Along the way, price, taxes and vip_price
 * pass through the shared CoreBigDecimalConverters, and the twelve integer flag columns become
 * nullable Booleans.
 */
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
import com.selvero.xyxpos.core.data.goods.GoodsInfoEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One DAO instance owns one database reference plus the reusable statement helpers that every call
 * shares. The class keeps no state between calls beyond these helpers; each query object or shared
 * statement it acquires is released in a finally block before the method returns.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GoodsInfoDao_Impl implements GoodsInfoDao {
  // The database that every method asserts against, opens transactions on and queries through. It
  // is also handed to each adapter and to the shared statement, so their SQL runs against this
  // same database.
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE text and the 38-position bind routine; insert and insertAll both
  // reuse it instead of building SQL per call.
  private final EntityInsertionAdapter<GoodsInfoEntity> __insertionAdapterOfGoodsInfoEntity;

  // A single converter instance serves both directions. Binding calls fromBigDecimal and reading
  // calls toBigDecimal, so the three money columns are written and read through one matching pair
  // of methods. The values are bound with bindString and read with getString, so they live in the
  // table as text.
  private final CoreBigDecimalConverters __coreBigDecimalConverters = new CoreBigDecimalConverters();

  // Deletes by the entity's id only; no other field of the entity takes part in the match.
  private final EntityDeletionOrUpdateAdapter<GoodsInfoEntity> __deletionAdapterOfGoodsInfoEntity;

  // Rewrites every column of the row whose id equals the entity's id; used only by update.
  private final EntityDeletionOrUpdateAdapter<GoodsInfoEntity> __updateAdapterOfGoodsInfoEntity;

  // Reusable DELETE statement filtered by dept_id, backing deleteAllRows.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllRows;

  // Wires the four helpers to the given database. No SQL runs here; each helper only supplies its
  // query text and, for the adapters, the code that copies entity fields into placeholders when a
  // write method later calls it.
  public GoodsInfoDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGoodsInfoEntity = new EntityInsertionAdapter<GoodsInfoEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR REPLACE means a row that conflicts on a unique constraint, such as a key on id, is
        // deleted and the new row is inserted in its place. That makes insert act as an upsert
        // that rewrites all 38 columns, including any the entity holds as null. The column list
        // order here fixes the placeholder positions the bind method below must follow.
        return "INSERT OR REPLACE INTO `goods_info` (`id`,`category_id`,`cover`,`name`,`code`,`price`,`taxes`,`vip_price`,`discount_status`,`discount_rate`,`unit_id`,`stall_id`,`status`,`has_specification`,`has_ingredient`,`ingredient_limit`,`has_practice`,`required_practice`,`practice_multiple`,`weight_dishes`,`exclusive`,`remark`,`make_time`,`ingredient_max_count`,`date_range`,`week_range`,`time_range`,`temp_price_change`,`used_discount`,`min_count`,`increment_count`,`description`,`stock_strategy`,`dept_id`,`create_by`,`create_time`,`update_by`,`update_time`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills positions 1 to 38 in exactly the column order of the INSERT text. Every nullable
      // field is checked first, so a null value binds SQL NULL instead of throwing. Reordering a
      // column in the SQL without moving its bind call would silently store values in the wrong
      // columns.
      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          final GoodsInfoEntity entity) {
        // id is bound with no null check, matching the primitive long it is read back into.
        statement.bindLong(1, entity.getId());
        // Nullable Long columns follow this pattern: a null binds NULL, otherwise the value is
        // bound as a 64-bit integer.
        if (entity.getCategoryId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getCategoryId());
        }
        if (entity.getCover() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getCover());
        }
        if (entity.getName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getName());
        }
        if (entity.getCode() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getCode());
        }
        // The money value becomes whatever String fromBigDecimal returns. A null result binds NULL
        // and any other result is stored as text, so precision is kept as text rather than as a
        // floating-point column.
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(entity.getPrice());
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp);
        }
        final String _tmp_1 = __coreBigDecimalConverters.fromBigDecimal(entity.getTaxes());
        if (_tmp_1 == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _tmp_1);
        }
        final String _tmp_2 = __coreBigDecimalConverters.fromBigDecimal(entity.getVipPrice());
        if (_tmp_2 == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _tmp_2);
        }
        // Boolean flags are stored as integers in three states: TRUE binds 1, FALSE binds 0, and
        // null binds NULL. For example, a discountStatus of FALSE stores 0, which reads back as
        // false, not as null. The same mapping repeats for every Boolean field below.
        final Integer _tmp_3;
        if (entity.getDiscountStatus() == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = entity.getDiscountStatus() ? 1 : 0;
        }
        if (_tmp_3 == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, _tmp_3);
        }
        // discountRate is a plain integer column, bound as a long when present.
        if (entity.getDiscountRate() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getDiscountRate());
        }
        if (entity.getUnitId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getUnitId());
        }
        if (entity.getStallId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getStallId());
        }
        final Integer _tmp_4;
        if (entity.getStatus() == null) {
          _tmp_4 = null;
        } else {
          _tmp_4 = entity.getStatus() ? 1 : 0;
        }
        if (_tmp_4 == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, _tmp_4);
        }
        final Integer _tmp_5;
        if (entity.getHasSpecification() == null) {
          _tmp_5 = null;
        } else {
          _tmp_5 = entity.getHasSpecification() ? 1 : 0;
        }
        if (_tmp_5 == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, _tmp_5);
        }
        final Integer _tmp_6;
        if (entity.getHasIngredient() == null) {
          _tmp_6 = null;
        } else {
          _tmp_6 = entity.getHasIngredient() ? 1 : 0;
        }
        if (_tmp_6 == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, _tmp_6);
        }
        final Integer _tmp_7;
        if (entity.getIngredientLimit() == null) {
          _tmp_7 = null;
        } else {
          _tmp_7 = entity.getIngredientLimit() ? 1 : 0;
        }
        if (_tmp_7 == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, _tmp_7);
        }
        final Integer _tmp_8;
        if (entity.getHasPractice() == null) {
          _tmp_8 = null;
        } else {
          _tmp_8 = entity.getHasPractice() ? 1 : 0;
        }
        if (_tmp_8 == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, _tmp_8);
        }
        final Integer _tmp_9;
        if (entity.getRequiredPractice() == null) {
          _tmp_9 = null;
        } else {
          _tmp_9 = entity.getRequiredPractice() ? 1 : 0;
        }
        if (_tmp_9 == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, _tmp_9);
        }
        final Integer _tmp_10;
        if (entity.getPracticeMultiple() == null) {
          _tmp_10 = null;
        } else {
          _tmp_10 = entity.getPracticeMultiple() ? 1 : 0;
        }
        if (_tmp_10 == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, _tmp_10);
        }
        final Integer _tmp_11;
        if (entity.getWeightDishes() == null) {
          _tmp_11 = null;
        } else {
          _tmp_11 = entity.getWeightDishes() ? 1 : 0;
        }
        if (_tmp_11 == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, _tmp_11);
        }
        final Integer _tmp_12;
        if (entity.getExclusive() == null) {
          _tmp_12 = null;
        } else {
          _tmp_12 = entity.getExclusive() ? 1 : 0;
        }
        if (_tmp_12 == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, _tmp_12);
        }
        // Free-text columns such as remark are bound as given, with no trimming or length check.
        if (entity.getRemark() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getRemark());
        }
        // makeTime is an integer column; it is read back with getInt.
        if (entity.getMakeTime() == null) {
          statement.bindNull(23);
        } else {
          statement.bindLong(23, entity.getMakeTime());
        }
        if (entity.getIngredientMaxCount() == null) {
          statement.bindNull(24);
        } else {
          statement.bindLong(24, entity.getIngredientMaxCount());
        }
        // The three range columns are stored as opaque strings, exactly as the entity holds them;
        // nothing here parses them.
        if (entity.getDateRange() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.getDateRange());
        }
        if (entity.getWeekRange() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getWeekRange());
        }
        if (entity.getTimeRange() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getTimeRange());
        }
        final Integer _tmp_13;
        if (entity.getTempPriceChange() == null) {
          _tmp_13 = null;
        } else {
          _tmp_13 = entity.getTempPriceChange() ? 1 : 0;
        }
        if (_tmp_13 == null) {
          statement.bindNull(28);
        } else {
          statement.bindLong(28, _tmp_13);
        }
        final Integer _tmp_14;
        if (entity.getUsedDiscount() == null) {
          _tmp_14 = null;
        } else {
          _tmp_14 = entity.getUsedDiscount() ? 1 : 0;
        }
        if (_tmp_14 == null) {
          statement.bindNull(29);
        } else {
          statement.bindLong(29, _tmp_14);
        }
        if (entity.getMinCount() == null) {
          statement.bindNull(30);
        } else {
          statement.bindLong(30, entity.getMinCount());
        }
        if (entity.getIncrementCount() == null) {
          statement.bindNull(31);
        } else {
          statement.bindLong(31, entity.getIncrementCount());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(32);
        } else {
          statement.bindString(32, entity.getDescription());
        }
        if (entity.getStockStrategy() == null) {
          statement.bindNull(33);
        } else {
          statement.bindString(33, entity.getStockStrategy());
        }
        // dept_id is the column that deleteAllRows, getAll, getById and getByIds all filter on. An
        // entity with a null deptId is stored with NULL there, and since NULL never equals a bound
        // value, none of those four methods will ever reach that row.
        if (entity.getDeptId() == null) {
          statement.bindNull(34);
        } else {
          statement.bindLong(34, entity.getDeptId());
        }
        if (entity.getCreateBy() == null) {
          statement.bindNull(35);
        } else {
          statement.bindString(35, entity.getCreateBy());
        }
        // Creation and update times are stored as the strings the entity carries; no clock value
        // is filled in here.
        if (entity.getCreateTime() == null) {
          statement.bindNull(36);
        } else {
          statement.bindString(36, entity.getCreateTime());
        }
        if (entity.getUpdateBy() == null) {
          statement.bindNull(37);
        } else {
          statement.bindString(37, entity.getUpdateBy());
        }
        if (entity.getUpdateTime() == null) {
          statement.bindNull(38);
        } else {
          statement.bindString(38, entity.getUpdateTime());
        }
      }
    };
    // The delete adapter binds a single placeholder, so any entity whose id is set can drive a
    // delete whatever its other fields hold.
    this.__deletionAdapterOfGoodsInfoEntity = new EntityDeletionOrUpdateAdapter<GoodsInfoEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The match is on id alone, with no dept_id condition. Deleting an entity therefore
        // removes the row with that id even if it belongs to another dept.
        return "DELETE FROM `goods_info` WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          final GoodsInfoEntity entity) {
        // Only the id is read from the entity.
        statement.bindLong(1, entity.getId());
      }
    };
    // The update adapter writes all 38 columns plus the id used in the WHERE clause, 39 bindings
    // in total.
    this.__updateAdapterOfGoodsInfoEntity = new EntityDeletionOrUpdateAdapter<GoodsInfoEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR ABORT makes a constraint violation abort this statement and throw, which unwinds the
        // surrounding transaction in update. If no row has the given id, zero rows change; nothing
        // is inserted and no error is raised.
        return "UPDATE OR ABORT `goods_info` SET `id` = ?,`category_id` = ?,`cover` = ?,`name` = ?,`code` = ?,`price` = ?,`taxes` = ?,`vip_price` = ?,`discount_status` = ?,`discount_rate` = ?,`unit_id` = ?,`stall_id` = ?,`status` = ?,`has_specification` = ?,`has_ingredient` = ?,`ingredient_limit` = ?,`has_practice` = ?,`required_practice` = ?,`practice_multiple` = ?,`weight_dishes` = ?,`exclusive` = ?,`remark` = ?,`make_time` = ?,`ingredient_max_count` = ?,`date_range` = ?,`week_range` = ?,`time_range` = ?,`temp_price_change` = ?,`used_discount` = ?,`min_count` = ?,`increment_count` = ?,`description` = ?,`stock_strategy` = ?,`dept_id` = ?,`create_by` = ?,`create_time` = ?,`update_by` = ?,`update_time` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          final GoodsInfoEntity entity) {
        // Position 1 is the SET value for id. It comes from the same getId call as position 39, so
        // the row's id is rewritten to itself and never changes.
        statement.bindLong(1, entity.getId());
        if (entity.getCategoryId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getCategoryId());
        }
        if (entity.getCover() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getCover());
        }
        if (entity.getName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getName());
        }
        if (entity.getCode() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getCode());
        }
        // The same converter call as the insert bind, so a value written by insert and one written
        // by update produce identical stored text.
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(entity.getPrice());
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp);
        }
        final String _tmp_1 = __coreBigDecimalConverters.fromBigDecimal(entity.getTaxes());
        if (_tmp_1 == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _tmp_1);
        }
        final String _tmp_2 = __coreBigDecimalConverters.fromBigDecimal(entity.getVipPrice());
        if (_tmp_2 == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _tmp_2);
        }
        // Flags map the same way as on insert: TRUE to 1, FALSE to 0, null to NULL. Updating a
        // flag to null therefore clears the column rather than leaving the old value.
        final Integer _tmp_3;
        if (entity.getDiscountStatus() == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = entity.getDiscountStatus() ? 1 : 0;
        }
        if (_tmp_3 == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, _tmp_3);
        }
        if (entity.getDiscountRate() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getDiscountRate());
        }
        if (entity.getUnitId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getUnitId());
        }
        if (entity.getStallId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getStallId());
        }
        final Integer _tmp_4;
        if (entity.getStatus() == null) {
          _tmp_4 = null;
        } else {
          _tmp_4 = entity.getStatus() ? 1 : 0;
        }
        if (_tmp_4 == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, _tmp_4);
        }
        final Integer _tmp_5;
        if (entity.getHasSpecification() == null) {
          _tmp_5 = null;
        } else {
          _tmp_5 = entity.getHasSpecification() ? 1 : 0;
        }
        if (_tmp_5 == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, _tmp_5);
        }
        final Integer _tmp_6;
        if (entity.getHasIngredient() == null) {
          _tmp_6 = null;
        } else {
          _tmp_6 = entity.getHasIngredient() ? 1 : 0;
        }
        if (_tmp_6 == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, _tmp_6);
        }
        final Integer _tmp_7;
        if (entity.getIngredientLimit() == null) {
          _tmp_7 = null;
        } else {
          _tmp_7 = entity.getIngredientLimit() ? 1 : 0;
        }
        if (_tmp_7 == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, _tmp_7);
        }
        final Integer _tmp_8;
        if (entity.getHasPractice() == null) {
          _tmp_8 = null;
        } else {
          _tmp_8 = entity.getHasPractice() ? 1 : 0;
        }
        if (_tmp_8 == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, _tmp_8);
        }
        final Integer _tmp_9;
        if (entity.getRequiredPractice() == null) {
          _tmp_9 = null;
        } else {
          _tmp_9 = entity.getRequiredPractice() ? 1 : 0;
        }
        if (_tmp_9 == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, _tmp_9);
        }
        final Integer _tmp_10;
        if (entity.getPracticeMultiple() == null) {
          _tmp_10 = null;
        } else {
          _tmp_10 = entity.getPracticeMultiple() ? 1 : 0;
        }
        if (_tmp_10 == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, _tmp_10);
        }
        final Integer _tmp_11;
        if (entity.getWeightDishes() == null) {
          _tmp_11 = null;
        } else {
          _tmp_11 = entity.getWeightDishes() ? 1 : 0;
        }
        if (_tmp_11 == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, _tmp_11);
        }
        final Integer _tmp_12;
        if (entity.getExclusive() == null) {
          _tmp_12 = null;
        } else {
          _tmp_12 = entity.getExclusive() ? 1 : 0;
        }
        if (_tmp_12 == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, _tmp_12);
        }
        if (entity.getRemark() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getRemark());
        }
        if (entity.getMakeTime() == null) {
          statement.bindNull(23);
        } else {
          statement.bindLong(23, entity.getMakeTime());
        }
        if (entity.getIngredientMaxCount() == null) {
          statement.bindNull(24);
        } else {
          statement.bindLong(24, entity.getIngredientMaxCount());
        }
        if (entity.getDateRange() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.getDateRange());
        }
        if (entity.getWeekRange() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getWeekRange());
        }
        if (entity.getTimeRange() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getTimeRange());
        }
        final Integer _tmp_13;
        if (entity.getTempPriceChange() == null) {
          _tmp_13 = null;
        } else {
          _tmp_13 = entity.getTempPriceChange() ? 1 : 0;
        }
        if (_tmp_13 == null) {
          statement.bindNull(28);
        } else {
          statement.bindLong(28, _tmp_13);
        }
        final Integer _tmp_14;
        if (entity.getUsedDiscount() == null) {
          _tmp_14 = null;
        } else {
          _tmp_14 = entity.getUsedDiscount() ? 1 : 0;
        }
        if (_tmp_14 == null) {
          statement.bindNull(29);
        } else {
          statement.bindLong(29, _tmp_14);
        }
        if (entity.getMinCount() == null) {
          statement.bindNull(30);
        } else {
          statement.bindLong(30, entity.getMinCount());
        }
        if (entity.getIncrementCount() == null) {
          statement.bindNull(31);
        } else {
          statement.bindLong(31, entity.getIncrementCount());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(32);
        } else {
          statement.bindString(32, entity.getDescription());
        }
        if (entity.getStockStrategy() == null) {
          statement.bindNull(33);
        } else {
          statement.bindString(33, entity.getStockStrategy());
        }
        // Because dept_id is among the SET columns, an update can move a row to another dept.
        // After that, getAll and getById called with the old dept value no longer return it.
        if (entity.getDeptId() == null) {
          statement.bindNull(34);
        } else {
          statement.bindLong(34, entity.getDeptId());
        }
        if (entity.getCreateBy() == null) {
          statement.bindNull(35);
        } else {
          statement.bindString(35, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(36);
        } else {
          statement.bindString(36, entity.getCreateTime());
        }
        if (entity.getUpdateBy() == null) {
          statement.bindNull(37);
        } else {
          statement.bindString(37, entity.getUpdateBy());
        }
        if (entity.getUpdateTime() == null) {
          statement.bindNull(38);
        } else {
          statement.bindString(38, entity.getUpdateTime());
        }
        // Position 39 fills the WHERE id placeholder; the 38 SET positions come before it.
        // Forgetting this binding would leave the WHERE placeholder unbound, so the row would not
        // be matched by its id.
        statement.bindLong(39, entity.getId());
      }
    };
    // A shared statement is compiled once and reused by later calls, as long as each call hands it
    // back with release.
    this.__preparedStmtOfDeleteAllRows = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only rows whose dept_id equals the bound value are removed; rows with a NULL dept_id
        // always survive.
        final String _query = "DELETE FROM goods_info WHERE dept_id = ?";
        return _query;
      }
    };
  }

  // Inserts one entity, replacing any conflicting row, inside its own transaction.
  @Override
  public void insert(final GoodsInfoEntity entity) {
    // Every write calls this check before touching the database; it guards against running this
    // blocking call inside a suspending Room transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The generated row id is not returned to the caller; the method is void.
      __insertionAdapterOfGoodsInfoEntity.insert(entity);
      // The transaction is flagged successful only after the insert returns. If the insert throws,
      // this line is skipped and endTransaction in finally rolls the work back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Inserts every entity of the list inside one transaction, so the batch is all or nothing. An
  // exception on the third of five entities also undoes the first two. An empty list commits an
  // empty transaction and changes nothing.
  @Override
  public void insertAll(final List<GoodsInfoEntity> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter reuses one bound statement for all items in list order; a later item that
      // conflicts with an earlier one replaces it, so the last one wins.
      __insertionAdapterOfGoodsInfoEntity.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes the row whose id matches the entity. If no row matches, nothing changes and no
  // exception is thrown.
  @Override
  public void delete(final GoodsInfoEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the id and runs the DELETE; the affected-row count it returns is dropped.
      __deletionAdapterOfGoodsInfoEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Updates the row with the entity's id in its own transaction. A constraint failure throws and
  // rolls back; a missing id is a silent no-op.
  @Override
  public void update(final GoodsInfoEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // As with delete, the changed-row count is ignored, so callers cannot tell from this method
      // whether a row existed.
      __updateAdapterOfGoodsInfoEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes every goods row for one dept_id value; the parameter named shopId is what gets
  // compared with dept_id.
  @Override
  public void deleteAllRows(final long shopId) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired and bound before the transaction starts; only its execution
    // runs inside the transaction.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllRows.acquire();
    int _argIndex = 1;
    // For example, shopId 3 binds 3 at position 1, and every row with dept_id 3 is deleted while
    // rows for other depts are kept.
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of deleted rows, which this method discards.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release runs in finally after endTransaction, so the shared statement is handed back even
      // when the delete throws, and the next call can reuse it.
      __preparedStmtOfDeleteAllRows.release(_stmt);
    }
  }

  // Returns every goods row whose dept_id equals shopId, mapped to entities; the list is empty,
  // never null, when nothing matches.
  @Override
  public List<GoodsInfoEntity> getAll(final long shopId) {
    // There is no ORDER BY, so the list order is whatever SQLite returns, not any order callers
    // can depend on.
    final String _sql = "SELECT * FROM goods_info WHERE dept_id = ?";
    // The query object comes from Room's shared pool sized for one argument; it is handed back by
    // release in the finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    // false asks Room not to copy the cursor into memory first, and null means the query has no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop, so the mapping does not
      // depend on the column order SELECT * returns. A missing column throws here, before any row
      // is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfTaxes = CursorUtil.getColumnIndexOrThrow(_cursor, "taxes");
      final int _cursorIndexOfVipPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_price");
      final int _cursorIndexOfDiscountStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_status");
      final int _cursorIndexOfDiscountRate = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_rate");
      final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
      final int _cursorIndexOfStallId = CursorUtil.getColumnIndexOrThrow(_cursor, "stall_id");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfHasSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "has_specification");
      final int _cursorIndexOfHasIngredient = CursorUtil.getColumnIndexOrThrow(_cursor, "has_ingredient");
      final int _cursorIndexOfIngredientLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_limit");
      final int _cursorIndexOfHasPractice = CursorUtil.getColumnIndexOrThrow(_cursor, "has_practice");
      final int _cursorIndexOfRequiredPractice = CursorUtil.getColumnIndexOrThrow(_cursor, "required_practice");
      final int _cursorIndexOfPracticeMultiple = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_multiple");
      final int _cursorIndexOfWeightDishes = CursorUtil.getColumnIndexOrThrow(_cursor, "weight_dishes");
      final int _cursorIndexOfExclusive = CursorUtil.getColumnIndexOrThrow(_cursor, "exclusive");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfMakeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "make_time");
      final int _cursorIndexOfIngredientMaxCount = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_max_count");
      final int _cursorIndexOfDateRange = CursorUtil.getColumnIndexOrThrow(_cursor, "date_range");
      final int _cursorIndexOfWeekRange = CursorUtil.getColumnIndexOrThrow(_cursor, "week_range");
      final int _cursorIndexOfTimeRange = CursorUtil.getColumnIndexOrThrow(_cursor, "time_range");
      final int _cursorIndexOfTempPriceChange = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_price_change");
      final int _cursorIndexOfUsedDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "used_discount");
      final int _cursorIndexOfMinCount = CursorUtil.getColumnIndexOrThrow(_cursor, "min_count");
      final int _cursorIndexOfIncrementCount = CursorUtil.getColumnIndexOrThrow(_cursor, "increment_count");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfStockStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "stock_strategy");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      // The list is pre-sized with the cursor's row count, so it does not grow while rows are
      // added.
      final List<GoodsInfoEntity> _result = new ArrayList<GoodsInfoEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final GoodsInfoEntity _item;
        final long _tmpId;
        // id is read straight into a primitive long with no null check, unlike every other column.
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpCategoryId;
        // Each nullable numeric column is checked with isNull first, because getLong and getInt
        // return primitives and cannot represent NULL themselves.
        if (_cursor.isNull(_cursorIndexOfCategoryId)) {
          _tmpCategoryId = null;
        } else {
          _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
        }
        final String _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getString(_cursorIndexOfCover);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpCode;
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _tmpCode = null;
        } else {
          _tmpCode = _cursor.getString(_cursorIndexOfCode);
        }
        // The money text is fetched as a String, or null for SQL NULL, and only then handed to
        // toBigDecimal. The conversion therefore happens in the shared converter rather than in
        // the cursor.
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPrice);
        }
        final BigDecimal _tmpPrice;
        _tmpPrice = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfTaxes)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfTaxes);
        }
        final BigDecimal _tmpTaxes;
        _tmpTaxes = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfVipPrice)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfVipPrice);
        }
        final BigDecimal _tmpVipPrice;
        _tmpVipPrice = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        // Flags are rebuilt from integers: 0 gives false, any nonzero value gives true, and NULL
        // gives null. For example, a stored 1 reads true and a stored 2 also reads true, so only 0
        // means false.
        final Boolean _tmpDiscountStatus;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfDiscountStatus)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfDiscountStatus);
        }
        if (_tmp_3 == null) {
          _tmpDiscountStatus = null;
        } else {
          _tmpDiscountStatus = _tmp_3 != 0;
        }
        final Integer _tmpDiscountRate;
        if (_cursor.isNull(_cursorIndexOfDiscountRate)) {
          _tmpDiscountRate = null;
        } else {
          _tmpDiscountRate = _cursor.getInt(_cursorIndexOfDiscountRate);
        }
        final Long _tmpUnitId;
        if (_cursor.isNull(_cursorIndexOfUnitId)) {
          _tmpUnitId = null;
        } else {
          _tmpUnitId = _cursor.getLong(_cursorIndexOfUnitId);
        }
        final Long _tmpStallId;
        if (_cursor.isNull(_cursorIndexOfStallId)) {
          _tmpStallId = null;
        } else {
          _tmpStallId = _cursor.getLong(_cursorIndexOfStallId);
        }
        final Boolean _tmpStatus;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfStatus);
        }
        if (_tmp_4 == null) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _tmp_4 != 0;
        }
        final Boolean _tmpHasSpecification;
        final Integer _tmp_5;
        if (_cursor.isNull(_cursorIndexOfHasSpecification)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getInt(_cursorIndexOfHasSpecification);
        }
        if (_tmp_5 == null) {
          _tmpHasSpecification = null;
        } else {
          _tmpHasSpecification = _tmp_5 != 0;
        }
        final Boolean _tmpHasIngredient;
        final Integer _tmp_6;
        if (_cursor.isNull(_cursorIndexOfHasIngredient)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getInt(_cursorIndexOfHasIngredient);
        }
        if (_tmp_6 == null) {
          _tmpHasIngredient = null;
        } else {
          _tmpHasIngredient = _tmp_6 != 0;
        }
        final Boolean _tmpIngredientLimit;
        final Integer _tmp_7;
        if (_cursor.isNull(_cursorIndexOfIngredientLimit)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getInt(_cursorIndexOfIngredientLimit);
        }
        if (_tmp_7 == null) {
          _tmpIngredientLimit = null;
        } else {
          _tmpIngredientLimit = _tmp_7 != 0;
        }
        final Boolean _tmpHasPractice;
        final Integer _tmp_8;
        if (_cursor.isNull(_cursorIndexOfHasPractice)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getInt(_cursorIndexOfHasPractice);
        }
        if (_tmp_8 == null) {
          _tmpHasPractice = null;
        } else {
          _tmpHasPractice = _tmp_8 != 0;
        }
        final Boolean _tmpRequiredPractice;
        final Integer _tmp_9;
        if (_cursor.isNull(_cursorIndexOfRequiredPractice)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getInt(_cursorIndexOfRequiredPractice);
        }
        if (_tmp_9 == null) {
          _tmpRequiredPractice = null;
        } else {
          _tmpRequiredPractice = _tmp_9 != 0;
        }
        final Boolean _tmpPracticeMultiple;
        final Integer _tmp_10;
        if (_cursor.isNull(_cursorIndexOfPracticeMultiple)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getInt(_cursorIndexOfPracticeMultiple);
        }
        if (_tmp_10 == null) {
          _tmpPracticeMultiple = null;
        } else {
          _tmpPracticeMultiple = _tmp_10 != 0;
        }
        final Boolean _tmpWeightDishes;
        final Integer _tmp_11;
        if (_cursor.isNull(_cursorIndexOfWeightDishes)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getInt(_cursorIndexOfWeightDishes);
        }
        if (_tmp_11 == null) {
          _tmpWeightDishes = null;
        } else {
          _tmpWeightDishes = _tmp_11 != 0;
        }
        final Boolean _tmpExclusive;
        final Integer _tmp_12;
        if (_cursor.isNull(_cursorIndexOfExclusive)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getInt(_cursorIndexOfExclusive);
        }
        if (_tmp_12 == null) {
          _tmpExclusive = null;
        } else {
          _tmpExclusive = _tmp_12 != 0;
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        // makeTime and the count columns are read with getInt into nullable Integers.
        final Integer _tmpMakeTime;
        if (_cursor.isNull(_cursorIndexOfMakeTime)) {
          _tmpMakeTime = null;
        } else {
          _tmpMakeTime = _cursor.getInt(_cursorIndexOfMakeTime);
        }
        final Integer _tmpIngredientMaxCount;
        if (_cursor.isNull(_cursorIndexOfIngredientMaxCount)) {
          _tmpIngredientMaxCount = null;
        } else {
          _tmpIngredientMaxCount = _cursor.getInt(_cursorIndexOfIngredientMaxCount);
        }
        final String _tmpDateRange;
        if (_cursor.isNull(_cursorIndexOfDateRange)) {
          _tmpDateRange = null;
        } else {
          _tmpDateRange = _cursor.getString(_cursorIndexOfDateRange);
        }
        final String _tmpWeekRange;
        if (_cursor.isNull(_cursorIndexOfWeekRange)) {
          _tmpWeekRange = null;
        } else {
          _tmpWeekRange = _cursor.getString(_cursorIndexOfWeekRange);
        }
        final String _tmpTimeRange;
        if (_cursor.isNull(_cursorIndexOfTimeRange)) {
          _tmpTimeRange = null;
        } else {
          _tmpTimeRange = _cursor.getString(_cursorIndexOfTimeRange);
        }
        final Boolean _tmpTempPriceChange;
        final Integer _tmp_13;
        if (_cursor.isNull(_cursorIndexOfTempPriceChange)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getInt(_cursorIndexOfTempPriceChange);
        }
        if (_tmp_13 == null) {
          _tmpTempPriceChange = null;
        } else {
          _tmpTempPriceChange = _tmp_13 != 0;
        }
        final Boolean _tmpUsedDiscount;
        final Integer _tmp_14;
        if (_cursor.isNull(_cursorIndexOfUsedDiscount)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getInt(_cursorIndexOfUsedDiscount);
        }
        if (_tmp_14 == null) {
          _tmpUsedDiscount = null;
        } else {
          _tmpUsedDiscount = _tmp_14 != 0;
        }
        final Integer _tmpMinCount;
        if (_cursor.isNull(_cursorIndexOfMinCount)) {
          _tmpMinCount = null;
        } else {
          _tmpMinCount = _cursor.getInt(_cursorIndexOfMinCount);
        }
        final Integer _tmpIncrementCount;
        if (_cursor.isNull(_cursorIndexOfIncrementCount)) {
          _tmpIncrementCount = null;
        } else {
          _tmpIncrementCount = _cursor.getInt(_cursorIndexOfIncrementCount);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpStockStrategy;
        if (_cursor.isNull(_cursorIndexOfStockStrategy)) {
          _tmpStockStrategy = null;
        } else {
          _tmpStockStrategy = _cursor.getString(_cursorIndexOfStockStrategy);
        }
        // dept_id is read back into a nullable Long even though the query filtered on it; every
        // row returned here will carry the bound shopId.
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
        // Arguments are passed by position in the entity constructor's order. Many neighbouring
        // parameters share a type (Boolean, String, Long), so swapping two of them would still
        // compile but would silently mix up fields.
        _item = new GoodsInfoEntity(_tmpId,_tmpCategoryId,_tmpCover,_tmpName,_tmpCode,_tmpPrice,_tmpTaxes,_tmpVipPrice,_tmpDiscountStatus,_tmpDiscountRate,_tmpUnitId,_tmpStallId,_tmpStatus,_tmpHasSpecification,_tmpHasIngredient,_tmpIngredientLimit,_tmpHasPractice,_tmpRequiredPractice,_tmpPracticeMultiple,_tmpWeightDishes,_tmpExclusive,_tmpRemark,_tmpMakeTime,_tmpIngredientMaxCount,_tmpDateRange,_tmpWeekRange,_tmpTimeRange,_tmpTempPriceChange,_tmpUsedDiscount,_tmpMinCount,_tmpIncrementCount,_tmpDescription,_tmpStockStrategy,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime);
        _result.add(_item);
      }
      // Returns the filled list; with no matching rows the loop never runs and an empty list comes
      // back.
      return _result;
    } finally {
      // The cursor is closed before the pooled query is released. Both run in finally, so a
      // mapping exception does not leak either one.
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up one goods row by id, but only within the given dept. An id that exists under another
  // dept_id yields null, the same as an id that does not exist.
  @Override
  public GoodsInfoEntity getById(final long id, final long shopId) {
    // LIMIT 1 caps the result at one row, so at most one entity is ever built.
    final String _sql = "SELECT * FROM goods_info WHERE id = ? AND dept_id = ? LIMIT 1";
    // Two placeholders: position 1 for id and position 2 for dept_id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    // The second argument is bound to dept_id; swapping the two bindings would search for the shop
    // value as an id.
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    // Same uncopied cursor and no cancellation signal as getAll.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column lookup by name, done once, mirrors getAll; it throws if the table lacks any of the
      // 38 columns.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfTaxes = CursorUtil.getColumnIndexOrThrow(_cursor, "taxes");
      final int _cursorIndexOfVipPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_price");
      final int _cursorIndexOfDiscountStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_status");
      final int _cursorIndexOfDiscountRate = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_rate");
      final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
      final int _cursorIndexOfStallId = CursorUtil.getColumnIndexOrThrow(_cursor, "stall_id");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfHasSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "has_specification");
      final int _cursorIndexOfHasIngredient = CursorUtil.getColumnIndexOrThrow(_cursor, "has_ingredient");
      final int _cursorIndexOfIngredientLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_limit");
      final int _cursorIndexOfHasPractice = CursorUtil.getColumnIndexOrThrow(_cursor, "has_practice");
      final int _cursorIndexOfRequiredPractice = CursorUtil.getColumnIndexOrThrow(_cursor, "required_practice");
      final int _cursorIndexOfPracticeMultiple = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_multiple");
      final int _cursorIndexOfWeightDishes = CursorUtil.getColumnIndexOrThrow(_cursor, "weight_dishes");
      final int _cursorIndexOfExclusive = CursorUtil.getColumnIndexOrThrow(_cursor, "exclusive");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfMakeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "make_time");
      final int _cursorIndexOfIngredientMaxCount = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_max_count");
      final int _cursorIndexOfDateRange = CursorUtil.getColumnIndexOrThrow(_cursor, "date_range");
      final int _cursorIndexOfWeekRange = CursorUtil.getColumnIndexOrThrow(_cursor, "week_range");
      final int _cursorIndexOfTimeRange = CursorUtil.getColumnIndexOrThrow(_cursor, "time_range");
      final int _cursorIndexOfTempPriceChange = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_price_change");
      final int _cursorIndexOfUsedDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "used_discount");
      final int _cursorIndexOfMinCount = CursorUtil.getColumnIndexOrThrow(_cursor, "min_count");
      final int _cursorIndexOfIncrementCount = CursorUtil.getColumnIndexOrThrow(_cursor, "increment_count");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfStockStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "stock_strategy");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final GoodsInfoEntity _result;
      // moveToFirst returns false on an empty result, which is the only path that yields null.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpCategoryId;
        if (_cursor.isNull(_cursorIndexOfCategoryId)) {
          _tmpCategoryId = null;
        } else {
          _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
        }
        final String _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getString(_cursorIndexOfCover);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpCode;
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _tmpCode = null;
        } else {
          _tmpCode = _cursor.getString(_cursorIndexOfCode);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPrice);
        }
        final BigDecimal _tmpPrice;
        // Money columns are rebuilt through the same converter used when writing, so a value
        // round-trips through one matching pair of methods.
        _tmpPrice = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfTaxes)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfTaxes);
        }
        final BigDecimal _tmpTaxes;
        _tmpTaxes = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfVipPrice)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfVipPrice);
        }
        final BigDecimal _tmpVipPrice;
        _tmpVipPrice = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        // Flags decode exactly as in getAll: 0 is false, nonzero is true, NULL is null.
        final Boolean _tmpDiscountStatus;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfDiscountStatus)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfDiscountStatus);
        }
        if (_tmp_3 == null) {
          _tmpDiscountStatus = null;
        } else {
          _tmpDiscountStatus = _tmp_3 != 0;
        }
        final Integer _tmpDiscountRate;
        if (_cursor.isNull(_cursorIndexOfDiscountRate)) {
          _tmpDiscountRate = null;
        } else {
          _tmpDiscountRate = _cursor.getInt(_cursorIndexOfDiscountRate);
        }
        final Long _tmpUnitId;
        if (_cursor.isNull(_cursorIndexOfUnitId)) {
          _tmpUnitId = null;
        } else {
          _tmpUnitId = _cursor.getLong(_cursorIndexOfUnitId);
        }
        final Long _tmpStallId;
        if (_cursor.isNull(_cursorIndexOfStallId)) {
          _tmpStallId = null;
        } else {
          _tmpStallId = _cursor.getLong(_cursorIndexOfStallId);
        }
        final Boolean _tmpStatus;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfStatus);
        }
        if (_tmp_4 == null) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _tmp_4 != 0;
        }
        final Boolean _tmpHasSpecification;
        final Integer _tmp_5;
        if (_cursor.isNull(_cursorIndexOfHasSpecification)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getInt(_cursorIndexOfHasSpecification);
        }
        if (_tmp_5 == null) {
          _tmpHasSpecification = null;
        } else {
          _tmpHasSpecification = _tmp_5 != 0;
        }
        final Boolean _tmpHasIngredient;
        final Integer _tmp_6;
        if (_cursor.isNull(_cursorIndexOfHasIngredient)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getInt(_cursorIndexOfHasIngredient);
        }
        if (_tmp_6 == null) {
          _tmpHasIngredient = null;
        } else {
          _tmpHasIngredient = _tmp_6 != 0;
        }
        final Boolean _tmpIngredientLimit;
        final Integer _tmp_7;
        if (_cursor.isNull(_cursorIndexOfIngredientLimit)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getInt(_cursorIndexOfIngredientLimit);
        }
        if (_tmp_7 == null) {
          _tmpIngredientLimit = null;
        } else {
          _tmpIngredientLimit = _tmp_7 != 0;
        }
        final Boolean _tmpHasPractice;
        final Integer _tmp_8;
        if (_cursor.isNull(_cursorIndexOfHasPractice)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getInt(_cursorIndexOfHasPractice);
        }
        if (_tmp_8 == null) {
          _tmpHasPractice = null;
        } else {
          _tmpHasPractice = _tmp_8 != 0;
        }
        final Boolean _tmpRequiredPractice;
        final Integer _tmp_9;
        if (_cursor.isNull(_cursorIndexOfRequiredPractice)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getInt(_cursorIndexOfRequiredPractice);
        }
        if (_tmp_9 == null) {
          _tmpRequiredPractice = null;
        } else {
          _tmpRequiredPractice = _tmp_9 != 0;
        }
        final Boolean _tmpPracticeMultiple;
        final Integer _tmp_10;
        if (_cursor.isNull(_cursorIndexOfPracticeMultiple)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getInt(_cursorIndexOfPracticeMultiple);
        }
        if (_tmp_10 == null) {
          _tmpPracticeMultiple = null;
        } else {
          _tmpPracticeMultiple = _tmp_10 != 0;
        }
        final Boolean _tmpWeightDishes;
        final Integer _tmp_11;
        if (_cursor.isNull(_cursorIndexOfWeightDishes)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getInt(_cursorIndexOfWeightDishes);
        }
        if (_tmp_11 == null) {
          _tmpWeightDishes = null;
        } else {
          _tmpWeightDishes = _tmp_11 != 0;
        }
        final Boolean _tmpExclusive;
        final Integer _tmp_12;
        if (_cursor.isNull(_cursorIndexOfExclusive)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getInt(_cursorIndexOfExclusive);
        }
        if (_tmp_12 == null) {
          _tmpExclusive = null;
        } else {
          _tmpExclusive = _tmp_12 != 0;
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final Integer _tmpMakeTime;
        if (_cursor.isNull(_cursorIndexOfMakeTime)) {
          _tmpMakeTime = null;
        } else {
          _tmpMakeTime = _cursor.getInt(_cursorIndexOfMakeTime);
        }
        final Integer _tmpIngredientMaxCount;
        if (_cursor.isNull(_cursorIndexOfIngredientMaxCount)) {
          _tmpIngredientMaxCount = null;
        } else {
          _tmpIngredientMaxCount = _cursor.getInt(_cursorIndexOfIngredientMaxCount);
        }
        final String _tmpDateRange;
        if (_cursor.isNull(_cursorIndexOfDateRange)) {
          _tmpDateRange = null;
        } else {
          _tmpDateRange = _cursor.getString(_cursorIndexOfDateRange);
        }
        final String _tmpWeekRange;
        if (_cursor.isNull(_cursorIndexOfWeekRange)) {
          _tmpWeekRange = null;
        } else {
          _tmpWeekRange = _cursor.getString(_cursorIndexOfWeekRange);
        }
        final String _tmpTimeRange;
        if (_cursor.isNull(_cursorIndexOfTimeRange)) {
          _tmpTimeRange = null;
        } else {
          _tmpTimeRange = _cursor.getString(_cursorIndexOfTimeRange);
        }
        final Boolean _tmpTempPriceChange;
        final Integer _tmp_13;
        if (_cursor.isNull(_cursorIndexOfTempPriceChange)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getInt(_cursorIndexOfTempPriceChange);
        }
        if (_tmp_13 == null) {
          _tmpTempPriceChange = null;
        } else {
          _tmpTempPriceChange = _tmp_13 != 0;
        }
        final Boolean _tmpUsedDiscount;
        final Integer _tmp_14;
        if (_cursor.isNull(_cursorIndexOfUsedDiscount)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getInt(_cursorIndexOfUsedDiscount);
        }
        if (_tmp_14 == null) {
          _tmpUsedDiscount = null;
        } else {
          _tmpUsedDiscount = _tmp_14 != 0;
        }
        final Integer _tmpMinCount;
        if (_cursor.isNull(_cursorIndexOfMinCount)) {
          _tmpMinCount = null;
        } else {
          _tmpMinCount = _cursor.getInt(_cursorIndexOfMinCount);
        }
        final Integer _tmpIncrementCount;
        if (_cursor.isNull(_cursorIndexOfIncrementCount)) {
          _tmpIncrementCount = null;
        } else {
          _tmpIncrementCount = _cursor.getInt(_cursorIndexOfIncrementCount);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpStockStrategy;
        if (_cursor.isNull(_cursorIndexOfStockStrategy)) {
          _tmpStockStrategy = null;
        } else {
          _tmpStockStrategy = _cursor.getString(_cursorIndexOfStockStrategy);
        }
        // deptId is read even though it was matched in the WHERE clause; it will equal the shopId
        // argument.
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
        // The single row is mapped with the same positional constructor call as the list readers;
        // the argument order must stay in step with them.
        _result = new GoodsInfoEntity(_tmpId,_tmpCategoryId,_tmpCover,_tmpName,_tmpCode,_tmpPrice,_tmpTaxes,_tmpVipPrice,_tmpDiscountStatus,_tmpDiscountRate,_tmpUnitId,_tmpStallId,_tmpStatus,_tmpHasSpecification,_tmpHasIngredient,_tmpIngredientLimit,_tmpHasPractice,_tmpRequiredPractice,_tmpPracticeMultiple,_tmpWeightDishes,_tmpExclusive,_tmpRemark,_tmpMakeTime,_tmpIngredientMaxCount,_tmpDateRange,_tmpWeekRange,_tmpTimeRange,_tmpTempPriceChange,_tmpUsedDiscount,_tmpMinCount,_tmpIncrementCount,_tmpDescription,_tmpStockStrategy,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime);
      } else {
        _result = null;
      }
      // Callers must handle a null return; this method never throws for a missing row.
      return _result;
    } finally {
      _cursor.close();
      // Released in finally, so the pooled query returns to the pool even when mapping throws.
      _statement.release();
    }
  }

  // Fetches the rows whose id is in the given list and whose dept_id equals shopId. Ids from
  // another dept, or ids that do not exist, are simply absent from the result.
  @Override
  public List<GoodsInfoEntity> getByIds(final List<Long> ids, final long shopId) {
    // The SQL is built per call because the number of IN placeholders depends on the list size.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM goods_info WHERE id IN (");
    final int _inputSize = ids.size();
    // One placeholder is appended per id. For ids [5, 7] the text becomes SELECT * FROM goods_info
    // WHERE id IN (?,?) AND dept_id = ?.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // The argument count is the ids plus one for dept_id; for [5, 7] it is 3.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Ids are bound in list order from position 1. A null element binds NULL, which in SQL IN
    // never equals any id, so it matches no row.
    for (Long _item : ids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // After the loop the index is reset explicitly, so shopId always lands in the last position;
    // for two ids that is position 3.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    // Same query pattern as the other readers, with no in-memory copy and no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are resolved by name once per call, as in getAll.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfTaxes = CursorUtil.getColumnIndexOrThrow(_cursor, "taxes");
      final int _cursorIndexOfVipPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_price");
      final int _cursorIndexOfDiscountStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_status");
      final int _cursorIndexOfDiscountRate = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_rate");
      final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
      final int _cursorIndexOfStallId = CursorUtil.getColumnIndexOrThrow(_cursor, "stall_id");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfHasSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "has_specification");
      final int _cursorIndexOfHasIngredient = CursorUtil.getColumnIndexOrThrow(_cursor, "has_ingredient");
      final int _cursorIndexOfIngredientLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_limit");
      final int _cursorIndexOfHasPractice = CursorUtil.getColumnIndexOrThrow(_cursor, "has_practice");
      final int _cursorIndexOfRequiredPractice = CursorUtil.getColumnIndexOrThrow(_cursor, "required_practice");
      final int _cursorIndexOfPracticeMultiple = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_multiple");
      final int _cursorIndexOfWeightDishes = CursorUtil.getColumnIndexOrThrow(_cursor, "weight_dishes");
      final int _cursorIndexOfExclusive = CursorUtil.getColumnIndexOrThrow(_cursor, "exclusive");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfMakeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "make_time");
      final int _cursorIndexOfIngredientMaxCount = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_max_count");
      final int _cursorIndexOfDateRange = CursorUtil.getColumnIndexOrThrow(_cursor, "date_range");
      final int _cursorIndexOfWeekRange = CursorUtil.getColumnIndexOrThrow(_cursor, "week_range");
      final int _cursorIndexOfTimeRange = CursorUtil.getColumnIndexOrThrow(_cursor, "time_range");
      final int _cursorIndexOfTempPriceChange = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_price_change");
      final int _cursorIndexOfUsedDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "used_discount");
      final int _cursorIndexOfMinCount = CursorUtil.getColumnIndexOrThrow(_cursor, "min_count");
      final int _cursorIndexOfIncrementCount = CursorUtil.getColumnIndexOrThrow(_cursor, "increment_count");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfStockStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "stock_strategy");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      // There is one entity per matching row, not per requested id. Duplicates such as [5, 5]
      // still return a single entity for id 5, and the order follows SQLite rather than the order
      // of ids.
      final List<GoodsInfoEntity> _result = new ArrayList<GoodsInfoEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final GoodsInfoEntity _item_1;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpCategoryId;
        if (_cursor.isNull(_cursorIndexOfCategoryId)) {
          _tmpCategoryId = null;
        } else {
          _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
        }
        final String _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getString(_cursorIndexOfCover);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpCode;
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _tmpCode = null;
        } else {
          _tmpCode = _cursor.getString(_cursorIndexOfCode);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPrice);
        }
        final BigDecimal _tmpPrice;
        // Money text goes through the shared converter, as in the other readers.
        _tmpPrice = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfTaxes)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfTaxes);
        }
        final BigDecimal _tmpTaxes;
        _tmpTaxes = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfVipPrice)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfVipPrice);
        }
        final BigDecimal _tmpVipPrice;
        _tmpVipPrice = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final Boolean _tmpDiscountStatus;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfDiscountStatus)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfDiscountStatus);
        }
        if (_tmp_3 == null) {
          _tmpDiscountStatus = null;
        } else {
          // Nonzero means true, 0 false, NULL null, matching the other two readers.
          _tmpDiscountStatus = _tmp_3 != 0;
        }
        final Integer _tmpDiscountRate;
        if (_cursor.isNull(_cursorIndexOfDiscountRate)) {
          _tmpDiscountRate = null;
        } else {
          _tmpDiscountRate = _cursor.getInt(_cursorIndexOfDiscountRate);
        }
        final Long _tmpUnitId;
        if (_cursor.isNull(_cursorIndexOfUnitId)) {
          _tmpUnitId = null;
        } else {
          _tmpUnitId = _cursor.getLong(_cursorIndexOfUnitId);
        }
        final Long _tmpStallId;
        if (_cursor.isNull(_cursorIndexOfStallId)) {
          _tmpStallId = null;
        } else {
          _tmpStallId = _cursor.getLong(_cursorIndexOfStallId);
        }
        final Boolean _tmpStatus;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfStatus);
        }
        if (_tmp_4 == null) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _tmp_4 != 0;
        }
        final Boolean _tmpHasSpecification;
        final Integer _tmp_5;
        if (_cursor.isNull(_cursorIndexOfHasSpecification)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getInt(_cursorIndexOfHasSpecification);
        }
        if (_tmp_5 == null) {
          _tmpHasSpecification = null;
        } else {
          _tmpHasSpecification = _tmp_5 != 0;
        }
        final Boolean _tmpHasIngredient;
        final Integer _tmp_6;
        if (_cursor.isNull(_cursorIndexOfHasIngredient)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getInt(_cursorIndexOfHasIngredient);
        }
        if (_tmp_6 == null) {
          _tmpHasIngredient = null;
        } else {
          _tmpHasIngredient = _tmp_6 != 0;
        }
        final Boolean _tmpIngredientLimit;
        final Integer _tmp_7;
        if (_cursor.isNull(_cursorIndexOfIngredientLimit)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getInt(_cursorIndexOfIngredientLimit);
        }
        if (_tmp_7 == null) {
          _tmpIngredientLimit = null;
        } else {
          _tmpIngredientLimit = _tmp_7 != 0;
        }
        final Boolean _tmpHasPractice;
        final Integer _tmp_8;
        if (_cursor.isNull(_cursorIndexOfHasPractice)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getInt(_cursorIndexOfHasPractice);
        }
        if (_tmp_8 == null) {
          _tmpHasPractice = null;
        } else {
          _tmpHasPractice = _tmp_8 != 0;
        }
        final Boolean _tmpRequiredPractice;
        final Integer _tmp_9;
        if (_cursor.isNull(_cursorIndexOfRequiredPractice)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getInt(_cursorIndexOfRequiredPractice);
        }
        if (_tmp_9 == null) {
          _tmpRequiredPractice = null;
        } else {
          _tmpRequiredPractice = _tmp_9 != 0;
        }
        final Boolean _tmpPracticeMultiple;
        final Integer _tmp_10;
        if (_cursor.isNull(_cursorIndexOfPracticeMultiple)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getInt(_cursorIndexOfPracticeMultiple);
        }
        if (_tmp_10 == null) {
          _tmpPracticeMultiple = null;
        } else {
          _tmpPracticeMultiple = _tmp_10 != 0;
        }
        final Boolean _tmpWeightDishes;
        final Integer _tmp_11;
        if (_cursor.isNull(_cursorIndexOfWeightDishes)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getInt(_cursorIndexOfWeightDishes);
        }
        if (_tmp_11 == null) {
          _tmpWeightDishes = null;
        } else {
          _tmpWeightDishes = _tmp_11 != 0;
        }
        final Boolean _tmpExclusive;
        final Integer _tmp_12;
        if (_cursor.isNull(_cursorIndexOfExclusive)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getInt(_cursorIndexOfExclusive);
        }
        if (_tmp_12 == null) {
          _tmpExclusive = null;
        } else {
          _tmpExclusive = _tmp_12 != 0;
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final Integer _tmpMakeTime;
        if (_cursor.isNull(_cursorIndexOfMakeTime)) {
          _tmpMakeTime = null;
        } else {
          _tmpMakeTime = _cursor.getInt(_cursorIndexOfMakeTime);
        }
        final Integer _tmpIngredientMaxCount;
        if (_cursor.isNull(_cursorIndexOfIngredientMaxCount)) {
          _tmpIngredientMaxCount = null;
        } else {
          _tmpIngredientMaxCount = _cursor.getInt(_cursorIndexOfIngredientMaxCount);
        }
        final String _tmpDateRange;
        if (_cursor.isNull(_cursorIndexOfDateRange)) {
          _tmpDateRange = null;
        } else {
          _tmpDateRange = _cursor.getString(_cursorIndexOfDateRange);
        }
        final String _tmpWeekRange;
        if (_cursor.isNull(_cursorIndexOfWeekRange)) {
          _tmpWeekRange = null;
        } else {
          _tmpWeekRange = _cursor.getString(_cursorIndexOfWeekRange);
        }
        final String _tmpTimeRange;
        if (_cursor.isNull(_cursorIndexOfTimeRange)) {
          _tmpTimeRange = null;
        } else {
          _tmpTimeRange = _cursor.getString(_cursorIndexOfTimeRange);
        }
        final Boolean _tmpTempPriceChange;
        final Integer _tmp_13;
        if (_cursor.isNull(_cursorIndexOfTempPriceChange)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getInt(_cursorIndexOfTempPriceChange);
        }
        if (_tmp_13 == null) {
          _tmpTempPriceChange = null;
        } else {
          _tmpTempPriceChange = _tmp_13 != 0;
        }
        final Boolean _tmpUsedDiscount;
        final Integer _tmp_14;
        if (_cursor.isNull(_cursorIndexOfUsedDiscount)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getInt(_cursorIndexOfUsedDiscount);
        }
        if (_tmp_14 == null) {
          _tmpUsedDiscount = null;
        } else {
          _tmpUsedDiscount = _tmp_14 != 0;
        }
        final Integer _tmpMinCount;
        if (_cursor.isNull(_cursorIndexOfMinCount)) {
          _tmpMinCount = null;
        } else {
          _tmpMinCount = _cursor.getInt(_cursorIndexOfMinCount);
        }
        final Integer _tmpIncrementCount;
        if (_cursor.isNull(_cursorIndexOfIncrementCount)) {
          _tmpIncrementCount = null;
        } else {
          _tmpIncrementCount = _cursor.getInt(_cursorIndexOfIncrementCount);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpStockStrategy;
        if (_cursor.isNull(_cursorIndexOfStockStrategy)) {
          _tmpStockStrategy = null;
        } else {
          _tmpStockStrategy = _cursor.getString(_cursorIndexOfStockStrategy);
        }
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
        // The same positional constructor call as getAll and getById; all three must change
        // together if the entity's constructor changes.
        _item_1 = new GoodsInfoEntity(_tmpId,_tmpCategoryId,_tmpCover,_tmpName,_tmpCode,_tmpPrice,_tmpTaxes,_tmpVipPrice,_tmpDiscountStatus,_tmpDiscountRate,_tmpUnitId,_tmpStallId,_tmpStatus,_tmpHasSpecification,_tmpHasIngredient,_tmpIngredientLimit,_tmpHasPractice,_tmpRequiredPractice,_tmpPracticeMultiple,_tmpWeightDishes,_tmpExclusive,_tmpRemark,_tmpMakeTime,_tmpIngredientMaxCount,_tmpDateRange,_tmpWeekRange,_tmpTimeRange,_tmpTempPriceChange,_tmpUsedDiscount,_tmpMinCount,_tmpIncrementCount,_tmpDescription,_tmpStockStrategy,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime);
        _result.add(_item_1);
      }
      // An empty list comes back when no id matched in the given dept.
      return _result;
    } finally {
      _cursor.close();
      // Releases the pooled query after the cursor is closed, even on failure; the query object
      // must not be used after this.
      _statement.release();
    }
  }

  // Reports that this DAO needs no type converters supplied from outside. The only converter it
  // uses, CoreBigDecimalConverters, is created directly in the field initializer above.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
