// Replacement for the treasury common module, which no registry serves: what the bank log records of an exchange.
package kd.tmc.fbp.service.ebservice.log;

import java.util.List;

public class BankLogInfo {
    private String batchSeqId;
    private List<Long> billIds;
    private List<String> billNos;

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }

    public void setBillIds(List<Long> billIds) {
        this.billIds = billIds;
    }

    public void setBillNos(List<String> billNos) {
        this.billNos = billNos;
    }

    @Override
    public String toString() {
        return "BankLogInfo{batchSeqId=" + batchSeqId + ", billIds=" + billIds + ", billNos=" + billNos + "}";
    }
}
