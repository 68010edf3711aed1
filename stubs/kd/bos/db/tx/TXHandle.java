// Stand-in for the host platform: a transaction. It logs how it ends; the in-memory store undoes nothing.
package kd.bos.db.tx;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TXHandle implements AutoCloseable {
    private static final Log logger = LogFactory.getLog(TXHandle.class);
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        logger.info("transaction {}", rollback ? "rolled back" : "committed");
    }
}
