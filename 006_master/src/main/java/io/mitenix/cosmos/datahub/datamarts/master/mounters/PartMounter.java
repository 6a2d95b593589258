/*
 * Applies one message event to a Part entity of the master datamart. mount reads the id, and
 * findOrCreateEntity looks it up among enabled entities, then disabled ones, or else creates and
 * registers a new Part. updateAttributes then sends each message attribute through parse into
 * update, and turns "Operation" child components into nested operation, procedure and parameter
 * structs. Afterwards, unless listeners are switched off, each listener gets onCreate for a newly
 * made entity or onUpdate otherwise. The one-element operation array is the state shared between
 * mount and findOrCreateEntity, so the lookup can report a creation back.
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

public class PartMounter implements MasterMounter {
	private final MasterDatamart.Entities entities;
	private final List<Datamart.EntityListener> listeners;
	/**
	 * Listeners are notified unless useListeners(false) has been called; the flag keeps its value
	 * across events until set again.
	 */
	private boolean useListeners = true;

	public PartMounter(MasterDatamart.Entities entities, List<Datamart.EntityListener> listeners) {
		this.entities = entities;
		this.listeners = listeners;
	}

	@Override
	public PartMounter useListeners(boolean useListeners) {
		this.useListeners = useListeners;
		return this;
	}

	@Override
	public void mount(Event event) {
		// Only MessageEvent inputs are accepted; any other Event type fails the cast with a
		// ClassCastException.
		final Message message = ((MessageEvent) event).toMessage();
		final String id = message.get("id").asString();
		// A one-element array lets findOrCreateEntity overwrite the operation: it stays Update for
		// an existing entity and becomes Create for a new one.
		final Operation[] operation = new Operation[]{Operation.Update};
		final MasterEntity entity = findOrCreateEntity(id, operation);
		updateAttributes(message, operation, entity);
		// With listeners disabled the entity is still created or updated; only the notification is
		// left out.
		if (operation[0] == Operation.Skip || !useListeners) return;
		notifyListeners(operation[0], entity);
	}

	private void updateAttributes(Message message, Operation[] operation, MasterEntity owner) {
		// Each attribute present in the message is written, "id" and "enabled" included;
		// attributes absent from the message are not touched.
		for (String attr : message.attributes()) {
			update(owner, attr, parse(attr, message));
			// Besides storing the value, an "enabled" attribute calls entities.enable for true and
			// entities.disable for false, keyed by the entity id.
			if (attr.equals("enabled")) {
				if (message.get("enabled").asBoolean()) entities.enable(owner.id());
				else entities.disable(owner.id());
			}
		}
		// Children are grouped by type, and only the "Operation" group is used. If the message has
		// no Operation children, update is not called for operationList.
		final Map<String, List<Message>> components = message.components().stream().collect(Collectors.groupingBy(Message::type));
		if (components.containsKey("Operation"))
			update(owner, "operationList", new OperationStructFactory().create(components.get("Operation")));
	}

	private MasterEntity findOrCreateEntity(String id, Operation[] operation) {
		// Enabled entities are searched first, then disabled ones, so a message for a disabled
		// part updates that entity instead of creating a second one with the same id.
		MasterEntity entity = entities.get(io.mitenix.cosmos.datahub.datamarts.master.entities.Part.definition, id);
		if (entity == null)
			entity = entities.getDisabled(io.mitenix.cosmos.datahub.datamarts.master.entities.Part.definition, id);
		if (entity == null) {
			// The new Part is bound to the datamart taken from entities and added before its
			// attributes are filled.
			entity = new io.mitenix.cosmos.datahub.datamarts.master.entities.Part(id, entities.datamart());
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
				// Any other operation value reaches no listener.
				default:
					break;
			}
	}

	private Object parse(String attribute, Message message) {
		// A null value short-circuits to null before any typed conversion, so update receives null
		// for that attribute.
		if (message.get(attribute).isNull()) return null;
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
			// Attributes without their own converter, such as "id", fall back to asString.
			default:
				return message.get(attribute).asString();
		}
	}

	private List<String> parseTags(Message m) {
		Message.Value value = m.get("tags");
		// Empty tag data gives an empty list without calling asList. For example, a tags value
		// with no entries yields [].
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

	/**
	 * Inner class so it can use the outer entities and update. For a message with two Operation
	 * children, one of them having three Procedure children, operationList gets two structs and
	 * the first one's procedureList gets three.
	 */
	private class OperationStructFactory {
		private List<Observable.Operation> create(List<Message> components) {
			final List<Observable.Operation> structs = new ArrayList<>();
			for (Message component : components) structs.add(create(component));
			return structs;
		}

		private Observable.Operation create(Message component) {
			// Each struct is built fresh on the datamart and filled from its component's
			// attributes before its own children are examined.
			Observable.Operation owner = new Observable.Operation(entities.datamart());
			for (String attrib : component.attributes()) update(owner, attrib, parse(attrib, component));
			final Map<String, List<Message>> components = component.components().stream().collect(Collectors.groupingBy(Message::type));
			if (components.containsKey("Procedure"))
				update(owner, "procedureList", new ProcedureStructFactory().create(components.get("Procedure")));
			return owner;
		}

		/**
		 * Inside this class, calls to parse resolve here rather than to the outer parse, so
		 * operation components use this attribute table.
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
			 * Same pattern one level down: attributes first, then "Parameter" children into
			 * parameterList, for which update is not called when there are none.
			 */
			private Observable.Operation.Procedure create(Message component) {
				Observable.Operation.Procedure owner = new Observable.Operation.Procedure(entities.datamart());
				for (String attrib : component.attributes()) update(owner, attrib, parse(attrib, component));
				final Map<String, List<Message>> components = component.components().stream().collect(Collectors.groupingBy(Message::type));
				if (components.containsKey("Parameter"))
					update(owner, "parameterList", new ParameterStructFactory().create(components.get("Parameter")));
				return owner;
			}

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
				 * Parameters are the deepest level; their child components are not read.
				 */
				private Observable.Operation.Procedure.Parameter create(Message component) {
					Observable.Operation.Procedure.Parameter owner = new Observable.Operation.Procedure.Parameter(entities.datamart());
					for (String attrib : component.attributes()) update(owner, attrib, parse(attrib, component));
					return owner;
				}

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
