// Replacement for the treasury common module, which no registry serves: sends notices, one a bill; each notice sent is kept in SENT.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class NoticeMsgHelper {
    public static final List<String> SENT = new ArrayList<>();

    public static void batchAsyncSendNoticeMsg(Collection<DynamicObject> bills, String templateNumber, String msgTag) {
        for (DynamicObject bill : bills) {
            SENT.add(templateNumber + " " + msgTag + " " + bill.getString("billno"));
        }
    }
}
