/*
 * Wraps a Query entity of the master datamart in typed getters, with a query text and a hash on
 * top of the observable attributes. Plain attributes are read from the stored value. Reference
 * attributes store an id string that the owning datamart resolves on each call. Every getter has a
 * language overload that passes String.valueOf of its result to the datamart's translator. The two
 * extra attributes are registered in initDeclaredAttributes so they join the inherited schema.
 */
package io.mitenix.cosmos.datahub.datamarts.master.entities;

import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.ness.master.reflection.EntityDefinition;

import java.util.Collection;
import java.util.Optional;

public class Query extends Observable {

	public static final EntityDefinition definition = new MasterEntity.EntityDefinitionInternal("Query");

	public Query(String id, MasterDatamart datamart) {
		super(id, datamart);
	}

	public EntityDefinition getDefinition() {
		return definition;
	}

	public java.util.List<String> tags() {
		return attribute("tags").value().as();
	}

	/**
	 * The attribute holds a person id, and the Person comes from the datamart lookup rather than
	 * from the attribute itself.
	 */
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
	 * Read from the "query" attribute, which initDeclaredAttributes appends to the inherited set.
	 */
	public String query() {
		return attribute("query").value().as();
	}

	public String hash() {
		return attribute("hash").value().as();
	}

	public Optional<String> tags(String language) {
		return datamart().translator().translate(String.valueOf(tags()), language);
	}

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
	 * The query text itself goes through the translator, and a null query reaches it as the text
	 * "null" via String.valueOf.
	 */
	public Optional<String> query(String language) {
		return datamart().translator().translate(String.valueOf(query()), language);
	}

	public Optional<String> hash(String language) {
		return datamart().translator().translate(String.valueOf(hash()), language);
	}

	@Override
	protected Collection<Attribute> initDeclaredAttributes() {
		// Appends to the collection returned by the superclass, so that collection must accept
		// add. The "query" and "hash" attributes are created with null as their second constructor
		// argument.
		Collection<Attribute> attributes = super.initDeclaredAttributes();
		attributes.add(new Attribute("query", null));
		attributes.add(new Attribute("hash", null));
		return attributes;
	}

}
