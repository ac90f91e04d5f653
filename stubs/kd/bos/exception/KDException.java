// Stand-in for the platform's business exception, with its error code's message.
package kd.bos.exception;

public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDException(ErrorCode errorCode) {
		super(errorCode.getMessage());
	}
}
