/*
 * Applies an appliance message to the master entities. mount reads the id, finds the enabled or
 * disabled Appliance with that id or creates and registers a new one, writes every message
 * attribute onto it, and then tells the listeners. Each value passes through parse, which gives
 * null for a null value, a list for tags and a string for everything else. Child components of
 * type Operation become a new operationList, built by nested factories that handle Operation,
 * Procedure and Parameter components level by level in the same way. A one-element Operation array
 * is the state shared between findOrCreateEntity and mount: it starts as Update, turns to Create
 * for a new entity, and decides which listener callback runs.
 */
package io.mitenix.cosmos.datahub.datamarts.master.mounters;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.cosmos.datahub.datamarts.master.MasterMounter;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Appliance;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.ness.master.Datamart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ApplianceMounter implements MasterMounter {

	/**
	 * Store of master entities: lookup by definition and id, registration, enable and disable by
	 * id, and the datamart handed to each new entity and struct.
	 */
	private final MasterDatamart.Entities entities;
	/**
	 * Called in list order after each mount, unless useListeners was switched off.
	 */
	private final List<Datamart.EntityListener> listeners;

	/**
	 * On by default. When false, mount still changes entities but calls no listener.
	 */
	private boolean useListeners = true;

	public ApplianceMounter(MasterDatamart.Entities entities, List<Datamart.EntityListener> listeners) {
		this.entities = entities;
		this.listeners = listeners;
	}

	/**
	 * Returns this so the call can be chained, for example onto the constructor.
	 */
	@Override
	public ApplianceMounter useListeners(boolean useListeners) {
		this.useListeners = useListeners;
		return this;
	}

	/**
	 * The event must be a MessageEvent, or the cast throws ClassCastException before anything
	 * changes. The order matters: the entity is registered before its attributes are set, and
	 * listeners see it only after all attributes and operations are written.
	 */
	@Override
	public void mount(Event event) {
		Message message = ((MessageEvent) event).toMessage();
		String id = message.get("id").asString();
		// Holder that findOrCreateEntity can write back into. It stays Update for a known id and
		// becomes Create for a new one.
		MasterMounter.Operation[] operation = new MasterMounter.Operation[] {MasterMounter.Operation.Update};
		MasterEntity entity = findOrCreateEntity(id, operation);
		updateAttributes(message, operation, entity);
		if (operation[0] != MasterMounter.Operation.Skip && useListeners)
			notifyListeners(operation[0], entity);
	}

	/**
	 * Attributes are written in the order the message lists them. The operation holder is passed
	 * in but only read back by mount.
	 */
	private void updateAttributes(Message message, Operation[] operation, MasterEntity owner) {
		for (String attr : message.attributes()) {
			update(owner, attr, parse(attr, message));
			// enabled is stored on the entity like any other attribute and is also passed by id to
			// entities.enable or entities.disable.
			if (attr.equals("enabled")) {
				if (message.get("enabled").asBoolean()) entities.enable(owner.id());
				else entities.disable(owner.id());
			}
		}
		// Components are grouped by type and keep their message order within each group. Only
		// Operation components are used; without any, operationList is not touched.
		Map<String, List<Message>> components = message.components().stream().collect(Collectors.groupingBy(Message::type));
		if (components.containsKey("Operation")) {
			update(owner, "operationList", new OperationStructFactory().create(components.get("Operation")));
		}
	}

	/**
	 * Looks among enabled entities first and then disabled ones, so a disabled Appliance is reused
	 * rather than built again. Example: an id held only as disabled is returned with the operation
	 * left at Update; an id found in neither gets a new Appliance, which is added and sets Create.
	 */
	private MasterEntity findOrCreateEntity(String id, Operation[] operation) {
		MasterEntity entity = entities.get(Appliance.definition, id);
		if (entity == null) entity = entities.getDisabled(Appliance.definition, id);
		if (entity == null) {
			entity = new Appliance(id, entities.datamart());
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
		// Each listener gets the one callback that matches the operation, and listeners are called
		// in list order.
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
	 * A null value returns null before any typed read, so the helpers below always have a value to
	 * read. Attributes not named here fall to default and are stored as their asString form.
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
			case "publicIp": return parsePublicIp(message);
			case "ip": return parseIp(message);
			case "sn": return parseSn(message);
			default: return message.get(attribute).asString();
		}
	}

	/**
	 * Empty data gives an immutable empty list without going through asList. Otherwise the tags
	 * come back as a list of strings.
	 */
	private List<String> parseTags(Message m) {
		Message.Value value = m.get("tags");
		return value.data().isEmpty() ? Collections.emptyList() : value.asList(String.class);
	}

	/**
	 * This helper and the ones after it each read their one attribute as a single string.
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

	private String parsePublicIp(Message m) {
		return m.get("publicIp").as(String.class);
	}

	private String parseIp(Message m) {
		return m.get("ip").as(String.class);
	}

	private String parseSn(Message m) {
		return m.get("sn").as(String.class);
	}

	/**
	 * Inner rather than static, so it can reach the outer entities for the datamart and use the
	 * update overloads of MasterMounter. Structs are always built new and never looked up, so each
	 * message with Operation components rebuilds the whole list.
	 */
	private class OperationStructFactory {

		/**
		 * Maps components one to one and in order, so three Operation components give a
		 * three-element list.
		 */
		private List<Observable.Operation> create(List<Message> components) {
			List<Observable.Operation> structs = new ArrayList<>();
			for (Message component : components)
				structs.add(create(component));
			return structs;
		}

		/**
		 * Sets attributes first and then Procedure children, the same pattern as updateAttributes
		 * one level down.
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
		 * Hides the outer parse, so Operation attributes use only these cases and the default
		 * asString.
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
		 * A new instance is made for each Operation that has Procedure children. Inside it, parse
		 * means this class's own parse, because the nearest enclosing declaration wins.
		 */
		private class ProcedureStructFactory {

			private List<Observable.Operation.Procedure> create(List<Message> components) {
				List<Observable.Operation.Procedure> structs = new ArrayList<>();
				for (Message component : components)
					structs.add(create(component));
				return structs;
			}

			/**
			 * Parameter children become parameterList. Components of any other type are dropped.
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
			 * Deepest level: the components of a Parameter are never read.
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
				 * Only type and name have their own readers here; everything else uses asString.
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
