/*
 * Plain data holder for one model instance: its ID, name, meta-model type and a Properties object.
 * ManagedModel uses the type and ID as its two map keys.
 */
package com.zallador.cmp.provider.model;

import java.util.Properties;

public class ModelInstance {
	private String mModelInstanceID;
	private String mModelName;
	private String mMetaModelType;
	/**
	 * Stored as given by the constructor and setter; toString leaves it out.
	 */
	private Properties mModelInstanceProperties;

	public ModelInstance() {
		super();
	}

	/**
	 * Only the ID is set, so ManagedModel.addModelInstance(ModelInstance) rejects this instance
	 * until a meta-model type is set.
	 */
	public ModelInstance(String modelInstanceID) {
		super();
		this.mModelInstanceID = modelInstanceID;
	}

	public ModelInstance(String modelInstanceID, String modelName,
			String metaModelType, Properties modelInstanceProperties) {
		super();
		mModelInstanceID = modelInstanceID;
		mModelName = modelName;
		mMetaModelType = metaModelType;
		mModelInstanceProperties = modelInstanceProperties;
	}

	/**
	 * @return the modelInstanceID
	 */
	public String getModelInstanceID() {
		return mModelInstanceID;
	}

	/**
	 * @param modelInstanceID
	 *            the modelInstanceID to set
	 */
	public void setModelInstanceID(String modelInstanceID) {
		// Changing the ID after the instance is added to a ManagedModel leaves it stored under the
		// old ID key.
		mModelInstanceID = modelInstanceID;
	}

	/**
	 * @return the modelName
	 */
	public String getModelName() {
		return mModelName;
	}

	/**
	 * @param modelName
	 *            the modelName to set
	 */
	public void setModelName(String modelName) {
		mModelName = modelName;
	}

	/**
	 * @return the metaModelType
	 */
	public String getMetaModelType() {
		return mMetaModelType;
	}

	/**
	 * @param metaModelType
	 *            the metaModelType to set
	 */
	public void setMetaModelType(String metaModelType) {
		// Changing the type after adding leaves the instance in its old type group, so
		// removeModelInstance(ModelInstance) then looks in the new group.
		mMetaModelType = metaModelType;
	}

	public Properties getModelInstanceProperties() {
		return mModelInstanceProperties;
	}

	public void setModelInstanceProperties(
			Properties modelInstanceProperties) {
		mModelInstanceProperties = modelInstanceProperties;
	}
	
	@Override
	public String toString() {
		return "ModelInstance [modelInstanceID=" + mModelInstanceID
				+ ", modelName=" + mModelName + ", metaModelType="
				+ mMetaModelType + "]";
	}	
}
