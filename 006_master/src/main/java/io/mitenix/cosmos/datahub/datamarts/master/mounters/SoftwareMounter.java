/*
 * Applies a message event to a Software master entity. mount reads the id and looks for an active
 * entity, then a disabled one, and otherwise creates and registers a new one. It then copies each
 * message attribute onto the entity and enables or disables it by id. It rebuilds its operation
 * list from nested Operation components, whose Procedure and Parameter children are built into
 * structs the same way by nested factories. A one-slot operation array is shared between mount and
 * findOrCreateEntity, so that creation changes the reported kind before listeners are told.
 */
package io.mitenix.cosmos.datahub.datamarts.master.mounters;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.cosmos.datahub.datamarts.master.MasterMounter;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Software;
import io.mitenix.ness.master.Datamart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SoftwareMounter implements MasterMounter {
	protected final MasterDatamart.Entities entities;
	/**
	 * Listeners notified after each mount; the list is held as given and walked in its own order.
	 */
	private final List<Datamart.EntityListener> listeners;
	/**
	 * Starts true; useListeners(false) keeps mounting entities but stops every notification until
	 * it is switched back.
	 */
	private boolean useListeners = true;

	public SoftwareMounter(MasterDatamart.Entities entities, List<Datamart.EntityListener> listeners) {
		this.entities = entities;
		this.listeners = listeners;
	}

	@Override
	public SoftwareMounter useListeners(boolean useListeners) {
		this.useListeners = useListeners;
		return this;
	}

	@Override
	public void mount(Event event) {
		// The cast means only MessageEvent instances can be mounted; any other Event fails here
		// with a ClassCastException.
		Message message = ((MessageEvent) event).toMessage();
		String id = message.get("id").asString();
		// One-element array used as an out-parameter: it starts as Update, so an existing entity
		// (active or disabled) is reported as updated, and findOrCreateEntity overwrites it with
		// Create for a new one.
		MasterMounter.Operation[] operation = {MasterMounter.Operation.Update};
		MasterEntity entity = findOrCreateEntity(id, operation);
		updateAttributes(message, operation, entity);
		if (operation[0] != MasterMounter.Operation.Skip && useListeners)
			notifyListeners(operation[0], entity);
	}

    /**
     * Every attribute is written through update, including ones whose value is null, so a null in
     * the message reaches update as null. The enabled attribute is stored like any other and is
     * also mirrored into the entities registry by id.
     */
    private void updateAttributes(Message message, MasterMounter.Operation[] operation, MasterEntity owner) {
        for (String attr : message.attributes()) {
			update(owner, attr, parse(attr, message));
			if(attr.equals("enabled")) {
			    if(message.get("enabled").asBoolean()) entities.enable(owner.id());
			    else entities.disable(owner.id());
            }
		}
		// Components are grouped by type and only the Operation group is used. If the message has
		// no Operation components, operationList is left as it was rather than cleared.
		final Map<String, List<Message>> components = message.components().stream().collect(Collectors.groupingBy(Message::type));
        if (components.containsKey("Operation"))
            update(owner, "operationList", new OperationStructFactory().create(components.get("Operation")));
    }

	/**
	 * Lookup checks active entities first, then disabled ones, so a disabled Software is updated
	 * in place instead of being duplicated. A new entity is added to the registry before its
	 * attributes are set.
	 */
	protected MasterEntity findOrCreateEntity(String id, Operation[] operation) {
		MasterEntity entity = entities.get(Software.definition, id);
		if(entity == null) entity = entities.getDisabled(Software.definition, id);
		if (entity == null) {
			entity = new Software(id, entities.datamart());
			entities.add(entity);
			operation[0] = MasterMounter.Operation.Create;
		}
		return entity;
	}

	private void notifyListeners(MasterMounter.Operation operation, MasterEntity entity) {
		// The switch has no default, so a kind outside Create, Update and Remove reaches no
		// listener.
		for (Datamart.EntityListener listener : listeners)
			switch (operation) {
				// Listeners are called in turn on the mounting thread before mount returns, so each
				// sees the entity as this event left it and successive events reach them in order.
				case Create: listener.onCreate(entity); break;
				case Update: listener.onUpdate(entity); break;
				case Remove: listener.onRemove(entity); break;
			}
	}

    /**
     * The null check runs first, so each parse helper below receives a present value. For example,
     * tags with empty data becomes an empty list, while an attribute with no case of its own, such
     * as name, is read with asString.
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
            default: return message.get(attribute).asString();
        }
    }

    private List<String> parseTags(Message m) {
        Message.Value value = m.get("tags");
        // Empty data short-circuits to an immutable empty list instead of converting it with
        // asList.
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
     * Inner (non-static) classes, so each factory reaches entities.datamart() and the enclosing
     * update when it builds structs.
     */
    private class OperationStructFactory {

        /**
         * Output keeps the order of the given components, with one struct per component.
         */
        private List<Observable.Operation> create(List<Message> components) {
            List<Observable.Operation> structs = new ArrayList<>();
            for (Message component : components) structs.add(create(component));
            return structs;
        }

        private Observable.Operation create(Message component) {
			// Each call builds a new Operation bound to the same datamart, so structs are never
			// shared between mounts.
			Observable.Operation owner = new Observable.Operation(entities.datamart());
			for (String attrib : component.attributes()) update(owner, attrib, parse(attrib, component));
			final Map<String, List<Message>> components = component.components().stream().collect(Collectors.groupingBy(Message::type));
			// Only Procedure children are read; without them procedureList is never set on this
			// new struct.
			if (components.containsKey("Procedure"))
				update(owner, "procedureList", new ProcedureStructFactory().create(components.get("Procedure")));
			return owner;
        }

        /**
         * Same null rule as the outer parse; only activity and name have their own readers, and
         * the rest fall back to asString.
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

            /**
             * Same pattern one level down: one Procedure per component, in order.
             */
            private List<Observable.Operation.Procedure> create(List<Message> components) {
                List<Observable.Operation.Procedure> structs = new ArrayList<>();
                for (Message component : components) structs.add(create(component));
                return structs;
            }

            private Observable.Operation.Procedure create(Message component) {
				Observable.Operation.Procedure owner = new Observable.Operation.Procedure(entities.datamart());
				for (String attrib : component.attributes()) update(owner, attrib, parse(attrib, component));
				final Map<String, List<Message>> components = component.components().stream().collect(Collectors.groupingBy(Message::type));
				// Parameter children are the only nested type a Procedure reads.
				if (components.containsKey("Parameter"))
					update(owner, "parameterList", new ParameterStructFactory().create(components.get("Parameter")));
				return owner;
			}

			/**
			 * name, returnType and description are read with as(String.class); any other attribute
			 * is read with asString.
			 */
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
					List<Observable.Operation.Procedure.Parameter> structs = new ArrayList<>();
					for (Message component : components) structs.add(create(component));
					return structs;
				}

				/**
				 * Parameters are leaves: nested components of a Parameter message are not read.
				 */
				private Observable.Operation.Procedure.Parameter create(Message component) {
					Observable.Operation.Procedure.Parameter owner = new Observable.Operation.Procedure.Parameter(entities.datamart());
					for (String attrib : component.attributes()) update(owner, attrib, parse(attrib, component));
					return owner;
				}

				/**
				 * type and name have their own readers; a null value returns null before the
				 * switch.
				 */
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
