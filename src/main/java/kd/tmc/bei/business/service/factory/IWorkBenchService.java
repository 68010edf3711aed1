package kd.tmc.bei.business.service.factory;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 工作台入账服务
 */
public interface IWorkBenchService {

    /**
     * Posts the selected records of the entity into target bills; returns true when the result holds errors.
     */
    boolean execute(Object[] selectedPks, String entity, OperationResult result, OperateOption option, String target, String way);
}
