// Stand-in for the ness framework's Datamart: the contract a datamart of entities offers, with its listener, scale and translator types.
package io.mitenix.ness.master;

import io.mitenix.ness.master.model.Entity;
import io.mitenix.ness.master.reflection.DatamartDefinition;

import java.time.Instant;
import java.util.Optional;
import java.util.stream.Stream;

public interface Datamart {

	Datamart init(String sourceSelector);

	boolean requiresDatahubNotifications();

	Instant ts();

	int size();

	<T extends Entity> T get(String id);

	Stream<Entity> entities();

	void addEntityListener(EntityListener listener);

	DatamartDefinition getDefinition();

	Translator translator();

	default String name() {
		return getDefinition().name();
	}

	interface EntityListener {
		void onCreate(Entity entity);

		void onUpdate(Entity entity);

		void onRemove(Entity entity);
	}

	enum Scale {
		Day
	}

	interface Translator {
		Optional<String> translate(String text, String language);

		class Identity implements Translator {
			@Override
			public Optional<String> translate(String text, String language) {
				return Optional.of(text);
			}
		}
	}
}
