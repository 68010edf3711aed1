/*
 * Runs as a scheduled task that does the receipt-side version of the payment rule task, reading
 * bei_intelrec records instead. It applies the same three-month biztime window, Pending
 * receredtype, single-space claimnoticebillno and null kdretflag tests, but requires a nonzero
 * creditamount rather than debitamount. The primary keys it finds are sent in a single call to the
 * workbench service's "rule" operation.
 */
package kd.tmc.bei.business.task.recpayintel;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.service.factory.WorkBenchServiceFactory;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class IntelRecRuleTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(IntelRecRuleTask.class);
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException{

        logger.info("IntelRecRuleTask execute start");
        // Records whose biztime is earlier than three months before today fall outside the window
        // and are not reprocessed here.
        Date last3Month = DateUtils.getLastMonth(DateUtils.getCurrentDate(), 3);
        QFilter dateFilter = new QFilter("biztime", ">=", last3Month);
        QFilter statusFilter = new QFilter("receredtype", "=", ReceredtypeEnum.Pending.getValue());
        // Credit amount marks an incoming receipt, which sets this query apart from the payment
        // task's debit check.
        QFilter amtFilter = new QFilter("creditamount", "!=", BigDecimal.ZERO);
        QFilter claimFilter = new QFilter("claimnoticebillno", "=", " ");
        QFilter kdFlagFilter = new QFilter("kdretflag", "is null", null);
        List<Object> detailIds = QueryServiceHelper.queryPrimaryKeys("bei_intelrec", new QFilter[]{dateFilter, statusFilter, amtFilter, claimFilter, kdFlagFilter}, null, -1);

        // The workbench call is skipped when no record matches, so an empty run only writes the
        // start log.
        if (EmptyUtil.isNoEmpty(detailIds) && detailIds.size() > 0){

            OperationResult result = new OperationResult();
            WorkBenchServiceFactory.getWorkBenchService().execute(detailIds.toArray(),
                    "bei_intelrec", result, OperateOption.create(), "", "rule");
        }
    }
}
