/*
 * Mounts OrderType entities into the master datamart from message events: it finds the id among
 * active or else disabled entities, or creates and adds a new OrderType, hands every attribute to
 * update, toggles the enabled state when an enabled attribute arrives, and then notifies listeners
 * with Create or Update unless they are turned off. The message's components are not read.
 */
package io.mitenix.cosmos.datahub.datamarts.master.mounters;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.cosmos.datahub.datamarts.master.MasterMounter;
import io.mitenix.cosmos.datahub.datamarts.master.entities.OrderType;
import io.mitenix.ness.master.Datamart;

import java.util.List;

public class OrderTypeMounter implements MasterMounter {
	private final MasterDatamart.Entities entities;
	/**
	 * Held by reference; changes the caller makes to this list show up in later notifications.
	 */
	private final List<Datamart.EntityListener> listeners;
	private boolean useListeners = true;

	public OrderTypeMounter(MasterDatamart.Entities entities, List<Datamart.EntityListener> listeners) {
		this.entities = entities;
		this.listeners = listeners;
	}

	@Override
	public OrderTypeMounter useListeners(boolean useListeners) {
		this.useListeners = useListeners;
		return this;
	}

	@Override
	public void mount(Event event) {
		// Only MessageEvent is accepted; any other event type throws on the cast.
		final Message message = ((MessageEvent)event).toMessage();
		String id = message.get("id").asString();

		// Single-slot array so findOrCreateEntity can change the default Update to Create.
		Operation[] operation = new Operation[]{Operation.Update};
		MasterEntity entity = findOrCreateEntity(id, operation);
		updateAttributes(message, operation, entity);

		if (operation[0] != Operation.Skip && useListeners) notifyListeners(operation[0], entity);
	}

	/**
	 * Unlike the other mounters, only top-level attributes are applied here.
	 */
	private void updateAttributes(Message message, Operation[] operation, MasterEntity owner) {
		for (String attr : message.attributes()) {
			update(owner, attr, parse(attr, message));
			if (attr.equals("enabled")) {
				if (message.get("enabled").asBoolean()) entities.enable(owner.id());
				else entities.disable(owner.id());
			}
		}

	}



	/**
	 * Looking in disabled entities as well keeps a disabled OrderType from being recreated when it
	 * is mounted again.
	 */
	private MasterEntity findOrCreateEntity(String id, Operation[] operation) {
		MasterEntity entity = entities.get(OrderType.definition, id);
		if (entity == null) entity = entities.getDisabled(OrderType.definition, id);
		if (entity == null) {
			entity = new OrderType(id, entities.datamart());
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
	 * With no cases in the switch, every non-null attribute is stored via asString, and a null
	 * value stays null.
	 */
	private Object parse(String attribute, Message message) {
		if (message.get(attribute).isNull()) return null;
		switch (attribute) {
		}
		return message.get(attribute).asString();
	}

}
