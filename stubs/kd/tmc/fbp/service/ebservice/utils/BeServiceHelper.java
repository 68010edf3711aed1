// Replacement for the treasury common module, which no registry serves: the bill status for a status the bank-enterprise service
// reports; a status it does not know is not confirmed (NC).
package kd.tmc.fbp.service.ebservice.utils;

import kd.tmc.fbp.common.enums.BeBillStatusEnum;

public class BeServiceHelper {
    public static BeBillStatusEnum transferState(String ebStatus) {
        for (BeBillStatusEnum status : BeBillStatusEnum.values()) {
            if (status.getValue().equals(ebStatus)) {
                return status;
            }
        }
        return BeBillStatusEnum.NC;
    }
}
