/*
 * Base for scheduled bank-enterprise tasks. It starts from bank accounts whose status is normal,
 * narrows them with job parameters, and runs the subclass's operation key in one of two modes
 * chosen by isTaskByAccount. In account mode the operation runs on am_acctbank_schedule records,
 * and schedule cycle, day, month, download days and bank-download flags are passed through
 * OperateOption. In the other mode it loads getEntityNumber records that point to the matched
 * accounts through getAccountKey, locks them with a mutex, runs the operation on the granted ones
 * and then releases them. Outcomes are written only to the log.
 */
package kd.tmc.bei.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * TMC-银企联
 *
 * <p>
 * 调度任务-抽象类
 */
public abstract class BeiAccountTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(BeiAccountTask.class);

    /**
     * bankaccountnumber is a comma-separated list, so "6222,6223" becomes an in-filter on both
     * numbers; the other parameters are kept only when present.
     */
    @Override
    public void execute(RequestContext context, Map<String, Object> paramMap) throws KDException {
        logger.info("执行调度任务类");
        QFilter filter = getAccountQFilter();
        String schedule_cycle = null;
        Object beforeday = null;
        Object beforeMonth = null;
        String downloadDay = "";
        // Defaults to Boolean false, so the option value becomes "false" when the parameter is
        // absent.
        Object downloadFromBank = false;
        if (paramMap != null && !paramMap.isEmpty()) {
            Object bankaccountnumber = paramMap.get("bankaccountnumber");
            logger.info("参数 bankaccountnumber" + bankaccountnumber);
            if (EmptyUtil.isNoEmpty(bankaccountnumber)) {
                String[] number = bankaccountnumber.toString().split(",");
                filter.and(new QFilter("bankaccountnumber", "in", number));
            }

            Object day = paramMap.get("day");
            if (EmptyUtil.isNoEmpty(day)) {
                beforeday = day;
            }

            // schedule_cycle may stay null and is still set on the option below.
            schedule_cycle = paramMap.get("schedule_cycle") == null ? null : paramMap.get("schedule_cycle").toString();
            logger.info("参数 schedule_cycle" + schedule_cycle);
            Object month = paramMap.get("month");
            if (EmptyUtil.isNoEmpty(month)) {
                beforeMonth = month;
            }

            // An absent or empty download_day leaves downloadDay as "", and only a non-empty value
            // is passed on.
            String dDay = paramMap.get("download_day") == null ? "" : paramMap.get("download_day").toString();
            if (StringUtils.isNotEmpty(dDay)) {
                downloadDay = dDay;
            }

            if (paramMap.get("downloadFromBank") != null) {
                downloadFromBank = paramMap.get("downloadFromBank");
            }
        }
        //查询需要该调度任务下的数据
        if (isTaskByAccount()) {
            //此时传的是银行账户
            DynamicObject[] accountBanks = BusinessDataServiceHelper.load("am_acctbank_schedule", "id", new QFilter[]{filter.and(getQfilter())});
            if (accountBanks.length == 0) {
                return;
            }
            OperateOption operateOption = OperateOption.create();
            // 传递调度周期参数
            operateOption.setVariableValue("schedule_cycle", schedule_cycle);
            if (beforeday != null) {
                operateOption.setVariableValue("day", beforeday.toString());
            }
            // downelecstatement gets month "1" when no month parameter was given; downloadFromBank
            // is passed only for downhistorydetail.
            if ("downelecstatement".equals(getOperationKey())) {
                operateOption.setVariableValue("month", beforeMonth != null ? beforeMonth.toString() : "1");
            } else if ("downhistorydetail".equals(getOperationKey())) {
                operateOption.setVariableValue("downloadFromBank", downloadFromBank.toString());
            }
            //计划作业执行时使用的下载天数
            if (StringUtils.isNotEmpty(downloadDay)) {
                operateOption.setVariableValue("download_day", downloadDay);
            }
            operateOption.setVariableValue("scheduling_plan_flag",null);

            logger.info("银行账户调度参数1" + schedule_cycle);
            logger.info("银行账户调度参数2" + getOperationKey());
            logger.info("银行账户调度参数3" + Arrays.asList(kd.tmc.fbp.common.util.StringUtils.getPks(accountBanks)));
            logger.info("银行账户调度参数downloadDay:{}", downloadDay);
            OperationResult result = null;
            try {
                // buildLog runs only when the operation returns normally; when the exception is
                // swallowed, nothing about the result is logged.
                result = TmcOperateServiceHelper
                        .execOperate(getOperationKey(), "am_acctbank_schedule",
                                kd.tmc.fbp.common.util.StringUtils.getPks(accountBanks), operateOption);
                buildLog(result);
            } catch (Exception e) {
                // 无未匹配电子回单的提示属于正常情况，不再抛出
                String noReceiptMsg = ResManager.loadKDString("暂无未匹配电子回单。",
                        "BeiAccountTask_0", "tmc-bei-business",
                        new Object[0]);
                logger.error("执行调度任务类的错误信息：", e);
                // Only the exact "no unmatched receipts" message, after trimming, is swallowed; a
                // null message or any other text is rethrown.
                if (e.getMessage() == null || !noReceiptMsg.equals(e.getMessage().trim())) { //如果不是暂无未匹配电子回单异常，继续抛出
                    throw e;
                }
            }
        } else {
            //此时传的是银行账户
            DynamicObject[] accountbanks = BusinessDataServiceHelper.load("bd_accountbanks", "id", new QFilter[]{filter});
            if (accountbanks.length == 0) {
                return;
            }
            List<Object> accountPks = new ArrayList<>(accountbanks.length);
            for (DynamicObject accountbank : accountbanks) {
                accountPks.add(accountbank.getPkValue());
            }
            //查询引用了该银行账户的数据
            DynamicObject[] data = BusinessDataServiceHelper.load(getEntityNumber(), "id", new QFilter[]{new QFilter(getAccountKey(), "in", accountPks).and(getQfilter())});
            if (data.length == 0) {
                return;
            }
            logger.info("同步状态参数1" + data.length);
            logger.info("同步状态参数2" + getOperationKey());
            logger.info("同步状态参数3" + getEntityNumber());
            // 服务锁定数据
            List<OperateErrorInfo> errors = new ArrayList<>();
            // 加锁
            List<String> idList = Arrays.stream(data).map(DataEntityBase::getPkValue).map(String::valueOf).collect(Collectors.toList());
            // The mutex group is the operation key plus "_mutex", so two runs of the same
            // operation on the same entity cannot work on the same record at once.
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, getEntityNumber(), getOperationKey() + "_mutex");
            List<String> requestIds = MutexServiceHelper.getRequestResultList(data, errors, request);
            OperationResult result;
            try {
                if (requestIds.size() > 0) {
                    // Granted ids go back to Long, which assumes numeric pk values; a
                    // NumberFormatException would propagate after finally releases the locks.
                    Object[] longIds = requestIds.stream().map(Long::valueOf).toArray();
                    // 执行操作
                    result = TmcOperateServiceHelper.execOperate(getOperationKey(), getEntityNumber(), longIds, OperateOption.create());

                } else {
                    // When no lock was granted, an empty result still carries the lock errors into
                    // the log.
                    result = new OperationResult();
                }
                for (OperateErrorInfo error : errors) {
                    result.addErrorInfo(error);
                }
                buildLog(result);
            } finally {
                // 解锁
                if (requestIds.size() > 0) {
                    MutexServiceHelper.batchRelease(requestIds, getEntityNumber(), getOperationKey() + "_mutex");
                }
            }
        }
    }

    /**
     * Reference field linking getEntityNumber records to bank accounts; it is public and
     * non-final, so subclasses can override it.
     */
    public String getAccountKey() {
        return "accountbank";
    }

    protected abstract boolean isTaskByAccount();

    /**
     * Logs the operation key, success count, validation message, overall message and sponsor of
     * one result.
     */
    private void buildLog(OperationResult result) {
        logger.info("操作名称" + getOperationKey());
        logger.info("成功条数" + result.getSuccessPkIds().size());
        logger.info("校验信息" + result.getValidateResult().getMessage());
        logger.info("总信息" + result.getMessage());
        logger.info("总信息" + result.getSponsor());
    }

    /**
     * Default account restriction to normal status; filters from job parameters are added to it.
     */
    protected QFilter getAccountQFilter() {
        return new QFilter("acctstatus", "=", "normal");
    }

    protected abstract QFilter getQfilter();

    protected abstract String getOperationKey();

    protected abstract String getEntityNumber();
}
