// Stand-in for the platform's operation error or validation message.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

	String getMessage();
}
