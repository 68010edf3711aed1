/*
 * Builds the body of a cross-border payment status query: the body shared with
 * QueryPayRequestBuilder, with bizType queryOverseaPay and without the isForceQuery flag the
 * domestic query adds.
 */
package kd.tmc.bei.business.ebservice.request;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.ebservice.request.datasource.bankagent.BankAgentRequestDataSource;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

/**
 * 跨境付款状态查询请求
 */
public class QueryOverseaPayRequestBuilder implements IEBRequestBuilder {
    private final BankAgentRequestDataSource dataSource;

    public QueryOverseaPayRequestBuilder(BankAgentRequestDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public JSONObject getRequestBody() {
        return QueryPayRequestBuilder.buildQueryBody("queryOverseaPay", dataSource);
    }
}
