// Replacement for the treasury common module, which no registry serves: a service the bank-enterprise service drives: it checks, builds
// the request, then hands over the bank's answer, its failure or a rollback, and reads the result.
package kd.tmc.fbp.service.ebservice.service;

import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

public interface IEBService<T> {
    boolean validate();

    void beforeRequest();

    IEBRequestBuilder getRequestBuilder();

    BankLogInfo getBankLogInfo();

    void handleResultBody(String resultBody);

    void rollback(String errMsg, Exception e);

    void handleEBException(String body, String errMsg, Exception e);

    T getEBResult();
}
