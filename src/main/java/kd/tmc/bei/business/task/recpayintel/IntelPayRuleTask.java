/*
 * Runs as a scheduled task that finds payment detail records in bei_intelpay that still need rule
 * matching and hands them to the workbench service's "rule" operation. It selects records whose
 * biztime falls within the last three months, whose receredtype is Pending, whose debitamount is
 * not zero, whose claimnoticebillno is a single space, and whose kdretflag is null. Each run
 * queries again from scratch and keeps no state between runs.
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

public class IntelPayRuleTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(IntelPayRuleTask.class);
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException{
        logger.info("IntelPayRuleTask execute start");
        // Lookback cutoff taken from the current date, so records with an older biztime are never
        // picked up by this task.
        Date last3Month = DateUtils.getLastMonth(DateUtils.getCurrentDate(), 3);
        QFilter dateFilter = new QFilter("biztime", ">=", last3Month);
        QFilter statusFilter = new QFilter("receredtype", "=", ReceredtypeEnum.Pending.getValue());
        // Compares against a single-space value, so a record holding any other claim notice number
        // is left out.
        QFilter claimFilter = new QFilter("claimnoticebillno", "=", " ");
        QFilter amtFilter = new QFilter("debitamount", "!=", BigDecimal.ZERO);
        QFilter kdFlagFilter = new QFilter("kdretflag", "is null", null);

        // All five filters are combined with AND; the null sort and -1 limit return every matching
        // key in no set order.
        List<Object> detailIds = QueryServiceHelper.queryPrimaryKeys("bei_intelpay", new QFilter[]{dateFilter, statusFilter, amtFilter, claimFilter, kdFlagFilter}, null, -1);

        if (EmptyUtil.isNoEmpty(detailIds) && detailIds.size() > 0){

            OperationResult result = new OperationResult();
            // Passes the keys as an Object array together with the entity name, an empty string
            // and the operation key "rule".
            WorkBenchServiceFactory.getWorkBenchService().execute(detailIds.toArray(),
                    "bei_intelpay", result, OperateOption.create(), "", "rule");
        }
        logger.info("IntelPayRuleTask execute end");
    }
}
