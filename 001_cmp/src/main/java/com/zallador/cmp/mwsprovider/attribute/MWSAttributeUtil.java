package com.zallador.cmp.mwsprovider.attribute;

import com.zallador.cmp.mwsprovider.ResourceMessageFormatter;
import com.zallador.cmp.mwsprovider.context.MWSMonitoringContext;
import com.zallador.cmp.mwsprovider.model.MWSAuthManagerModel;
import com.zallador.cmp.mwsprovider.model.MWSCacheModel;
import com.zallador.cmp.mwsprovider.model.MWSConnectionPoolModel;
import com.zallador.cmp.mwsprovider.model.MWSDatabaseModel;
import com.zallador.cmp.mwsprovider.model.MWSDirServiceCacheModel;
import com.zallador.cmp.mwsprovider.model.MWSDirectoryModel;
import com.zallador.cmp.mwsprovider.model.MWSDispatchManagerModel;
import com.zallador.cmp.mwsprovider.model.MWSPCALayoutModel;
import com.zallador.cmp.mwsprovider.model.MWSPortletActionModel;
import com.zallador.cmp.mwsprovider.model.MWSPortletRenderModel;
import com.zallador.cmp.mwsprovider.model.MWSPresManagerModel;
import com.zallador.cmp.mwsprovider.model.MWSSessionManagerModel;
import com.zallador.cmp.mwsprovider.model.MWSTaskEngineModel;
import com.zallador.cmp.mwsprovider.model.MWSTaskEventsModel;
import com.zallador.cmp.provider.attribute.AttributeResult;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * 
 * Utility for Attribute Related Operations
 * 
 */
public class MWSAttributeUtil {
	
	private MWSMonitoringContext mwsContext;
	

	private ResourceMessageFormatter messageFormatter = new ResourceMessageFormatter();

	
	/**
	 * Null is rejected here because addToAttributeResult passes the context straight into every
	 * model constructor.
	 */
	public MWSAttributeUtil(MWSMonitoringContext context){
		if(context == null){
			throw new IllegalArgumentException(messageFormatter.getFormattedMessage("CMPMWSE0041"));
		}
		this.mwsContext=context;
	}

	/**
	 * This method creates AttributeValue[] object from input string
	 * 
	 *  attributesValueString for below example:
	 *  activeThreadCount=0,totalCount=1210,averageLoadFactor=0.458128079069608,totalGets=4911,
	 *  averageUniqueCount=1,clearCount=0,maximumLoadFactor=0.458128079069608,averageGets=3123,
	 *  averageCount=3108,maximumGets=3125,totalRemovals=0,totalPuts=920849,totalCount=1475,
	 *  maximumCount=3125
	 *
	 *  is inputted by splitting with ',' delimiter. And then entries are split by '=' 
	 *  
	 *  String after splitting by '=' are populated as attrID, attrValue 
	 *  respectively in AttributeValue Object.
	 *  
	 *  @param attributesValueString string with attrID=attrValue pairs
	 *  @return AttributeValue [] array of AttributeValue
	 */

	public static AttributeValue[] createAttributeValuesFromString(String attributesValueString) {
		
		// The input must not be null. Entries keep their input order, and duplicate ids, such as
		// totalCount in the example above, become separate entries.
		ArrayList<AttributeValue> attrValueList= new ArrayList<AttributeValue>();
		
		String [] attributeKeyValues = attributesValueString.split(",");

		for (String attrKeyValue: attributeKeyValues){
			
			
			// Empty entries are skipped, so "a=1,,b=2" gives two values, a=1 and b=2. String.split
			// never yields null elements and already drops trailing empty ones.
			if (attrKeyValue !=null && !attrKeyValue.isEmpty()){
				
				AttributeValue attrValue= new AttributeValue();

				// "attr=" gives an empty value; a value may hold further '='
				String[]  keyValue =attrKeyValue.split("=", 2);
				attrValue.setAttrID(keyValue[0]);
				attrValue.setAttrValue(keyValue.length > 1 ? keyValue[1] : "");
				attrValueList.add(attrValue);
			}
			
		}
		return attrValueList.toArray(new AttributeValue[attrValueList.size()]);
	}


	/**
	 * This method returns the substring in between start and end character found first in input string.
	 * If the input String contains multiple instances of startChar and endChar, then
	 * substring only contains characters in between first instances encountered
	 * 
	 * @param inputString String in which substring lies
	 * @param start character after which sub string need to be extracted
	 * @param end character till which substring need to be extracted
	 * @return matched string in between start and end characters
	 */
	
	public static String extractSubString(String inputString, char start, char end) {
		// Start is located at its first occurrence, and end at its first occurrence after start.
		// For "[a:b] <x=1>", '[' and ']' give "a:b", and '<' and '>' give "x=1". Null or empty
		// input and a missing delimiter all return null.
		if(inputString != null && !inputString.isEmpty()) {
			int startIndex = inputString.indexOf(start); 
			if(startIndex == -1) {
				return null;
			}
			int endIndex = inputString.indexOf(end, startIndex + 1);
			if(endIndex == -1) {
				return null;
			}
			return inputString.substring(startIndex + 1, endIndex);
		}
		return null;
	}
	
	/**
	 * Puts each "[object name] <attributes>" entry of the JMX output on a line of its own: line
	 * breaks not followed by '[' are joined, and a '[' right after a '>' starts a new line.
	 */
	public static String oneEntryPerLine(String jmxOutput) {
		return jmxOutput.replaceAll("\\s*\\R\\s*+(?!\\[)", "").replaceAll(">\\s*\\[", ">\n[");
	}

	/**
	 * This method processes the attributevalues output obtained from the jmx connection
	 * and populates it in AttributeResult
	 * 
	 *  outputTypes are:
	 *  [com.zallador.mws:service=Cache,id=0] 
	 *  <activeThreadCount=0,totalCount=1210,averageLoadFactor=0.458128079069608
	 *  [com.zallador.mws:service=Cache,id=1] <activeThreadCount=0> [com.zallador.mws:service=Cache,id=2]
	 *  <activeThreadCount=0,totalCount=920862,averageLoadFactor=0.2928644834039855,
	 
	 * @param jmxOutput
	 * @return AttributeResult populated with attribute values
	 * @throws AttributeValueException
	 */

	public AttributeResult processJMXAttributeValuesOutput(String jmxOutput) throws AttributeValueException  {
		
		AttributeResult attrResult = new AttributeResult();
		
		// Null or empty output returns an empty result rather than throwing.
		if(jmxOutput != null && !jmxOutput.isEmpty()) {
			
			try {
				// readLine declares IOException even over a StringReader, so it is caught below
				// and rewrapped as AttributeValueException. Entries may share a line and wrap onto
				// the next, as in the example above, so each is first put on a line of its own.
				BufferedReader bufReader = new BufferedReader(new StringReader(oneEntryPerLine(jmxOutput)));
				
				String outputLine;
				while ((outputLine = bufReader.readLine()) != null) {
					// A line counts only if it carries both the [object name] and its <attributes>
					// block. Lines missing either are skipped.
					String objectName = extractSubString(outputLine, '[', ']');
					
					if(objectName == null) {
						continue;
					}
					String attributesValueString = extractSubString(outputLine, '<', '>');
					if(attributesValueString == null) {
						continue;
					}
					AttributeValue[] attrValues = MWSAttributeUtil.createAttributeValuesFromString(attributesValueString);
					addToAttributeResult(objectName, attrValues, attrResult);
				}
				
			} catch (IOException e) {
				throw new AttributeValueException(e);

			}

		}
		
		return attrResult;
	}
	
	
	/**
	 * From the retrieved attribute values and objectName populates in AttributeResult by
	 * finding appropriate models from objectname
	 * 
	 * @param objectName
	 * @param attrValues
	 * @param attrResult
	 * @throws AttributeValueException
	 */
	private void addToAttributeResult(String objectName, AttributeValue[] attrValues, AttributeResult attrResult) throws AttributeValueException {
		
		
		// Object names are matched by prefix in this order, and the first match wins. The current
		// prefixes do not overlap, but a shorter one such as "com.zallador.mws:service=Handler"
		// placed above the Handler branches would capture all of them. A name that matches no
		// prefix is dropped without error.
		if(objectName.startsWith("com.zallador.mws:service=Handler,id1=authManager")) {
			MWSAuthManagerModel authManagerModel = new MWSAuthManagerModel(mwsContext);
			String modelInstanceID=authManagerModel.getModelInstanceIDFromJMXName(objectName);
			attrResult.addAttributeValuesToResult("com.zallador.mws.handler.authmanager", modelInstanceID, attrValues);
		}
		else if(objectName.startsWith("com.zallador.mws:service=Cache") ){
			MWSCacheModel mwsCacheModel = new MWSCacheModel(mwsContext);
			String modelInstanceID=mwsCacheModel.getModelInstanceIDFromJMXName(objectName);
			attrResult.addAttributeValuesToResult("com.zallador.mws.cache", modelInstanceID, attrValues);
		}
		else if(objectName.startsWith("com.zallador.mws:service=ConnectionPool")){
			MWSConnectionPoolModel mwsConnectionPoolModel= new MWSConnectionPoolModel(mwsContext);
			String modelInstanceID= mwsConnectionPoolModel.getModelInstanceIDFromJMXName(objectName);
			attrResult.addAttributeValuesToResult("com.zallador.mws.connectionpool", modelInstanceID, attrValues);
		}
		else if(objectName.startsWith("com.zallador.mws:service=Database")){
			MWSDatabaseModel mwsDatabaseModel= new MWSDatabaseModel(mwsContext);
			String modelInstanceID=mwsDatabaseModel.getModelInstanceIDFromJMXName(objectName);
			attrResult.addAttributeValuesToResult("com.zallador.mws.database", modelInstanceID, attrValues);
		}
		else if(objectName.startsWith("com.zallador.mws:service=Directory")){
			MWSDirectoryModel mwsDirectoryModel= new 	MWSDirectoryModel(mwsContext);
			String modelInstanceID= mwsDirectoryModel.getModelInstanceIDFromJMXName(objectName);
			attrResult.addAttributeValuesToResult("com.zallador.mws.directory", modelInstanceID, attrValues);
		}
		else if(objectName.startsWith("com.zallador.mws:service=DirServiceCache")){
			MWSDirServiceCacheModel mwsDirServiceCacheModel= new MWSDirServiceCacheModel(mwsContext);
			String modelInstanceID= mwsDirServiceCacheModel.getModelInstanceIDFromJMXName(objectName);
			attrResult.addAttributeValuesToResult("com.zallador.mws.dirservicecache", modelInstanceID, attrValues);
		}
		else if(objectName.startsWith("com.zallador.mws:service=Handler,id1=dispatchManager")){
			MWSDispatchManagerModel mwsDispatchManagerModel= new MWSDispatchManagerModel(mwsContext);
			String modelInstanceID= mwsDispatchManagerModel.getModelInstanceIDFromJMXName(objectName);
			attrResult.addAttributeValuesToResult("com.zallador.mws.handler.dispatchmanager", modelInstanceID, attrValues);
		}
		else if(objectName.startsWith("com.zallador.mws:service=Portlet,id1=PCA Layout")){
			MWSPCALayoutModel mwsPCALayoutModel= new MWSPCALayoutModel(mwsContext);
			String modelInstanceID= mwsPCALayoutModel.getModelInstanceIDFromJMXName(objectName);
			attrResult.addAttributeValuesToResult("com.zallador.mws.portlet.pcalayout", modelInstanceID, attrValues);
		}
		else if(objectName.startsWith("com.zallador.mws:service=Handler,id1=presManager")){
			MWSPresManagerModel mwsPresManagerModel = new MWSPresManagerModel(mwsContext);
			String modelInstanceID = mwsPresManagerModel.getModelInstanceIDFromJMXName(objectName);
			attrResult.addAttributeValuesToResult("com.zallador.mws.handler.presmanager", modelInstanceID, attrValues);
		}
		else if(objectName.startsWith("com.zallador.mws:service=Handler,id1=sessionManager")){
			MWSSessionManagerModel mwsSessionManagerModel= new MWSSessionManagerModel(mwsContext);
			String modelInstanceID= mwsSessionManagerModel.getModelInstanceIDFromJMXName(objectName);
			attrResult.addAttributeValuesToResult("com.zallador.mws.handler.sessionmanager", modelInstanceID, attrValues);
		}
		else if(objectName.startsWith("com.zallador.mws:service=Task")){
			MWSTaskEngineModel mwsTaskModel= new MWSTaskEngineModel(mwsContext);
			String modelInstanceID=mwsTaskModel.getModelInstanceIDFromJMXName(objectName);
			attrResult.addAttributeValuesToResult("com.zallador.mws.taskengine", modelInstanceID, attrValues);
		}
		else if(objectName.startsWith("com.zallador.mws:service=Portlet,id1=Action")){
			MWSPortletActionModel mwsPortletActionModel= new MWSPortletActionModel(mwsContext);
			String modelInstanceID= mwsPortletActionModel.getModelInstanceIDFromJMXName(objectName);
			attrResult.addAttributeValuesToResult("com.zallador.mws.portlet.action", modelInstanceID, attrValues);
		}
		else if(objectName.startsWith("com.zallador.mws:service=Portlet,id1=Render")){
			MWSPortletRenderModel mwsPortletRenderModel= new MWSPortletRenderModel(mwsContext);
			String modelInstanceID=mwsPortletRenderModel.getModelInstanceIDFromJMXName(objectName);
			attrResult.addAttributeValuesToResult("com.zallador.mws.portlet.render", modelInstanceID, attrValues);
		}
		else if(objectName.startsWith("com.zallador.mws:service=Core,id=Tasks")){
			MWSTaskEventsModel mwsTaskEventsModel= new MWSTaskEventsModel(mwsContext);
			String modelInstanceID=mwsTaskEventsModel.getModelInstanceIDFromJMXName(objectName);
			attrResult.addAttributeValuesToResult("com.zallador.mws.taskevents", modelInstanceID, attrValues);
		}
		

		
	}
		

	/**
	 * This method populates list of input attributes so that we can find as
	 * exceptions. This is needed in case, if connection is broken to MWS and
	 * jmx connection is not available to execute query.
	 * 
	 * @param attributesListToQuery
	 * @return attribute values marked with an exception, one per input attribute
	 */
	public static AttributeValue[] populateAttributeException(
			String[] attributesListToQuery) {
		// A null list yields an empty array rather than null.
		if (attributesListToQuery == null) {
			return new AttributeValue[0];
		}
		AttributeValue[] attrValues = new AttributeValue[attributesListToQuery.length];
		int count = 0;

		// There is one entry per requested name, in the same order and including duplicates. Each
		// has a null value and the same exception text, so callers can tell failed reads from real
		// values.
		for (String attributeName : attributesListToQuery) {
			AttributeValue attrValue = new AttributeValue();
			attrValue.setAttrID(attributeName);
			attrValue.setAttrValue(null);
			attrValue.setAttrException("Object is invalid or not available");
			attrValues[count] = attrValue;
			count++;
		}

		return attrValues;
	}
}
