// Replacement for the treasury common module, which no registry serves: the payment states of a bank bill and of its entries.
package kd.tmc.fbp.common.enums;

public enum BeBillStatusEnum {
    TS, TF, PS, NC, BP, OS;

    public String getValue() {
        return name();
    }
}
