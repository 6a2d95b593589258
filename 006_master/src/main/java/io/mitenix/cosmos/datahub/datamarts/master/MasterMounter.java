package io.mitenix.cosmos.datahub.datamarts.master;

import io.mitenix.alexandria.event.Event;

/**
 * Contract for turning one event into changes on a master entity and telling the entity listeners
 * about it.
 */
public interface MasterMounter {

    void mount(Event event);

    MasterMounter useListeners(boolean useListeners);

    default void update(final MasterEntity entity, final String attribute, final Object value) {
        entity.updateAttribute(attribute, value);
    }

    default void update(final MasterStruct struct, final String attribute, final Object value) {
        struct.updateAttribute(attribute, value);
    }

    /**
     * Skip suppresses listener notification in the mounters; Remove is only reached if something
     * sets it, since these mounters set only Create or Update.
     */
    enum Operation { Create, Update, Remove, Skip }
}
