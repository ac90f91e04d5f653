// Stand-in for the platform's log factory, handed on to slf4j.
package kd.bos.logging;

import org.slf4j.LoggerFactory;

public class LogFactory {

	public static Log getLog(String name) {
		return new Log(LoggerFactory.getLogger(name));
	}
}
