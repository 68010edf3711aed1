// Replacement for the treasury common module, which no registry serves: the outcome of an exchange with the bank-enterprise service.
package kd.tmc.fbp.service.ebservice.data;

import kd.bos.exception.ErrorCode;

public class EBResult {
    private EBResultStatusCode statusCode;
    private String errMsg;
    private ErrorCode errCode;

    public EBResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(EBResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public void setErrCode(ErrorCode errCode) {
        this.errCode = errCode;
    }

    @Override
    public String toString() {
        return "EBResult{statusCode=" + statusCode + ", errCode=" + errCode + ", errMsg=" + errMsg + "}";
    }
}
