/*
 * A Person is an Observable that adds an area, role, supervisor, email and phone to the inherited
 * attributes. Area and supervisor are stored as ids and resolved through the datamart on each
 * call, and the supervisor is another Person. Role, email and phone are plain strings. Each
 * language overload hands the String.valueOf text of its accessor to the datamart's translator.
 */
package io.mitenix.cosmos.datahub.datamarts.master.entities;

import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.ness.master.reflection.EntityDefinition;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class Person extends Observable {
	public static final EntityDefinition definition = new EntityDefinitionInternal("Person");

	public Person(String id, MasterDatamart datamart) {
		super(id, datamart);
	}

	@Override
	public EntityDefinition getDefinition() {
		return definition;
	}

	@Override
	public List<String> tags() {return attribute("tags").value().as();}

	/**
	 * Because Person is itself an Observable, a person also has a responsible person, and that is
	 * kept in a separate attribute from supervisor.
	 */
	@Override
	public Person responsible() {return datamart().person(attribute("responsible").value().as(String.class));}

	@Override
	public Observer observer() {return datamart().observer(attribute("observer").value().as(String.class));}

	@Override
	public Observable container() {return datamart().observable(attribute("container").value().as(String.class));}

	@Override
	public Model model() {return datamart().model(attribute("model").value().as(String.class));}

	@Override
	public String team() {return attribute("team").value().as();}

	@Override
	public Place place() {return datamart().place(attribute("place").value().as(String.class));}

	@Override
	public String label() {return attribute("label").value().as();}

	public Area area() {return datamart().area(attribute("area").value().as(String.class));}

	public String role() {return attribute("role").value().as();}

	/**
	 * Uses the same person() lookup as responsible, so walking a chain of supervisors takes one
	 * datamart lookup per step.
	 */
	public Person supervisor() {return datamart().person(attribute("supervisor").value().as(String.class));}

	public String email() {return attribute("email").value().as();}

	public String phone() {return attribute("phone").value().as();}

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

	public Optional<String> area(String language) {
		// The key is the resolved Area's toString text, not its stored id.
		return datamart().translator().translate(String.valueOf(area()), language);
	}

	public Optional<String> role(String language) {
		return datamart().translator().translate(String.valueOf(role()), language);
	}

	public Optional<String> supervisor(String language) {
		return datamart().translator().translate(String.valueOf(supervisor()), language);
	}

	/**
	 * Email goes through the translator like any other text: the key is the raw stored value, or
	 * "null" when the value is null.
	 */
	public Optional<String> email(String language) {
		return datamart().translator().translate(String.valueOf(email()), language);
	}

	public Optional<String> phone(String language) {
		return datamart().translator().translate(String.valueOf(phone()), language);
	}

	@Override
	protected Collection<Attribute> initDeclaredAttributes() {
		// The five Person attributes follow the nine from Observable and are appended to the
		// parent's collection in place.
		Collection<Attribute> attributes = super.initDeclaredAttributes();
		attributes.add(new Attribute("area", null));
		attributes.add(new Attribute("role", null));
		attributes.add(new Attribute("supervisor", null));
		attributes.add(new Attribute("email", null));
		attributes.add(new Attribute("phone", null));
		return attributes;
	}
}
