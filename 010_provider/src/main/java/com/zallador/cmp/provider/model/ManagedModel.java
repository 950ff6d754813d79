/*
 * Holds one managed model as instances grouped by meta-model type, each group keyed by instance
 * ID, plus an insertion-ordered list of relations between instance IDs and an optional root
 * instance ID. Every add and remove ends in the two-argument type-plus-instance method; the single
 * and array overloads take the type from the instance itself. Bad arguments raise ModelException
 * with text from the shared message bundle. Removing the last instance of a type drops that type's
 * group.
 */
package com.zallador.cmp.provider.model;

import com.zallador.cmp.provider.util.ResourceMessageFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

public class ManagedModel {	
	private String mManModelID;
	private String mManModelVersion;
	/**
	 * Outer key is the meta-model type, inner key the instance ID, so adding a second instance
	 * with the same ID under the same type replaces the first.
	 */
	private ConcurrentHashMap<String, ConcurrentHashMap<String, ModelInstance>> mModelInstances = new ConcurrentHashMap<String, ConcurrentHashMap<String, ModelInstance>>();
	/**
	 * Relations are kept in the order added, duplicates are allowed, and their IDs are not checked
	 * against mModelInstances.
	 */
	private List<ModelInstanceRelation> mModelInstanceRelations = new ArrayList<ModelInstanceRelation>();
	/**
	 * Stored as given; nothing checks that an instance with this ID exists.
	 */
	private String mRootInstanceID;
	
	/**
	 * Each construction of the formatter reloads the message bundle (see
	 * ResourceMessageFormatter).
	 */
	private ResourceMessageFormatter rmf = new ResourceMessageFormatter();
	
	public ManagedModel() {
		super();
	}

	public ManagedModel(String manModelID, String manModelVersion) {
		this();
		mManModelID = manModelID;
		mManModelVersion = manModelVersion;
	}

	public String getManagedModelID() {
		return mManModelID;
	}

	public void setManagedModelID(String manModelID) {
		mManModelID = manModelID;
	}

	public String getManagedModelVersion() {
		return mManModelVersion;
	}

	public void setManagedModelVersion(String manModelVersion) {
		mManModelVersion = manModelVersion;
	}
	
	public void addModelInstance(ModelInstance modelInstance) throws ModelException {
		if (modelInstance == null) {
			throw new ModelException(rmf.getFormattedMessage(
					"CMPAPIE0001", new Object[] {
							"ManagedModel.addModelInstance",
							"modelInstance"}));
		}
		// The group is chosen by the instance's own type, so an instance whose type is null or
		// empty is rejected by the overload below.
		addModelInstance(modelInstance.getMetaModelType(), modelInstance);
	}
	
	public void addModelInstance(ModelInstance modelInstances[]) throws ModelException {
		if (modelInstances == null) {
			throw new ModelException(rmf.getFormattedMessage(
					"CMPAPIE0001", new Object[] {
							"ManagedModel.addModelInstance",
							"modelInstances"}));
		}
		
		// Elements are added one at a time, so a null element throws only after the earlier
		// elements have been stored.
		for (ModelInstance instance : modelInstances) {
			addModelInstance(instance);
		}		
	}

	public void addModelInstance(String metaModelType, ModelInstance modelInstance) throws ModelException {
		if (metaModelType == null || metaModelType.isEmpty()) {
			throw new ModelException(rmf.getFormattedMessage(
					"CMPAPIE0000", new Object[] {
							"ManagedModel.addModelInstance",
							"metaModelType"}));
		}
		if (modelInstance == null) {
			throw new ModelException(rmf.getFormattedMessage(
					"CMPAPIE0001", new Object[] {
							"ManagedModel.addModelInstance",
							"modelInstance"}));
		}
		
		ConcurrentHashMap<String, ModelInstance> modelInstanceMap 
									= mModelInstances.get(metaModelType);
		// Creates the type's group on its first instance; the put after this block stores the
		// instance, replacing any other with the same ID.
		if (modelInstanceMap == null) {
			modelInstanceMap = new ConcurrentHashMap<String, ModelInstance>();
			modelInstanceMap.put(modelInstance.getModelInstanceID(), modelInstance);
			mModelInstances.put(metaModelType, modelInstanceMap);
		}
		modelInstanceMap.put(modelInstance.getModelInstanceID(), modelInstance);
	}

	public ModelInstance[] getModelInstances(String metaModelType) throws ModelException {
		if (metaModelType == null || metaModelType.isEmpty()) {
			throw new ModelException(rmf.getFormattedMessage(
					"CMPAPIE0000", new Object[] {
							"ManagedModel.getModelInstances",
							"metaModelType"}));
		}
		ConcurrentHashMap<String, ModelInstance> modelInstanceMap = mModelInstances
				.get(metaModelType);
		// An unknown type yields null, not an empty array, so callers must check for null.
		if (modelInstanceMap == null)
			return null;
		
		// Returns a snapshot array whose order follows ConcurrentHashMap iteration and is
		// unspecified.
		return modelInstanceMap.values().toArray(new  ModelInstance[modelInstanceMap.size()]);
	}
	
	/**
	 * No argument checks here: an unknown type or ID returns null, while a null type or ID makes
	 * ConcurrentHashMap.get throw NullPointerException.
	 */
	public ModelInstance getModelInstance(String metaModelType, String modelInstanceID){
		ModelInstance mi = null;
		Map<String, ModelInstance> modelInstanceMap = mModelInstances
				.get(metaModelType);
		if (modelInstanceMap != null){
			mi = modelInstanceMap.get(modelInstanceID);
		}
		return mi;
	}

	public String[] getModelTypes() {
		return mModelInstances.keySet().toArray(new String[mModelInstances.size()]);
	}
	
	public Map<String, ConcurrentHashMap<String, ModelInstance>> getModelInstances(){
		// Only the outer map is read-only; the inner maps returned through it are the live,
		// writable groups.
		return Collections.unmodifiableMap(mModelInstances);
	}

	public void removeModelInstance(String metaModelType,
			ModelInstance modelInstance) throws ModelException {
		// Only null is rejected here; an empty type passes and fails the group lookup below
		// instead.
		if (metaModelType == null) {
			throw new ModelException(rmf.getFormattedMessage(
					"CMPAPIE0000", new Object[] {
							"ManagedModel.removeModelInstances",
							"metaModelType"}));
		}
		if (modelInstance == null) {
			throw new ModelException(rmf.getFormattedMessage(
					"CMPAPIE0001", new Object[] {
							"ManagedModel.removeModelInstances",
							"modelInstance"}));
		}

		ConcurrentHashMap<String, ModelInstance> modelInstanceMap = mModelInstances
				.get(metaModelType);
		if (modelInstanceMap == null) {
			throw new ModelException(rmf.getFormattedMessage(
					"CMPAPIE0001", new Object[] {
							"ManagedModel.removeModelInstances",
							"metaModelType"}));
		}
		// Removal goes by ID, so whatever instance is stored under that ID is removed; an unknown
		// ID changes nothing.
		modelInstanceMap.remove(modelInstance.getModelInstanceID());
		// Dropping the emptied group keeps getModelTypes from listing a type with no instances.
		if (modelInstanceMap.isEmpty()) {
			mModelInstances.remove(metaModelType);
		}
	}

	public void removeModelInstance(ModelInstance modelInstance) throws ModelException {
		if (modelInstance == null) {
			throw new ModelException(rmf.getFormattedMessage(
					"CMPAPIE0001", new Object[] {
							"ManagedModel.removeModelInstance",
							"modelInstance"}));
		}
		// The type is read from the instance now, so an instance whose type or ID changed after
		// adding is looked up under its new keys.
		removeModelInstance(modelInstance.getMetaModelType(), modelInstance);
		
	}

	public void addModelInstanceRelation(ModelInstanceRelation relationship) throws ModelException {
		
		if (relationship == null) {
			throw new ModelException(rmf.getFormattedMessage(
					"CMPAPIE0001", new Object[] {
							"ManagedModel.addModelInstanceRelation",
							"modelInstanceRelation"}));			
		}
		
		mModelInstanceRelations.add(relationship);
	}
	
	public void addModelInstanceRelation(ModelInstanceRelation[] relationship) throws ModelException {
		
		if (relationship == null) {
			throw new ModelException(rmf.getFormattedMessage(
					"CMPAPIE0001", new Object[] {
							"ManagedModel.addModelInstanceRelation",
							"modelInstanceRelations"}));			
		}
		
		// A null element throws partway, leaving the earlier relations added.
		for (ModelInstanceRelation relation : relationship) {
			addModelInstanceRelation(relation);
		}		
	}

	public List<ModelInstanceRelation> getModelInstanceRelations() {
		// A read-only view that still reflects relations added later.
		return Collections.unmodifiableList(mModelInstanceRelations);
	}
	
	public String getRootInstanceID() {
		return mRootInstanceID;
	}

	public void setRootInstanceID(String rootInstanceID) {
		this.mRootInstanceID = rootInstanceID;
	}

	@Override
	public String toString() {
		
		// Builds a JSON-like text in which the IDs and version are not quoted, and each relation
		// starts on a new tabbed line because the text before every "relationType=" gets a newline
		// and tab.
		return 		"{\"ManagedModel\" : {"
				+ "\"managedModelID\" : " + mManModelID 
				+ ", \"managedModelVersion\" : " + mManModelVersion
				+ ", \"rootInstanceID\" : " + mRootInstanceID + ","
				+ modelInstancesToString()
				+ ", modelInstanceRelations\" : " + mModelInstanceRelations.toString().replaceAll("relationType=", "\n\trelationType=")+"}}";
	}
	
	
	/**
	 * Writes one line per meta-model type, followed by that type's instances as an indented block.
	 */
	private String modelInstancesToString(){
		
		StringBuilder sb = new StringBuilder("\"modelInstances \" : {");
					
		for (Iterator<Entry<String, ConcurrentHashMap<String, ModelInstance>>> iterator = mModelInstances.entrySet()
				.iterator(); iterator.hasNext(); ) {
			Entry<String, ConcurrentHashMap<String, ModelInstance>> next = iterator.next();
			sb.append("\n\t" + next.getKey() + " = " + indent(mapToString(next.getValue()),"\t\t"));
		}
		sb.append("\n}");
		return sb.toString();
	}
	
	/**
	 * Every tab becomes indentString plus a tab and every "}" is prefixed with indentString; for
	 * example "{\n\ta\n}" with "\t\t" becomes "{\n\t\t\ta\n\t\t}".
	 */
	private static String  indent(String mapToString, String indentString) {
		return mapToString.replaceAll("\t", indentString+ "\t").
						replaceAll("}", indentString +"}");
	}

	/**
	 * Lists each instance ID with its indented toString text, one per line, between braces.
	 */
	private static String mapToString(Map<String,ModelInstance> map){
		StringBuilder sb = new StringBuilder("{\n\t");
		for (Iterator<Entry<String, ModelInstance>> iterator = map.entrySet()
				.iterator(); iterator.hasNext(); ) {
			Entry<String, ModelInstance> next = iterator.next();
			sb.append("\n\t" + next.getKey() + " = " + indent(next.getValue().toString(),"\t\t"));
		}
		sb.append("\n}");
		return sb.toString();
	}
	
}
