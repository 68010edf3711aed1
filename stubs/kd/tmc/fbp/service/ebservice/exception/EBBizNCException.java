// Replacement for the treasury common module, which no registry serves: the bank-enterprise service's error whose outcome at the bank is not known.
package kd.tmc.fbp.service.ebservice.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class EBBizNCException extends KDBizException {
    private final ErrorCode errorCode;

    public EBBizNCException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
