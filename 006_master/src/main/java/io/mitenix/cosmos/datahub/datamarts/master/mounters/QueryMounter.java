/*
 * Turns each message event into a Query entity, matched by the message's id. mount first resolves
 * the Query, checking enabled entities, then disabled ones, and otherwise creating one and adding
 * it to the store. It then writes every attribute through update, with query and hash among the
 * converted fields, and replaces the operation list when Operation components are present. Nested
 * factories build Operation, Procedure and Parameter structs top-down, each level parsing its own
 * attribute names. Listeners are told afterwards, with onCreate for a new id and onUpdate for a
 * known one, unless listeners have been turned off.
 */
package io.mitenix.cosmos.datahub.datamarts.master.mounters;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.cosmos.datahub.datamarts.master.MasterMounter;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Query;
import io.mitenix.ness.master.Datamart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Create-or-update mounter for Query entities; a single instance keeps its listener setting across
 * every event it mounts.
 */
public class QueryMounter implements MasterMounter {

	private final MasterDatamart.Entities entities;
	/**
	 * The caller's list itself, not a copy, so listeners added to it later are also notified.
	 */
	private final List<Datamart.EntityListener> listeners;

	/**
	 * Once set to false through useListeners, every later mount skips notification until it is
	 * turned back on.
	 */
	private boolean useListeners = true;

	public QueryMounter(MasterDatamart.Entities entities, List<Datamart.EntityListener> listeners) {
		this.entities = entities;
		this.listeners = listeners;
	}

	@Override
	public QueryMounter useListeners(boolean yes) {
		this.useListeners = yes;
		return this;
	}

	@Override
	public void mount(Event event) {
		// The cast fails with ClassCastException for any event that is not a MessageEvent.
		Message message = ((MessageEvent) event).toMessage();
		String id = message.get("id").asString();
		// Single-element holder so findOrCreateEntity can report a creation
		Operation[] operation = new Operation[]{Operation.Update};
		// Resolving the entity first means a new Query already sits in the store, and operation
		// says Create, before any attribute is applied.
		MasterEntity owner = findOrCreateEntity(id, operation);
		updateAttributes(message, operation, owner);
		// Example: for an unknown id findOrCreateEntity sets Create, so each listener gets
		// onCreate; otherwise operation stays Update and each gets onUpdate.
		if (operation[0] != Operation.Skip && useListeners) notifyListeners(operation[0], owner);
	}

	private void updateAttributes(Message message, Operation[] operation, MasterEntity owner) {
		for (String attr : message.attributes()) {
			// A null value is written as null, so an attribute that is present but null overwrites
			// any earlier value.
			update(owner, attr, parse(attr, message));
			// For enabled, the value is stored as text and the entity is also moved between the
			// enabled and disabled sets by id.
			if (attr.equals("enabled")) {
				if (message.get("enabled").asBoolean()) entities.enable(owner.id());
				else entities.disable(owner.id());
			}
		}
		// Only Operation components are used; their relative order in the message is kept by
		// groupingBy.
		Map<String, List<Message>> components = message.components().stream().collect(Collectors.groupingBy(Message::type));
		if (components.containsKey("Operation"))
			update(owner, "operationList", new OperationStructFactory().create(components.get("Operation")));
	}

	private MasterEntity findOrCreateEntity(String id, Operation[] operation) {
		MasterEntity entity = entities.get(Query.definition, id);
		// Falling back to disabled entities keeps one Query per id even after it has been
		// disabled.
		if (entity == null) entity = entities.getDisabled(Query.definition, id);
		if (entity == null) {
			entity = new Query(id, entities.datamart());
			entities.add(entity);
			operation[0] = Operation.Create;
		}
		return entity;
	}

	private void notifyListeners(Operation operation, MasterEntity entity) {
		// Listeners are called in turn on the mounting thread before mount returns, so each
		// sees the entity as this event left it and successive events reach them in order.
		for (Datamart.EntityListener listener : listeners) {
			// A value other than Create, Update or Remove falls through the switch and notifies
			// nobody.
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
		// Null values return early; every other value goes to a named parser or, by default, to
		// asString.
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
			// query and hash are read with as(String.class), as are team and label; the other
			// named fields use asString.
			case "query": return parseQuery(message);
			case "hash": return parseHash(message);
			default: return message.get(attribute).asString();
		}
	}


	private List<String> parseTags(Message m) {
		Message.Value value = m.get("tags");
		// The empty check runs before asList, so an empty tags value always gives an empty list.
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
	private String parseQuery(Message m) {
		return m.get("query").as(String.class);
	}
	private String parseHash(Message m) {
		return m.get("hash").as(String.class);
	}

	private class OperationStructFactory {

		/**
		 * Each call builds all-new structs, so the resulting list fully replaces the entity's
		 * operationList.
		 */
		private List<Observable.Operation> create(List<Message> components) {
			List<Observable.Operation> structs = new ArrayList<>();
			for (Message component : components) structs.add(create(component));
			return structs;
		}

		private Observable.Operation create(Message component) {
			Observable.Operation owner = new Observable.Operation(entities.datamart());
			// Here parse means this class's own parse, which handles activity and name; update is
			// the mounter's.
			for (String attrib : component.attributes()) QueryMounter.this.update(owner, attrib, parse(attrib, component));
			Map<String, List<Message>> components = component.components().stream().collect(Collectors.groupingBy(Message::type));
			// With no Procedure children, procedureList on this Operation is never set.
			if (components.containsKey("Procedure"))
				QueryMounter.this.update(owner, "procedureList", new ProcedureStructFactory().create(components.get("Procedure")));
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
				// Procedure attributes use the parse just below, which shadows the Operation-level
				// one.
				for (String attrib : component.attributes()) QueryMounter.this.update(owner, attrib, parse(attrib, component));
				Map<String, List<Message>> components = component.components().stream().collect(Collectors.groupingBy(Message::type));
				// Parameter children become the parameterList, built in message order.
				if (components.containsKey("Parameter"))
					QueryMounter.this.update(owner, "parameterList", new ParameterStructFactory().create(components.get("Parameter")));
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

			private class ParameterStructFactory {

				private List<Observable.Operation.Procedure.Parameter> create(List<Message> components) {
					List<Observable.Operation.Procedure.Parameter> structs = new ArrayList<>();
					for (Message component : components) structs.add(create(component));
					return structs;
				}

				private Observable.Operation.Procedure.Parameter create(Message component) {
					Observable.Operation.Procedure.Parameter owner = new Observable.Operation.Procedure.Parameter(entities.datamart());
					// Parameters read only their own attributes and do not descend into child
					// components.
					for (String attrib : component.attributes()) QueryMounter.this.update(owner, attrib, parse(attrib, component));
					return owner;
				}

				private Object parse(String attribute, Message message) {
					// As at every level, a null value returns null before the type and name
					// parsers run.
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
