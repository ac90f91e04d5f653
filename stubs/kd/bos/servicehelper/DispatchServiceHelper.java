// Stand-in for the platform's service dispatch: calls the method on the replacement of the named
// application's service in stubs/ (class kd.<cloud>.<app>.service.<service without its leading I>).
package kd.bos.servicehelper;

import java.lang.reflect.Method;

public class DispatchServiceHelper {

	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
		try {
			Class<?> service = Class.forName("kd." + cloudId + "." + appId + ".service." + serviceName.substring(1));
			for (Method method : service.getMethods()) {
				if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
					return method.invoke(service.getDeclaredConstructor().newInstance(), params);
				}
			}
			throw new IllegalArgumentException("No method " + methodName + " on " + serviceName);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
