/*
 * Builds the JSON body of a domestic payment status query from a BankAgentRequestDataSource:
 * bizType queryPay, the batch id, the detail ids, and isForceQuery. The package-level
 * buildQueryBody holds the common part and is also used by QueryOverseaPayRequestBuilder.
 */
package kd.tmc.bei.business.ebservice.request;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.ebservice.request.datasource.bankagent.BankAgentRequestDataSource;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

/**
 * 付款状态查询请求
 */
public class QueryPayRequestBuilder implements IEBRequestBuilder {
    private final BankAgentRequestDataSource dataSource;
    private final boolean isForceQuery;

    public QueryPayRequestBuilder(BankAgentRequestDataSource dataSource, boolean isForceQuery) {
        this.dataSource = dataSource;
        this.isForceQuery = isForceQuery;
    }

    @Override
    public JSONObject getRequestBody() {
        JSONObject body = buildQueryBody("queryPay", dataSource);
        body.put("isForceQuery", isForceQuery);
        return body;
    }

    /**
     * Each call makes a new JSONObject, so a caller can add its own keys without touching other
     * bodies.
     */
    static JSONObject buildQueryBody(String bizType, BankAgentRequestDataSource dataSource) {
        JSONObject body = new JSONObject();
        body.put("bizType", bizType);
        body.put("batchSeqID", dataSource.getBatchSeqId());
        body.put("detailSeqIDs", dataSource.getDetailSeqIds());
        return body;
    }
}
