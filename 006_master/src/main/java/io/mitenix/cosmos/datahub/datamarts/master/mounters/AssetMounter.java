/*
 * Mounts asset message events into the master datamart. mount resolves the asset by id among
 * enabled, then disabled, entries or creates and registers it, and writes the message attributes
 * through parse and update. It then turns components of type "Operation" into a list of operation
 * structs, each with its procedures and their parameters, built by nested factories that follow
 * the same pattern. Listeners are told Create or Update afterwards when useListeners is on.
 */
package io.mitenix.cosmos.datahub.datamarts.master.mounters;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.cosmos.datahub.datamarts.master.MasterMounter;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Asset;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.ness.master.Datamart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AssetMounter implements MasterMounter {
	/**
	 * Shared store used both to look assets up and to register new ones; its datamart is also
	 * given to every nested struct.
	 */
	private final MasterDatamart.Entities entities;
	private final List<Datamart.EntityListener> listeners;
	private boolean useListeners = true;


	public AssetMounter(MasterDatamart.Entities entities, List<Datamart.EntityListener> listeners) {
		this.entities = entities;
		this.listeners = listeners;
	}

	/**
	 * Chainable setter that returns this mounter.
	 */
	@Override
	public AssetMounter useListeners(boolean useListeners) {
		this.useListeners = useListeners;
		return this;
	}

	@Override
	public void mount(Event event) {
		// Only MessageEvent instances are accepted; any other Event fails the cast.
		Message message = ((MessageEvent) event).toMessage();
		String id = message.get("id").asString();
		// Passed as an array so findOrCreateEntity can switch it to Create.
		Operation[] operation = {Operation.Update};
		MasterEntity entity = findOrCreateEntity(id, operation);
		updateAttributes(message, operation, entity);
		// Example: the first event for id "x" registers a new Asset and listeners get onCreate;
		// every later event for "x" gives onUpdate.
		if (operation[0] != Operation.Skip && useListeners) notifyListeners(operation[0], entity);
	}

	private void updateAttributes(Message message, Operation[] operation, MasterEntity owner) {
		// Attributes are written in message order; an attribute absent from the message is not
		// passed to update.
		for (String attr : message.attributes()) {
			update(owner, attr, parse(attr, message));
			if (attr.equals("enabled")) {
				if (message.get("enabled").asBoolean())
					entities.enable(owner.id());
				else
					entities.disable(owner.id());
			}
		}
		// Grouping by type picks out "Operation" components; other component types are ignored,
		// and when none is present update is not called for operationList.
		Map<String, List<Message>> components = message.components().stream().collect(Collectors.groupingBy(Message::type));
		if (components.containsKey("Operation"))
			update(owner, "operationList", new OperationStructFactory().create(components.get("Operation")));
	}

	private MasterEntity findOrCreateEntity(String id, Operation[] operation) {
		MasterEntity entity = entities.get(Asset.definition, id);
		// Checking disabled entries second means a disabled asset is found and updated, not
		// created again.
		if (entity == null) entity = entities.getDisabled(Asset.definition, id);
		if (entity == null) {
			entity = new Asset(id, entities.datamart());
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

	private Object parse(String attribute, Message message) {
		// A null value returns null before dispatch. "team" and "label" use as(String.class), the
		// other named cases use asString, and unknown attributes also fall to asString.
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
			default: return message.get(attribute).asString();
		}
	}

	private List<String> parseTags(Message m) {
		Message.Value value = m.get("tags");
		// An empty tag value becomes an empty list rather than being passed to asList.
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
	 * Inner class so the factories can reach entities.datamart() and the mounter's update. The
	 * three levels (Operation, Procedure and Parameter) each copy their own attributes and then
	 * build the next level from components of one type.
	 */
	private class OperationStructFactory {

		private List<Observable.Operation> create(List<Message> components) {
			List<Observable.Operation> structs = new ArrayList<>();
			for (Message component : components)
				structs.add(create(component));
			return structs;
		}

		private Observable.Operation create(Message component) {
			Observable.Operation owner = new Observable.Operation(entities.datamart());
			for (String attrib : component.attributes())
				update(owner, attrib, parse(attrib, component));
			Map<String, List<Message>> components = component.components().stream().collect(Collectors.groupingBy(Message::type));
			// Procedures are built only from components typed "Procedure"; with none,
			// procedureList is never set on the new operation.
			if (components.containsKey("Procedure"))
				update(owner, "procedureList", new ProcedureStructFactory().create(components.get("Procedure")));
			return owner;
		}

		/**
		 * Shadows the mounter's parse inside this factory, so attributes of operation components
		 * get only these cases and are otherwise read as strings.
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
				Map<String, List<Message>> components = component.components().stream().collect(Collectors.groupingBy(Message::type));
				if (components.containsKey("Parameter"))
					update(owner, "parameterList", new ParameterStructFactory().create(components.get("Parameter")));
				return owner;
			}

			/**
			 * Procedure attributes: name, returnType and description are read as String, the rest
			 * in string form, and null passes through as null.
			 */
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
				 * Parameters are the bottom level: their attributes are copied, and any components
				 * they carry are ignored.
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
