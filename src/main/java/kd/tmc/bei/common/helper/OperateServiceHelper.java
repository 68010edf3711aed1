/*
 * Runs a named operation on bills through OperationServiceHelper in two forms: one returns the
 * result whatever it holds, the other turns an unsuccessful result into a KDBizException carrying
 * the result's message.
 */
package kd.tmc.bei.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperateServiceHelper {

    /**
     * Runs the operation on the bills and throws its message when it fails.
     */
    public static OperationResult execOperate(String operateKey, String entity, DynamicObject[] bills, OperateOption option) {
        // A failure surfaces only as the message text, so callers that need per-bill error entries
        // should use execOperateWithoutThrow.
        OperationResult result = execOperateWithoutThrow(operateKey, entity, bills, option);
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        return result;
    }

    public static OperationResult execOperateWithoutThrow(String operateKey, String entity, DynamicObject[] bills, OperateOption option) {
        return OperationServiceHelper.executeOperate(operateKey, entity, bills, option);
    }
}
