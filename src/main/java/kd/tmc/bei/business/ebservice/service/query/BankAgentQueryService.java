/*
 * Query service for agent payment bills under entity name bei_bankagentpay. The request builder is
 * chosen from the first bill's oversea flag, and the first bill's serial number is used as the
 * batch id. On a response, handlePayDetails matches each PayDetail to a bill entry by the entry's
 * primary key. It writes the status, bank message and check flag onto the entry, recomputes the
 * bill's pay state, paid amount and paid count, and builds one SyncStatusInfo for each bill that
 * had matches. syncRemoteStatus then forwards those records to the cas service directly on a
 * forced query, or through a message queue otherwise. The error hooks stamp the exception message
 * on every entry and save the bills.
 */
package kd.tmc.bei.business.ebservice.service.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.bei.business.ebservice.log.BankLogInfoFactory;
import kd.tmc.bei.business.ebservice.request.QueryOverseaPayRequestBuilder;
import kd.tmc.bei.business.ebservice.request.QueryPayRequestBuilder;
import kd.tmc.bei.business.ebservice.request.datasource.bankagent.BankAgentRequestDataSource;
import kd.tmc.bei.common.enums.BeiMsgTemplateEnum;
import kd.tmc.bei.common.helper.BankCateHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.helper.NoticeMsgHelper;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayBody;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

public class BankAgentQueryService extends AbstractQueryService {
    private static Log logger = LogFactory.getLog(BankAgentQueryService.class);
    /**
     * Read from the first bill, so the constructor needs a non-empty list.
     */
    private String batchSeqId;

    public BankAgentQueryService(List<DynamicObject> bankPayBillList, boolean isForceQuery) {
        super(bankPayBillList, isForceQuery);
        this.batchSeqId = bankPayBillList.get(0).getString("serialnumber");
    }

    @Override
    protected List<SyncStatusInfo> handlePayDetails(List<PayDetail> details) {
        List<SyncStatusInfo> resultList = new ArrayList<>(this.bankPayBillList.size());
        // Keyed by detail sequence id. When two details share an id, the first one is kept.
        Map<String, PayDetail> detailSeqIdToDetailMap = details.stream().collect(Collectors.toMap(PayDetail::getDetailSeqID, Function.identity(), (a, b) -> {
            return a;
        }));
        // Collects bills that have at least one refunded detail. Because it is a set, each bill
        // gets one notice even when several of its entries were refunded.
        Set<DynamicObject> sendMsgBills = new HashSet<>(10);

        for (DynamicObject bankPayBill : this.bankPayBillList) {
            DynamicObjectCollection entryList = bankPayBill.getDynamicObjectCollection("entrys");
            SyncStatusInfo syncInfo = new SyncStatusInfo();
            List<SyncStatusDetail> syncStatusList = new ArrayList<>(details.size());
            // Shadows the field. It holds the batch id of this bill's first matched detail, and
            // stays null when no entry matched.
            String batchSeqId = null;
            // a bill whose details belong to different batches is skipped entirely
            if (entryList.stream().map(e -> detailSeqIdToDetailMap.get(e.getPkValue().toString())).filter(Objects::nonNull)
                    .map(PayDetail::getBatchSeqID).distinct().count() > 1L) {
                continue;
            }

            for (DynamicObject entry : entryList) {
                String entryIdStr = entry.getPkValue().toString();
                PayDetail detail = detailSeqIdToDetailMap.get(entryIdStr);
                if (detail == null) {
                    // An entry without a returned detail keeps its stored status. That status
                    // still counts when getPayStatus runs below.
                    continue;
                }

                if (batchSeqId == null) {
                    batchSeqId = detail.getBatchSeqID();
                }

                SyncStatusDetail syncDetail = new SyncStatusDetail();
                StringBuilder msgSb = new StringBuilder();
                if (StringUtils.isNotEmpty(detail.getBankMsg())) {
                    msgSb.append(String.format(ResManager.loadKDString("银行返回信息：%s。", "BankAgentQueryService_0", "tmc-bei-business", new Object[0]), detail.getBankMsg()));
                }

                if (StringUtils.isNotEmpty(detail.getEbStatusMsg())) {
                    msgSb.append(detail.getEbStatusMsg());
                }

                String ebStatusMsg = msgSb.toString();
                if (StringUtils.isNotEmpty(ebStatusMsg)) {
                    // Capped at 255 characters, so a 300-character message keeps only its first
                    // 255.
                    ebStatusMsg = ebStatusMsg.substring(0, Math.min(255, ebStatusMsg.length()));
                }

                String kdFlagId = detail.getKdFlagID();
                if (kdFlagId == null) {
                    logger.info("kdFlagId is null");
                    // Falls back to the bank detail sequence id when no flag id is sent. The
                    // chosen value becomes both the entry's check flag and the sync detail's bank
                    // detail id.
                    kdFlagId = detail.getBankDetailSeqId();
                }

                syncDetail.setEbSeqId(detail.getEbSeqId());
                syncDetail.setEbStatusMsg(ebStatusMsg);
                syncDetail.setBankMsg(detail.getBankMsg());
                syncDetail.setBankBatchSeqId(detail.getBankBatchSeqId());
                syncDetail.setBankDetailSeqId(kdFlagId);
                syncDetail.setResponseSerialNo(detail.getResponseSerialNo());
                syncDetail.setExchangeRate(detail.getExchangeRate());
                syncDetail.setActualAmount(detail.getActualAmount());
                // The platform status is mapped to a bill status enum. Its value becomes both the
                // entry status and the status reported downstream.
                BeBillStatusEnum entryStatus = BeServiceHelper.transferState(detail.getEbStatus());
                entry.set("status", entryStatus.getValue());
                entry.set("bankreturnmsg", ebStatusMsg);
                entry.set("bankcheckflag", kdFlagId);
                boolean isRefund = this.detailIsRefund(detail);
                entry.set("isrefund", isRefund);
                syncDetail.setRenote(isRefund);
                syncDetail.setBankEntryPayStatus(entryStatus.getValue());
                syncDetail.setPayBillEntryId(entry.getLong("sourceentryid"));
                syncStatusList.add(syncDetail);
                if (isRefund) {
                    sendMsgBills.add(bankPayBill);
                }
            }

            // Only bills with at least one matched entry produce a sync record and get their pay
            // state and totals recomputed. Other bills keep their data but are still saved by
            // handleResultBody.
            if (batchSeqId != null) {
                syncInfo.setBatchSeqId(batchSeqId);
                syncInfo.setStatusCode(EBResultStatusCode.SUCCESS);
                syncInfo.setErrMsg(null);
                syncInfo.setBankBillId((Long) bankPayBill.getPkValue());
                syncInfo.setPayBillId(bankPayBill.getLong("sourcebillid"));
                syncInfo.setDetailList(syncStatusList);
                syncInfo.setEntityType("cas_agentpaybill");
                resultList.add(syncInfo);
                // Computed over all entries, matched or not, after the loop above has written the
                // new statuses. The new state is then pushed to the bank log.
                String payStatus = this.getPayStatus(entryList);
                bankPayBill.set("paystate", payStatus);
                this.updateBankLogWhenSync(bankPayBill, "paystate");
                syncInfo.setBankPayStatus(payStatus);
                BeBillStatusEnum[] billStatusEnums = BeBillStatusEnum.values();
                Map<BeBillStatusEnum, Integer> entryStatusMap = new HashMap<>(billStatusEnums.length);
                for (BeBillStatusEnum eachStatus : billStatusEnums) {
                    entryStatusMap.put(eachStatus, 0);
                }

                // Only TS entries count toward the totals. For example, entries TS 100, TS 50 and
                // TF 30 give actamount 150 and actcount 2.
                BigDecimal actPayAmount = BigDecimal.ZERO;
                int actPayCount = 0;
                for (DynamicObject row : entryList) {
                    if (BeBillStatusEnum.TS.getValue().equals(row.get("status"))) {
                        BigDecimal amount = row.getBigDecimal("recamount");
                        actPayAmount = actPayAmount.add(amount);
                        ++actPayCount;
                    }

                    BeBillStatusEnum rowStatus = BeBillStatusEnum.valueOf(row.getString("status"));
                    entryStatusMap.put(rowStatus, entryStatusMap.get(rowStatus) + 1);
                }

                bankPayBill.set("actamount", actPayAmount);
                bankPayBill.set("actcount", actPayCount);
            }
        }

        BeiMsgTemplateEnum msgTemplateEnum = BeiMsgTemplateEnum.BANK_AGENT_PAYBILL_REFUND;
        // Refund notices go out in one batch call, after every bill has been processed.
        NoticeMsgHelper.batchAsyncSendNoticeMsg(sendMsgBills, msgTemplateEnum.getTemplateNumber(), msgTemplateEnum.getMsgTag());
        return resultList;
    }

    @Override
    protected void syncRemoteStatus(List<SyncStatusInfo> syncInfoList) {
        // A forced query calls the cas service synchronously, once per record, passing each record
        // as a JSON string.
        if (this.isForceQuery) {
            for (SyncStatusInfo syncInfo : syncInfoList) {
                DispatchServiceHelper.invokeBizService("fi", "cas", "casEbService", "syncBankBillStatus", new Object[]{"cas_agentpaybill", SerializationUtils.toJsonString(syncInfo)});
            }

        } else {
            // Otherwise each record is published to kd.tmc.bei.payquery together with the entity
            // name. A failed publish is logged and the loop moves on to the next record, and the
            // publisher is closed in finally.
            MessagePublisher pub = MQFactory.get().createSimplePublisher("tmc", "kd.tmc.bei.payquery");

            try {
                for (SyncStatusInfo syncInfo : syncInfoList) {
                    try {
                        Map<String, Object> msgParamMap = new HashMap<>();
                        msgParamMap.put("entityName", this.getEntityName());
                        msgParamMap.put("syncInfo", syncInfo);
                        pub.publish(msgParamMap);
                    } catch (Exception e) {
                        logger.error(e);
                    }
                }
            } finally {
                pub.close();
            }

        }
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        // The first bill's istranspay flag decides the builder for the whole list. isForceQuery is
        // passed only to the domestic builder.
        boolean isOverseaPay = this.bankPayBillList.get(0).getBoolean("istranspay");
        return isOverseaPay ? new QueryOverseaPayRequestBuilder(new BankAgentRequestDataSource(this.batchSeqId, this.bankPayBillList)) : new QueryPayRequestBuilder(new BankAgentRequestDataSource(this.batchSeqId, this.bankPayBillList), this.isForceQuery);
    }

    public String getEntityName() {
        return "bei_bankagentpay";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        return BankLogInfoFactory.generateBankLogInfo(this.bankPayBillList);
    }

    public Long getBankCateId() {
        // The bank category is taken from the first bill's account bank.
        return BankCateHelper.getBankCateId(this.bankPayBillList.get(0).getDynamicObject("accountbank"));
    }

    @Override
    protected void handleRollback(String errMsg, Exception e) {
        // Each entry gets the exception's own message rather than errMsg, so e must be non-null
        // here. Entry statuses are left unchanged.
        for (DynamicObject bankPayBill : this.bankPayBillList) {
            for (DynamicObject entry : bankPayBill.getDynamicObjectCollection("entrys")) {
                entry.set("bankreturnmsg", e.getMessage());
            }
        }

        SaveServiceHelper.save(this.bankPayBillList.toArray(new DynamicObject[0]));
    }

    @Override
    protected void handleException(PayBody result, Exception e) {
        for (DynamicObject bankPayBill : this.bankPayBillList) {
            boolean isUnknownBatch = false;
            if (e instanceof EBBizNCException) {
                String code = ((EBBizNCException) e).getErrorCode().getCode();
                // A tmc.bei.UNKNOWN_BATCH error resets the bill and every entry to NC. Because the
                // bank log update skips rows already in TF or TS when the state is NC, finished
                // log rows keep their final state.
                if ("tmc.bei.UNKNOWN_BATCH".equals(code)) {
                    bankPayBill.set("paystate", BeBillStatusEnum.NC.getValue());
                    this.updateBankLogWhenSync(bankPayBill, "paystate");
                    isUnknownBatch = true;
                }
            }

            // Every entry gets the exception message, whatever the error code is.
            for (DynamicObject entry : bankPayBill.getDynamicObjectCollection("entrys")) {
                entry.set("bankreturnmsg", e.getMessage());
                if (isUnknownBatch) {
                    entry.set("status", BeBillStatusEnum.NC.getValue());
                }
            }
        }

        // Saved inside the transaction opened by handleEBException, so a failure here rolls back
        // these changes.
        SaveServiceHelper.save(this.bankPayBillList.toArray(new DynamicObject[0]));
    }
}
