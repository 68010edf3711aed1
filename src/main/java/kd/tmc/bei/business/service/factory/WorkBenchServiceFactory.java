/*
 * Returns WorkBenchServiceImpl.getInstance() typed as IWorkBenchService, so callers depend only on
 * the interface.
 */
package kd.tmc.bei.business.service.factory;

import kd.tmc.bei.business.service.factory.impl.WorkBenchServiceImpl;

public class WorkBenchServiceFactory {

    public static IWorkBenchService getWorkBenchService() {
        return WorkBenchServiceImpl.getInstance();
    }
}
