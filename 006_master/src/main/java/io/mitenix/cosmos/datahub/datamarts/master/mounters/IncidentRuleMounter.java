package io.mitenix.cosmos.datahub.datamarts.master.mounters;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.cosmos.datahub.datamarts.master.MasterMounter;
import io.mitenix.cosmos.datahub.datamarts.master.entities.IncidentRule;
import io.mitenix.ness.master.Datamart;

import java.util.Collections;
import java.util.List;

/**
 * Applies one message event to the master datamart: finds or creates the IncidentRule with the
 * message id and copies its attributes onto it. It has no components.
 */
public class IncidentRuleMounter implements MasterMounter {
	private final MasterDatamart.Entities entities;
	private final List<Datamart.EntityListener> listeners;
	private boolean useListeners = true;

	public IncidentRuleMounter(MasterDatamart.Entities entities, List<Datamart.EntityListener> listeners) {
		this.entities = entities;
		this.listeners = listeners;
	}

	@Override
	public IncidentRuleMounter useListeners(boolean useListeners) {
		this.useListeners = useListeners;
		return this;
	}

	@Override
	public void mount(Event event) {
		// The cast fails with ClassCastException for any event that is not a MessageEvent.
		final Message message = ((MessageEvent)event).toMessage();
		String id = message.get("id").asString();

		// A one-element array lets findOrCreateEntity change the operation while returning the
		// entity.
		Operation[] operation = new Operation[]{Operation.Update};
		MasterEntity entity = findOrCreateEntity(id, operation);
		// On Create the entity is already in entities here, holding only id and enabled until the
		// copy finishes.
		updateAttributes(message, operation, entity);

		// Skip is never set here, so every mount notifies unless listeners are turned off.
		if (operation[0] != Operation.Skip && useListeners) notifyListeners(operation[0], entity);
	}

	/**
	 * Components of the message are never read, so any it carries are dropped.
	 */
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

	}



	/**
	 * Looks among enabled entities first, then disabled ones, so a disabled IncidentRule is updated
	 * in place rather than duplicated. Only a new entity turns the operation into Create.
	 */
	private MasterEntity findOrCreateEntity(String id, Operation[] operation) {
		MasterEntity entity = entities.get(IncidentRule.definition, id);
		if (entity == null) entity = entities.getDisabled(IncidentRule.definition, id);
		if (entity == null) {
			// A new entity starts with enabled true, set by MasterEntity, until the message
			// carries an enabled attribute.
			entity = new IncidentRule(id, entities.datamart());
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
	 * A null attribute value returns null. level is kept as the IncidentRule.Level and triggers as
	 * the list IncidentRule reads; every other value is read as a string.
	 */
	private Object parse(String attribute, Message message) {
		if (message.get(attribute).isNull()) return null;
		switch (attribute) {
			case "level": return parseLevel(message);
			case "triggers": return parseTriggers(message);
		}
		return message.get(attribute).asString();
	}

	/**
	 * The name must match an IncidentRule.Level constant exactly; any other name is stored as null.
	 */
	private IncidentRule.Level parseLevel(Message m) {
		try {
			// valueOf is case-sensitive, so "warning" does not match a constant named WARNING.
			return IncidentRule.Level.valueOf(m.get("level").asString());
		} catch (Exception ignored) {
			return null;
		}
	}

	private List<String> parseTriggers(Message m) {
		final Message.Value value = m.get("triggers");
		// Empty data gives an empty list rather than a parsed list.
		return value.data().isEmpty() ? Collections.emptyList() : value.asList(String.class);
	}

}
