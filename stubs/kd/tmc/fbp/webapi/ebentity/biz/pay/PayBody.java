// Replacement for the treasury common module, which no registry serves: the body of the bank-enterprise service's answer to a payment query.
package kd.tmc.fbp.webapi.ebentity.biz.pay;

import java.util.List;

public class PayBody {
    private List<PayDetail> details;

    public List<PayDetail> getDetails() {
        return details;
    }

    public void setDetails(List<PayDetail> details) {
        this.details = details;
    }
}
