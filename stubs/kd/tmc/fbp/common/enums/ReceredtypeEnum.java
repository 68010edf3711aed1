// Replacement for the treasury common module, which no registry serves: the posting states of an intelligent receipt or payment record.
package kd.tmc.fbp.common.enums;

public enum ReceredtypeEnum {
    Pending("0");

    private final String value;

    ReceredtypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
