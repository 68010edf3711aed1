/*
 * Pairs each bank message template number with its message tag. The query test expects the refund
 * pair to head the notice sent for a refunded bill.
 */
package kd.tmc.bei.common.enums;

/**
 * 银企消息模板
 */
public enum BeiMsgTemplateEnum {
    BANK_AGENT_PAYBILL_REFUND("bei_bankagentpay_refund", "bankagentpay_refund");

    private final String templateNumber;
    private final String msgTag;

    BeiMsgTemplateEnum(String templateNumber, String msgTag) {
        this.templateNumber = templateNumber;
        this.msgTag = msgTag;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public String getMsgTag() {
        return msgTag;
    }
}
