/*
 * Seeds banks, accounts, schedule rows, agent-pay bills and intelligent receipt and payment
 * records through save, then runs each scheduled task, the workbench posting service and the bank
 * agent payment query in turn, printing what every step leaves behind. runTask and workbench wrap
 * one call each and print its parameters and outcome. Steps depend on their order: later calls
 * read the bills, lock states and bank log rows set up by earlier ones, and print is called after
 * each query stage so the same bills can be compared as they change.
 */
package kd.tmc.bei.example;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.mq.MQFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.ebservice.service.query.BankAgentQueryService;
import kd.tmc.bei.business.service.factory.impl.WorkBenchServiceImpl;
import kd.tmc.bei.business.task.BankAgentPaySyncTask;
import kd.tmc.bei.business.task.DownElecStatementTask;
import kd.tmc.bei.business.task.DownHistoryDetailTask;
import kd.tmc.bei.business.task.recpayintel.IntelPayRuleTask;
import kd.tmc.bei.business.task.recpayintel.IntelRecRuleTask;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.NoticeMsgHelper;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;

/**
 * Plays the platform's part: puts its data into the in-memory store, runs the tasks as the scheduler would,
 * calls the workbench and drives the payment query as the bank-enterprise service would, and prints the outcome.
 */
public class BeiExample {

    public static void main(String[] args) {
        // The bank gets a saved category so the chain accountbank.bank.bank_cate, which
        // BankCateHelper.getBankCateId follows, ends at a saved object.
        DynamicObject bank = save("bd_bank", "bank_cate", save("bd_bankcate", "name", "Demo Bank"));
        DynamicObject normal = save("bd_accountbanks", "bankaccountnumber", "6001", "acctstatus", "normal", "bank", bank);
        DynamicObject closed = save("bd_accountbanks", "bankaccountnumber", "6002", "acctstatus", "closed", "bank", bank);
        // Row 6001 has both downloads on and row 6002 belongs to a closed account. Row 6003 sets
        // only downelecstatement, so it lacks the field the history-detail filter tests.
        save("am_acctbank_schedule", "bankaccountnumber", "6001", "acctstatus", "normal", "downelecstatement", true, "downhistorydetail", true);
        save("am_acctbank_schedule", "bankaccountnumber", "6002", "acctstatus", "closed", "downelecstatement", true, "downhistorydetail", true);
        save("am_acctbank_schedule", "bankaccountnumber", "6003", "acctstatus", "normal", "downelecstatement", true);

        // The same task runs with no parameters, with month, day and cycle values, and with one
        // account number, so the printed operations of the runs can be set side by side.
        runTask(new DownElecStatementTask());
        runTask(new DownElecStatementTask(), "month", "3", "day", "5", "schedule_cycle", "day");
        runTask(new DownElecStatementTask(), "bankaccountnumber", "6003");
        runTask(new DownHistoryDetailTask());
        runTask(new DownHistoryDetailTask(), "downloadFromBank", true, "download_day", "7");

        // DF-001 has entries of 100 and 200 and DF-002 one of 300. agentBill derives sourcebillid
        // 7100 and 7300 from each bill's first amount, and entry sourceentryid 9100, 9200 and
        // 9300.
        List<DynamicObject> bills = Arrays.asList(agentBill("DF-001", normal, 100, 200), agentBill("DF-002", normal, 300));
        // DF-004 is already TS, outside the sync task's BP, NC and OS filter. DF-003 is in BP but
        // on the closed account.
        save("bei_bankagentpay", "billno", "DF-003", "accountbank", closed, "paystate", "BP");
        save("bei_bankagentpay", "billno", "DF-004", "accountbank", normal, "paystate", "TS");
        // Holds the syncstatus_mutex lock on DF-002 before the sync task runs, so the task meets
        // one bill already locked. The request after the task then shows which of the two locks
        // could be taken.
        String otherLock = bills.get(1).getPkValue().toString();
        MutexServiceHelper.batchRequest(Arrays.asList(otherLock), "bei_bankagentpay", "syncstatus_mutex");
        runTask(new BankAgentPaySyncTask());
        System.out.println("locks taken now: " + MutexServiceHelper.batchRequest(Arrays.asList(bills.get(0).getPkValue().toString(), otherLock), "bei_bankagentpay", "syncstatus_mutex"));

        // Only the receipt ids are kept, because the workbench calls below post bei_intelrec
        // records.
        Object[] recIds = intelRecords("bei_intelrec", "creditamount", normal);
        intelRecords("bei_intelpay", "debitamount", normal);
        runTask(new IntelPayRuleTask());
        runTask(new IntelRecRuleTask());
        // Prints every cas_paybill and cas_recbill held in the store, with the record id it points
        // back to and its copied amount.
        for (String entity : new String[]{"cas_paybill", "cas_recbill"}) {
            BusinessDataServiceHelper.STORE.get(entity).values().forEach(b -> System.out.println(entity + " " + b.getPkValue() + " sourcebillid=" + b.get("sourcebillid") + " amount=" + b.get("amount")));
        }
        // Pairs the record that matches every filter with the one whose biztime lies four months
        // back.
        Object[] pair = {recIds[0], recIds[1]};
        OperateOption option = OperateOption.create();
        option.setVariableValue("operateFrom", "recruleenterschedule");
        workbench(pair, option);
        // Takes the batchWork_bench lock on the second record, so the next call finds it held.
        MutexServiceHelper.batchRequest(Arrays.asList(recIds[1].toString()), "bei_intelrec", "batchWork_bench");
        workbench(pair, OperateOption.create());
        // Reports whether both locks can be taken after that call. It then releases them, so the
        // transaction-check case below starts with neither lock held.
        System.out.println("locks taken now: " + MutexServiceHelper.batchRequest(Arrays.asList(recIds[0].toString(), recIds[1].toString()), "bei_intelrec", "batchWork_bench"));
        MutexServiceHelper.batchRelease(Arrays.asList(recIds[0].toString(), recIds[1].toString()), "bei_intelrec", "batchWork_bench");
        // Marks both ids in TxCheckUtil.LOCKED; the next workbench call is wrapped to catch a
        // KDBizException.
        TxCheckUtil.LOCKED.addAll(Arrays.asList(recIds[0].toString(), recIds[1].toString()));
        try {
            workbench(pair, OperateOption.create());
        } catch (KDBizException e) {
            System.out.println("KDBizException: " + e.getMessage());
        }
        // An empty selection, to show what the service returns with nothing to post.
        workbench(new Object[0], OperateOption.create());

        System.out.println("\n--- bank agent payment status query");
        // Gives each bill a 'pay' bank log row in state BP, so the query has a row whose state it
        // can move. print lists this table.
        bills.forEach(b -> DB.execute("tmc", "insert into t_bei_banklogentry values (?, 'pay', 'BP')", new Object[]{b.getPkValue()}));
        // This is an unforced query. The tests expect it to publish to kd.tmc.bei.payquery, while
        // the forced one further down calls the cash app through DispatchServiceHelper instead.
        BankAgentQueryService service = new BankAgentQueryService(bills, false);
        System.out.println("request: " + service.getRequestBuilder().getRequestBody());
        System.out.println("bank log info: " + service.getBankLogInfo() + ", bank category id: " + service.getBankCateId());
        // The entry ids fill the three detailSeqID slots in order: DF-001's 100 and 200 entries,
        // then DF-002's 300 entry.
        Object[] entryIds = bills.stream().flatMap(b -> b.getDynamicObjectCollection("entrys").stream()).map(DynamicObject::getPkValue).toArray();
        // The first detail succeeds, the second fails with a bank message, and the third succeeds
        // with extData marking a refund. Single quotes are swapped for double quotes after
        // formatting, which turns each escaped inner quote into an escaped double quote inside
        // extData.
        String answer = String.format("{'details':[{'detailSeqID':'%s','batchSeqID':'B1','ebStatus':'TS','bankMsg':'paid','kdFlagID':'K1'},"
                + "{'detailSeqID':'%s','batchSeqID':'B1','ebStatus':'TF','bankMsg':'no such account','bankDetailSeqId':'K2'},"
                + "{'detailSeqID':'%s','batchSeqID':'B1','ebStatus':'TS','kdFlagID':'K3','extData':'{\\'refund\\':\\'1\\'}'}]}", entryIds).replace('\'', '"');
        System.out.println("bank answer: " + answer);
        service.handleResultBody(answer);
        print(bills, service);
        System.out.println("refund notices: " + NoticeMsgHelper.SENT + "\npublished: " + MQFactory.PUBLISHED);

        // Runs the same answer over the same bills again, this time forced, so the cash-app calls
        // can be seen.
        BankAgentQueryService forced = new BankAgentQueryService(bills, true);
        forced.handleResultBody(answer);
        System.out.println("cash app calls: " + DispatchServiceHelper.CALLS);
        try {
            // Per the tests, an answer with no details makes handleResultBody throw a
            // KDBizException.
            forced.handleResultBody("{\"details\":[]}");
        } catch (KDBizException e) {
            System.out.println("KDBizException: " + e.getMessage());
        }
        // Per the tests, the UNKNOWN_BATCH error code moves the bills and their entries to NC.
        forced.handleEBException("{}", "batch unknown", new EBBizNCException(new ErrorCode("tmc.bei.UNKNOWN_BATCH"), "no such batch"));
        print(bills, forced);
        // Per the tests, rollback writes the exception message onto the entries and sets the EB
        // result to ROLLBACK.
        forced.rollback("request timed out", new KDBizException("timed out"));
        print(bills, forced);
    }

    /**
     * Reads fields as alternating name and value pairs; an odd count throws on the last name. It
     * returns the object handed back by the save, and callers keep working on that one.
     */
    private static DynamicObject save(String entity, Object... fields) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fields.length; i += 2) {
            object.set((String) fields[i], fields[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{object})[0];
    }

    /**
     * Turns the pairs into the task's parameter map. EXECUTED is cleared first, so only the
     * operations of this task are printed.
     */
    private static void runTask(AbstractTask task, Object... pairs) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            params.put((String) pairs[i], pairs[i + 1]);
        }
        System.out.println("\n--- " + task.getClass().getSimpleName() + " " + params);
        OperationServiceHelper.EXECUTED.clear();
        task.execute(RequestContext.get(), params);
        OperationServiceHelper.EXECUTED.forEach(op -> System.out.println("operation: " + op));
    }

    /**
     * Passes an empty target with way "rule" and a fresh OperationResult, then prints both the
     * returned flag and the result.
     */
    private static void workbench(Object[] ids, OperateOption option) {
        System.out.println("\n--- WorkBenchServiceImpl.execute " + Arrays.toString(ids) + " " + option);
        OperationResult result = new OperationResult();
        System.out.println("returned " + WorkBenchServiceImpl.getInstance().execute(ids, "bei_intelrec", result, option, "", "rule") + ", " + result);
    }

    // the first record matches every filter of its task; each other one misses one
    private static Object[] intelRecords(String entity, String amountField, DynamicObject account) {
        // The miss values per record index are: 0 none, 1 a biztime four months back, 2 a zero
        // amount over the 102 it was saved with, 3 a claim notice number, 4 kdretflag "1". Amounts
        // run from 100 to 104.
        Calendar old = Calendar.getInstance();
        old.add(Calendar.MONTH, -4);
        Object[][] misses = {{}, {"biztime", old.getTime()}, {amountField, BigDecimal.ZERO}, {"claimnoticebillno", "CN-1"}, {"kdretflag", "1"}};
        Object[] ids = new Object[misses.length];
        for (int i = 0; i < misses.length; i++) {
            DynamicObject record = save(entity, "biztime", new Date(), "receredtype", "0", "claimnoticebillno", " ", amountField, new BigDecimal(100 + i), "accountbank", account);
            for (int j = 0; j < misses[i].length; j += 2) {
                record.set((String) misses[i][j], misses[i][j + 1]);
            }
            ids[i] = record.getPkValue();
        }
        return ids;
    }

    /**
     * Every entry starts in BP, and every bill uses serial B1, the batch the query answer names.
     * amounts must not be empty, because sourcebillid is taken from amounts[0].
     */
    private static DynamicObject agentBill(String billno, DynamicObject account, int... amounts) {
        DynamicObjectCollection entries = new DynamicObjectCollection();
        for (int amount : amounts) {
            DynamicObject entry = new DynamicObject("entrys");
            entry.set("recamount", new BigDecimal(amount));
            entry.set("sourceentryid", 9000L + amount);
            entry.set("status", "BP");
            entries.add(entry);
        }
        return save("bei_bankagentpay", "billno", billno, "serialnumber", "B1", "sourcebillid", 7000L + amounts[0], "accountbank", account, "paystate", "BP", "entrys", entries);
    }

    /**
     * Shows each bill's pay state, paid amount and count, each entry's status, bank message, check
     * flag and refund flag, then the service's EB result and every bank log row.
     */
    private static void print(List<DynamicObject> bills, BankAgentQueryService service) {
        for (DynamicObject bill : bills) {
            System.out.println(bill.get("billno") + " paystate=" + bill.get("paystate") + " actamount=" + bill.get("actamount") + " actcount=" + bill.get("actcount"));
            bill.getDynamicObjectCollection("entrys").forEach(e -> System.out.println("  entry " + e.getPkValue() + " status=" + e.get("status")
                    + " bankreturnmsg=" + e.get("bankreturnmsg") + " bankcheckflag=" + e.get("bankcheckflag") + " isrefund=" + e.get("isrefund")));
        }
        System.out.println("EBResult: " + service.getEBResult());
        DB.query("tmc", "select * from t_bei_banklogentry").forEach(row -> System.out.println("bank log " + Arrays.toString(row)));
    }
}
