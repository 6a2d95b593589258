/*
 * Applies a Java application message to the master entities. mount reads the id, finds the enabled
 * or disabled ApplicationJava with that id or creates and registers a new one, writes every
 * attribute onto it, and then notifies the listeners. parse turns each value into the type the
 * entity keeps: a State constant, a UTC LocalDateTime, Integer ports, memory sizes and pid, string
 * lists for tags, classpath, input arguments and JVM parameters, and strings otherwise. Operation
 * components become a new operationList through nested factories for Operation, Procedure and
 * Parameter. A one-element Operation array carries Create or Update from findOrCreateEntity back
 * to mount, where it picks the listener callback.
 */
package io.mitenix.cosmos.datahub.datamarts.master.mounters;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.cosmos.datahub.datamarts.master.MasterMounter;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Application;
import io.mitenix.cosmos.datahub.datamarts.master.entities.ApplicationJava;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.ness.master.Datamart;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ApplicationJavaMounter implements MasterMounter {

	/**
	 * Entity store used for lookup, registration and enable or disable by id; its datamart is
	 * passed to each new entity and struct.
	 */
	private final MasterDatamart.Entities entities;
	/**
	 * Notified in list order after each mount, unless useListeners is false.
	 */
	private final List<Datamart.EntityListener> listeners;

	/**
	 * When set to false, entities are still changed but no listener is called.
	 */
	private boolean useListeners = true;

	public ApplicationJavaMounter(MasterDatamart.Entities entities, List<Datamart.EntityListener> listeners) {
		this.entities = entities;
		this.listeners = listeners;
	}

	/**
	 * Returns this, so it can be chained after construction.
	 */
	@Override
	public ApplicationJavaMounter useListeners(boolean useListeners) {
		this.useListeners = useListeners;
		return this;
	}

	/**
	 * Casts to MessageEvent, so any other event type throws before the store changes. The entity
	 * is registered before its attributes are set, and listeners run only after all writes are
	 * done.
	 */
	@Override
	public void mount(Event event) {
		Message message = ((MessageEvent) event).toMessage();
		String id = message.get("id").asString();
		// It stays Update when the id is already held, enabled or disabled, and becomes Create
		// only when a new entity is made.
		MasterMounter.Operation[] operation = new MasterMounter.Operation[] {MasterMounter.Operation.Update};
		MasterEntity entity = findOrCreateEntity(id, operation);
		updateAttributes(message, operation, entity);
		if (operation[0] != MasterMounter.Operation.Skip && useListeners)
			notifyListeners(operation[0], entity);
	}

	/**
	 * Writes attributes in message order and then replaces operationList if Operation components
	 * are present. The operation holder is only read back by mount.
	 */
	private void updateAttributes(Message message, Operation[] operation, MasterEntity owner) {
		// Example: pids with data [4312, 4320] is written as pid 4312. Every other attribute keeps
		// its own name.
		for (String attr : message.attributes()) {
			// ApplicationAssertion carries the process ids as "pids"; the entity holds the first as "pid".
			update(owner, attr.equals("pids") ? "pid" : attr, parse(attr, message));
			// Besides being stored, enabled moves the entity through entities.enable or
			// entities.disable using its id.
			if (attr.equals("enabled")) {
				if (message.get("enabled").asBoolean()) entities.enable(owner.id());
				else entities.disable(owner.id());
			}
		}
		// Grouping by type keeps message order inside each group. Components other than Operation
		// are ignored here.
		Map<String, List<Message>> components = message.components().stream().collect(Collectors.groupingBy(Message::type));
		if (components.containsKey("Operation")) {
			update(owner, "operationList", new OperationStructFactory().create(components.get("Operation")));
		}
	}

	/**
	 * Checks enabled entities and then disabled ones before creating anything, so one id maps to
	 * one ApplicationJava. Example: an unknown id gives a new ApplicationJava, which is added and
	 * sets Create.
	 */
	private MasterEntity findOrCreateEntity(String id, Operation[] operation) {
		MasterEntity entity = entities.get(ApplicationJava.definition, id);
		if (entity == null) entity = entities.getDisabled(ApplicationJava.definition, id);
		if (entity == null) {
			entity = new ApplicationJava(id, entities.datamart());
			entities.add(entity);
			operation[0] = MasterMounter.Operation.Create;
		}
		return entity;
	}

	/**
	 * Listeners are called in turn on the mounting thread before mount returns, so each sees the
	 * entity as this event left it and successive events reach them in order.
	 */
	private void notifyListeners(Operation operation, MasterEntity entity) {
		// One callback per listener, chosen by the operation, with listeners called in list order.
		for (Datamart.EntityListener listener : listeners) {
			switch (operation) {
				case Create:
					listener.onCreate(entity);
					break;
				case Update:
					listener.onUpdate(entity);
					break;
				case Remove:
					listener.onRemove(entity);
					break;
			}
		}
	}

	/**
	 * A null value returns null first, so no helper reads a null value. The key is the message
	 * name, so pids is parsed here before the caller renames it. Unlisted attributes are stored
	 * through asString.
	 */
	private Object parse(String attribute, Message message) {
		if (message.get(attribute).isNull()) return null;
		switch (attribute) {
			case "tags": return parseTags(message);
			case "responsible": return parseResponsible(message);
			case "observer": return parseObserver(message);
			case "container": return parseContainer(message);
			case "model": return parseModel(message);
			case "team": return parseTeam(message);
			case "place": return parsePlace(message);
			case "label": return parseLabel(message);
			case "state": return parseState(message);
			case "commandLine": return parseCommandLine(message);
			case "pids": return parsePid(message);
			case "startingTime": return parseStartingTime(message);
			case "systemService": return parseSystemService(message);
			case "user": return parseUser(message);
			case "name": return parseName(message);
			case "classpathPrefix": return parseClasspathPrefix(message);
			case "mainArtifact": return parseMainArtifact(message);
			case "debugPort": return parseDebugPort(message);
			case "jmxPort": return parseJmxPort(message);
			case "minMemory": return parseMinMemory(message);
			case "maxMemory": return parseMaxMemory(message);
			case "classpath": return parseClasspath(message);
			case "inputArguments": return parseInputArguments(message);
			case "jvmParameter": return parseJvmParameter(message);
			case "jvmVersion": return parseJvmVersion(message);
			default: return message.get(attribute).asString();
		}
	}

	/**
	 * An empty value gives an immutable empty list, never null; otherwise the tags are read as
	 * strings.
	 */
	private List<String> parseTags(Message m) {
		Message.Value value = m.get("tags");
		return value.data().isEmpty() ? Collections.emptyList() : value.asList(String.class);
	}

	/**
	 * The string readers from here to parseLabel match those of the appliance mounter.
	 */
	private String parseResponsible(Message m) {
		return m.get("responsible").asString();
	}

	private String parseObserver(Message m) {
		return m.get("observer").asString();
	}

	private String parseContainer(Message m) {
		return m.get("container").asString();
	}

	private String parseModel(Message m) {
		return m.get("model").asString();
	}

	private String parseTeam(Message m) {
		return m.get("team").as(String.class);
	}

	private String parsePlace(Message m) {
		return m.get("place").asString();
	}

	private String parseLabel(Message m) {
		return m.get("label").as(String.class);
	}

	/**
	 * valueOf needs the exact, case-sensitive constant name. Any other text, or any failure while
	 * reading, is caught and passed on as null instead of stopping the mount.
	 */
	private Application.State parseState(Message m) {
		try {
			return Application.State.valueOf(m.get("state").asString());
		} catch (Exception ignored) { }
		return null;
	}

	private String parseCommandLine(Message m) {
		return m.get("commandLine").as(String.class);
	}

	/**
	 * The first of the "pids", read as Integer, so a pid outside the int range cannot be held here.
	 */
	private Integer parsePid(Message m) {
		final Message.Value value = m.get("pids");
		// Empty data means no process, which clears the pid.
		return value.data().isEmpty() ? null : value.asList(Integer.class).get(0);
	}

	/**
	 * ApplicationAssertion writes the starting time as an Instant, kept as its UTC date-time; a
	 * value that is no instant parses to null and clears startingTime.
	 */
	private LocalDateTime parseStartingTime(Message m) {
		try {
			// Converting at UTC keeps the wall-clock reading of the instant whatever the JVM's
			// default zone, so an instant at noon UTC reads 12:00.
			return LocalDateTime.ofInstant(m.get("startingTime").asInstant(), ZoneOffset.UTC);
		} catch (Exception ignored) { }
		return null;
	}

	/**
	 * The simple readers for systemService through mainArtifact return the value as a single
	 * string.
	 */
	private String parseSystemService(Message m) {
		return m.get("systemService").as(String.class);
	}

	private String parseUser(Message m) {
		return m.get("user").as(String.class);
	}

	private String parseName(Message m) {
		return m.get("name").as(String.class);
	}

	private String parseClasspathPrefix(Message m) {
		return m.get("classpathPrefix").as(String.class);
	}

	private String parseMainArtifact(Message m) {
		return m.get("mainArtifact").as(String.class);
	}

	/**
	 * debugPort, jmxPort, minMemory and maxMemory are the Integer attributes besides pid; each is
	 * read with as(Integer.class).
	 */
	private Integer parseDebugPort(Message m) {
		return m.get("debugPort").as(Integer.class);
	}

	private Integer parseJmxPort(Message m) {
		return m.get("jmxPort").as(Integer.class);
	}

	private Integer parseMinMemory(Message m) {
		return m.get("minMemory").as(Integer.class);
	}

	private Integer parseMaxMemory(Message m) {
		return m.get("maxMemory").as(Integer.class);
	}

	/**
	 * classpath, inputArguments and jvmParameter follow the tags rule: empty data gives an
	 * immutable empty list, otherwise a list of strings in message order.
	 */
	private List<String> parseClasspath(Message m) {
		Message.Value value = m.get("classpath");
		return value.data().isEmpty() ? Collections.emptyList() : value.asList(String.class);
	}

	private List<String> parseInputArguments(Message m) {
		Message.Value value = m.get("inputArguments");
		return value.data().isEmpty() ? Collections.emptyList() : value.asList(String.class);
	}

	private List<String> parseJvmParameter(Message m) {
		Message.Value value = m.get("jvmParameter");
		return value.data().isEmpty() ? Collections.emptyList() : value.asList(String.class);
	}

	private String parseJvmVersion(Message m) {
		return m.get("jvmVersion").as(String.class);
	}

	/**
	 * Inner class, so it uses the outer entities for the datamart and MasterMounter's update
	 * overloads. It always builds new structs, so operationList is replaced as a whole on each
	 * message that has Operation components.
	 */
	private class OperationStructFactory {

		/**
		 * Keeps order and count: each Operation component gives one struct at the same position.
		 */
		private List<Observable.Operation> create(List<Message> components) {
			List<Observable.Operation> structs = new ArrayList<>();
			for (Message component : components)
				structs.add(create(component));
			return structs;
		}

		/**
		 * Attributes first, then Procedure children into procedureList. Other component types are
		 * dropped.
		 */
		private Observable.Operation create(Message component) {
			Observable.Operation owner = new Observable.Operation(entities.datamart());
			for (String attrib : component.attributes())
				update(owner, attrib, parse(attrib, component));
			Map<String, List<Message>> components = component.components().stream().collect(Collectors.groupingBy(Message::type));
			if (components.containsKey("Procedure"))
				update(owner, "procedureList", new ProcedureStructFactory().create(components.get("Procedure")));
			return owner;
		}

		/**
		 * Hides the outer parse, so Operation attributes never reach the application readers such
		 * as parseState or parsePid.
		 */
		private Object parse(String attribute, Message message) {
			if (message.get(attribute).isNull()) return null;
			switch (attribute) {
				case "activity": return parseActivity(message);
				case "name": return parseName(message);
				default: return message.get(attribute).asString();
			}
		}

		private String parseActivity(Message m) {
			return m.get("activity").as(String.class);
		}

		private String parseName(Message m) {
			return m.get("name").as(String.class);
		}

		/**
		 * A new instance is made per Operation with Procedure children. Unqualified parse calls
		 * inside it resolve to its own parse.
		 */
		private class ProcedureStructFactory {

			private List<Observable.Operation.Procedure> create(List<Message> components) {
				List<Observable.Operation.Procedure> structs = new ArrayList<>();
				for (Message component : components)
					structs.add(create(component));
				return structs;
			}

			/**
			 * Procedure attributes are set before the Parameter children are turned into
			 * parameterList.
			 */
			private Observable.Operation.Procedure create(Message component) {
				Observable.Operation.Procedure owner = new Observable.Operation.Procedure(entities.datamart());
				for (String attrib : component.attributes())
					update(owner, attrib, parse(attrib, component));
				Map<String, List<Message>> components = component.components().stream().collect(Collectors.groupingBy(Message::type));
				if (components.containsKey("Parameter"))
					update(owner, "parameterList", new ParameterStructFactory().create(components.get("Parameter")));
				return owner;
			}

			private Object parse(String attribute, Message message) {
				if (message.get(attribute).isNull()) return null;
				switch (attribute) {
					case "name": return parseName(message);
					case "returnType": return parseReturnType(message);
					case "description": return parseDescription(message);
					default: return message.get(attribute).asString();
				}
			}

			private String parseName(Message m) {
				return m.get("name").as(String.class);
			}

			private String parseReturnType(Message m) {
				return m.get("returnType").as(String.class);
			}

			private String parseDescription(Message m) {
				return m.get("description").as(String.class);
			}

			/**
			 * Last level: a Parameter's attributes are read, but its components are not.
			 */
			private class ParameterStructFactory {

				private List<Observable.Operation.Procedure.Parameter> create(List<Message> components) {
					List<Observable.Operation.Procedure.Parameter> structs = new ArrayList<>();
					for (Message component : components)
						structs.add(create(component));
					return structs;
				}

				private Observable.Operation.Procedure.Parameter create(Message component) {
					Observable.Operation.Procedure.Parameter owner = new Observable.Operation.Procedure.Parameter(entities.datamart());
					for (String attrib : component.attributes())
						update(owner, attrib, parse(attrib, component));
					return owner;
				}

				/**
				 * type and name have dedicated readers; any other attribute uses asString, and a
				 * null value gives null.
				 */
				private Object parse(String attribute, Message message) {
					if (message.get(attribute).isNull()) return null;
					switch (attribute) {
						case "type": return parseType(message);
						case "name": return parseName(message);
						default: return message.get(attribute).asString();
					}
				}

				private String parseType(Message m) {
					return m.get("type").as(String.class);
				}

				private String parseName(Message m) {
					return m.get("name").as(String.class);
				}

			}
		}
	}
}
