/*
 * Runs the pay and receipt rule tasks with null arguments over six saved records and checks that
 * exactly one bill, made from the one record meant to pass, lands in the target entity of
 * BusinessDataServiceHelper.STORE, with that record's pk as sourcebillid and its amount.
 */
package kd.tmc.bei.business.task.recpayintel;

import static kd.tmc.bei.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.TestData;

class IntelRuleTaskTest {

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    /**
     * One record that every filter of the task passes, and one that misses each filter; returns the first.
     */
    private static DynamicObject records(String entity, String amountField) {
        // A biztime four months back, the value that the first miss puts in place of the current
        // date.
        Calendar old = Calendar.getInstance();
        old.add(Calendar.MONTH, -4);
        // Each entry changes one field of a passing record after it is saved. The last entry is
        // empty and changes nothing, so the last record built is the one that should pass, and it
        // is what the method returns.
        Object[][] misses = {{"biztime", old.getTime()}, {amountField, BigDecimal.ZERO}, {"claimnoticebillno", "CN1"},
                {"kdretflag", "1"}, {"receredtype", "1"}, {}};
        DynamicObject record = null;
        for (Object[] miss : misses) {
            // Base values that every record starts from before its miss is applied.
            record = save(entity, "biztime", new Date(), "receredtype", "0", "claimnoticebillno", " ", amountField, new BigDecimal("88.50"));
            for (int i = 0; i < miss.length; i += 2) {
                record.set((String) miss[i], miss[i + 1]);
            }
        }
        return record;
    }

    private static void assertOnlyBillFor(String target, DynamicObject record, String amountField) {
        // If the task saved no bill, get returns null and this line throws NullPointerException
        // before the size check is reached.
        Collection<DynamicObject> bills = BusinessDataServiceHelper.STORE.get(target).values();
        assertEquals(1, bills.size());
        DynamicObject bill = bills.iterator().next();
        assertEquals(record.getPkValue(), bill.get("sourcebillid"));
        assertEquals(record.get(amountField), bill.get("amount"));
    }

    @Test
    void payRuleTaskPostsMatchingPaymentsAsPayBills() {
        DynamicObject match = records("bei_intelpay", "debitamount");
        new IntelPayRuleTask().execute(null, null);
        assertOnlyBillFor("cas_paybill", match, "debitamount");
    }

    @Test
    void recRuleTaskPostsMatchingReceiptsAsRecBills() {
        DynamicObject match = records("bei_intelrec", "creditamount");
        new IntelRecRuleTask().execute(null, null);
        assertOnlyBillFor("cas_recbill", match, "creditamount");
    }
}
