// Replacement for the treasury common module, which no registry serves: the status of one payment entry that a query passes on.
package kd.tmc.fbp.service.ebservice.bean;

import java.math.BigDecimal;

/**
 * This stub has only setters; its fields are read through field-based JSON serialization, so the
 * private field names are what travels.
 */
public class SyncStatusDetail {
    private String ebSeqId;
    private String ebStatusMsg;
    private String bankMsg;
    private String bankBatchSeqId;
    private String bankDetailSeqId;
    private String responseSerialNo;
    private BigDecimal exchangeRate;
    private BigDecimal actualAmount;
    private boolean renote;
    private String bankEntryPayStatus;
    private long payBillEntryId;

    public void setEbSeqId(String ebSeqId) {
        this.ebSeqId = ebSeqId;
    }

    public void setEbStatusMsg(String ebStatusMsg) {
        this.ebStatusMsg = ebStatusMsg;
    }

    public void setBankMsg(String bankMsg) {
        this.bankMsg = bankMsg;
    }

    public void setBankBatchSeqId(String bankBatchSeqId) {
        this.bankBatchSeqId = bankBatchSeqId;
    }

    public void setBankDetailSeqId(String bankDetailSeqId) {
        this.bankDetailSeqId = bankDetailSeqId;
    }

    public void setResponseSerialNo(String responseSerialNo) {
        this.responseSerialNo = responseSerialNo;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public void setActualAmount(BigDecimal actualAmount) {
        this.actualAmount = actualAmount;
    }

    public void setRenote(boolean renote) {
        this.renote = renote;
    }

    public void setBankEntryPayStatus(String bankEntryPayStatus) {
        this.bankEntryPayStatus = bankEntryPayStatus;
    }

    public void setPayBillEntryId(long payBillEntryId) {
        this.payBillEntryId = payBillEntryId;
    }
}
