// Stand-in for the alexandria framework's JMXClient: finds the local JVMs through the JDK attach API and talks to their MBeans.
package io.mitenix.alexandria.jmx;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import javax.management.JMX;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class JMXClient {
	private final String url;

	public JMXClient(String url) {
		this.url = url;
	}

	/**
	 * JMX service URLs of the local JVMs by process id, starting their local management agent when needed.
	 * This JVM and the JVMs that refuse the attach are left out.
	 */
	public static Map<String, String> allJMXLocalURLs() {
		Map<String, String> urls = new LinkedHashMap<>();
		String self = String.valueOf(ProcessHandle.current().pid());
		for (VirtualMachineDescriptor descriptor : VirtualMachine.list()) {
			if (descriptor.id().equals(self)) continue;
			try {
				VirtualMachine vm = VirtualMachine.attach(descriptor);
				try {
					urls.put(descriptor.id(), vm.startLocalManagementAgent());
				} finally {
					vm.detach();
				}
			} catch (Exception ignored) {
			}
		}
		return urls;
	}

	public JMXConnection connect() throws IOException {
		return new JMXConnection(JMXConnectorFactory.connect(new JMXServiceURL(url)));
	}

	public static class JMXConnection implements AutoCloseable {
		private final JMXConnector connector;
		private final MBeanServerConnection connection;

		private JMXConnection(JMXConnector connector) throws IOException {
			this.connector = connector;
			this.connection = connector.getMBeanServerConnection();
		}

		/**
		 * The first registered bean whose name contains the fragment; null if none.
		 */
		public ObjectName findObjectName(String fragment) throws IOException {
			return connection.queryNames(null, null).stream().filter(n -> n.toString().contains(fragment)).findFirst().orElse(null);
		}

		/**
		 * The operations of the bean with their descriptions.
		 */
		public Map<MBeanOperationInfo, String> operationInfos(ObjectName objectName) throws Exception {
			Map<MBeanOperationInfo, String> operations = new LinkedHashMap<>();
			for (MBeanOperationInfo info : connection.getMBeanInfo(objectName).getOperations())
				operations.put(info, info.getDescription());
			return operations;
		}

		public Object invokeOperation(ObjectName objectName, MBeanOperationInfo operation, Object[] parameters) throws Exception {
			String[] signature = Arrays.stream(operation.getSignature()).map(MBeanParameterInfo::getType).toArray(String[]::new);
			return connection.invoke(objectName, operation.getName(), parameters, signature);
		}

		public <T> T mBean(Class<T> mbeanInterface, ObjectName objectName) {
			return JMX.isMXBeanInterface(mbeanInterface) ?
					JMX.newMXBeanProxy(connection, objectName, mbeanInterface) :
					JMX.newMBeanProxy(connection, objectName, mbeanInterface);
		}

		@Override
		public void close() throws IOException {
			connector.close();
		}
	}
}
