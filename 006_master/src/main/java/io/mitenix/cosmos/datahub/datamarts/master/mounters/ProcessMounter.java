/*
 * Turns each message event into a Process entity in the shared entity store. mount casts the event
 * to a message and finds the Process by id, looking among enabled entities, then disabled ones,
 * and otherwise creating and registering a new one. It then copies every message attribute onto
 * the entity through update and rebuilds its operation list from nested components. Nested
 * factories walk Operation, Procedure and Parameter components in that order, each with its own
 * parse rules. The operation recorded while finding the entity decides which listener callback
 * fires once every attribute has been written.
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

/**
 * Builds or refreshes a Process entity from each incoming message and, unless listeners are turned
 * off, tells every registered listener about it before mount returns.
 */
public class ProcessMounter implements MasterMounter {

	/**
	 * Shared store: looked up by definition and id, added to, enabled and disabled, and the source
	 * of the datamart handed to the new entity and to every struct.
	 */
	private final MasterDatamart.Entities entities;
	/**
	 * Stored as passed in without a copy, so later changes to the caller's list change which
	 * listeners are called.
	 */
	private final List<Datamart.EntityListener> listeners;

	/**
	 * Defaults to true; when false, mount still writes the entity but calls no listener.
	 */
	private boolean useListeners = true;

	public ProcessMounter(MasterDatamart.Entities entities, List<Datamart.EntityListener> listeners) {
		this.entities = entities;
		this.listeners = listeners;
	}

	@Override
	public ProcessMounter useListeners(boolean yes) {
		this.useListeners = yes;
		return this;
	}

	@Override
	public void mount(Event event) {
		// Any event that is not a MessageEvent throws ClassCastException here, before the store is
		// touched.
		Message message = ((MessageEvent) event).toMessage();
		String id = message.get("id").asString();
		// Single-element holder so findOrCreateEntity can report a creation
		Operation[] operation = new Operation[]{Operation.Update};
		// Must run before updateAttributes so attributes land on the stored entity and operation
		// already holds Create or Update when listeners are chosen.
		MasterEntity owner = findOrCreateEntity(id, operation);
		updateAttributes(message, operation, owner);
		// Example: an id seen for the first time gives Create and onCreate; a known id, enabled or
		// disabled, keeps the default Update and gives onUpdate.
		if (operation[0] != Operation.Skip && useListeners) notifyListeners(operation[0], owner);
	}

	private void updateAttributes(Message message, Operation[] operation, MasterEntity owner) {
		// Attributes are written in message order, and a null value reaches update as null rather
		// than being skipped.
		for (String attr : message.attributes()) {
			update(owner, attr, parse(attr, message));
			// enabled is stored as a string through the default parse branch and also applied to
			// the store by id: true calls enable, false calls disable.
			if (attr.equals("enabled")) {
				if (message.get("enabled").asBoolean()) entities.enable(owner.id());
				else entities.disable(owner.id());
			}
		}
		// groupingBy keeps message order inside each group; component types other than Operation
		// are ignored.
		Map<String, List<Message>> components = message.components().stream().collect(Collectors.groupingBy(Message::type));
		// With no Operation component, operationList is left as it was; otherwise a whole new list
		// goes to update.
		if (components.containsKey("Operation"))
			update(owner, "operationList", new OperationStructFactory().create(components.get("Operation")));
	}

	private MasterEntity findOrCreateEntity(String id, Operation[] operation) {
		// A disabled Process with the same id is found on the second lookup and updated rather
		// than created again.
		MasterEntity entity = entities.get(io.mitenix.cosmos.datahub.datamarts.master.entities.Process.definition, id);
		if (entity == null) entity = entities.getDisabled(io.mitenix.cosmos.datahub.datamarts.master.entities.Process.definition, id);
		if (entity == null) {
			entity = new io.mitenix.cosmos.datahub.datamarts.master.entities.Process(id, entities.datamart());
			// Added before any attribute is set, so the entity is already in the store while
			// attributes are written and listeners run.
			entities.add(entity);
			operation[0] = Operation.Create;
		}
		return entity;
	}

	private void notifyListeners(Operation operation, MasterEntity entity) {
		// Listeners are called in turn on the mounting thread before mount returns, so each
		// sees the entity as this event left it and successive events reach them in order.
		for (Datamart.EntityListener listener : listeners) {
			// Only Create, Update and Remove map to a callback; any other value calls nothing for
			// that listener.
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

	private Object parse(String attribute, Message message) {
		// A null value returns before the switch, so none of the parsers below ever sees a null.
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
			// Any attribute not named above, including id and enabled, is passed on as a plain
			// string.
			default: return message.get(attribute).asString();
		}
	}


	private List<String> parseTags(Message m) {
		Message.Value value = m.get("tags");
		// An empty raw value becomes an empty list without calling asList.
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

	private class OperationStructFactory {

		/**
		 * Example: two Operation components, the first holding one Procedure, yield a two-element
		 * operationList whose first Operation has a one-element procedureList.
		 */
		private List<Observable.Operation> create(List<Message> components) {
			List<Observable.Operation> structs = new ArrayList<>();
			for (Message component : components) structs.add(create(component));
			return structs;
		}

		private Observable.Operation create(Message component) {
			Observable.Operation owner = new Observable.Operation(entities.datamart());
			// The unqualified parse resolves to this class's own parse, not the outer one, so
			// Operation attributes follow the rules below.
			for (String attrib : component.attributes()) ProcessMounter.this.update(owner, attrib, parse(attrib, component));
			Map<String, List<Message>> components = component.components().stream().collect(Collectors.groupingBy(Message::type));
			// Procedure children become this Operation's procedureList; other child types are
			// dropped, and with none the list is not set.
			if (components.containsKey("Procedure"))
				ProcessMounter.this.update(owner, "procedureList", new ProcedureStructFactory().create(components.get("Procedure")));
			return owner;
		}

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

		private class ProcedureStructFactory {

			private List<Observable.Operation.Procedure> create(List<Message> components) {
				List<Observable.Operation.Procedure> structs = new ArrayList<>();
				for (Message component : components) structs.add(create(component));
				return structs;
			}

			private Observable.Operation.Procedure create(Message component) {
				Observable.Operation.Procedure owner = new Observable.Operation.Procedure(entities.datamart());
				for (String attrib : component.attributes()) ProcessMounter.this.update(owner, attrib, parse(attrib, component));
				Map<String, List<Message>> components = component.components().stream().collect(Collectors.groupingBy(Message::type));
				if (components.containsKey("Parameter"))
					ProcessMounter.this.update(owner, "parameterList", new ParameterStructFactory().create(components.get("Parameter")));
				return owner;
			}

			/**
			 * Shadows the Operation-level parse, so a Procedure's name, returnType and description
			 * use the three parsers below.
			 */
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

			private class ParameterStructFactory {

				private List<Observable.Operation.Procedure.Parameter> create(List<Message> components) {
					List<Observable.Operation.Procedure.Parameter> structs = new ArrayList<>();
					for (Message component : components) structs.add(create(component));
					return structs;
				}

				/**
				 * The deepest level: only attributes are read, and any child components of a
				 * Parameter are not visited.
				 */
				private Observable.Operation.Procedure.Parameter create(Message component) {
					Observable.Operation.Procedure.Parameter owner = new Observable.Operation.Procedure.Parameter(entities.datamart());
					for (String attrib : component.attributes()) ProcessMounter.this.update(owner, attrib, parse(attrib, component));
					return owner;
				}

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
