/*
 * Turns selected intelligent receipt or payment records into unsaved target bills for the
 * workbench. It picks one target entity, loads all selected records in one query, and builds one
 * bill per found id in the caller's order. Ids without a record are reported as Error-level
 * entries on the OperationResult. Every bill goes under that single target entity in the returned
 * map, and saving is left to the caller.
 */
package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 工作台生成目标单据
 */
public class WorkBenchHelper {

    /**
     * Builds one unsaved target bill for each record of the entity, grouped by target entity. The target is
     * the one given; with the way "rule" and none given, the record's own: receipts become cas_recbill,
     * payments cas_paybill.
     */
    public static Map<String, DynamicObject[]> getTargetBillByWay(Object[] ids, String entity, String way, String target, boolean isAsync, OperationResult result) {
        // Any entity other than bei_intelrec is treated as a payment and takes its amount from
        // debitamount.
        boolean isReceipt = "bei_intelrec".equals(entity);
        // Example: way "rule" with an empty target and entity bei_intelpay gives cas_paybill. A
        // non-empty target is used as given, whatever the way.
        String targetEntity = "rule".equals(way) && EmptyUtil.isEmpty(target) ? (isReceipt ? "cas_recbill" : "cas_paybill") : target;
        DynamicObject[] records = BusinessDataServiceHelper.load(entity, "id,accountbank,creditamount,debitamount", new QFilter[]{new QFilter("id", "in", ids)});
        // Lookup by the caller's ids needs them to equal the loaded pk values, including their
        // type. An id given twice yields two bills for the same record.
        Map<Object, DynamicObject> recordMap = Arrays.stream(records).collect(Collectors.toMap(DynamicObject::getPkValue, Function.identity()));
        List<DynamicObject> bills = new ArrayList<>(ids.length);
        for (Object id : ids) {
            DynamicObject record = recordMap.get(id);
            // A missing or deleted record is reported under its own id and skipped, so the
            // returned array can be shorter than ids.
            if (record == null) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Error);
                errorInfo.setPkValue(id);
                errorInfo.setMessage(ResManager.loadKDString("交易明细不存在或已被删除。", "WorkBenchHelper_0", "tmc-bei-business"));
                result.addErrorInfo(errorInfo);
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(targetEntity);
            // Each bill gets a fresh global id at once. sourcebillid links it back to the record
            // it came from.
            bill.set("id", DB.genGlobalLongId());
            bill.set("sourcebillid", record.getPkValue());
            bill.set("accountbank", record.get("accountbank"));
            bill.set("amount", record.getBigDecimal(isReceipt ? "creditamount" : "debitamount"));
            bills.add(bill);
        }
        // Even when every id failed, the map still holds the target entity, with an empty array.
        return Collections.singletonMap(targetEntity, bills.toArray(new DynamicObject[0]));
    }
}
