/*
 * Represents an Asset as an Observable subtype, exposing tags, team, label and references to a
 * person, observer, container, model and place through attribute reads. Reference getters take the
 * stored id string and resolve it through datamart lookups such as person or place. Each language
 * overload passes the string form of a getter's result to the datamart's translator. No attributes
 * are declared here beyond the parent's.
 */
package io.mitenix.cosmos.datahub.datamarts.master.entities;

import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.ness.master.reflection.EntityDefinition;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class Asset extends Observable {
	/**
	 * Static and held per class: getDefinition returns it, so an Asset is reported as Asset rather
	 * than Observable.
	 */
	public static final EntityDefinition definition = new MasterEntity.EntityDefinitionInternal("Asset");

	public Asset(String id, MasterDatamart datamart) {
		super(id, datamart);
	}

	@Override
	public EntityDefinition getDefinition() {
		return definition;
	}

	@Override
	public List<String> tags() {
		return attribute("tags").value().as();
	}

	@Override
	public io.mitenix.cosmos.datahub.datamarts.master.entities.Person responsible() {
		return datamart().person(attribute("responsible").value().as(String.class));
	}

	@Override
	public Observer observer() {
		return datamart().observer(attribute("observer").value().as(String.class));
	}

	@Override
	public Observable container() {
		// The stored id is looked up as an Observable, the same type this class extends.
		return datamart().observable(attribute("container").value().as(String.class));
	}

	@Override
	public Model model() {
		return datamart().model(attribute("model").value().as(String.class));
	}

	@Override
	public String team() {
		return attribute("team").value().as();
	}

	@Override
	public Place place() {
		return datamart().place(attribute("place").value().as(String.class));
	}

	@Override
	public String label() {
		return attribute("label").value().as();
	}

	@Override
	public Optional<String> tags(String language) {
		return datamart().translator().translate(String.valueOf(tags()), language);
	}

	@Override
	public Optional<String> responsible(String language) {
		return datamart().translator().translate(String.valueOf(responsible()), language);
	}

	@Override
	public Optional<String> observer(String language) {
		return datamart().translator().translate(String.valueOf(observer()), language);
	}

	@Override
	public Optional<String> container(String language) {
		// The container's own string form, not its id, is translated, and "null" is sent when the
		// lookup returns null.
		return datamart().translator().translate(String.valueOf(container()), language);
	}

	@Override
	public Optional<String> model(String language) {
		return datamart().translator().translate(String.valueOf(model()), language);
	}

	@Override
	public Optional<String> team(String language) {
		return datamart().translator().translate(String.valueOf(team()), language);
	}

	@Override
	public Optional<String> place(String language) {
		return datamart().translator().translate(String.valueOf(place()), language);
	}

	@Override
	public Optional<String> label(String language) {
		return datamart().translator().translate(String.valueOf(label()), language);
	}

	@Override
	protected Collection<MasterEntity.Attribute> initDeclaredAttributes() {
		// Adds nothing, so none of the attributes read in this class is declared here.
		return super.initDeclaredAttributes();
	}
}
