// Stand-in for the host platform: a message an operation reports for a pk.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getMessage();
}
