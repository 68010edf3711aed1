/*
 * Queries the bank-enterprise platform for the outcome of bank payment bills and writes the answer
 * back onto them. handleResultBody parses the returned JSON into a PayBody and hands each
 * PayDetail to the subclass through handlePayDetails. It then saves the held bills in a fresh
 * transaction, and only after that transaction closes without error passes the resulting sync
 * records to syncRemoteStatus. rollback and handleEBException record a ROLLBACK or ERROR result
 * and run the subclass hooks handleRollback and handleException, each in its own new transaction.
 * Whichever of these calls, or setEbResult, last set the result decides what getEBResult returns.
 * Shared helpers fold entry statuses into one bill pay state, copy that state into the bank log
 * table, and detect refunded details.
 */
package kd.tmc.bei.business.ebservice.service.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayBody;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

public abstract class AbstractQueryService implements IEBService<EBResult> {
    private static Log logger = LogFactory.getLog(AbstractQueryService.class);

    /**
     * Outcome of the latest handled response or error. It stays null until rollback,
     * handleEBException, setEbResult or a fully successful handleResultBody sets it.
     */
    private EBResult ebResult;
    protected boolean isForceQuery;
    /**
     * Bills this service reads and changes in place. handleResultBody saves this list after the
     * details are applied, and the subclass hooks may save it too.
     */
    protected List<DynamicObject> bankPayBillList;

    public AbstractQueryService(List<DynamicObject> bankPayBillList, boolean isForceQuery) {
        this.bankPayBillList = bankPayBillList;
        this.isForceQuery = isForceQuery;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void beforeRequest() {

    }

    @Override
    public void handleResultBody(String resultBody) {
        PayBody result = JSON.parseObject(resultBody, PayBody.class);
        List<PayDetail> details = result.getDetails();
        // An absent or empty detail list fails before any transaction opens, so no bill is changed
        // or saved.
        if (details == null || details.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("同步状态时，银企返回的付款明细为空。详情请查看同步日志。", "BankAgentPayQueryStragety_0", "tmc-bei-business", new Object[0]));
        } else {
            List<SyncStatusInfo> syncInfoList;
            // The bill updates commit or roll back in their own new transaction, apart from any
            // transaction the caller holds.
            TXHandle tx = TX.requiresNew();
            Throwable e = null;

            try {
                try {
                    syncInfoList = handlePayDetails(details);
                    SaveServiceHelper.save(bankPayBillList.toArray(new DynamicObject[0]));
                } catch (Exception ex) {
                    // Marking rollback before rethrowing makes close() undo the partial updates
                    // and the save instead of committing them.
                    tx.markRollback();
                    throw ex;
                }
            } catch (Throwable ex) {
                e = ex;
                throw ex;
            } finally {
                // The handle is closed on every path. A failure during close is attached to the
                // original exception as suppressed instead of replacing it.
                if (tx != null) {
                    if (e != null) {
                        try {
                            tx.close();
                        } catch (Throwable closeEx) {
                            e.addSuppressed(closeEx);
                        }
                    } else {
                        tx.close();
                    }
                }

            }

            // Runs only after the transaction closed cleanly, so remote systems hear about
            // committed states. If this call throws, ebResult keeps whatever value it had before.
            syncRemoteStatus(syncInfoList);
            this.ebResult = new EBResult();
            this.ebResult.setStatusCode(EBResultStatusCode.SUCCESS);
            this.ebResult.setErrMsg(null);
        }
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        this.ebResult = new EBResult();
        this.ebResult.setStatusCode(EBResultStatusCode.ROLLBACK);
        this.ebResult.setErrMsg(errMsg);
        // The ROLLBACK result is recorded before the hook runs, so it stands even when
        // handleRollback fails.
        TXHandle tx = TX.requiresNew();
        Throwable failure = null;

        try {
            try {
                handleRollback(errMsg, e);
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        } catch (Throwable ex) {
            failure = ex;
            throw ex;
        } finally {
            if (tx != null) {
                if (failure != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeEx) {
                        failure.addSuppressed(closeEx);
                    }
                } else {
                    tx.close();
                }
            }

        }

    }

    @Override
    public void handleEBException(String body, String errMsg, Exception e) {
        this.ebResult = new EBResult();
        this.ebResult.setStatusCode(EBResultStatusCode.ERROR);
        this.ebResult.setErrMsg(errMsg);
        // The platform error code is copied only for this exception type. Other exceptions leave
        // the code unset.
        if (e instanceof EBBizNCException) {
            this.ebResult.setErrCode(((EBBizNCException) e).getErrorCode());
        }

        TXHandle tx = TX.requiresNew();
        Throwable failure = null;

        try {
            try {
                // The body is parsed inside the transaction, so a parse failure also marks it for
                // rollback.
                PayBody result = JSON.parseObject(body, PayBody.class);
                handleException(result, e);
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        } catch (Throwable ex) {
            failure = ex;
            throw ex;
        } finally {
            if (tx != null) {
                if (failure != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeEx) {
                        failure.addSuppressed(closeEx);
                    }
                } else {
                    tx.close();
                }
            }

        }

    }

    /**
     * Copies a bill's pay state into its bank log rows. The update is submitted to ThreadPools as
     * a task named syncBankLogStatus, with the request context carried along.
     */
    protected void updateBankLogWhenSync(DynamicObject bankBill, String bankStatusField) {
        ThreadPools.executeOnceIncludeRequestContext("syncBankLogStatus", () -> {
            String bankLogType = "pay";
            boolean isTransPay = bankBill.getBoolean("istranspay");
            if (isTransPay) {
                bankLogType = "overseaPay";
            }

            // The log type defaults to pay. The link-pay flag is checked last, so it wins over the
            // oversea flag when both are set.
            boolean isLinkPay = bankBill.getBoolean("islinkpay");
            if (isLinkPay) {
                bankLogType = "linkpay";
            }

            String sSQL = "update t_bei_banklogentry set fbankpaystate = ? where fbillid = ? and fbanklogtype = ? ";
            String bankPayStatus = bankBill.getString(bankStatusField);
            if (BeBillStatusEnum.NC.getValue().equals(bankPayStatus)) {
                // keep final states (TF/TS) from being overwritten
                sSQL = sSQL + " and (fbankpaystate <> 'TF' and fbankpaystate <> 'TS')";
            }

            // Rows are matched by the bill's primary key and the chosen log type. The value
            // written is the bill's current value of bankStatusField.
            DB.execute(DBRouteConst.TMC, sSQL, new Object[]{bankPayStatus, bankBill.getPkValue(), bankLogType});
        });
    }

    /**
     * Folds entry statuses into one bill status by priority: any OS, else any BP, else any NC,
     * else PS for a mix made only of TF and TS, else TF when all failed, else TS when all
     * succeeded. Any other mix gives OS. For example, [TS, TF] gives PS and [TS, TS] gives TS. An
     * empty collection makes both allMatch checks true and returns TF, because isAllFailed is
     * tested before isAllSuccess.
     */
    protected String getPayStatus(DynamicObjectCollection entries) {
        boolean hasNCRecord = false;
        boolean hasBPRecord = false;
        boolean hasOsRecord = false;
        for (DynamicObject entry : entries) {
            Object entryStatus = entry.get("status");
            if (BeBillStatusEnum.NC.getValue().equals(entryStatus)) {
                hasNCRecord = true;
            } else if (BeBillStatusEnum.BP.getValue().equals(entryStatus)) {
                hasBPRecord = true;
            } else if (BeBillStatusEnum.OS.getValue().equals(entryStatus)) {
                hasOsRecord = true;
            }
        }

        boolean isAllSuccess = entries.stream().map((o) -> {
            return o.get("status");
        }).allMatch((o) -> {
            return BeBillStatusEnum.TS.getValue().equals(o);
        });
        boolean isAllFailed = entries.stream().map((o) -> {
            return o.get("status");
        }).allMatch((o) -> {
            return BeBillStatusEnum.TF.getValue().equals(o);
        });
        boolean isPartSuccess = !isAllSuccess && !isAllFailed && entries.stream().map((o) -> {
            return o.get("status");
        }).allMatch((o) -> {
            return BeBillStatusEnum.TF.getValue().equals(o) || BeBillStatusEnum.TS.getValue().equals(o);
        });
        String status;
        if (hasOsRecord) {
            status = BeBillStatusEnum.OS.getValue();
        } else if (hasBPRecord) {
            status = BeBillStatusEnum.BP.getValue();
        } else if (hasNCRecord) {
            status = BeBillStatusEnum.NC.getValue();
        } else if (isPartSuccess) {
            status = BeBillStatusEnum.PS.getValue();
        } else if (isAllFailed) {
            status = BeBillStatusEnum.TF.getValue();
        } else if (isAllSuccess) {
            status = BeBillStatusEnum.TS.getValue();
        } else {
            status = BeBillStatusEnum.OS.getValue();
        }

        return status;
    }

    /**
     * Applies the details to the held bills and returns one sync record per updated bill. It runs
     * inside handleResultBody's transaction, before the save.
     */
    protected abstract List<SyncStatusInfo> handlePayDetails(List<PayDetail> details);

    /**
     * Receives the records from handlePayDetails after the save transaction has closed.
     */
    protected abstract void syncRemoteStatus(List<SyncStatusInfo> syncInfoList);

    /**
     * Default does nothing. It runs inside the new transaction opened by handleEBException.
     */
    protected void handleException(PayBody result, Exception e) {
    }

    /**
     * Default does nothing. It runs inside the new transaction opened by rollback, after the
     * ROLLBACK result is set.
     */
    protected void handleRollback(String errMsg, Exception e) {
    }

    @Override
    public EBResult getEBResult() {
        return this.ebResult;
    }

    public void setEbResult(EBResult ebResult) {
        this.ebResult = ebResult;
    }

    /**
     * Returns true only when extData parses as JSON and carries a non-empty refund value. Empty
     * extData yields false. A parse error is logged and also yields false.
     */
    public boolean detailIsRefund(PayDetail detail) {
        boolean isRefund = false;
        String extData = detail.getExtData();
        if (StringUtils.isNotEmpty(extData)) {
            JSONObject extObj = null;

            try {
                extObj = JSONObject.parseObject(extData);
            } catch (Exception e) {
                logger.error("bankPayQueryService parse extData error", e);
            }

            if (extObj != null) {
                isRefund = StringUtils.isNotEmpty(extObj.getString("refund"));
            }
        }

        return isRefund;
    }

}
