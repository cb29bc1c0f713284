package com.selvero.xyxpos.core.data.db;

import com.selvero.xyxpos.core.data.generated.dao.AdMaterialDao;
import com.selvero.xyxpos.core.data.generated.dao.AdMaterialDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.AdPlanDao;
import com.selvero.xyxpos.core.data.generated.dao.AdPlanDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsIngredientDao;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsIngredientDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsLabelDao;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsLabelDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsPracticeDao;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsPracticeDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsSpecificationDao;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsSpecificationDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.AssPackageGoodsDao;
import com.selvero.xyxpos.core.data.generated.dao.AssPackageGoodsDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.DeskAreaDao;
import com.selvero.xyxpos.core.data.generated.dao.DeskAreaDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.DeskInfoDao;
import com.selvero.xyxpos.core.data.generated.dao.DeskInfoDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.DeskModelDao;
import com.selvero.xyxpos.core.data.generated.dao.DeskModelDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.DeskRecordDao;
import com.selvero.xyxpos.core.data.generated.dao.DeskRecordDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.EmployeeUserDao;
import com.selvero.xyxpos.core.data.generated.dao.EmployeeUserDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsCategoryDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsCategoryDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsInfoDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsInfoDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientCategoryDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientCategoryDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryLockDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryLockDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsLabelDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsLabelDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsPackageDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsPackageDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsPracticeCategoryDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsPracticeCategoryDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsPracticeDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsPracticeDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsSpecificationDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsSpecificationDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsUnitDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsUnitDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderAuditRequestSnapshotDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderAuditRequestSnapshotDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDetailDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDetailDao_Impl;
import com.selvero.xyxpos.core.diningqueue.DiningQueueDao;
import com.selvero.xyxpos.core.diningqueue.DiningQueueDao_Impl;

/**
 * Each DAO is created lazily on first request. After that, the same instance is returned for the
 * life of this database object. Every getter uses the same double-checked locking pattern, so a
 * change to one should be made to all of them.
 */
public final class CoreRoomDatabase_Impl extends CoreRoomDatabase {
  /**
   * Every DAO field is volatile so that a thread reading it outside the lock sees either null or a
   * fully built DAO, never a reference to a half-constructed one. Without volatile, the unlocked
   * fast path in the getters is broken.
   */
  private volatile AdMaterialDao _adMaterialDao;

  private volatile AdPlanDao _adPlanDao;

  private volatile AssGoodsIngredientDao _assGoodsIngredientDao;

  private volatile AssGoodsLabelDao _assGoodsLabelDao;

  private volatile AssGoodsPracticeDao _assGoodsPracticeDao;

  private volatile AssGoodsSpecificationDao _assGoodsSpecificationDao;

  private volatile AssPackageGoodsDao _assPackageGoodsDao;

  private volatile DeskAreaDao _deskAreaDao;

  private volatile DeskInfoDao _deskInfoDao;

  private volatile DeskModelDao _deskModelDao;

  private volatile DeskRecordDao _deskRecordDao;

  private volatile DiningQueueDao _diningQueueDao;

  private volatile EmployeeUserDao _employeeUserDao;

  private volatile GoodsCategoryDao _goodsCategoryDao;

  private volatile GoodsInfoDao _goodsInfoDao;

  private volatile GoodsIngredientCategoryDao _goodsIngredientCategoryDao;

  private volatile GoodsIngredientDao _goodsIngredientDao;

  private volatile GoodsInventoryDao _goodsInventoryDao;

  private volatile GoodsInventoryLockDao _goodsInventoryLockDao;

  private volatile GoodsLabelDao _goodsLabelDao;

  private volatile GoodsPackageDao _goodsPackageDao;

  private volatile GoodsPracticeCategoryDao _goodsPracticeCategoryDao;

  private volatile GoodsPracticeDao _goodsPracticeDao;

  private volatile GoodsSpecificationDao _goodsSpecificationDao;

  private volatile GoodsUnitDao _goodsUnitDao;

  private volatile OrderAuditRequestSnapshotDao _orderAuditRequestSnapshotDao;

  private volatile OrderInfoDao _orderInfoDao;

  private volatile OrderInfoDetailDao _orderInfoDetailDao;

  /**
   * Returns the single DiningQueueDao of this database and creates it on the first call.
   */
  @Override
  public DiningQueueDao diningQueueDao() {
    // This is the fast path. Nothing in this class ever sets a field back to null, so once a DAO
    // exists, later calls return without taking the lock.
    if (_diningQueueDao != null) {
      return _diningQueueDao;
    } else {
      // All getters lock on the database object itself. The first creation of any two DAOs is
      // therefore serialized, and any other code that synchronizes on this instance competes for
      // the same monitor.
      synchronized(this) {
        // Two threads can both see null above and then queue here. Without this second check, the
        // later thread would build another DAO and replace the one the first caller may already be
        // holding.
        if(_diningQueueDao == null) {
          // The DAO is constructed with this database instance, so it belongs to this object and
          // not to any other database instance.
          _diningQueueDao = new DiningQueueDao_Impl(this);
        }
        // The field is read while still holding the lock, so this returns whatever instance is
        // stored now, whether this thread or an earlier one created it.
        return _diningQueueDao;
      }
    }
  }

  /**
   * Returns the single EmployeeUserDao and follows the same locking rules as diningQueueDao.
   */
  @Override
  public EmployeeUserDao employeeUserDao() {
    if (_employeeUserDao != null) {
      return _employeeUserDao;
    } else {
      synchronized(this) {
        if(_employeeUserDao == null) {
          _employeeUserDao = new EmployeeUserDao_Impl(this);
        }
        return _employeeUserDao;
      }
    }
  }

  /**
   * Returns the single AdPlanDao and follows the same locking rules as diningQueueDao.
   */
  @Override
  public AdPlanDao adPlanDao() {
    if (_adPlanDao != null) {
      return _adPlanDao;
    } else {
      synchronized(this) {
        if(_adPlanDao == null) {
          _adPlanDao = new AdPlanDao_Impl(this);
        }
        return _adPlanDao;
      }
    }
  }

  /**
   * Returns the single AdMaterialDao and follows the same locking rules as diningQueueDao.
   */
  @Override
  public AdMaterialDao adMaterialDao() {
    if (_adMaterialDao != null) {
      return _adMaterialDao;
    } else {
      synchronized(this) {
        if(_adMaterialDao == null) {
          _adMaterialDao = new AdMaterialDao_Impl(this);
        }
        return _adMaterialDao;
      }
    }
  }

  /**
   * Returns the single DeskAreaDao and follows the same locking rules as diningQueueDao.
   */
  @Override
  public DeskAreaDao deskAreaDao() {
    if (_deskAreaDao != null) {
      return _deskAreaDao;
    } else {
      synchronized(this) {
        if(_deskAreaDao == null) {
          _deskAreaDao = new DeskAreaDao_Impl(this);
        }
        return _deskAreaDao;
      }
    }
  }

  /**
   * Returns the single DeskInfoDao and follows the same locking rules as diningQueueDao.
   */
  @Override
  public DeskInfoDao deskInfoDao() {
    if (_deskInfoDao != null) {
      return _deskInfoDao;
    } else {
      synchronized(this) {
        if(_deskInfoDao == null) {
          _deskInfoDao = new DeskInfoDao_Impl(this);
        }
        return _deskInfoDao;
      }
    }
  }

  /**
   * Returns the single DeskModelDao and follows the same locking rules as diningQueueDao.
   */
  @Override
  public DeskModelDao deskModelDao() {
    if (_deskModelDao != null) {
      return _deskModelDao;
    } else {
      synchronized(this) {
        if(_deskModelDao == null) {
          _deskModelDao = new DeskModelDao_Impl(this);
        }
        return _deskModelDao;
      }
    }
  }

  /**
   * Returns the single DeskRecordDao and follows the same locking rules as diningQueueDao.
   */
  @Override
  public DeskRecordDao deskRecordDao() {
    if (_deskRecordDao != null) {
      return _deskRecordDao;
    } else {
      synchronized(this) {
        if(_deskRecordDao == null) {
          _deskRecordDao = new DeskRecordDao_Impl(this);
        }
        return _deskRecordDao;
      }
    }
  }

  /**
   * Returns the single GoodsCategoryDao and follows the same locking rules as diningQueueDao.
   */
  @Override
  public GoodsCategoryDao goodsCategoryDao() {
    if (_goodsCategoryDao != null) {
      return _goodsCategoryDao;
    } else {
      synchronized(this) {
        if(_goodsCategoryDao == null) {
          _goodsCategoryDao = new GoodsCategoryDao_Impl(this);
        }
        return _goodsCategoryDao;
      }
    }
  }

  /**
   * Returns the single GoodsUnitDao and follows the same locking rules as diningQueueDao.
   */
  @Override
  public GoodsUnitDao goodsUnitDao() {
    if (_goodsUnitDao != null) {
      return _goodsUnitDao;
    } else {
      synchronized(this) {
        if(_goodsUnitDao == null) {
          _goodsUnitDao = new GoodsUnitDao_Impl(this);
        }
        return _goodsUnitDao;
      }
    }
  }

  /**
   * Returns the single GoodsLabelDao and follows the same locking rules as diningQueueDao.
   */
  @Override
  public GoodsLabelDao goodsLabelDao() {
    if (_goodsLabelDao != null) {
      return _goodsLabelDao;
    } else {
      synchronized(this) {
        if(_goodsLabelDao == null) {
          _goodsLabelDao = new GoodsLabelDao_Impl(this);
        }
        return _goodsLabelDao;
      }
    }
  }

  /**
   * Returns the single GoodsInfoDao and follows the same locking rules as diningQueueDao.
   */
  @Override
  public GoodsInfoDao goodsInfoDao() {
    if (_goodsInfoDao != null) {
      return _goodsInfoDao;
    } else {
      synchronized(this) {
        if(_goodsInfoDao == null) {
          _goodsInfoDao = new GoodsInfoDao_Impl(this);
        }
        return _goodsInfoDao;
      }
    }
  }

  /**
   * Returns the single GoodsPackageDao and follows the same locking rules as diningQueueDao.
   */
  @Override
  public GoodsPackageDao goodsPackageDao() {
    if (_goodsPackageDao != null) {
      return _goodsPackageDao;
    } else {
      synchronized(this) {
        if(_goodsPackageDao == null) {
          _goodsPackageDao = new GoodsPackageDao_Impl(this);
        }
        return _goodsPackageDao;
      }
    }
  }

  /**
   * Returns the single GoodsInventoryDao and follows the same locking rules as diningQueueDao.
   */
  @Override
  public GoodsInventoryDao goodsInventoryDao() {
    if (_goodsInventoryDao != null) {
      return _goodsInventoryDao;
    } else {
      synchronized(this) {
        if(_goodsInventoryDao == null) {
          _goodsInventoryDao = new GoodsInventoryDao_Impl(this);
        }
        return _goodsInventoryDao;
      }
    }
  }

  /**
   * Returns the single GoodsInventoryLockDao and follows the same locking rules as diningQueueDao.
   */
  @Override
  public GoodsInventoryLockDao goodsInventoryLockDao() {
    if (_goodsInventoryLockDao != null) {
      return _goodsInventoryLockDao;
    } else {
      synchronized(this) {
        if(_goodsInventoryLockDao == null) {
          _goodsInventoryLockDao = new GoodsInventoryLockDao_Impl(this);
        }
        return _goodsInventoryLockDao;
      }
    }
  }

  /**
   * Returns the single GoodsSpecificationDao and follows the same locking rules as diningQueueDao.
   */
  @Override
  public GoodsSpecificationDao goodsSpecificationDao() {
    if (_goodsSpecificationDao != null) {
      return _goodsSpecificationDao;
    } else {
      synchronized(this) {
        if(_goodsSpecificationDao == null) {
          _goodsSpecificationDao = new GoodsSpecificationDao_Impl(this);
        }
        return _goodsSpecificationDao;
      }
    }
  }

  /**
   * Returns the single GoodsPracticeCategoryDao and follows the same locking rules as
   * diningQueueDao.
   */
  @Override
  public GoodsPracticeCategoryDao goodsPracticeCategoryDao() {
    if (_goodsPracticeCategoryDao != null) {
      return _goodsPracticeCategoryDao;
    } else {
      synchronized(this) {
        if(_goodsPracticeCategoryDao == null) {
          _goodsPracticeCategoryDao = new GoodsPracticeCategoryDao_Impl(this);
        }
        return _goodsPracticeCategoryDao;
      }
    }
  }

  /**
   * Returns the single GoodsPracticeDao and follows the same locking rules as diningQueueDao.
   */
  @Override
  public GoodsPracticeDao goodsPracticeDao() {
    if (_goodsPracticeDao != null) {
      return _goodsPracticeDao;
    } else {
      synchronized(this) {
        if(_goodsPracticeDao == null) {
          _goodsPracticeDao = new GoodsPracticeDao_Impl(this);
        }
        return _goodsPracticeDao;
      }
    }
  }

  /**
   * Returns the single GoodsIngredientCategoryDao and follows the same locking rules as
   * diningQueueDao.
   */
  @Override
  public GoodsIngredientCategoryDao goodsIngredientCategoryDao() {
    if (_goodsIngredientCategoryDao != null) {
      return _goodsIngredientCategoryDao;
    } else {
      synchronized(this) {
        if(_goodsIngredientCategoryDao == null) {
          _goodsIngredientCategoryDao = new GoodsIngredientCategoryDao_Impl(this);
        }
        return _goodsIngredientCategoryDao;
      }
    }
  }

  /**
   * Returns the single GoodsIngredientDao and follows the same locking rules as diningQueueDao.
   */
  @Override
  public GoodsIngredientDao goodsIngredientDao() {
    if (_goodsIngredientDao != null) {
      return _goodsIngredientDao;
    } else {
      synchronized(this) {
        if(_goodsIngredientDao == null) {
          _goodsIngredientDao = new GoodsIngredientDao_Impl(this);
        }
        return _goodsIngredientDao;
      }
    }
  }

  /**
   * Returns the single AssGoodsSpecificationDao and follows the same locking rules as
   * diningQueueDao.
   */
  @Override
  public AssGoodsSpecificationDao assGoodsSpecificationDao() {
    if (_assGoodsSpecificationDao != null) {
      return _assGoodsSpecificationDao;
    } else {
      synchronized(this) {
        if(_assGoodsSpecificationDao == null) {
          _assGoodsSpecificationDao = new AssGoodsSpecificationDao_Impl(this);
        }
        return _assGoodsSpecificationDao;
      }
    }
  }

  /**
   * Returns the single AssGoodsPracticeDao and follows the same locking rules as diningQueueDao.
   */
  @Override
  public AssGoodsPracticeDao assGoodsPracticeDao() {
    if (_assGoodsPracticeDao != null) {
      return _assGoodsPracticeDao;
    } else {
      synchronized(this) {
        if(_assGoodsPracticeDao == null) {
          _assGoodsPracticeDao = new AssGoodsPracticeDao_Impl(this);
        }
        return _assGoodsPracticeDao;
      }
    }
  }

  /**
   * Returns the single AssGoodsIngredientDao and follows the same locking rules as diningQueueDao.
   */
  @Override
  public AssGoodsIngredientDao assGoodsIngredientDao() {
    if (_assGoodsIngredientDao != null) {
      return _assGoodsIngredientDao;
    } else {
      synchronized(this) {
        if(_assGoodsIngredientDao == null) {
          _assGoodsIngredientDao = new AssGoodsIngredientDao_Impl(this);
        }
        return _assGoodsIngredientDao;
      }
    }
  }

  /**
   * Returns the single AssPackageGoodsDao and follows the same locking rules as diningQueueDao.
   */
  @Override
  public AssPackageGoodsDao assPackageGoodsDao() {
    if (_assPackageGoodsDao != null) {
      return _assPackageGoodsDao;
    } else {
      synchronized(this) {
        if(_assPackageGoodsDao == null) {
          _assPackageGoodsDao = new AssPackageGoodsDao_Impl(this);
        }
        return _assPackageGoodsDao;
      }
    }
  }

  /**
   * Returns the single AssGoodsLabelDao and follows the same locking rules as diningQueueDao.
   */
  @Override
  public AssGoodsLabelDao assGoodsLabelDao() {
    if (_assGoodsLabelDao != null) {
      return _assGoodsLabelDao;
    } else {
      synchronized(this) {
        if(_assGoodsLabelDao == null) {
          _assGoodsLabelDao = new AssGoodsLabelDao_Impl(this);
        }
        return _assGoodsLabelDao;
      }
    }
  }

  /**
   * Returns the single OrderInfoDao and follows the same locking rules as diningQueueDao.
   */
  @Override
  public OrderInfoDao orderInfoDao() {
    if (_orderInfoDao != null) {
      return _orderInfoDao;
    } else {
      synchronized(this) {
        if(_orderInfoDao == null) {
          _orderInfoDao = new OrderInfoDao_Impl(this);
        }
        return _orderInfoDao;
      }
    }
  }

  /**
   * Returns the single OrderInfoDetailDao and follows the same locking rules as diningQueueDao.
   */
  @Override
  public OrderInfoDetailDao orderInfoDetailDao() {
    if (_orderInfoDetailDao != null) {
      return _orderInfoDetailDao;
    } else {
      synchronized(this) {
        if(_orderInfoDetailDao == null) {
          _orderInfoDetailDao = new OrderInfoDetailDao_Impl(this);
        }
        return _orderInfoDetailDao;
      }
    }
  }

  /**
   * Returns the single OrderAuditRequestSnapshotDao and follows the same locking rules as
   * diningQueueDao.
   */
  @Override
  public OrderAuditRequestSnapshotDao orderAuditRequestSnapshotDao() {
    if (_orderAuditRequestSnapshotDao != null) {
      return _orderAuditRequestSnapshotDao;
    } else {
      synchronized(this) {
        if(_orderAuditRequestSnapshotDao == null) {
          _orderAuditRequestSnapshotDao = new OrderAuditRequestSnapshotDao_Impl(this);
        }
        return _orderAuditRequestSnapshotDao;
      }
    }
  }
}
