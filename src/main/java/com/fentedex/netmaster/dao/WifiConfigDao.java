/*
 * Runs a greenDAO query over the stored Wi-Fi records. A null query means all records, built from
 * the shared DAO.
 */
package com.fentedex.netmaster.dao;

import android.content.Context;

import com.fentedex.netmaster.domain.WifiRecord;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class WifiConfigDao {

    /** The stored records that the query finds; all records for a null one. */
    public static List<WifiRecord> queryWifiConfigurationBean(Context context, QueryBuilder<WifiRecord> query) {
        // A given query runs as is; context is used only when the query is null.
        return (query != null ? query : DaoMaster.getWifiDao(context).queryBuilder()).list();
    }
}
