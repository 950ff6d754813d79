package com.zallador.cmp.provider.metamodel;

import com.zallador.cmp.provider.relation.RelationType;

/**
 * This is the metamodel relation which connects two metamodel types. A relation
 * is like: any server has a cache. In this we the relation type will be
 * MANDATORY. Soo if a model is populated with a metatype serve, it requires
 * atleast one metatype like cache. With OPTIONAL, depending on the resolver,
 * the metatypes to connect can be decided.
 * 
 *
 */
public class MetaModelRelation {
	/**
	 * Computed only in the constructor and has no setter. Changing the primary or secondary type
	 * later leaves this id holding the old names.
	 */
	private String metaRelationID; // unique id which is formed by combining the primary and secondary
									// metatype; private as the user has no right to change this
	private RelationType metaRelationType; // enum defined for the relation type
	private String primaryModelType; // the name of the metatype which hosts the relation
	private String seondaryModelType; // the name of the metatype to which primary host the metatype

	/**
	 * Relation constructor
	 * 
	 * @param metaRelationType
	 * @param sourceMetaModelType
	 * @param targetMetaModelType
	 */
	public MetaModelRelation(RelationType metaRelationType, String sourceMetaModelType, String targetMetaModelType) {

		this.metaRelationType = metaRelationType;
		this.primaryModelType = sourceMetaModelType;
		this.seondaryModelType = targetMetaModelType;
		// For example, "Server" and "Cache" give "Server:Cache". A null name appears as "null"
		// through string concatenation.
		this.metaRelationID = sourceMetaModelType + ":" + targetMetaModelType;
	}

	public RelationType getMetaRelationType() {
		return metaRelationType;
	}

	public void setMetaRelationType(RelationType metaRelationType) {
		this.metaRelationType = metaRelationType;
	}

	public String getPrimaryModelType() {
		return primaryModelType;
	}

	public void setPrimaryModelType(String primaryModelType) {
		// metaRelationID is not recomputed here.
		this.primaryModelType = primaryModelType;
	}

	public String getSeondaryModelType() {
		return seondaryModelType;
	}

	public void setSeondaryModelType(String seondaryModelType) {
		// metaRelationID is not recomputed here.
		this.seondaryModelType = seondaryModelType;
	}

	public String getMetaRelationID() {
		return metaRelationID;
	}

	@Override
	public String toString() {
		StringBuilder metaRelationString = new StringBuilder();
		metaRelationString.append("\"MetaModelRelation\" : {\"metaRelationID\" : ");
		metaRelationString.append(this.metaRelationID);
		metaRelationString.append(", \"metaRelationType\" : ");
		metaRelationString.append(this.metaRelationType);
		metaRelationString.append(", \"primaryModelType\" : ");
		metaRelationString.append(this.primaryModelType);
		metaRelationString.append(", \"seondaryModelType\" : ");
		metaRelationString.append(this.seondaryModelType);
		metaRelationString.append("}");
		return metaRelationString.toString();
	}

}
