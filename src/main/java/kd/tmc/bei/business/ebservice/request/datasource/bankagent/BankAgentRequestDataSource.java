/*
 * Carries the batch sequence id and the bills a bank agent payment query is sent for. It lists the
 * entry ids of every bill as the detail ids the request carries.
 */
package kd.tmc.bei.business.ebservice.request.datasource.bankagent;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 代发单查询请求数据源
 */
public class BankAgentRequestDataSource {
    private final String batchSeqId;
    private final List<DynamicObject> bills;

    public BankAgentRequestDataSource(String batchSeqId, List<DynamicObject> bills) {
        this.batchSeqId = batchSeqId;
        // The list reference is stored as given, so the detail ids reflect the bills' entries at
        // the moment they are read.
        this.bills = bills;
    }

    public String getBatchSeqId() {
        return batchSeqId;
    }

    /**
     * The detail seq ids of the batch: the entry ids of its bills.
     */
    public List<String> getDetailSeqIds() {
        // Ids keep bill order, then entry order: bill A with entries 1 and 2, then bill B with
        // entry 3, give [A1, A2, B3], as the query test asserts.
        return bills.stream().flatMap(bill -> bill.getDynamicObjectCollection("entrys").stream())
                .map(entry -> entry.getPkValue().toString()).collect(Collectors.toList());
    }
}
