/*
 * Sets up the account task base to run the syncstatus operation over bei_bankagentpay bills whose
 * pay state is not final, with isTaskByAccount false.
 */
package kd.tmc.bei.business.task;

import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;

/**
 * 调度任务-代发单同步状态
 */
public class BankAgentPaySyncTask extends BeiAccountTask {

    @Override
    protected boolean isTaskByAccount() {
        return false;
    }

    /**
     * The bills whose pay state is not final yet.
     */
    @Override
    protected QFilter getQfilter() {
        // Only BP, NC and OS are picked. Any other state, such as TS, TF or PS, is left out of the
        // sync.
        return new QFilter("paystate", "in", new String[]{BeBillStatusEnum.BP.getValue(), BeBillStatusEnum.NC.getValue(), BeBillStatusEnum.OS.getValue()});
    }

    @Override
    protected String getOperationKey() {
        return "syncstatus";
    }

    @Override
    protected String getEntityNumber() {
        return "bei_bankagentpay";
    }
}
