/*
 * Applies one message event to a Person entity of the master datamart. mount takes the id from the
 * message, and findOrCreateEntity returns the enabled or disabled Person with that id, or else
 * creates and registers one. updateAttributes then writes every message attribute through the
 * person-specific parse into update, switches enablement for "enabled", and rebuilds operation,
 * procedure and parameter struct lists from typed child components. Unless listeners are turned
 * off, each listener is then told onCreate or onUpdate, depending on whether the lookup made a new
 * entity, which it reports through the shared one-element operation array.
 */
package io.mitenix.cosmos.datahub.datamarts.master.mounters;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.cosmos.datahub.datamarts.master.MasterMounter;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.ness.master.Datamart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PersonMounter implements MasterMounter {
	private final MasterDatamart.Entities entities;
	private final List<Datamart.EntityListener> listeners;
	/**
	 * Starts true, so a fresh mounter notifies listeners until useListeners(false) is called.
	 */
	private boolean useListeners = true;

	public PersonMounter(MasterDatamart.Entities entities, List<Datamart.EntityListener> listeners) {
		this.entities = entities;
		this.listeners = listeners;
	}

	@Override
	public PersonMounter useListeners(boolean useListeners) {
		this.useListeners = useListeners;
		return this;
	}

	@Override
	public void mount(Event event) {
		// The event must be a MessageEvent, or the cast throws ClassCastException before any
		// entity is touched.
		final Message message = ((MessageEvent) event).toMessage();
		final String id = message.get("id").asString();
		// Mutable holder defaulting to Update; findOrCreateEntity sets it to Create only when no
		// Person with this id exists yet.
		final Operation[] operation = new Operation[]{Operation.Update};
		final MasterEntity entity = findOrCreateEntity(id, operation);
		// Runs after findOrCreateEntity, so a new Person is already registered in entities when
		// its attributes are written.
		updateAttributes(message, operation, entity);
		// Turning listeners off suppresses only notifications; the entity changes above still
		// happen.
		if (operation[0] == Operation.Skip || !useListeners) return;
		notifyListeners(operation[0], entity);
	}

	private void updateAttributes(Message message, Operation[] operation, MasterEntity owner) {
		// Attributes are written in the order the message lists them; those it omits keep their
		// current values.
		for (String attr : message.attributes()) {
			update(owner, attr, parse(attr, message));
			// The "enabled" value is both stored and applied: true calls entities.enable, false
			// calls entities.disable, each with the entity id.
			if (attr.equals("enabled")) {
				if (message.get("enabled").asBoolean()) entities.enable(owner.id());
				else entities.disable(owner.id());
			}
		}
		// Child components are grouped by their type. Only "Operation" children are mounted, and
		// with none, update is not called for operationList.
		final Map<String, List<Message>> components = message.components().stream().collect(Collectors.groupingBy(Message::type));
		if (components.containsKey("Operation"))
			update(owner, "operationList", new OperationStructFactory().create(components.get("Operation")));
	}

	private MasterEntity findOrCreateEntity(String id, Operation[] operation) {
		// Looks in enabled entities first and falls back to disabled ones, so an event for a
		// disabled person updates it rather than adding a duplicate id.
		MasterEntity entity = entities.get(io.mitenix.cosmos.datahub.datamarts.master.entities.Person.definition, id);
		if (entity == null)
			entity = entities.getDisabled(io.mitenix.cosmos.datahub.datamarts.master.entities.Person.definition, id);
		if (entity == null) {
			// Created on the datamart from entities and registered at once; operation then becomes
			// Create, so listeners get onCreate.
			entity = new io.mitenix.cosmos.datahub.datamarts.master.entities.Person(id, entities.datamart());
			entities.add(entity);
			operation[0] = Operation.Create;
		}
		return entity;
	}

	private void notifyListeners(Operation operation, MasterEntity entity) {
		// Listeners are called in turn on the mounting thread before mount returns, so each
		// sees the entity as this event left it and successive events reach them in order.
		for (Datamart.EntityListener listener : listeners)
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
				// Values other than Create, Update and Remove notify no listener.
				default:
					break;
			}
	}

	private Object parse(String attribute, Message message) {
		// A null attribute value is passed on as null without conversion.
		if (message.get(attribute).isNull()) return null;
		// Person adds area, role, supervisor, email and phone to the attribute table; any unlisted
		// name is read with asString.
		switch (attribute) {
			case "tags":
				return parseTags(message);
			case "responsible":
				return parseResponsible(message);
			case "observer":
				return parseObserver(message);
			case "container":
				return parseContainer(message);
			case "model":
				return parseModel(message);
			case "team":
				return parseTeam(message);
			case "place":
				return parsePlace(message);
			case "label":
				return parseLabel(message);
			case "area":
				return parseArea(message);
			case "role":
				return parseRole(message);
			case "supervisor":
				return parseSupervisor(message);
			case "email":
				return parseEmail(message);
			case "phone":
				return parsePhone(message);
			default:
				return message.get(attribute).asString();
		}
	}

	private List<String> parseTags(Message m) {
		Message.Value value = m.get("tags");
		// An empty tags value maps to an empty list and skips asList; a non-empty one is read as a
		// list of strings.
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

	private String parseArea(Message m) {
		return m.get("area").asString();
	}

	private String parseRole(Message m) {
		return m.get("role").as(String.class);
	}

	private String parseSupervisor(Message m) {
		return m.get("supervisor").asString();
	}

	private String parseEmail(Message m) {
		return m.get("email").as(String.class);
	}

	private String parsePhone(Message m) {
		return m.get("phone").as(String.class);
	}

	/**
	 * Inner class, so it shares the outer entities and update. Each Operation component becomes
	 * one struct in order. For example, three Operation children produce an operationList of three
	 * structs, each filled from its own attributes.
	 */
	private class OperationStructFactory {
		private List<Observable.Operation> create(List<Message> components) {
			final List<Observable.Operation> structs = new ArrayList<>();
			for (Message component : components) structs.add(create(component));
			return structs;
		}

		private Observable.Operation create(Message component) {
			Observable.Operation owner = new Observable.Operation(entities.datamart());
			for (String attrib : component.attributes()) update(owner, attrib, parse(attrib, component));
			// After the operation's own attributes, its "Procedure" children become procedureList;
			// other child types are ignored.
			final Map<String, List<Message>> components = component.components().stream().collect(Collectors.groupingBy(Message::type));
			if (components.containsKey("Procedure"))
				update(owner, "procedureList", new ProcedureStructFactory().create(components.get("Procedure")));
			return owner;
		}

		/**
		 * This parse shadows the outer one for calls made inside this class, so operation
		 * attributes use only the activity and name converters.
		 */
		private Object parse(String attribute, Message message) {
			if (message.get(attribute).isNull()) return null;
			switch (attribute) {
				case "activity":
					return parseActivity(message);
				case "name":
					return parseName(message);
				default:
					return message.get(attribute).asString();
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
				final List<Observable.Operation.Procedure> structs = new ArrayList<>();
				for (Message component : components) structs.add(create(component));
				return structs;
			}

			/**
			 * Procedures are built like operations, one level down: attributes, then "Parameter"
			 * children into parameterList.
			 */
			private Observable.Operation.Procedure create(Message component) {
				Observable.Operation.Procedure owner = new Observable.Operation.Procedure(entities.datamart());
				for (String attrib : component.attributes()) update(owner, attrib, parse(attrib, component));
				final Map<String, List<Message>> components = component.components().stream().collect(Collectors.groupingBy(Message::type));
				if (components.containsKey("Parameter"))
					update(owner, "parameterList", new ParameterStructFactory().create(components.get("Parameter")));
				return owner;
			}

			/**
			 * Procedure attributes get their own table of name, returnType and description; others
			 * fall back to asString.
			 */
			private Object parse(String attribute, Message message) {
				if (message.get(attribute).isNull()) return null;
				switch (attribute) {
					case "name":
						return parseName(message);
					case "returnType":
						return parseReturnType(message);
					case "description":
						return parseDescription(message);
					default:
						return message.get(attribute).asString();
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
					final List<Observable.Operation.Procedure.Parameter> structs = new ArrayList<>();
					for (Message component : components) structs.add(create(component));
					return structs;
				}

				/**
				 * Parameters end the nesting: only their attributes are read, and their child
				 * components are not.
				 */
				private Observable.Operation.Procedure.Parameter create(Message component) {
					Observable.Operation.Procedure.Parameter owner = new Observable.Operation.Procedure.Parameter(entities.datamart());
					for (String attrib : component.attributes()) update(owner, attrib, parse(attrib, component));
					return owner;
				}

				/**
				 * Parameter attributes use the type and name converters here; any other attribute
				 * is read with asString.
				 */
				private Object parse(String attribute, Message message) {
					if (message.get(attribute).isNull()) return null;
					switch (attribute) {
						case "type":
							return parseType(message);
						case "name":
							return parseName(message);
						default:
							return message.get(attribute).asString();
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
