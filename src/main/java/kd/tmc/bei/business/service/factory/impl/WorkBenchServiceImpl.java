/*
 * Posts selected transaction details into target bills. The selected keys are turned into strings,
 * and the whole batch is rejected when every key is already held by a distributed transaction. The
 * keys that can be used get a batch mutex, and the bills that WorkBenchHelper builds for them are
 * saved. Results and errors go into the caller's OperationResult, and the mutex is released in a
 * finally block. The two rule-schedule callers get success and error keys mapped back to each
 * saved bill's sourcebillid, while every other caller gets the saved bill keys directly, with
 * errors kept once per message. The singleton lives in a nested holder class.
 */
package kd.tmc.bei.business.service.factory.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.bei.business.helper.WorkBenchHelper;
import kd.tmc.bei.business.service.factory.IWorkBenchService;
import kd.tmc.bei.common.helper.OperateServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 工作台入账操作服务
 */
public class WorkBenchServiceImpl implements IWorkBenchService {

    private static final Log LOGGER = LogFactory.getLog(WorkBenchServiceImpl.class);

    /**
     * Holder class: the instance is built when the JVM first initializes Singleton, which happens
     * on the first getInstance call.
     */
    static final class Singleton {
        private static WorkBenchServiceImpl instance = new WorkBenchServiceImpl();
    }

    public static WorkBenchServiceImpl getInstance() {
        return Singleton.instance;
    }

    /**
     * Returns true when the shared result ends unsuccessful, and false for null or empty input or
     * a clean run, so the return value signals failure, not success.
     */
    @Override
    public boolean execute(Object[] selectedPks, String entity, OperationResult result, OperateOption option, String target, String way) {
        boolean errorFlag = false;

        // An empty selection returns before any lock work and leaves result untouched.
        if (null == selectedPks || selectedPks.length == 0) {
            return false;
        }
        List<String> businessIds = new ArrayList<>(selectedPks.length);
        for (Object selectedPk : selectedPks) {
            businessIds.add(String.valueOf(selectedPk));
        }
        //检查是否有在锁定中的数据，若全部锁定则抛出异常
        List<String> lockBusinessIds = TxCheckUtil.getLocked(businessIds);
        // Only the all-locked case throws; with three keys of which two are locked, processing
        // continues and those two become per-row errors below.
        if (businessIds.size() == lockBusinessIds.size()) {
            LOGGER.info("该批次交易明细已经在匹配入账处理中-pkIds:{}", lockBusinessIds.toString());
            throw new KDBizException(ResManager.loadKDString("该批次交易明细已经在匹配入账处理中，请稍后重试。", "AutoMatchServiceImpl_0", "tmc-bei-business", new Object[0]));
        }
        // 加锁
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(businessIds, entity, "batchWork_bench");
        List<OperateErrorInfo> errors = new ArrayList<>();
        List<String> requestIds = MutexServiceHelper.getRequestResultList(businessIds, errors, request);

        List<Object> list = new ArrayList<>(8);
        List<OperateErrorInfo> operateErrorInfoList = new ArrayList<>(8);
        try {
            for (Object selectedPk : selectedPks) {
                // A row proceeds only if no transaction holds it and its mutex was granted; keys
                // are compared as strings, so a locked pk 1001 yields an error whose pkValue is
                // "1001".
                if (!lockBusinessIds.contains(selectedPk.toString()) && requestIds.contains(selectedPk.toString())) {
                    list.add(selectedPk);
                } else {
                    LOGGER.info("该批次交易明细已经在匹配入账处理中-pkIds:{}", selectedPk.toString());
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    operateErrorInfo.setPkValue(selectedPk.toString());
                    operateErrorInfo.setMessage(ResManager.loadKDString("该批次交易明细已经在匹配入账处理中，请稍后重试。", "AutoMatchServiceImpl_0", "tmc-bei-business", new Object[0]));
                    operateErrorInfoList.add(operateErrorInfo);
                }
            }
            if (operateErrorInfoList.size() != 0) {
                // setAllErrorInfo replaces the result's error list, so it must run before any save
                // below adds errors.
                result.setAllErrorInfo(operateErrorInfoList);
            }

            if (list.size() > 0) {
                LOGGER.info("[WorkBenchServiceImpl]入账id列表：{}", list);
                // The map is keyed by target entity number, with the bills to save for that entity
                // as the value.
                Map<String, DynamicObject[]> businessBills = WorkBenchHelper.getTargetBillByWay(list.toArray(), entity, way, target, false, result);
                String operateFrom = option.getVariableValue("operateFrom", "");
                // recruleenterschedule和payruleenterschedule 这里做了拆分
                if (StringUtils.equals(operateFrom, "recruleenterschedule") || StringUtils.equals(operateFrom, "payruleenterschedule")) {
                    List<Object> successIdList = new ArrayList<>(10);
                    for (Map.Entry<String, DynamicObject[]> entry : businessBills.entrySet()) {
                        if (EmptyUtil.isEmpty(entry.getValue())) {
                            continue;
                        }
                        // Maps each bill's pk to the bill so saved or failed keys can be traced
                        // back to sourcebillid; a duplicate pk makes toMap throw
                        // IllegalStateException, which the outer catch turns into one error.
                        Map<Object, DynamicObject> idAndObjectMap = Arrays.stream(entry.getValue()).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
                        // Targets other than cas_recbill and cas_paybill use the throwing variant
                        // and add their bill keys only when the whole save succeeded.
                        if (!StringUtils.equals(entry.getKey(), "cas_recbill") && !StringUtils.equals(entry.getKey(), "cas_paybill")) {
                            OperationResult operationResult = OperateServiceHelper.execOperate("save", entry.getKey(), entry.getValue(), option);
                            LOGGER.info("WorkBenchServiceImpl execute operationResult1 : {}", operationResult.toString());
                            if (operationResult.isSuccess()) {
                                successIdList.addAll(operationResult.getSuccessPkIds());
                            }
                        } else {
                            OperationResult operationResult = OperateServiceHelper.execOperateWithoutThrow("save", entry.getKey(), entry.getValue(), option);
                            LOGGER.info("WorkBenchServiceImpl execute operationResult0 : {}", operationResult.toString());
                            List<Object> successPkIds = operationResult.getSuccessPkIds();
                            if (EmptyUtil.isNoEmpty(successPkIds)) {
                                for (Object pkId : successPkIds) {
                                    DynamicObject dynamicObject = idAndObjectMap.get(pkId);
                                    // Bills not found in the map or without a sourcebillid value
                                    // are skipped, so the success list holds source ids only.
                                    if (EmptyUtil.isEmpty(dynamicObject) || !EmptyUtil.isNoEmpty(dynamicObject.getLong("sourcebillid"))) {
                                        continue;
                                    }
                                    successIdList.add(dynamicObject.getLong("sourcebillid"));
                                }
                            }
                            if (!operationResult.isSuccess()) {
                                List<IOperateInfo> errorInfoList = operationResult.getAllErrorOrValidateInfo();
                                // A size of zero means the save reported neither errors nor
                                // successes, so only its general message is thrown; the outer
                                // catch records it, and any remaining target entities are not
                                // processed.
                                int size = errorInfoList.size() + operationResult.getSuccessPkIds().size();
                                if (size == 0 && EmptyUtil.isEmpty(errorInfoList)) {
                                    throw new KDBizException(operationResult.getMessage());
                                }
                                for (IOperateInfo errorInfo : errorInfoList) {
                                    Object pkValue = errorInfo.getPkValue();
                                    DynamicObject dynamicObject = idAndObjectMap.get(pkValue);
                                    if (EmptyUtil.isEmpty(dynamicObject) || !EmptyUtil.isNoEmpty(dynamicObject.getLong("sourcebillid"))) {
                                        continue;
                                    }
                                    long sourceBillId = dynamicObject.getLong("sourcebillid");
                                    OperateErrorInfo info = new OperateErrorInfo();
                                    // The error is re-keyed to the source row with the bill pk
                                    // prefixed, so bill 2002 with sourcebillid 1001 gives pkValue
                                    // 1001 and message "2002:<original>".
                                    info.setPkValue(sourceBillId);
                                    info.setMessage(pkValue + ":" + errorInfo.getMessage());
                                    // Appends directly to the list returned by getAllErrorInfo
                                    // instead of calling addErrorInfo.
                                    result.getAllErrorInfo().add(info);
                                }
                            }
                        }
                    }
                    // Replaces the success keys with the source ids collected across all target
                    // entities.
                    result.setSuccessPkIds(successIdList);
                } else {
                    List<Object> allSuccessPkIds = new ArrayList<>(10);
                    for (Map.Entry<String, DynamicObject[]> entry : businessBills.entrySet()) {
                        if (EmptyUtil.isEmpty(entry.getValue())) {
                            continue;
                        }
                        OperationResult operationResult = OperateServiceHelper.execOperateWithoutThrow("save", entry.getKey(), entry.getValue(), option);
                        LOGGER.info("WorkBenchServiceImpl execute operationResult2 : {}", operationResult.toString());
                        allSuccessPkIds.addAll(operationResult.getSuccessPkIds());
                        if (operationResult.getAllErrorOrValidateInfo().size() > 0) {
                            for (IOperateInfo errorInfo : operationResult.getAllErrorOrValidateInfo()) {
                                // 相同消息的错误信息只添加一次
                                OperateErrorInfo returnErrorInfo = getOperateErrorInfo(errorInfo.getPkValue(), errorInfo.getMessage());
                                List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
                                if (EmptyUtil.isNoEmpty(allErrorOrValidateInfo)) {
                                    // Message match is case-insensitive against every error
                                    // already in result, so two bills failing with the same text
                                    // leave one entry carrying the first bill's pk.
                                    boolean isExist = allErrorOrValidateInfo.stream().anyMatch(o -> o != null && o.getMessage() != null && o.getMessage().equalsIgnoreCase(returnErrorInfo.getMessage()));
                                    if (!isExist) {
                                        result.addErrorInfo(returnErrorInfo);
                                    }
                                } else {
                                    result.addErrorInfo(returnErrorInfo);
                                }
                            }
                        }
                    }

                    result.setSuccessPkIds(allSuccessPkIds);

                }

            }
        } catch (Exception ex) {
            // Any failure, including the thrown save message, becomes one error with a null pk,
            // while saves already done for earlier entities stay as they are.
            LOGGER.error(ex);
            OperateErrorInfo errorInfo = getOperateErrorInfo(null, ex.getMessage());
            result.addErrorInfo(errorInfo);
        } finally {
            // Only ids whose mutex was granted are released; rows locked elsewhere are not
            // touched.
            if (requestIds.size() > 0) {
                MutexServiceHelper.batchRelease(requestIds, entity, "batchWork_bench");
            }
        }

        if (!result.isSuccess()) {
            errorFlag = true;
        }

        return errorFlag;
    }

    /**
     * Builds an Error-level entry; pk may be null when the error is not tied to a row.
     */
    private OperateErrorInfo getOperateErrorInfo(Object pk, String msg) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setLevel(ErrorLevel.Error);
        operateErrorInfo.setPkValue(pk);
        operateErrorInfo.setMessage(msg);
        return operateErrorInfo;
    }

}
