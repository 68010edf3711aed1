/*
 * Sets up the account task base, with isTaskByAccount true, to run the downelecstatement operation
 * over am_acctbank_schedule rows whose flag of that same name is true.
 */
package kd.tmc.bei.business.task;

import kd.bos.orm.query.QFilter;

/**
 * 调度任务-下载电子回单
 */
public class DownElecStatementTask extends BeiAccountTask {

    @Override
    protected boolean isTaskByAccount() {
        return true;
    }

    /**
     * The schedule rows switched on for this job.
     */
    @Override
    protected QFilter getQfilter() {
        // The filter field is read from getOperationKey, so a subclass that overrides the key, as
        // DownHistoryDetailTask does, filters on its own flag.
        return new QFilter(getOperationKey(), "=", true);
    }

    @Override
    protected String getOperationKey() {
        return "downelecstatement";
    }

    @Override
    protected String getEntityNumber() {
        return "am_acctbank_schedule";
    }
}
