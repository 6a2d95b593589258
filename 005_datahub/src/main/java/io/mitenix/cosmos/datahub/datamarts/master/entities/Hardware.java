/*
 * Presents a hardware item as an Observable entity of the master datamart. Plain attributes such
 * as label, sn or ip are read straight from their attribute value. Responsible, observer,
 * container, model and place each store an id string, which is resolved into the linked entity
 * through the matching datamart lookup. Each one-argument variant converts the plain value, or the
 * resolved entity, to text with String.valueOf and asks the datamart's translator for that text in
 * the given language.
 */
package io.mitenix.cosmos.datahub.datamarts.master.entities;

import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.ness.master.reflection.EntityDefinition;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class Hardware extends Observable {

	/**
	 * A shared definition that getDefinition returns for every Hardware instance.
	 */
	public static final EntityDefinition definition = new EntityDefinitionInternal("Hardware");

	public Hardware(final String id, final MasterDatamart datamart) {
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

	/**
	 * Reads the stored id as a String and hands it to datamart().person. Observer, container,
	 * model and place resolve their linked entity the same way, each through its own lookup.
	 */
	@Override
	public Person responsible() {
		return datamart().person(attribute("responsible").value().as(String.class));
	}

	@Override
	public Observer observer() {
		return datamart().observer(attribute("observer").value().as(String.class));
	}

	/**
	 * The container is resolved with datamart().observable, so it comes back as the general
	 * Observable type, not necessarily Hardware.
	 */
	@Override
	public Observable container() {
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

	public String sn() {
		return attribute("sn").value().as();
	}

	public String ip() {
		return attribute("ip").value().as();
	}

	public String publicIp() {
		return attribute("publicIp").value().as();
	}

	/**
	 * Translates the list's text form, for example "[rack, edge]" for a standard list holding two
	 * tags.
	 */
	@Override
	public Optional<String> tags(final String language) {
		return datamart().translator().translate(String.valueOf(this.tags()), language);
	}

	/**
	 * Translates the toString of the resolved Person, not the stored id, and repeats the datamart
	 * lookup on each call.
	 */
	@Override
	public Optional<String> responsible(final String language) {
		return datamart().translator().translate(String.valueOf(this.responsible()), language);
	}

	@Override
	public Optional<String> observer(final String language) {
		return datamart().translator().translate(String.valueOf(this.observer()), language);
	}

	@Override
	public Optional<String> container(final String language) {
		return datamart().translator().translate(String.valueOf(this.container()), language);
	}

	@Override
	public Optional<String> model(final String language) {
		return datamart().translator().translate(String.valueOf(this.model()), language);
	}

	@Override
	public Optional<String> team(final String language) {
		return datamart().translator().translate(String.valueOf(this.team()), language);
	}

	@Override
	public Optional<String> place(final String language) {
		return datamart().translator().translate(String.valueOf(this.place()), language);
	}

	@Override
	public Optional<String> label(final String language) {
		return datamart().translator().translate(String.valueOf(this.label()), language);
	}

	public Optional<String> sn(final String language) {
		return datamart().translator().translate(String.valueOf(this.sn()), language);
	}

	public Optional<String> ip(final String language) {
		return datamart().translator().translate(String.valueOf(this.ip()), language);
	}

	public Optional<String> publicIp(final String language) {
		return datamart().translator().translate(String.valueOf(this.publicIp()), language);
	}

	/**
	 * Only sn, ip and publicIp are added here; the other attribute names read in this class are
	 * not added by this override.
	 */
	@Override
	protected Collection<Attribute> initDeclaredAttributes() {
		final Collection<Attribute> attributes = super.initDeclaredAttributes();
		attributes.add(new Attribute("sn", null));
		attributes.add(new Attribute("ip", null));
		attributes.add(new Attribute("publicIp", null));
		return attributes;
	}
}
