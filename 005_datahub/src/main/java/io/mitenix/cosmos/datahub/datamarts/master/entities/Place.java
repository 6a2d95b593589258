/*
 * Holds a Place master record with a label, location fields and a time offset, each read from a
 * named attribute. Only area is a reference: it is stored as an id and resolved to an Area through
 * the datamart, while the rest are plain values. Each language overload converts its accessor's
 * value with String.valueOf and asks the datamart's translator for that text.
 */
package io.mitenix.cosmos.datahub.datamarts.master.entities;

import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.ness.master.reflection.EntityDefinition;

import java.util.Collection;
import java.util.Optional;

public class Place extends MasterEntity {
	public static final EntityDefinition definition = new EntityDefinitionInternal("Place");

	public Place(String id, MasterDatamart datamart) {
		super(id, datamart);
	}

	@Override
	public EntityDefinition getDefinition() {
		return definition;
	}

	public String label() {return attribute("label").value().as();}

	public String coordinates() {return attribute("coordinates").value().as();}

	/**
	 * Returned boxed as Integer, so a caller that unboxes a null result gets a
	 * NullPointerException.
	 */
	public Integer timeOffset() {return attribute("timeOffset").value().as();}

	public String region() {return attribute("region").value().as();}

	public String city() {return attribute("city").value().as();}

	public Area area() {return datamart().area(attribute("area").value().as(String.class));}

	public String address() {return attribute("address").value().as();}

	public String postalCode() {return attribute("postalCode").value().as();}

	public Optional<String> label(String language) {
		return datamart().translator().translate(String.valueOf(label()), language);
	}

	public Optional<String> coordinates(String language) {
		return datamart().translator().translate(String.valueOf(coordinates()), language);
	}

	public Optional<String> timeOffset(String language) {
		// String.valueOf turns an offset of 3 into the key "3" and a null offset into "null".
		return datamart().translator().translate(String.valueOf(timeOffset()), language);
	}

	public Optional<String> region(String language) {
		return datamart().translator().translate(String.valueOf(region()), language);
	}

	public Optional<String> city(String language) {
		return datamart().translator().translate(String.valueOf(city()), language);
	}

	public Optional<String> area(String language) {
		// The key is the resolved Area's toString text rather than the stored area id.
		return datamart().translator().translate(String.valueOf(area()), language);
	}

	public Optional<String> address(String language) {
		return datamart().translator().translate(String.valueOf(address()), language);
	}

	public Optional<String> postalCode(String language) {
		return datamart().translator().translate(String.valueOf(postalCode()), language);
	}

	@Override
	protected Collection<Attribute> initDeclaredAttributes() {
		// Place extends MasterEntity directly, so these eight attributes follow only
		// MasterEntity's own, in the order listed.
		Collection<Attribute> attributes = super.initDeclaredAttributes();
		attributes.add(new Attribute("label", null));
		attributes.add(new Attribute("coordinates", null));
		attributes.add(new Attribute("timeOffset", null));
		attributes.add(new Attribute("region", null));
		attributes.add(new Attribute("city", null));
		attributes.add(new Attribute("area", null));
		attributes.add(new Attribute("address", null));
		attributes.add(new Attribute("postalCode", null));
		return attributes;
	}
}
