/*
 * Mounts Observer entities into the master datamart from message events. mount reads the id,
 * reuses the entity found among active or else disabled entities, or creates and adds a new
 * Observer, then hands every attribute to update and builds its operation list from Operation
 * components. Three nested factories build that tree, Operation holding Procedures and Procedure
 * holding Parameters, each level parsing its own attributes and grouping its own child components
 * by type. When mounting ends, the listeners hear Create for a new entity or Update for an
 * existing one, unless useListeners(false) was set.
 */
package io.mitenix.cosmos.datahub.datamarts.master.mounters;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.cosmos.datahub.datamarts.master.MasterMounter;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observer;
import io.mitenix.ness.master.Datamart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ObserverMounter implements MasterMounter {
	private final MasterDatamart.Entities entities;
	/**
	 * Kept as the caller's list, not a copy, so additions made after construction are notified
	 * too.
	 */
	private final List<Datamart.EntityListener> listeners;
	/**
	 * True by default; useListeners(false) silences notifications for later mounts.
	 */
	private boolean useListeners = true;

	public ObserverMounter(MasterDatamart.Entities entities, List<Datamart.EntityListener> listeners) {
		this.entities = entities;
		this.listeners = listeners;
	}

	@Override
	public ObserverMounter useListeners(boolean useListeners) {
		this.useListeners = useListeners;
		return this;
	}

	@Override
	public void mount(Event event) {
		// The event must be a MessageEvent, otherwise the cast throws.
		final Message message = ((MessageEvent)event).toMessage();
		String id = message.get("id").asString();

		// Holder array starting at Update; findOrCreateEntity sets Create when it has to add a new
		// Observer.
		Operation[] operation = new Operation[]{Operation.Update};
		MasterEntity entity = findOrCreateEntity(id, operation);
		updateAttributes(message, operation, entity);

		// Notification comes last, so listeners see the attributes and the operation list already
		// applied.
		if (operation[0] != Operation.Skip && useListeners) notifyListeners(operation[0], entity);
	}

	/**
	 * Each attribute, "enabled" included, goes through update; "enabled" also enables or disables
	 * the entity by id in entities.
	 */
	private void updateAttributes(Message message, Operation[] operation, MasterEntity owner) {
		for (String attr : message.attributes()) {
			update(owner, attr, parse(attr, message));
			if (attr.equals("enabled")) {
				if (message.get("enabled").asBoolean()) entities.enable(owner.id());
				else entities.disable(owner.id());
			}
		}

		final Map<String, List<Message>> components = message.components().stream().collect(Collectors.groupingBy(Message::type));

		// All Operation components, in message order, become operationList; with no Operation
		// component, update is not called for it.
		if (components.containsKey("Operation")) update(owner, "operationList", new OperationFactory().create(components.get("Operation")));
	}



	/**
	 * An Observer disabled earlier is found by getDisabled and kept, so the event counts as
	 * Update, not Create.
	 */
	private MasterEntity findOrCreateEntity(String id, Operation[] operation) {
		MasterEntity entity = entities.get(Observer.definition, id);
		if (entity == null) entity = entities.getDisabled(Observer.definition, id);
		if (entity == null) {
			entity = new Observer(id, entities.datamart());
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
			}
		}
	}

	/**
	 * Null values short-circuit to null; tags and the two activity lists become string lists,
	 * responsible, observer, container, model and place use asString, team, label and version use
	 * as(String.class), and unlisted attributes fall back to asString.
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
			case "version": return parseVersion(message);
			case "installedActivities": return parseInstalledActivities(message);
			case "enabledActivities": return parseEnabledActivities(message);
		}
		return message.get(attribute).asString();
	}

	/**
	 * An empty tags value gives an empty list instead of calling asList.
	 */
	private List<String> parseTags(Message m) {
		final Message.Value value = m.get("tags");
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

	private String parseVersion(Message m) {
		return m.get("version").as(String.class);
	}

	/**
	 * Same empty-data rule as tags: no data gives an empty list.
	 */
	private List<String> parseInstalledActivities(Message m) {
		final Message.Value value = m.get("installedActivities");
		return value.data().isEmpty() ? Collections.emptyList() : value.asList(String.class);
	}

	/**
	 * Mirrors parseInstalledActivities for the enabled set.
	 */
	private List<String> parseEnabledActivities(Message m) {
		final Message.Value value = m.get("enabledActivities");
		return value.data().isEmpty() ? Collections.emptyList() : value.asList(String.class);
	}

	/**
	 * Builds Observable.Operation structs, a separate type from the unqualified Operation marker
	 * used in mount.
	 */
	private class OperationFactory {
		private List<Observable.Operation> create(List<Message> components) {
			final List<Observable.Operation> structs = new ArrayList<>();
			for (Message component : components) structs.add(create(component));
			return structs;
		}

		/**
		 * Each Operation struct is tied to the datamart; its Procedure components, in order,
		 * become procedureList.
		 */
		private Observable.Operation create(Message component) {
			final Observable.Operation owner = new Observable.Operation(entities.datamart());
			for (String attrib : component.attributes()) update(owner, attrib, parse(attrib, component));
			final Map<String, List<Message>> components = component.components().stream().collect(Collectors.groupingBy(Message::type));
			if (components.containsKey("Procedure")) update(owner, "procedureList", new ProcedureFactory().create(components.get("Procedure")));
			return owner;
		}

		/**
		 * Only activity and name have their own parser; both read as(String.class), other non-null
		 * attributes use asString.
		 */
		private Object parse(String attribute, Message message) {
			if (message.get(attribute).isNull()) return null;
			switch (attribute) {
				case "activity": return parseActivity(message);
				case "name": return parseName(message);
			}
			return message.get(attribute).asString();
		}

		private String parseActivity(Message m) {
			return m.get("activity").as(String.class);
		}

		private String parseName(Message m) {
			return m.get("name").as(String.class);
		}
		
		/**
		 * Nested inside OperationFactory, so it still reaches the outer mounter's entities for the
		 * datamart.
		 */
		private class ProcedureFactory {
			private List<Observable.Operation.Procedure> create(List<Message> components) {
				final List<Observable.Operation.Procedure> structs = new ArrayList<>();
				for (Message component : components) structs.add(create(component));
				return structs;
			}

			/**
			 * Procedure attributes are set first, then all Parameter components become
			 * parameterList.
			 */
			private Observable.Operation.Procedure create(Message component) {
				final Observable.Operation.Procedure owner = new Observable.Operation.Procedure(entities.datamart());
				for (String attrib : component.attributes()) update(owner, attrib, parse(attrib, component));
				final Map<String, List<Message>> components = component.components().stream().collect(Collectors.groupingBy(Message::type));
				if (components.containsKey("Parameter")) update(owner, "parameterList", new ParameterFactory().create(components.get("Parameter")));
				return owner;
			}

			/**
			 * name, returnType and description read as(String.class); anything else non-null uses
			 * asString.
			 */
			private Object parse(String attribute, Message message) {
				if (message.get(attribute).isNull()) return null;
				switch (attribute) {
					case "name": return parseName(message);
					case "returnType": return parseReturnType(message);
					case "description": return parseDescription(message);
				}
				return message.get(attribute).asString();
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
			 * Deepest level of the tree; Parameters have no child components.
			 */
			private class ParameterFactory {
				private List<Observable.Operation.Procedure.Parameter> create(List<Message> components) {
					final List<Observable.Operation.Procedure.Parameter> structs = new ArrayList<>();
					for (Message component : components) structs.add(create(component));
					return structs;
				}

				/**
				 * Builds a Parameter from its attributes only; nested components are not read.
				 */
				private Observable.Operation.Procedure.Parameter create(Message component) {
					final Observable.Operation.Procedure.Parameter owner = new Observable.Operation.Procedure.Parameter(entities.datamart());
					for (String attrib : component.attributes()) update(owner, attrib, parse(attrib, component));
					return owner;
				}

				/**
				 * type and name read as(String.class), other non-null attributes asString.
				 */
				private Object parse(String attribute, Message message) {
					if (message.get(attribute).isNull()) return null;
					switch (attribute) {
						case "type": return parseType(message);
						case "name": return parseName(message);
					}
					return message.get(attribute).asString();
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
