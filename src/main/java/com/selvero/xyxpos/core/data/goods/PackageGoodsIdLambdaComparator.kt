package com.selvero.xyxpos.core.data.goods

import java.util.Comparator

//comparator in lambda mode
val PackageGoodsIdLambdaComparator = Comparator<AssPackageGoodsEntity> { o1, o2 -> compareValues(o1.id, o2.id) }
