// Stand-in for the alexandria framework's JMXServer: registers standard MBeans on the platform MBean server, described by @Description/@Parameters.
package io.mitenix.alexandria.jmx;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

public class JMXServer {
	private final Map<String, Object> mbeans;

	/**
	 * @param mbeans beans by name; each implements the interface named after its class plus "MBean".
	 */
	public JMXServer(Map<String, Object> mbeans) {
		this.mbeans = mbeans;
	}

	/**
	 * Registers each bean as "<package of its class>:type=<name>", replacing a bean registered before under that name.
	 */
	public JMXServer init() {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		mbeans.forEach((name, bean) -> {
			try {
				ObjectName objectName = new ObjectName(bean.getClass().getPackageName() + ":type=" + name);
				if (server.isRegistered(objectName)) server.unregisterMBean(objectName);
				server.registerMBean(describedBean(bean), objectName);
			} catch (Exception e) {
				throw new IllegalStateException("Cannot register MBean " + name, e);
			}
		});
		return this;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static StandardMBean describedBean(Object bean) throws Exception {
		Class mbeanInterface = Arrays.stream(bean.getClass().getInterfaces())
				.filter(i -> i.getSimpleName().equals(bean.getClass().getSimpleName() + "MBean")).findFirst()
				.orElseThrow(() -> new IllegalArgumentException(bean.getClass().getName() + " has no MBean interface"));
		return new StandardMBean(bean, mbeanInterface) {
			@Override
			protected String getDescription(MBeanOperationInfo op) {
				Method method = method(mbeanInterface, op);
				return method != null && method.isAnnotationPresent(Description.class) ? method.getAnnotation(Description.class).value() : super.getDescription(op);
			}

			@Override
			protected String getParameterName(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
				Method method = method(mbeanInterface, op);
				if (method == null || !method.isAnnotationPresent(Parameters.class)) return super.getParameterName(op, param, sequence);
				String[] names = method.getAnnotation(Parameters.class).value();
				return sequence < names.length ? names[sequence] : super.getParameterName(op, param, sequence);
			}
		};
	}

	private static Method method(Class<?> mbeanInterface, MBeanOperationInfo op) {
		return Arrays.stream(mbeanInterface.getMethods())
				.filter(m -> m.getName().equals(op.getName()))
				.filter(m -> Arrays.equals(Arrays.stream(m.getParameterTypes()).map(Class::getName).toArray(), Arrays.stream(op.getSignature()).map(MBeanParameterInfo::getType).toArray()))
				.findFirst().orElse(null);
	}
}
