/*
 * Mounts Model entities into the master datamart from message events. mount reads the id, reuses
 * the entity found among active or else disabled entities, or creates and adds a new Model, then
 * hands every message attribute to update and sets the profile from the first Profile component.
 * The nested ProfileFactory and VariableFactory turn component messages into Profile and Variable
 * structs, each with its own per-attribute parse. When mounting ends, the listeners hear Create
 * for a new entity or Update for an existing one, unless useListeners(false) was set.
 */
package io.mitenix.cosmos.datahub.datamarts.master.mounters;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.cosmos.datahub.datamarts.master.MasterMounter;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Model;
import io.mitenix.ness.master.Datamart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ModelMounter implements MasterMounter {
	private final MasterDatamart.Entities entities;
	/**
	 * Stored as given rather than copied, so the caller's later changes to this list are seen at
	 * notify time.
	 */
	private final List<Datamart.EntityListener> listeners;
	/**
	 * Defaults to true, so listeners fire until useListeners(false) is called.
	 */
	private boolean useListeners = true;

	public ModelMounter(MasterDatamart.Entities entities, List<Datamart.EntityListener> listeners) {
		this.entities = entities;
		this.listeners = listeners;
	}

	/**
	 * Returns this for chaining; the flag only affects later mount calls.
	 */
	@Override
	public ModelMounter useListeners(boolean useListeners) {
		this.useListeners = useListeners;
		return this;
	}

	@Override
	public void mount(Event event) {
		// Any event that is not a MessageEvent fails here with a ClassCastException.
		final Message message = ((MessageEvent)event).toMessage();
		String id = message.get("id").asString();

		// One-element array used as a mutable holder so findOrCreateEntity can switch the default
		// Update to Create.
		Operation[] operation = new Operation[]{Operation.Update};
		MasterEntity entity = findOrCreateEntity(id, operation);
		updateAttributes(message, operation, entity);

		// Runs after attributes and profile are applied, so onCreate or onUpdate sees the finished
		// entity.
		if (operation[0] != Operation.Skip && useListeners) notifyListeners(operation[0], entity);
	}

	/**
	 * Attributes are applied in message order; "enabled" goes through update like any other
	 * attribute and also moves the entity between the enabled and disabled sets by id.
	 */
	private void updateAttributes(Message message, Operation[] operation, MasterEntity owner) {
		for (String attr : message.attributes()) {
			update(owner, attr, parse(attr, message));
			if (attr.equals("enabled")) {
				if (message.get("enabled").asBoolean()) entities.enable(owner.id());
				else entities.disable(owner.id());
			}
		}

		// Components are grouped by type name; types other than Profile are ignored.
		final Map<String, List<Message>> components = message.components().stream().collect(Collectors.groupingBy(Message::type));

		// Only the first Profile component is used: with two, the second is ignored, and with
		// none, update is not called for profile.
		if (components.containsKey("Profile")) update(owner, "profile", new ProfileFactory().create(components.get("Profile").get(0)));
	}



	/**
	 * Checking disabled entities too means an id disabled by an earlier enabled=false message is
	 * reused and reported as Update instead of being created twice. A new Model is added before
	 * any attribute is set.
	 */
	private MasterEntity findOrCreateEntity(String id, Operation[] operation) {
		MasterEntity entity = entities.get(Model.definition, id);
		if (entity == null) entity = entities.getDisabled(Model.definition, id);
		if (entity == null) {
			entity = new Model(id, entities.datamart());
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
	 * Null values return null before the switch, so the parse helpers never see a null value; type
	 * and target use as(String.class), every other attribute asString.
	 */
	private Object parse(String attribute, Message message) {
		if (message.get(attribute).isNull()) return null;
		switch (attribute) {
			case "type": return parseType(message);
			case "target": return parseTarget(message);
		}
		return message.get(attribute).asString();
	}

	private String parseType(Message m) {
		return m.get("type").as(String.class);
	}

	private String parseTarget(Message m) {
		return m.get("target").as(String.class);
	}

	/**
	 * Inner, not static, so it can reach entities.datamart() for each struct it builds.
	 */
	private class ProfileFactory {
		private List<Model.Profile> create(List<Message> components) {
			final List<Model.Profile> structs = new ArrayList<>();
			for (Message component : components) structs.add(create(component));
			return structs;
		}

		/**
		 * Builds one Profile; all Variable components, in message order, become its variableList.
		 */
		private Model.Profile create(Message component) {
			final Model.Profile owner = new Model.Profile(entities.datamart());
			for (String attrib : component.attributes()) update(owner, attrib, parse(attrib, component));
			final Map<String, List<Message>> components = component.components().stream().collect(Collectors.groupingBy(Message::type));
			if (components.containsKey("Variable")) update(owner, "variableList", new VariableFactory().create(components.get("Variable")));
			return owner;
		}

		/**
		 * The switch has no cases, so every non-null profile attribute ends up as asString.
		 */
		private Object parse(String attribute, Message message) {
			if (message.get(attribute).isNull()) return null;
			switch (attribute) {
			}
			return message.get(attribute).asString();
		}
		
		private class VariableFactory {
			private List<Model.Profile.Variable> create(List<Message> components) {
				final List<Model.Profile.Variable> structs = new ArrayList<>();
				for (Message component : components) structs.add(create(component));
				return structs;
			}

			/**
			 * Each Variable is built only from its own attributes; nested components are not read.
			 */
			private Model.Profile.Variable create(Message component) {
				final Model.Profile.Variable owner = new Model.Profile.Variable(entities.datamart());
				for (String attrib : component.attributes()) update(owner, attrib, parse(attrib, component));
				return owner;
			}

			/**
			 * priority becomes an Integer and values a list of strings; every other listed
			 * attribute is read with as(String.class), and unlisted ones with asString.
			 */
			private Object parse(String attribute, Message message) {
				if (message.get(attribute).isNull()) return null;
				switch (attribute) {
					case "name": return parseName(message);
					case "className": return parseClassName(message);
					case "label": return parseLabel(message);
					case "type": return parseType(message);
					case "operator": return parseOperator(message);
					case "unit": return parseUnit(message);
					case "symbol": return parseSymbol(message);
					case "values": return parseValues(message);
					case "priority": return parsePriority(message);
					case "min": return parseMin(message);
					case "max": return parseMax(message);
					case "description": return parseDescription(message);
					case "format": return parseFormat(message);
				}
				return message.get(attribute).asString();
			}

			private String parseName(Message m) {
				return m.get("name").as(String.class);
			}

			private String parseClassName(Message m) {
				return m.get("className").as(String.class);
			}

			private String parseLabel(Message m) {
				return m.get("label").as(String.class);
			}

			private String parseType(Message m) {
				return m.get("type").as(String.class);
			}

			private String parseOperator(Message m) {
				return m.get("operator").as(String.class);
			}

			private String parseUnit(Message m) {
				return m.get("unit").as(String.class);
			}

			private String parseSymbol(Message m) {
				return m.get("symbol").as(String.class);
			}

			/**
			 * A values attribute with no data yields an empty list rather than going through
			 * asList.
			 */
			private List<String> parseValues(Message m) {
				final Message.Value value = m.get("values");
				return value.data().isEmpty() ? Collections.emptyList() : value.asList(String.class);
			}

			private Integer parsePriority(Message m) {
				return m.get("priority").as(Integer.class);
			}

			private String parseMin(Message m) {
				return m.get("min").as(String.class);
			}

			private String parseMax(Message m) {
				return m.get("max").as(String.class);
			}

			private String parseDescription(Message m) {
				return m.get("description").as(String.class);
			}

			private String parseFormat(Message m) {
				return m.get("format").as(String.class);
			}
		}
	}
}
