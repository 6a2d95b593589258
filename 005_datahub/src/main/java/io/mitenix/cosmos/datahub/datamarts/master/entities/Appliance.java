/*
 * Represents an Appliance entity of the master datamart as a Hardware subtype whose values live in
 * named attributes held by the MasterEntity base. Plain getters return an attribute's value under
 * the declared type. Reference getters read a stored id string and resolve it through the owning
 * datamart. Each language overload turns a getter's result into text and passes it to the
 * datamart's translator. No attributes are declared here beyond the parent's.
 */
package io.mitenix.cosmos.datahub.datamarts.master.entities;

import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.ness.master.reflection.EntityDefinition;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class Appliance extends Hardware {
	/**
	 * Shared by every Appliance instance; getDefinition returns this field rather than the
	 * parent's, so the entity type reported is Appliance even though Hardware is extended.
	 */
	public static final EntityDefinition definition = new MasterEntity.EntityDefinitionInternal("Appliance");

	public Appliance(String id, MasterDatamart datamart) {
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
		// The attribute holds the person's id as a String and datamart().person looks up the
		// Person for it; observer, container, model and place use the same id-then-lookup pattern.
		return datamart().person(attribute("responsible").value().as(String.class));
	}

	@Override
	public Observer observer() {
		return datamart().observer(attribute("observer").value().as(String.class));
	}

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

	@Override
	public String publicIp() {
		return attribute("publicIp").value().as();
	}

	@Override
	public String ip() {
		return attribute("ip").value().as();
	}

	@Override
	public String sn() {
		return attribute("sn").value().as();
	}

	@Override
	public Optional<String> tags(String language) {
		// String.valueOf turns a null list into the text "null" and a list into its toString form,
		// such as [a, b], and that text is what the translator receives; the other language
		// overloads follow the same path.
		return datamart().translator().translate(String.valueOf(tags()), language);
	}

	@Override
	public Optional<String> responsible(String language) {
		// The text passed on is the resolved Person's string form, not the stored id, and is
		// "null" when the lookup yields null.
		return datamart().translator().translate(String.valueOf(responsible()), language);
	}

	@Override
	public Optional<String> observer(String language) {
		return datamart().translator().translate(String.valueOf(observer()), language);
	}

	@Override
	public Optional<String> container(String language) {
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
	public Optional<String> publicIp(String language) {
		return datamart().translator().translate(String.valueOf(publicIp()), language);
	}

	@Override
	public Optional<String> ip(String language) {
		return datamart().translator().translate(String.valueOf(ip()), language);
	}

	@Override
	public Optional<String> sn(String language) {
		return datamart().translator().translate(String.valueOf(sn()), language);
	}

	@Override
	protected Collection<MasterEntity.Attribute> initDeclaredAttributes() {
		// Adds nothing, so none of the attributes read above, such as ip, publicIp and sn, is
		// declared in this class.
		return super.initDeclaredAttributes();
	}
}
