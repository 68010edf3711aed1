/*
 * Runs the bank-account schedule tasks and checks which rows reach their operation and which
 * option variables that operation gets. setUp saves three am_acctbank_schedule rows: 6001, normal
 * with both download switches on; 6002, closed; and 6003, normal with only downelecstatement on.
 * run turns alternating key/value arguments into the parameter map, calls execute with a null
 * context and returns the last entry of OperationServiceHelper.EXECUTED, which is the operation
 * that run just triggered. Failures are injected through OperationServiceHelper.HANDLERS, keyed by
 * entity and operation, and the sync test also takes a mutex lock first.
 */
package kd.tmc.bei.business.task;

import static kd.tmc.bei.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper.Executed;
import kd.tmc.bei.TestData;
import kd.tmc.fbp.common.helper.MutexServiceHelper;

class BeiAccountTaskTest {
    /**
     * Kept for their pks; the closed 6002 row is never expected among an operation's pks.
     */
    private DynamicObject first;
    private DynamicObject third;

    @BeforeEach
    void setUp() {
        TestData.reset();
        first = save("am_acctbank_schedule", "bankaccountnumber", "6001", "acctstatus", "normal", "downelecstatement", true, "downhistorydetail", true);
        save("am_acctbank_schedule", "bankaccountnumber", "6002", "acctstatus", "closed", "downelecstatement", true, "downhistorydetail", true);
        // downhistorydetail is left unset here, so DownHistoryDetailTask is expected to skip this
        // row.
        third = save("am_acctbank_schedule", "bankaccountnumber", "6003", "acctstatus", "normal", "downelecstatement", true);
    }

    private static Executed run(BeiAccountTask task, Object... pairs) {
        Map<String, Object> params = new HashMap<>();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException
        // when it reads the missing last value.
        for (int i = 0; i < pairs.length; i += 2) {
            params.put((String) pairs[i], pairs[i + 1]);
        }
        task.execute(null, params);
        return OperationServiceHelper.EXECUTED.get(OperationServiceHelper.EXECUTED.size() - 1);
    }

    @Test
    void byAccountRunsTheOperationOnNormalSwitchedOnScheduleRows() {
        // day and download_day are expected to pass through as given, and month, which is not
        // given, to arrive as "1".
        Executed op = run(new DownElecStatementTask(), "day", "5", "download_day", "7");
        assertEquals("downelecstatement", op.key);
        assertEquals(Arrays.asList(first.getPkValue(), third.getPkValue()), op.pks);
        assertEquals("1", op.option.getVariableValue("month", null));
        assertEquals("5", op.option.getVariableValue("day", null));
        assertEquals("7", op.option.getVariableValue("download_day", null));
        // A given month replaces that "1".
        assertEquals("3", run(new DownElecStatementTask(), "month", "3").option.getVariableValue("month", null));
    }

    @Test
    void downHistoryDetailPassesDownloadFromBankAndNoMonth() {
        Executed op = run(new DownHistoryDetailTask());
        assertEquals(Collections.singletonList(first.getPkValue()), op.pks);
        // Without the parameter, downloadFromBank arrives as "false".
        assertEquals("false", op.option.getVariableValue("downloadFromBank", null));
        // month is never set for this task, so the supplied default "none" comes back.
        assertEquals("none", op.option.getVariableValue("month", "none"));
        // A Boolean true parameter arrives as the string "true".
        assertEquals("true", run(new DownHistoryDetailTask(), "downloadFromBank", true).option.getVariableValue("downloadFromBank", null));
    }

    @Test
    void accountNumbersNarrowTheRows() {
        // bankaccountnumber is a comma-separated list; 6002 is dropped because it is closed,
        // leaving only 6003.
        assertEquals(Collections.singletonList(third.getPkValue()), run(new DownElecStatementTask(), "bankaccountnumber", "6002,6003").pks);
    }

    @Test
    void onlyTheNoUnmatchedReceiptFailureIsSwallowed() {
        // This message, which says there is no unmatched electronic receipt yet, is the one
        // failure the task must absorb.
        OperationServiceHelper.HANDLERS.put("am_acctbank_schedule.downelecstatement", (pks, result) -> {
            throw new KDBizException("暂无未匹配电子回单。");
        });
        run(new DownElecStatementTask());
        OperationServiceHelper.HANDLERS.put("am_acctbank_schedule.downelecstatement", (pks, result) -> {
            throw new KDBizException("银行连接失败。");
        });
        // Any other business error, here a failed bank connection, must escape with its message
        // unchanged.
        assertEquals("银行连接失败。", assertThrows(KDBizException.class, () -> run(new DownElecStatementTask())).getMessage());
    }

    @Test
    void byEntitySyncsUnfinishedBillsOfNormalAccountsSkippingLockedOnes() {
        DynamicObject normal = save("bd_accountbanks", "acctstatus", "normal");
        DynamicObject closed = save("bd_accountbanks", "acctstatus", "closed");
        // Only this bill, in state BP on a normal account, is expected to be synced; the TS bill
        // and the OS bill of the closed account are expected to be left out.
        DynamicObject pending = save("bei_bankagentpay", "accountbank", normal, "paystate", "BP");
        DynamicObject locked = save("bei_bankagentpay", "accountbank", normal, "paystate", "NC");
        save("bei_bankagentpay", "accountbank", normal, "paystate", "TS");
        save("bei_bankagentpay", "accountbank", closed, "paystate", "OS");
        // Holds the NC bill's lock under syncstatus_mutex beforehand, so the task has to skip that
        // bill.
        MutexServiceHelper.batchRequest(Collections.singletonList(locked.getPkValue().toString()), "bei_bankagentpay", "syncstatus_mutex");

        Executed op = run(new BankAgentPaySyncTask());
        assertEquals("syncstatus", op.key);
        assertEquals(Collections.singletonList(pending.getPkValue()), op.pks);
        // The task frees the lock it took on the bill it synced but leaves the lock held
        // beforehand.
        assertTrue(TestData.isFree(pending.getPkValue(), "bei_bankagentpay", "syncstatus_mutex"));
        assertEquals(false, TestData.isFree(locked.getPkValue(), "bei_bankagentpay", "syncstatus_mutex"));
    }
}
