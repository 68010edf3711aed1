// Replacement for the treasury common module, which no registry serves: runs a platform operation and fails with its message.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {
    public static OperationResult execOperate(String key, String entity, Object[] pks, OperateOption option) {
        OperationResult result = OperationServiceHelper.executeOperate(key, entity, pks, option);
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        return result;
    }
}
