// Stand-in for the host platform: what an operation reports. Without a message of its own, the result's
// message is that of its errors.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.validate.ValidateResult;

public class OperationResult {
    private boolean success = true;
    private String message;
    private String sponsor;
    private List<Object> successPkIds = new ArrayList<>();
    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        // An added error makes the result unsuccessful even while the success flag is still true.
        return success && allErrorInfo.isEmpty();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) {
        this.allErrorInfo = allErrorInfo;
    }

    /**
     * Returns a copy of the operation errors only; this stub keeps no separate validation errors.
     */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(allErrorInfo);
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }

    public String getMessage() {
        return message != null ? message : getValidateResult().getMessage();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Messages are joined with line breaks, e.g. errors "a" and "b" give "a\nb"; no errors give a
     * null message.
     */
    public ValidateResult getValidateResult() {
        return new ValidateResult(allErrorInfo.isEmpty() ? null
                : allErrorInfo.stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("\n")));
    }

    public String getSponsor() {
        return sponsor;
    }

    public void setSponsor(String sponsor) {
        this.sponsor = sponsor;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + isSuccess() + ", successPkIds=" + successPkIds
                + ", errors=" + allErrorInfo + ", message=" + message + "}";
    }
}
