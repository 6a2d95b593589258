/*
 * Wraps a Software entity of the master datamart in typed getters over its named attributes, and
 * serves as the base that Service extends. Plain attributes are returned from the stored value.
 * Reference attributes store an id string resolved through the owning datamart on each call. Every
 * getter has a language overload that converts its result with String.valueOf and returns the
 * Optional from the datamart's translator.
 */
package io.mitenix.cosmos.datahub.datamarts.master.entities;

import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.ness.master.reflection.EntityDefinition;

import java.util.Collection;
import java.util.Optional;

public class Software extends Observable {

	/**
	 * Service declares its own static field with the same name, so each class keeps a separate
	 * definition.
	 */
	public static final EntityDefinition definition = new MasterEntity.EntityDefinitionInternal("Software");

	public Software(String id, MasterDatamart datamart) {
		super(id, datamart);
	}

	public EntityDefinition getDefinition() {
		return definition;
	}

	public java.util.List<String> tags() {
		return attribute("tags").value().as();
	}

	public Person responsible() {
		return datamart().person(attribute("responsible").value().as(String.class));
	}

	public Observer observer() {
		return datamart().observer(attribute("observer").value().as(String.class));
	}

	public Observable container() {
		return datamart().observable(attribute("container").value().as(String.class));
	}

	public Model model() {
		return datamart().model(attribute("model").value().as(String.class));
	}

	public String team() {
		return attribute("team").value().as();
	}

	public Place place() {
		return datamart().place(attribute("place").value().as(String.class));
	}

	public String label() {
		return attribute("label").value().as();
	}

	/**
	 * The whole list is translated as one string, so tags x and y become "[x, y]".
	 */
	public Optional<String> tags(String language) {
		return datamart().translator().translate(String.valueOf(tags()), language);
	}

	/**
	 * The text passed is String.valueOf of the resolved Person, so it depends on Person's
	 * toString, or is "null" when the lookup gives null.
	 */
	public Optional<String> responsible(String language) {
		return datamart().translator().translate(String.valueOf(responsible()), language);
	}

	public Optional<String> observer(String language) {
		return datamart().translator().translate(String.valueOf(observer()), language);
	}

	public Optional<String> container(String language) {
		return datamart().translator().translate(String.valueOf(container()), language);
	}

	public Optional<String> model(String language) {
		return datamart().translator().translate(String.valueOf(model()), language);
	}

	public Optional<String> team(String language) {
		return datamart().translator().translate(String.valueOf(team()), language);
	}

	public Optional<String> place(String language) {
		return datamart().translator().translate(String.valueOf(place()), language);
	}

	public Optional<String> label(String language) {
		return datamart().translator().translate(String.valueOf(label()), language);
	}

	/**
	 * Adds nothing, so Service's override receives exactly the Observable attributes before it
	 * appends url.
	 */
	@Override
	protected Collection<Attribute> initDeclaredAttributes() {
		return super.initDeclaredAttributes();
	}

}
