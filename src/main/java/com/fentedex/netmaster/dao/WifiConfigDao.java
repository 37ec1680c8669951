package com.fentedex.netmaster.dao;

import android.content.Context;

import com.fentedex.netmaster.domain.WifiRecord;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.List;

public class WifiConfigDao {

    /** The stored records that meet every condition of the query; all records for a null or empty one. */
    public static List<WifiRecord> queryWifiConfigurationBean(Context context, b.a.a.c.h query) {
        QueryBuilder<WifiRecord> builder = DaoMaster.getWifiDao(context).queryBuilder();
        if (query != null) {
            for (WhereCondition condition : query.getConditions()) builder.where(condition);
        }
        return builder.list();
    }
}
