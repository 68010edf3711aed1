// Replacement for the treasury common module, which no registry serves: the status of one bank bill that a query passes on; it travels as JSON of its fields.
package kd.tmc.fbp.service.ebservice.bean;

import java.util.List;

import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

public class SyncStatusInfo {
    private String batchSeqId;
    private EBResultStatusCode statusCode;
    private String errMsg;
    private Long bankBillId;
    private long payBillId;
    private List<SyncStatusDetail> detailList;
    private String entityType;
    private String bankPayStatus;

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }

    public void setStatusCode(EBResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public void setBankBillId(Long bankBillId) {
        this.bankBillId = bankBillId;
    }

    public void setPayBillId(long payBillId) {
        this.payBillId = payBillId;
    }

    public void setDetailList(List<SyncStatusDetail> detailList) {
        this.detailList = detailList;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public void setBankPayStatus(String bankPayStatus) {
        this.bankPayStatus = bankPayStatus;
    }
}
