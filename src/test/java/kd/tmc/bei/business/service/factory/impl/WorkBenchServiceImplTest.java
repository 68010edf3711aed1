/*
 * Drives the workbench service's execute over three bei_intelrec records and checks what it
 * reports for the bills it posts: which pks become successes or errors, how error texts are worded
 * and merged, and which mutex locks remain afterwards. Each test starts from TestData.reset and
 * three freshly saved records whose pks fill ids. Failures are set up before the call, through
 * OperationServiceHelper.HANDLERS, MutexServiceHelper or TxCheckUtil.LOCKED, and the outcome is
 * read from the shared result field and from OperationServiceHelper.EXECUTED. The operateFrom
 * option decides how the result is reported, so tests compare the two schedule values with an
 * empty one.
 */
package kd.tmc.bei.business.service.factory.impl;

import static kd.tmc.bei.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.bei.TestData;
import kd.tmc.bei.business.service.factory.WorkBenchServiceFactory;
import kd.tmc.fbp.common.helper.MutexServiceHelper;

class WorkBenchServiceImplTest {
    /**
     * Pks handed to execute; a test may overwrite an entry or replace the whole array before
     * calling it.
     */
    private Object[] ids;
    /**
     * JUnit 5 builds a new instance for each test by default, so each test starts with an empty
     * result.
     */
    private final OperationResult result = new OperationResult();

    @BeforeEach
    void setUp() {
        TestData.reset();
        ids = new Object[3];
        for (int i = 0; i < ids.length; i++) {
            // Credit amounts 10, 11 and 12, one per record.
            ids[i] = save("bei_intelrec", "creditamount", new BigDecimal(10 + i)).getPkValue();
        }
    }

    /**
     * Runs the service on ids with target as the bill entity (empty in most tests) and the fixed
     * rule key "rule". It returns the service's flag unchanged: the tests expect true whenever
     * some record produced an error and false otherwise.
     */
    private boolean execute(String operateFrom, String target) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("operateFrom", operateFrom);
        return WorkBenchServiceFactory.getWorkBenchService().execute(ids, "bei_intelrec", result, option, target, "rule");
    }

    /**
     * The save of the target entity reports the same message for every bill but the first.
     */
    private static void failSaveButFirst(String target) {
        // skip(1) leaves the first pk of the save without an error. Every later pk gets the same
        // text, which lets a test check that equal messages are merged.
        OperationServiceHelper.HANDLERS.put(target + ".save", (pks, res) -> pks.stream().skip(1).forEach(pk -> {
            OperateErrorInfo error = new OperateErrorInfo();
            error.setPkValue(pk);
            error.setMessage("Account is frozen");
            res.addErrorInfo(error);
        }));
    }

    private List<Object> errorPks() {
        // Keeps report order so tests can compare the pks position by position with ids.
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getPkValue).collect(Collectors.toList());
    }

    @Test
    void postsRecordsAsSavedRecBills() {
        // A clean run with neither caller nor target returns false, since nothing failed.
        assertFalse(execute("", ""));
        // One cas_recbill save carries all three pks, and those saved pks become the success ids.
        assertEquals(3, OperationServiceHelper.EXECUTED.get(0).pks.size());
        assertEquals("cas_recbill", OperationServiceHelper.EXECUTED.get(0).entity);
        assertEquals(OperationServiceHelper.EXECUTED.get(0).pks, result.getSuccessPkIds());
        // The workbench lock on each record is expected to be released once the run ends.
        assertTrue(TestData.isFree(ids[0], "bei_intelrec", "batchWork_bench"));
    }

    @Test
    void scheduleCallerGetsRecordIdsAndErrorsUnderRecordIds() {
        failSaveButFirst("cas_recbill");
        // With a schedule caller, successes and errors are keyed by the bei_intelrec pks rather
        // than by the saved bills.
        assertTrue(execute("recruleenterschedule", ""));
        assertEquals(Collections.singletonList(ids[0]), result.getSuccessPkIds());
        assertEquals(Arrays.asList(ids[1], ids[2]), errorPks());
        // The reported text keeps the handler's message after a ':' prefix.
        assertTrue(result.getAllErrorInfo().get(0).getMessage().endsWith(":Account is frozen"));
    }

    @Test
    void equalSaveErrorsAreReportedOnce() {
        failSaveButFirst("cas_recbill");
        // Without a schedule caller, the two identical save errors collapse into one, while the
        // first bill stays a success.
        assertTrue(execute("", ""));
        assertEquals(1, result.getAllErrorInfo().size());
        assertEquals(1, result.getSuccessPkIds().size());
    }

    @Test
    void targetGivenByScheduleCallerFailsAsOneErrorWithoutPk() {
        failSaveButFirst("cas_claimbill");
        // A schedule caller naming cas_claimbill makes the save run on that entity.
        assertTrue(execute("payruleenterschedule", "cas_claimbill"));
        assertEquals("cas_claimbill", OperationServiceHelper.EXECUTED.get(0).entity);
        // Its failure becomes a single error with a null pk, and no success ids are left, even
        // though the first bill was not rejected.
        assertEquals(Collections.singletonList(null), errorPks());
        assertTrue(result.getSuccessPkIds().isEmpty());
    }

    @Test
    void recordLockedByAnotherCallerIsReportedAndTheOthersPosted() {
        // The lock uses the pk's string form and the same entity and mutex name the service is
        // expected to request.
        List<String> held = Collections.singletonList(ids[1].toString());
        MutexServiceHelper.batchRequest(held, "bei_intelrec", "batchWork_bench");
        assertTrue(execute("recruleenterschedule", ""));
        assertEquals(Arrays.asList(ids[0], ids[2]), result.getSuccessPkIds());
        // The locked record's error carries the string pk, while the other tests see errors under
        // the pk object itself.
        assertEquals(Collections.singletonList(ids[1].toString()), errorPks());
        assertTrue(TestData.isFree(ids[0], "bei_intelrec", "batchWork_bench"));
        // The service must not free a lock that it did not take.
        assertFalse(TestData.isFree(ids[1], "bei_intelrec", "batchWork_bench"));
        MutexServiceHelper.batchRelease(held, "bei_intelrec", "batchWork_bench");
    }

    @Test
    void missingRecordGetsAnErrorAndNoBill() {
        // A pk that no saved record has.
        ids[2] = -1L;
        assertTrue(execute("recruleenterschedule", ""));
        assertEquals(Arrays.asList(ids[0], ids[1]), result.getSuccessPkIds());
        assertEquals(Collections.singletonList(-1L), errorPks());
    }

    @Test
    void batchHeldByTransactionsThrowsAndEmptySelectionDoesNothing() {
        // TxCheckUtil.LOCKED holds string ids, hence String.valueOf; every id in the batch is then
        // held by a transaction.
        Arrays.stream(ids).map(String::valueOf).forEach(TxCheckUtil.LOCKED::add);
        assertThrows(KDBizException.class, () -> execute("", ""));
        // An empty selection returns false without running any operation or setting a message,
        // even though LOCKED still lists the earlier ids.
        ids = new Object[0];
        assertFalse(execute("", ""));
        assertTrue(OperationServiceHelper.EXECUTED.isEmpty());
        assertNull(result.getMessage());
    }
}
