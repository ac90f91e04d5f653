// Stand-in for the platform's time service: now.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

	public static Date getCurrentSystemTime() {
		return new Date();
	}
}
