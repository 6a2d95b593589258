package io.mitenix.cosmos.datahub.datamarts.master.mounters;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.cosmos.datahub.datamarts.master.MasterMounter;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Countermeasure;
import io.mitenix.ness.master.Datamart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Applies one message event to the master datamart: finds or creates the Countermeasure with the
 * message id, copies its attributes and Actuation components onto it, then tells the listeners.
 */
public class CountermeasureMounter implements MasterMounter {
	private final MasterDatamart.Entities entities;
	private final List<Datamart.EntityListener> listeners;
	private boolean useListeners = true;

	public CountermeasureMounter(MasterDatamart.Entities entities, List<Datamart.EntityListener> listeners) {
		this.entities = entities;
		this.listeners = listeners;
	}

	@Override
	public CountermeasureMounter useListeners(boolean useListeners) {
		this.useListeners = useListeners;
		return this;
	}

	@Override
	public void mount(Event event) {
		// The cast fails with ClassCastException for any event that is not a MessageEvent.
		final Message message = ((MessageEvent)event).toMessage();
		// The id is read before any attribute is copied, so it identifies the entity to find or
		// create.
		String id = message.get("id").asString();

		// A one-element array lets findOrCreateEntity change the operation while returning the
		// entity.
		Operation[] operation = new Operation[]{Operation.Update};
		MasterEntity entity = findOrCreateEntity(id, operation);
		// On Create the entity is already in entities here, holding only id and enabled until this
		// copy finishes.
		updateAttributes(message, operation, entity);

		// Skip is never set here, so every mount notifies unless listeners are turned off.
		if (operation[0] != Operation.Skip && useListeners) notifyListeners(operation[0], entity);
	}

	private void updateAttributes(Message message, Operation[] operation, MasterEntity owner) {
		for (String attr : message.attributes()) {
			update(owner, attr, parse(attr, message));
			// Besides being stored as an attribute, "enabled" moves the entity between the enabled
			// and disabled sets; any value other than true disables it.
			if (attr.equals("enabled")) {
				if (message.get("enabled").asBoolean()) entities.enable(owner.id());
				else entities.disable(owner.id());
			}
		}

		// Components of any type other than Actuation are ignored. Within a type, groupingBy keeps
		// the message order.
		final Map<String, List<Message>> components = message.components().stream().collect(Collectors.groupingBy(Message::type));
		// The whole actuationList is replaced by the parsed Actuation components; a message with
		// none leaves the existing list as it was.
		if (components.containsKey("Actuation")) update(owner, "actuationList", new ActuationFactory().create(components.get("Actuation")));
	}



	/**
	 * Looks among enabled entities first, then disabled ones, so a disabled Countermeasure is updated
	 * in place rather than duplicated. Only a new entity turns the operation into Create.
	 */
	private MasterEntity findOrCreateEntity(String id, Operation[] operation) {
		MasterEntity entity = entities.get(Countermeasure.definition, id);
		if (entity == null) entity = entities.getDisabled(Countermeasure.definition, id);
		if (entity == null) {
			// A new entity starts with enabled true, set by MasterEntity, until the message
			// carries an enabled attribute.
			entity = new Countermeasure(id, entities.datamart());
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
			// Skip, and any other operation without a case, calls no listener.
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
	 * A null attribute value returns null; every other value is read as a string.
	 */
	private Object parse(String attribute, Message message) {
		if (message.get(attribute).isNull()) return null;
		return message.get(attribute).asString();
	}

	/**
	 * Builds Actuation structs from Actuation components; "tries" and "tryInterval" become
	 * Integers and "channels" a list, while other attributes are strings.
	 */
	private class ActuationFactory {
		private List<Countermeasure.Actuation> create(List<Message> components) {
			final List<Countermeasure.Actuation> structs = new ArrayList<>();
			for (Message component : components) structs.add(create(component));
			return structs;
		}

		private Countermeasure.Actuation create(Message component) {
			// Each Actuation is built fresh, so an attribute missing from the component is not
			// carried over from the list it replaces.
			final Countermeasure.Actuation owner = new Countermeasure.Actuation(entities.datamart());
			for (String attrib : component.attributes()) update(owner, attrib, parse(attrib, component));
			return owner;
		}

		private Object parse(String attribute, Message message) {
			if (message.get(attribute).isNull()) return null;
			switch (attribute) {
				case "tries": return parseTries(message);
				case "tryInterval": return parseTryInterval(message);
				case "channels": return parseChannels(message);
			}
			return message.get(attribute).asString();
		}

		private Integer parseTries(Message m) {
			return m.get("tries").as(Integer.class);
		}

		private Integer parseTryInterval(Message m) {
			return m.get("tryInterval").as(Integer.class);
		}

		private List<String> parseChannels(Message m) {
			final Message.Value value = m.get("channels");
			// Empty data gives an empty list rather than a parsed list.
			return value.data().isEmpty() ? Collections.emptyList() : value.asList(String.class);
		}
	}
}
