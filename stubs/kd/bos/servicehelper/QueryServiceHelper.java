// Stand-in for the host platform: queries over the in-memory store.
package kd.bos.servicehelper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /**
     * orderBy is ignored here, so pks come in the store's iteration order, whereas the platform's
     * query sorts by it.
     */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = BusinessDataServiceHelper.find(entity, filters).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
        return top < 0 || pks.size() <= top ? pks : pks.subList(0, top);
    }
}
