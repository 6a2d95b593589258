/*
 * Lets a supplier of a master entity stand in as an Entity, resolving the target lazily. Each
 * interface method calls the supplier again and delegates to what it returns, so the reference
 * follows whatever the supplier yields at that moment. isValidEntityReference lets callers test
 * resolution without an exception escaping.
 */
package io.mitenix.cosmos.datahub.datamarts.master;

import io.mitenix.ness.master.model.Concept;
import io.mitenix.ness.master.model.Entity;
import io.mitenix.ness.master.reflection.EntityDefinition;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Supplier;

public class MasterEntityReference implements Entity {

	/**
	 * Called anew on every access and never cached, so a failing supplier fails each call.
	 */
	private final Supplier<MasterEntity> entity;

	public MasterEntityReference(Supplier<MasterEntity> entity) {
		this.entity = entity;
	}

	@Override
	public String id() {
		return entity.get().id();
	}

	@Override
	public boolean enabled() {
		return entity.get().enabled();
	}

	@Override
	public MasterDatamart datamart() {
		return entity.get().datamart();
	}

	@Override
	public Concept.Attribute attribute(String name) {
		return entity.get().attribute(name);
	}

	@Override
	public List<Concept.Attribute> attributes() {
		return entity.get().attributes();
	}

	@Override
	public void addChangeListener(Concept.ChangeListener listener) {
		entity.get().addChangeListener(listener);
	}

	@Override
	public EntityDefinition getDefinition() {
		return entity.get().getDefinition();
	}

	/**
	 * Catches any Throwable from the supplier, errors included, and returns false; a null result
	 * also counts as invalid.
	 */
	public final boolean isValidEntityReference() {
		try {
			return entity.get() != null;
		} catch (Throwable e) {
			return false;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// Two references of the same class are equal when their resolved ids match; both suppliers
		// are resolved here.
		return id().equals(((Entity) o).id());
	}

	@Override
	public int hashCode() {
		return entity.get().hashCode();
	}

	@Override
	public String toString() {
		return entity.get().toString();
	}

	/**
	 * Extends NoSuchElementException, so handlers for that type also catch it.
	 */
	public static class InvalidEntityReferenceException extends NoSuchElementException {

		public InvalidEntityReferenceException() {
		}

		public InvalidEntityReferenceException(String message, Throwable cause) {
			super(message, cause);
		}

		public InvalidEntityReferenceException(Throwable cause) {
			super(cause);
		}

		public InvalidEntityReferenceException(String message) {
			super(message);
		}
	}
}
