package b.a.a.c;

import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.List;

/** Conditions for WifiConfigDao.queryWifiConfigurationBean; all of them must hold. */
public class h {
    private final List<WhereCondition> conditions = new ArrayList<WhereCondition>();

    public h add(WhereCondition condition) {
        conditions.add(condition);
        return this;
    }

    public h build() {
        return this;
    }

    public List<WhereCondition> getConditions() {
        return conditions;
    }
}
