package io.mitenix.cosmos.datahub.datamarts.master.mounters;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.cosmos.datahub.datamarts.master.MasterMounter;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Place;
import io.mitenix.ness.master.Datamart;

import java.util.List;

/**
 * Applies a Place message to the master datamart. Places have only flat attributes and no nested
 * components; the area is kept as its id.
 */
public class PlaceMounter implements MasterMounter {
	private final MasterDatamart.Entities entities;
	private final List<Datamart.EntityListener> listeners;
	/**
	 * Listeners are on by default; useListeners returns this so it can be chained after
	 * construction.
	 */
	private boolean useListeners = true;


	public PlaceMounter(MasterDatamart.Entities entities, List<Datamart.EntityListener> listeners) {
		this.entities = entities;
		this.listeners = listeners;
	}

	@Override
	public PlaceMounter useListeners(boolean useListeners) {
		this.useListeners = useListeners;
		return this;
	}

	@Override
	public void mount(Event event) {
		// The cast assumes every event given to this mounter is a MessageEvent; any other Event
		// throws ClassCastException.
		Message message = ((MessageEvent) event).toMessage();
		String id = message.get("id").asString();
		// Stays Update for an existing place. findOrCreateEntity changes it to Create when the place
		// is new.
		Operation[] operation = {Operation.Update};
		MasterEntity entity = findOrCreateEntity(id, operation);
		updateAttributes(message, operation, entity);
		// Skip is never set here, so every mount notifies the listeners unless useListeners is
		// off.
		if (operation[0] != Operation.Skip && useListeners) notifyListeners(operation[0], entity);
	}

	private void updateAttributes(Message message, Operation[] operation, MasterEntity owner) {
		for (String attr : message.attributes()) {
			// Every attribute in the message, id and enabled included, is written through update,
			// in the order the message lists them.
			update(owner, attr, parse(attr, message));
			// Besides being stored as a string, enabled moves the place between the enabled and
			// disabled sets.
			if (attr.equals("enabled")) {
				if (message.get("enabled").asBoolean())
					entities.enable(owner.id());
				else
					entities.disable(owner.id());
			}
		}
	}

	/**
	 * Disabled places are checked as well, so when they come back they keep their identity rather
	 * than being created again.
	 */
	private MasterEntity findOrCreateEntity(String id, Operation[] operation) {
		MasterEntity entity = entities.get(Place.definition, id);
		// The enabled set is searched first, then the disabled one; a place is only created when
		// neither holds the id.
		if (entity == null) entity = entities.getDisabled(Place.definition, id);
		if (entity == null) {
			entity = new Place(id, entities.datamart());
			// The place is added before updateAttributes runs, so it is already among the entities
			// when enabled is applied to its id.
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
				// Only Skip reaches here, and mount never passes it.
				default:
					break;
			}
		}
	}

	/**
	 * A null value clears the attribute. timeOffset is kept as the Integer Place reads; every
	 * other value, the area's id among them, is stored as a string.
	 */
	private Object parse(String attribute, Message message) {
		if(message.get(attribute).isNull()) return null;
		// Only timeOffset is converted; a message that spells it differently would have it stored
		// as a string.
		if (attribute.equals("timeOffset")) return message.get("timeOffset").as(Integer.class);
		return message.get(attribute).asString();
	}
}
