/*
 * Defines Tag as a bare master entity with its own "Tag" definition and no attributes beyond those
 * MasterEntity declares.
 */
package io.mitenix.cosmos.datahub.datamarts.master.entities;

import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.ness.master.reflection.EntityDefinition;

import java.util.Collection;

public class Tag extends MasterEntity {

	/**
	 * Static and final, so every Tag instance shares one definition object.
	 */
	public static final EntityDefinition definition = new MasterEntity.EntityDefinitionInternal("Tag");

	public Tag(String id, MasterDatamart datamart) {
		super(id, datamart);
	}

	public EntityDefinition getDefinition() {
		return definition;
	}

	@Override
	protected Collection<Attribute> initDeclaredAttributes() {
		return super.initDeclaredAttributes();
	}

}
