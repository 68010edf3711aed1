package kd.tmc.bei.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class BankCateHelper {

    /**
     * The id of the bank category of the account's bank.
     */
    public static Long getBankCateId(DynamicObject accountbank) {
        DynamicObject bankCate = accountbank.getDynamicObject("bank").getDynamicObject("bank_cate");
        return (Long) bankCate.getPkValue();
    }
}
