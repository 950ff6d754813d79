/*
 * Records one typed link from a primary to a secondary instance, naming both by ID string rather
 * than by object reference.
 */
package com.zallador.cmp.provider.model;

import com.zallador.cmp.provider.relation.RelationType;

public class ModelInstanceRelation {
	/**
	 * May be null when the no-argument constructor is used and no setter is called.
	 */
	private RelationType mRelationType;
	private String mPrimaryInstanceID;
	private String mSecondaryInstanceID;
	
	public ModelInstanceRelation() {
		super();
	}
	
	public ModelInstanceRelation(RelationType relationType,
			String primaryInstanceID, String secondaryInstanceID) {
		super();
		mRelationType = relationType;
		mPrimaryInstanceID = primaryInstanceID;
		mSecondaryInstanceID = secondaryInstanceID;
	}
	
	/**
	 * @return the relationType
	 */
	public RelationType getRelationType() {
		return mRelationType;
	}
	/**
	 * @param relationType the relationType to set
	 */
	public void setRelationType(RelationType relationType) {
		mRelationType = relationType;
	}
	/**
	 * @return the primaryInstanceID
	 */
	public String getPrimaryInstanceID() {
		return mPrimaryInstanceID;
	}
	/**
	 * @param primaryInstanceID the primaryInstanceID to set
	 */
	public void setPrimaryInstanceID(String primaryInstanceID) {
		mPrimaryInstanceID = primaryInstanceID;
	}
	/**
	 * @return the secondaryInstanceID
	 */
	public String getSecondaryInstanceID() {
		return mSecondaryInstanceID;
	}
	/**
	 * @param secondaryInstanceID the secondaryInstanceID to set
	 */
	public void setSecondaryInstanceID(String secondaryInstanceID) {
		mSecondaryInstanceID = secondaryInstanceID;
	}

	@Override
	public String toString() {
		
		// ManagedModel.toString relies on the "relationType=" text here to start each relation on
		// a new line.
		return "ModelInstanceRelation [relationType=" + mRelationType 
				+ ", primaryInstanceID=" + mPrimaryInstanceID
				+ ", secondaryInstanceID=" + mSecondaryInstanceID + "]";	
	}
}
