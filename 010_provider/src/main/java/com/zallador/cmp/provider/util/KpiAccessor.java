package com.zallador.cmp.provider.util;

import com.zallador.cmp.provider.attribute.AttributeValue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * If passed a Callable that resolves to the actual object that serves for
 * answer to a kpi name.
 * <br>
 * Finds a getter Method for this object, related to the given name or by
 * usage of the configured prefixes.
 * 
 * 
 */
public class KpiAccessor {

	/**
	 * Remembers which access callable answered each kpi name. Names that found no match are not
	 * stored.
	 */
	private Map<String, Callable<Object>> nameToObjectCache = new HashMap<String, Callable<Object>>();
	
	/**
	 * Keyed by attribute name only, not by class. The first method found for a name is reused for
	 * every access object.
	 */
	private Map<String, Method> nameToMethodCache = new HashMap<String, Method>();

	/**
	 * Tried in the order added. The first one whose object has a matching method wins.
	 */
	private List<Callable<Object>> accessObjectList = new ArrayList<Callable<Object>>(); 
	
	/**
	 * Starts empty. With no prefixes, getPrefixedMethod returns null for a name that is not
	 * cached.
	 */
	private List<String> prefixes = new ArrayList<String>();

	/**
	 * Tried in this order. For "Count" the lookup tries getCount, isCount, then Count. The name is
	 * joined as given and getMethod is case-sensitive.
	 */
	private static List<String> defaultPrefixes =
			Arrays.asList("get", "is", "");
	
	/**
	 * addDefaultPrefixes does not include these. Add them with addPrefixes(getCommonPrefixes()).
	 */
	private static List<String> commonPrefixes =
			Arrays.asList("can", "has");


	public KpiAccessor() {
		super();
	}
	
	/* prefix methods */

	public static List<String> getDefaultPrefixes() {
		// This is the shared Arrays.asList list, so add and remove throw
		// UnsupportedOperationException.
		return defaultPrefixes;
	}
	
	public static List<String> getCommonPrefixes() {
		return commonPrefixes;
	}
	
		/**
	 * @param prefixesToAdd the prefixes to add.
	 */
	public void addPrefixes(String... prefixesToAdd) {
		// Duplicates are kept. Removal below drops one occurrence per name, as List.remove(Object)
		// does.
		for (String nextPrefix : prefixesToAdd) {
			this.getPrefixes().add(nextPrefix);
		}
	}

		/**
	 * @param prefixesToAdd the prefixes to add.
	 */
	public void addPrefixes(List<String> prefixesToAdd) {
		for (String nextPrefix : prefixesToAdd) {
			this.getPrefixes().add(nextPrefix);
		}
	}

	/**
	 * @param prefixesToRemove the prefixes to remove from the list of prefixes 
	 * configured for access of retrieving definite ManagedObject's attribute values.
	 */
	public void removePrefixes(String... prefixesToRemove) {
		for (String nextPrefix : prefixesToRemove) {
			this.getPrefixes().remove(nextPrefix);
		}
	}

		/**
	 * @param prefixesToRemove the prefixes to remove from the list of prefixes 
	 * configured for access of retrieving definite ManagedObject's attribute values.
	 */
	public void removePrefixes(List<String> prefixesToRemove) {
		for (String nextPrefix : prefixesToRemove) {
			this.getPrefixes().remove(nextPrefix);
		}
	}
	
	public void addDefaultPrefixes() {
		prefixes.addAll(defaultPrefixes);
	}
	
	public List<String> getPrefixes(){
		return prefixes;
	}
	
	
	public List<Callable<Object>> getAccessObjectList() {
		return accessObjectList;
	}
	
	public void addObjectCallable(Callable<Object> possibleLocation) {
		accessObjectList.add(possibleLocation);
	}	
	public void addObjectCallables(Callable<Object>... possibleList) {
		for (Callable<Object> callable : possibleList) {
			accessObjectList.add(callable);			
		}
	}	

	/**
	 * Retrieves an AttributeValue for a given attribute name from the access object
	 * resolved for it and its getter Method found via the configured prefixes.
	 * 
	 * @param attributeName - the name of the attribute and related to this of the getter
	 * Method.
	 * 
	 * @return the resolved AttributeValue containing the retrieved value as string.
	 * In case of failure the message of the exception will be provided as attribute exception.
	 */
	public AttributeValue getAttributeValue(String attributeName) {
		
		// Failures are reported through setAttrException on the returned value rather than thrown.
		AttributeValue attrValue = new AttributeValue();
		attrValue.setAttrID(attributeName);

		Object accessObject = getAccessObject(attributeName);
		if(accessObject == null) {
			attrValue.setAttrException(
					"Can't find an Object to ask for kpi " + attributeName);
		}
		else {
			Result<Method, String> accessMethodResult = getPrefixedMethod(accessObject, attributeName);
			
			if(accessMethodResult.get() != null && accessMethodResult.getStatus().equals(ResultStatus.OK)) {										
				try {
					Object val = accessMethodResult.get().invoke(accessObject);
					// A null value stays null rather than becoming the text "null".
					attrValue.setAttrValue((val == null) ? null: val.toString());
				} 
				catch (Exception e) {
					// The failing method's name is appended after the exception message.
					attrValue.setAttrException(getExceptionString(attributeName,	e) + accessMethodResult.get().getName());
				}
			}
			else {
				attrValue.setAttrException(
						accessMethodResult.getException().getLocalizedMessage());
			}
		}
		return attrValue;
	}

	/**
	 * @param kpiName - the kpi name to resolve the actual object and/or getter method.
	 * 
	 * @return the Object found as possible access alias to resolve the target object 
	 * to provide the values for the given kpi.
	 */
	public  Object getAccessObject(String kpiName) {
		
		// Only the choice of callable is cached. It is called again on every access, so the object
		// is resolved afresh each time.
		Callable<Object> cached = nameToObjectCache.get(kpiName);
		if(cached == null){
			cached = findAccessObjectCallable(kpiName);
			if(cached != null){				
				nameToObjectCache.put(kpiName, cached);
			}
		}
		Object res = null;
		if(cached != null){			
			try {
				res = cached.call();
			} catch (Exception e) {
				// The exception is printed and null is returned. getAttributeValue then reports
				// that no object was found.
				e.printStackTrace();
			}
		}
		return res;
	}
	/**
	 * @param kpiName - the kpi name to resolve the actual object and/or getter method.
	 * 
	 * @return the first Callable found as possible access alias to resolve the target object 
	 * to provide the values for given kpi. 
	 */
	private Callable<Object> findAccessObjectCallable(String kpiName) {
		Callable<Object> accessObjectCallable = null;
		for (Callable<Object> next : getAccessObjectList()) {
			try {
				// Every candidate is called during the search. A candidate that throws is
				// skipped and the search goes on with the next one.
				Object actualObject = next.call();
				Result<Method, String> method = getPrefixedMethod(actualObject, kpiName);
				if(method != null && method.getStatus().equals(ResultStatus.OK)){
					accessObjectCallable = next;
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return accessObjectCallable;
	}
	
	/**
	 * Retrieves the getter Method for a given attribute name from the given 
	 * Object o and it's getter Method or the pre-defined prefixes.
	 * 
	 * @param o - the Object to retrieve the attribute values from.
	 * @param attributeName - the name of the attribute and related to this of the getter
	 * Method.
	 * 
	 * @return a {@link Result} containing the Method if it is available or 
	 * exception information if the Method could not be retrieved.
	 * The status will indicate this fact by value {@link ResultStatus#OK} or any other
	 * in case of error.
	 */
	protected Result<Method, String> getPrefixedMethod(Object o,
			String attributeName) {
		
		Result<Method, String> res = null;

		// A cached method is returned without checking that it belongs to the class of o.
		Method nodeMethod = nameToMethodCache.get(attributeName);		
		if(nodeMethod == null){		
			for (String prefix : getPrefixes()) {					
				// When no prefix matches, res holds the result of the last prefix tried.
				res = getPrefixedMethod(o, attributeName, prefix);
				if(res.getStatus().equals(ResultStatus.OK)){
					break;
				}
			}
		}
		else{
			DefaultResult<Method, String> dres = new DefaultResult<Method, String>();
			dres.set(nodeMethod);
			dres.setStatus(ResultStatus.OK);
			res = dres;
		}
		return res;
	}

	/**
	 * Retrieves the getter Method for a given attribute name and prefix
	 * from the given Object o and it's getter Method or the pre-defined prefixes.
	 * 
	 * @param o - the Object to retrieve the attribute values from.
	 * @param attributeName - the name of the attribute and related to this of the getter
	 * Method.
	 * @param prefix - the prefix to use in connection with the attributes name to retrieve
	 * the getter Method.
	 * 
	 * @return a {@link Result} containing the Method if it is available or 
	 * exception information if the Method could not be retrieved.
	 * The status will indicate this fact by value {@link ResultStatus#OK} or any other
	 * in case of error.
	 */
	protected Result<Method, String> getPrefixedMethod(Object o,
			String attributeName, String prefix) {
		
		DefaultResult<Method, String> res = new DefaultResult<Method, String>();

		Method nodeMethod = nameToMethodCache.get(attributeName);		
		if(nodeMethod == null){
			try {
				// getMethod finds only public methods with no parameters, including inherited
				// ones.
				nodeMethod = o.getClass().getMethod(prefix + attributeName);
				// Cached under the bare attribute name, whatever prefix matched.
				nameToMethodCache.put(attributeName, nodeMethod);
			} catch (Exception e) {
				res.setStatus(ResultStatus.ERROR);
				res.setException(e);
			}	
		}
		if(nodeMethod != null){							
			res.setStatus(ResultStatus.OK); 
			res.set(nodeMethod);
		}
		else{
			res.setStatus(ResultStatus.ERROR);
			res.setInfo("No accessor method " + attributeName);
		}		
		return res;
	}


	protected static String getExceptionString(String attributeName,
			Exception e) {
		
		StringBuilder sBuilder = new StringBuilder(
				"Cannot retrieve value for attribute " 
						+ attributeName + " Msg: ");
		// A null exception gives "n/a" in place of a message.
		if(e != null){
			sBuilder.append(e.getLocalizedMessage());
		}
		else{
			sBuilder.append("n/a");
		}			
		
		return sBuilder.toString();
	}


}
