// Stand-in for the datahub's metamodel service: answers the BigBang's metamodel request with the definitions of the datahub's universe assertion classes, read by reflection.
package io.mitenix.standin.datahub;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.message.Message;

import com.google.gson.Gson;
import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.Session;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.JarURLConnection;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarFile;

/**
 * Requests on the queue service.ness.metamodel get a reply (success=true) whose text is the JSON list of the
 * definitions {name, attributes: [{name, type}], components: [definitions]} of every *Assertion class of
 * io.mitenix.cosmos.datahub.messages.universe: attributes are the public getters of the class and of its
 * superclasses below MessageEvent; getters returning a message wrapper (a class with a Message constructor and
 * toMessage()), or a list of them, are components, e.g. ModelAssertion → Profile → Variable.
 */
public class Metamodel {
	public static final String Queue = "service.ness.metamodel";
	private static final String UniversePackage = "io.mitenix.cosmos.datahub.messages.universe";

	record Definition(String name, List<Attribute> attributes, List<Definition> components) {
	}

	record Attribute(String name, String type) {
	}

	public static void listen(Connection connection) throws JMSException {
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		session.createConsumer(session.createQueue(Queue)).setMessageListener(m -> {
			try {
				Datahub.reply(session, m, session.createTextMessage(new Gson().toJson(definitions())), true);
			} catch (Exception e) {
				Logger.error("Metamodel request failed: " + e.getMessage(), e);
			}
		});
	}

	static List<Definition> definitions() throws Exception {
		List<Definition> definitions = new ArrayList<>();
		for (String name : assertionClassNames()) definitions.add(definition(Class.forName(UniversePackage + "." + name)));
		return definitions;
	}

	private static TreeSet<String> assertionClassNames() throws Exception {
		TreeSet<String> names = new TreeSet<>();
		String path = UniversePackage.replace('.', '/');
		for (URL url : Collections.list(Metamodel.class.getClassLoader().getResources(path))) {
			if (url.getProtocol().equals("jar")) {
				JarURLConnection connection = (JarURLConnection) url.openConnection();
				connection.setUseCaches(false);
				try (JarFile jar = connection.getJarFile()) {
					jar.stream().map(e -> e.getName()).filter(n -> n.startsWith(path + "/") && n.indexOf('/', path.length() + 1) < 0)
							.forEach(n -> addIfAssertion(names, n.substring(path.length() + 1)));
				}
			} else {
				String[] files = new File(url.toURI()).list();
				if (files != null) for (String file : files) addIfAssertion(names, file);
			}
		}
		return names;
	}

	private static void addIfAssertion(TreeSet<String> names, String fileName) {
		if (fileName.endsWith("Assertion.class")) names.add(fileName.substring(0, fileName.length() - ".class".length()));
	}

	private static Definition definition(Class<?> type) {
		Map<String, Attribute> attributes = new TreeMap<>();
		Map<String, Definition> components = new TreeMap<>();
		for (Class<?> c = type; c != null && c != MessageEvent.class && c != Object.class; c = c.getSuperclass())
			for (Method method : c.getDeclaredMethods()) {
				if (!Modifier.isPublic(method.getModifiers()) || Modifier.isStatic(method.getModifiers()) || method.isSynthetic()) continue;
				if (method.getParameterCount() > 0 || method.getReturnType() == void.class) continue;
				if (method.getName().equals("toMessage") || method.getName().equals("toString") || method.getName().equals("hashCode")) continue;
				Class<?> component = componentOf(method);
				if (component != null) components.putIfAbsent(component.getSimpleName(), definition(component));
				else attributes.putIfAbsent(method.getName(), new Attribute(method.getName(), typeName(method.getReturnType())));
			}
		return new Definition(type.getSimpleName(), new ArrayList<>(attributes.values()), new ArrayList<>(components.values()));
	}

	private static Class<?> componentOf(Method method) {
		Type type = method.getGenericReturnType();
		if (type instanceof ParameterizedType p && p.getRawType() == List.class && p.getActualTypeArguments()[0] instanceof Class<?> element)
			return isComponent(element) ? element : null;
		return isComponent(method.getReturnType()) ? method.getReturnType() : null;
	}

	private static boolean isComponent(Class<?> type) {
		if (MessageEvent.class.isAssignableFrom(type)) return false;
		try {
			type.getConstructor(Message.class);
			return type.getMethod("toMessage").getReturnType() == Message.class;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	private static String typeName(Class<?> type) {
		if (type == boolean.class || type == Boolean.class) return "Boolean";
		if (type == int.class || type == Integer.class) return "Integer";
		if (type == long.class || type == Long.class) return "Long";
		if (type == double.class || type == Double.class) return "Double";
		if (type == Instant.class) return "Instant";
		if (type.isEnum()) return "Enum";
		if (List.class.isAssignableFrom(type)) return "List";
		return type.getSimpleName();
	}
}
