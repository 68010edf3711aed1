/*
 * Tests BankAgentQueryService over saved bills. It checks the request the service builds, how a
 * bank answer updates entries, bills and the bank log, how forced and unforced queries pass the
 * result on, and how errors, rollback and refund detection behave. The helpers build bills whose
 * entries all carry amount 100 under batch serial B1, bank answers from per-entry details, and
 * bank log rows keyed by bill id and log type. setUp resets the shared static state because every
 * test reads global collections such as MQFactory.PUBLISHED.
 */
package kd.tmc.bei.business.ebservice.service.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.TestData;
import kd.tmc.fbp.common.helper.NoticeMsgHelper;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

class BankAgentQueryServiceTest {

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    /**
     * Each bill starts in BP with serial B1. A bill made with no statuses, such as bill("P1"), has
     * no entries. The saved object is returned because the tests read entry pk values from it.
     */
    private static DynamicObject bill(String billno, String... entryStatuses) {
        DynamicObject bill = new DynamicObject("bei_bankagentpay");
        bill.set("billno", billno);
        bill.set("serialnumber", "B1");
        bill.set("paystate", "BP");
        for (String status : entryStatuses) {
            DynamicObject entry = new DynamicObject("entrys");
            entry.set("recamount", new BigDecimal("100"));
            entry.set("status", status);
            bill.getDynamicObjectCollection("entrys").add(entry);
        }
        return SaveServiceHelper.save(new DynamicObject[]{bill})[0];
    }

    private static DynamicObject entry(DynamicObject bill, int index) {
        return bill.getDynamicObjectCollection("entrys").get(index);
    }

    /**
     * detailSeqID is the entry pk as a string, the same form in which the request lists it.
     */
    private static JSONObject detail(DynamicObject entry, String batch, String ebStatus) {
        JSONObject detail = new JSONObject();
        detail.put("detailSeqID", entry.getPkValue().toString());
        detail.put("batchSeqID", batch);
        detail.put("ebStatus", ebStatus);
        return detail;
    }

    /**
     * Casting to Object[] makes asList yield a List<Object>, the type the JSONArray constructor
     * takes. With no arguments the answer is {"details":[]}.
     */
    private static String answer(JSONObject... details) {
        JSONObject body = new JSONObject();
        body.put("details", new JSONArray(Arrays.asList((Object[]) details)));
        return body.toJSONString();
    }

    /**
     * Reads the state of the first row for the bill and log type, and throws if no such row
     * exists.
     */
    private static Object logState(DynamicObject bill, String logType) {
        return DB.query("tmc", "select fbankpaystate from t_bei_banklogentry where fbillid = ? and fbanklogtype = ?", bill.getPkValue(), logType).get(0)[0];
    }

    /**
     * Values go in the column order bill id, log type, state.
     */
    private static void log(DynamicObject bill, String logType, String state) {
        DB.execute("tmc", "insert into t_bei_banklogentry values (?, ?, ?)", new Object[]{bill.getPkValue(), logType, state});
    }

    @Test
    void queryWritesStatusesSavesAndQueuesTheResult() {
        // first has two entries and second one. Only first gets a pay log row, so the log check at
        // the end concerns first alone.
        DynamicObject first = bill("P1", "BP", "BP");
        DynamicObject second = bill("P2", "BP");
        log(first, "pay", "BP");
        List<DynamicObject> bills = Arrays.asList(first, second);
        BankAgentQueryService service = new BankAgentQueryService(bills, false);
        JSONObject request = service.getRequestBuilder().getRequestBody();
        // Detail ids follow bill order, then entry order, and the unforced query sends
        // isForceQuery false.
        assertEquals(Arrays.asList(entry(first, 0).getPkValue().toString(), entry(first, 1).getPkValue().toString(),
                entry(second, 0).getPkValue().toString()), request.get("detailSeqIDs"));
        assertEquals(false, request.get("isForceQuery"));

        JSONObject refunded = detail(entry(second, 0), "B1", "TS");
        refunded.put("extData", "{\"refund\":\"1\"}");
        JSONObject failed = detail(entry(first, 1), "B1", "TF");
        failed.put("bankMsg", "no such account");
        // Trace: first gets one TS and one TF, so it becomes PS with actamount 100 and actcount 1,
        // from its one successful entry. second gets a single TS detail with refund extData, so it
        // becomes TS, its entry is flagged as a refund, and one refund notice names P2.
        service.handleResultBody(answer(detail(entry(first, 0), "B1", "TS"), failed, refunded));

        assertEquals("PS", first.get("paystate"));
        assertEquals(new BigDecimal("100"), first.get("actamount"));
        assertEquals(1, first.get("actcount"));
        assertEquals("TF", entry(first, 1).get("status"));
        assertTrue(((String) entry(first, 1).get("bankreturnmsg")).contains("no such account"));
        assertEquals("TS", second.get("paystate"));
        assertEquals(true, entry(second, 0).get("isrefund"));
        assertEquals(false, entry(first, 0).get("isrefund"));
        assertEquals(Collections.singletonList("bei_bankagentpay_refund bankagentpay_refund P2"), NoticeMsgHelper.SENT);
        assertEquals(EBResultStatusCode.SUCCESS, service.getEBResult().getStatusCode());
        // One message per bill lands on kd.tmc.bei.payquery, and the unforced query makes no
        // cash-app call.
        assertEquals(2, MQFactory.PUBLISHED.get("kd.tmc.bei.payquery").size());
        assertTrue(DispatchServiceHelper.CALLS.isEmpty());
        assertEquals("PS", logState(first, "pay"));
    }

    @Test
    void forcedQueryCallsTheCashAppInsteadOfQueuing() {
        // A forced query makes one cash-app call that carries bankPayStatus TS, and publishes
        // nothing.
        DynamicObject bill = bill("P1", "BP");
        new BankAgentQueryService(Collections.singletonList(bill), true).handleResultBody(answer(detail(entry(bill, 0), "B1", "TS")));
        assertEquals(1, DispatchServiceHelper.CALLS.size());
        assertTrue(DispatchServiceHelper.CALLS.get(0).contains("\"bankPayStatus\":\"TS\""));
        assertTrue(MQFactory.PUBLISHED.isEmpty());
    }

    @Test
    void billWithDetailsOfTwoBatchesIsLeftOut() {
        // mixed has details in both B1 and B2, so it stays BP. plain's single detail is in B2, so
        // plain becomes TS even though its own serial is B1, and the one cash-app call names batch
        // B2.
        DynamicObject mixed = bill("P1", "BP", "BP");
        DynamicObject plain = bill("P2", "BP");
        new BankAgentQueryService(Arrays.asList(mixed, plain), true).handleResultBody(answer(detail(entry(mixed, 0), "B1", "TS"),
                detail(entry(mixed, 1), "B2", "TS"), detail(entry(plain, 0), "B2", "TS")));
        assertEquals("BP", mixed.get("paystate"));
        assertEquals("TS", plain.get("paystate"));
        assertEquals(1, DispatchServiceHelper.CALLS.size());
        assertTrue(DispatchServiceHelper.CALLS.get(0).contains("\"batchSeqId\":\"B2\""));
    }

    @Test
    void payStatusPrefersUnfinishedStates() {
        // The service is built from an empty bill only so getPayStatus can be called. In each case
        // the first value is the expected state and the rest are the entry statuses.
        BankAgentQueryService service = new BankAgentQueryService(Collections.singletonList(bill("P1")), false);
        // Order of precedence traced from the cases: OS beats TS, BP and NC; BP beats TS and NC;
        // NC beats TF. A mix of TS and TF gives PS, and when every entry has the same final state,
        // that state is the result.
        String[][] cases = {{"OS", "TS", "BP", "NC", "OS"}, {"BP", "TS", "NC", "BP"}, {"NC", "TF", "NC"},
                {"PS", "TS", "TF"}, {"TF", "TF", "TF"}, {"TS", "TS", "TS"}};
        for (String[] c : cases) {
            DynamicObjectCollection entries = bill("P", Arrays.copyOfRange(c, 1, c.length)).getDynamicObjectCollection("entrys");
            assertEquals(c[0], service.getPayStatus(entries), Arrays.toString(c));
        }
    }

    @Test
    void failedQueriesKeepTheErrorOnTheEntries() {
        DynamicObject bill = bill("P1", "BP");
        BankAgentQueryService service = new BankAgentQueryService(Collections.singletonList(bill), false);
        // An answer with no details throws.
        assertThrows(KDBizException.class, () -> service.handleResultBody(answer()));

        // A plain bank error keeps the bill in BP, writes the error message onto its entries, and
        // sets the result to ERROR.
        service.handleEBException("{}", "failed", new EBBizNCException(new ErrorCode("tmc.bei.TIMEOUT"), "timeout"));
        assertEquals("BP", bill.get("paystate"));
        assertEquals("timeout", entry(bill, 0).get("bankreturnmsg"));
        assertEquals(EBResultStatusCode.ERROR, service.getEBResult().getStatusCode());

        // The UNKNOWN_BATCH code instead moves both the bill and its entry to NC.
        service.handleEBException("{}", "unknown", new EBBizNCException(new ErrorCode("tmc.bei.UNKNOWN_BATCH"), "no batch"));
        assertEquals("NC", bill.get("paystate"));
        assertEquals("NC", entry(bill, 0).get("status"));

        // Rollback writes the exception message, not the reason text, onto the entries.
        service.rollback("cancelled", new KDBizException("rolled back"));
        assertEquals("rolled back", entry(bill, 0).get("bankreturnmsg"));
        assertEquals(EBResultStatusCode.ROLLBACK, service.getEBResult().getStatusCode());
    }

    @Test
    void bankLogOfTheBillsTypeTakesNcOnlyOverUnfinishedStates() {
        // oversea is a transfer bill, so its log type is overseaPay. linked also has islinkpay, so
        // its log type is linkpay. Each bill gets a row of another type as a control.
        DynamicObject oversea = bill("P1", "NC");
        oversea.set("istranspay", true);
        DynamicObject linked = bill("P2", "NC");
        linked.set("istranspay", true);
        linked.set("islinkpay", true);
        log(oversea, "overseaPay", "TS");
        log(oversea, "pay", "BP");
        log(linked, "linkpay", "BP");
        BankAgentQueryService service = new BankAgentQueryService(Arrays.asList(oversea, linked), false);
        // With the oversea bill first in the list, the request uses the queryOverseaPay body.
        assertEquals("queryOverseaPay", service.getRequestBuilder().getRequestBody().get("bizType"));
        for (DynamicObject bill : Arrays.asList(oversea, linked)) {
            bill.set("paystate", "NC");
            service.updateBankLogWhenSync(bill, "paystate");
        }
        // NC replaced only an unfinished state: overseaPay stays TS, the unrelated pay row stays
        // BP, and the linkpay row moves from BP to NC.
        assertEquals("TS", logState(oversea, "overseaPay"));
        assertEquals("BP", logState(oversea, "pay"));
        assertEquals("NC", logState(linked, "linkpay"));
    }

    @Test
    void refundNeedsReadableExtDataWithARefund() {
        BankAgentQueryService service = new BankAgentQueryService(Collections.singletonList(bill("P1")), false);
        PayDetail detail = new PayDetail();
        // A null value, text that is not JSON, and an empty refund value all give false. The first
        // test shows that a refund of "1" gives true.
        for (String extData : new String[]{null, "not json", "{\"refund\":\"\"}"}) {
            detail.setExtData(extData);
            assertFalse(service.detailIsRefund(detail), extData);
        }
    }
}
