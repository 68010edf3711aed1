/*
 * Builds one BankLogInfo for a batch of bills. The batch sequence id comes from the first bill's
 * serialnumber; the ids and bill numbers come from all bills, in list order.
 */
package kd.tmc.bei.business.ebservice.log;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;

/**
 * 银企交互日志信息
 */
public class BankLogInfoFactory {

    public static BankLogInfo generateBankLogInfo(List<DynamicObject> bills) {
        BankLogInfo bankLogInfo = new BankLogInfo();
        // An empty list throws IndexOutOfBoundsException here. Pk values must be Long, or the cast
        // below throws ClassCastException.
        bankLogInfo.setBatchSeqId(bills.get(0).getString("serialnumber"));
        bankLogInfo.setBillIds(bills.stream().map(bill -> (Long) bill.getPkValue()).collect(Collectors.toList()));
        bankLogInfo.setBillNos(bills.stream().map(bill -> bill.getString("billno")).collect(Collectors.toList()));
        return bankLogInfo;
    }
}
