/*
 * Turns each application message event into an entry of the master datamart. mount reads the id
 * and looks for the entity among enabled entries, then disabled ones, and otherwise creates and
 * registers a new one. It then writes every message attribute through parse and update and
 * rebuilds the nested operation, procedure and parameter structures from the message's components.
 * An "enabled" attribute also moves the entity between the enabled and disabled sets. Listeners,
 * when on, are then told Create for a new entity and Update for an existing one.
 */
package io.mitenix.cosmos.datahub.datamarts.master.mounters;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.cosmos.datahub.datamarts.master.MasterMounter;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Application;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.ness.master.Datamart;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ApplicationMounter implements MasterMounter {
	/**
	 * Shared store that both finds and registers entities; its datamart is handed to every new
	 * entity and nested struct.
	 */
	private final MasterDatamart.Entities entities;
	private final List<Datamart.EntityListener> listeners;
	/**
	 * When false, mount still changes the entity but calls no listeners.
	 */
	private boolean useListeners = true;


	public ApplicationMounter(MasterDatamart.Entities entities, List<Datamart.EntityListener> listeners) {
		this.entities = entities;
		this.listeners = listeners;
	}

	/**
	 * Returns this mounter so the setting can be chained onto construction, e.g. new
	 * ApplicationMounter(entities, listeners).useListeners(false).
	 */
	@Override
	public ApplicationMounter useListeners(boolean useListeners) {
		this.useListeners = useListeners;
		return this;
	}

	@Override
	public void mount(Event event) {
		// The cast assumes every event passed in is a MessageEvent; any other event type fails
		// here with a ClassCastException.
		Message message = ((MessageEvent) event).toMessage();
		String id = message.get("id").asString();
		// A one-element array lets findOrCreateEntity change the operation that mount later
		// reports; it stays Update unless the entity has to be created.
		Operation[] operation = {Operation.Update};
		// The entity must exist before attributes are written, since updateAttributes writes onto
		// it and enable or disable address it by id.
		MasterEntity entity = findOrCreateEntity(id, operation);
		updateAttributes(message, operation, entity);
		// Example: the first message for id "a1" finds no entity, so listeners get onCreate; a
		// later message for "a1" finds it and they get onUpdate.
		if (operation[0] != Operation.Skip && useListeners) notifyListeners(operation[0], entity);
	}

	private void updateAttributes(Message message, Operation[] operation, MasterEntity owner) {
		// Attributes are handled in the order the message lists them, and each goes through parse,
		// so a null value reaches update as null rather than failing a typed conversion.
		for (String attr : message.attributes()) {
			// ApplicationAssertion carries the process ids as "pids"; the entity holds the first as "pid".
			update(owner, attr.equals("pids") ? "pid" : attr, parse(attr, message));
			// The value is first written as an ordinary attribute, then the entity's id is moved
			// to the enabled or disabled set to match it.
			if (attr.equals("enabled")) {
				if (message.get("enabled").asBoolean())
					entities.enable(owner.id());
				else
					entities.disable(owner.id());
			}
		}
		// Components are grouped by type and only those of type "Operation" are read; two
		// Operation components and one of another type give a two-element operationList, and the
		// other is ignored. Without any Operation component, update is never called for
		// operationList.
		Map<String, List<Message>> components = message.components().stream().collect(Collectors.groupingBy(Message::type));
		if (components.containsKey("Operation"))
			update(owner, "operationList", new OperationStructFactory().create(components.get("Operation")));
	}

	private MasterEntity findOrCreateEntity(String id, Operation[] operation) {
		// Enabled entities are checked before disabled ones, so a disabled application is updated
		// in place rather than duplicated under the same id.
		MasterEntity entity = entities.get(Application.definition, id);
		if (entity == null) entity = entities.getDisabled(Application.definition, id);
		if (entity == null) {
			// The new entity is added to the store before its attributes are set, so at that point
			// it holds only its id.
			entity = new Application(id, entities.datamart());
			entities.add(entity);
			operation[0] = Operation.Create;
		}
		return entity;
	}

	/**
	 * Listeners are called in turn on the mounting thread before mount returns, so each sees the
	 * entity as this event left it and successive events reach them in order.
	 */
	private void notifyListeners(Operation operation, MasterEntity entity) {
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
				default:
					break;
			}
		}
	}

	/**
	 * A null value short-circuits to null before any typed conversion. Attributes without a case
	 * of their own, such as "enabled" and "id", are stored in their string form.
	 */
	private Object parse(String attribute, Message message) {
		if(message.get(attribute).isNull()) return null;
		switch (attribute) {
			case "tags": return parseTags(message);
			case "responsible": return parseResponsible(message);
			case "observer": return parseObserver(message);
			case "container": return parseContainer(message);
			case "model": return parseModel(message);
			case "team": return parseTeam(message);
			case "place": return parsePlace(message);
			case "label": return parseLabel(message);
			case "name": return parseName(message);
			case "user": return parseUser(message);
			case "systemService": return parseSystemService(message);
			case "startingTime": return parseStartingTime(message);
			case "pids": return parsePid(message);
			case "commandLine": return parseCommandLine(message);
			case "state": return parseState(message);
			default: return message.get(attribute).asString();
		}
	}

	private List<String> parseTags(Message m) {
		Message.Value value = m.get("tags");
		// Empty data yields an empty list instead of calling asList on it.
		return value.data().isEmpty() ? Collections.emptyList() : value.asList(String.class);
	}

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

	private String parseName(Message m) {
		return m.get("name").as(String.class);
	}

	private String parseUser(Message m) {
		return m.get("user").as(String.class);
	}

	private String parseSystemService(Message m) {
		return m.get("systemService").as(String.class);
	}

	/**
	 * ApplicationAssertion writes the starting time as an Instant; it is kept as its UTC date-time.
	 */
	private LocalDateTime parseStartingTime(Message m) {
		// A value that is no instant is stored as null instead of failing the mount.
		try {
			return LocalDateTime.ofInstant(m.get("startingTime").asInstant(), ZoneOffset.UTC);
		} catch (Exception ignored) {
			return null;
		}
	}

	private Integer parsePid(Message m) {
		final Message.Value value = m.get("pids");
		// Empty data means no process, which clears the pid.
		return value.data().isEmpty() ? null : value.asList(Integer.class).get(0);
	}

	private String parseCommandLine(Message m) {
		return m.get("commandLine").as(String.class);
	}

	private Application.State parseState(Message m) {
		try {
			// A state name that matches no Application.State constant makes valueOf throw; the
			// exception is caught and null is stored.
			return Application.State.valueOf(m.get("state").asString());
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Inner, not static, so it and the factories nested in it can reach entities.datamart() and
	 * the mounter's update. Each call builds new structs from the given components; existing ones
	 * on the entity are not reused.
	 */
	private class OperationStructFactory {

		private List<Observable.Operation> create(List<Message> components) {
			List<Observable.Operation> structs = new ArrayList<>();
			for (Message component : components)
				structs.add(create(component));
			return structs;
		}

		private Observable.Operation create(Message component) {
			// Each operation struct is bound to the datamart of the shared store.
			Observable.Operation owner = new Observable.Operation(entities.datamart());
			for (String attrib : component.attributes())
				update(owner, attrib, parse(attrib, component));
			Map<String, List<Message>> components = component.components().stream().collect(Collectors.groupingBy(Message::type));
			// Nested components of type "Procedure" become the operation's procedureList; other
			// types are dropped, and when there are none, procedureList is never set.
			if (components.containsKey("Procedure"))
				update(owner, "procedureList", new ProcedureStructFactory().create(components.get("Procedure")));
			return owner;
		}

		/**
		 * This parse shadows the mounter's, so attributes of an operation component follow only
		 * these cases: "name" and "activity" are read as String, and everything else by its string
		 * form.
		 */
		private Object parse(String attribute, Message message) {
			if(message.get(attribute).isNull()) return null;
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

		private class ProcedureStructFactory {

			private List<Observable.Operation.Procedure> create(List<Message> components) {
				List<Observable.Operation.Procedure> structs = new ArrayList<>();
				for (Message component : components)
					structs.add(create(component));
				return structs;
			}

			private Observable.Operation.Procedure create(Message component) {
				Observable.Operation.Procedure owner = new Observable.Operation.Procedure(entities.datamart());
				for (String attrib : component.attributes())
					update(owner, attrib, parse(attrib, component));
				// Components of type "Parameter" fill parameterList in the same way, one level
				// down.
				Map<String, List<Message>> components = component.components().stream().collect(Collectors.groupingBy(Message::type));
				if (components.containsKey("Parameter"))
					update(owner, "parameterList", new ParameterStructFactory().create(components.get("Parameter")));
				return owner;
			}

			private Object parse(String attribute, Message message) {
				if(message.get(attribute).isNull()) return null;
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

			private class ParameterStructFactory {

				private List<Observable.Operation.Procedure.Parameter> create(List<Message> components) {
					List<Observable.Operation.Procedure.Parameter> structs = new ArrayList<>();
					for (Message component : components)
						structs.add(create(component));
					return structs;
				}

				/**
				 * Bottom of the nesting: only attributes are copied, and no components are read.
				 */
				private Observable.Operation.Procedure.Parameter create(Message component) {
					Observable.Operation.Procedure.Parameter owner = new Observable.Operation.Procedure.Parameter(entities.datamart());
					for (String attrib : component.attributes())
						update(owner, attrib, parse(attrib, component));
					return owner;
				}

				private Object parse(String attribute, Message message) {
					if(message.get(attribute).isNull()) return null;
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
