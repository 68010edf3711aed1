// Stand-in for the host platform: an error an operation reports for a pk.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {
    /**
     * The level is kept only for toString; nothing else in this stub reads it.
     */
    private ErrorLevel level;
    private Object pkValue;
    private String message;

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return level + " " + pkValue + ": " + message;
    }
}
