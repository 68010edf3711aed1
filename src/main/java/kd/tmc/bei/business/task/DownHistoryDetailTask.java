package kd.tmc.bei.business.task;

/**
 * 调度任务-下载历史交易明细: the same schedule rows and mode as the electronic statement task, for its own operation.
 */
public class DownHistoryDetailTask extends DownElecStatementTask {

    @Override
    protected String getOperationKey() {
        return "downhistorydetail";
    }
}
