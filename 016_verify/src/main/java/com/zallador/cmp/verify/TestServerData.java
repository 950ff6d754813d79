/*
 * Resolves a property file name, loads its properties lazily and caches them, and records the
 * outcome of each load in one shared result object. The constructor treats its argument as a
 * system property key and uses that property's value as the file name when it is set.
 * getProperties loads once on first use, getUpdatedProperties reloads on every call, and both get
 * methods read through getProperties. When loading throws or yields null, a template with empty
 * values is used instead.
 */
package com.zallador.cmp.verify;

import com.zallador.cmp.util.DefaultResult;
import com.zallador.cmp.util.PathProperties;
import com.zallador.cmp.util.Result;
import com.zallador.cmp.util.ResultStatus;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provide data to connect a to Tests Server
 */
public class TestServerData {
	// =========================== logging ===========================================
    private static final Logger LOG = LogManager.getLogger(TestServerData.class);  
    
	// =========================================================================
	// fields
	// =========================================================================
    private String propertyFileName;
	private Properties properties;
	
	private DefaultResult<String, Void> result = new DefaultResult<String, Void>();
	
	// =========================================================================
	// ctor
	// =========================================================================
	public TestServerData(String propertyFile) { // ctor
		// With argument x and -Dx=y on the command line, the file name becomes y; without it, the
		// name is x itself.
		String sysProp = System.getProperty(propertyFile);
		if(sysProp == null) {
			this.propertyFileName = propertyFile;
		} else {
			this.propertyFileName = sysProp;
		}
		System.out.println("propertyFileName=" + propertyFileName);
	}
	/**
	 * Each constant's toString returns its property key, so ROOTCONTEXT looks up "rootContext".
	 */
	public static enum Field {
		HOST("host"),
		PORT("port"),
		USER("user"),
		PASSWORD("password"),
		TRUSTSTORE("trustStore"),
		TRUSTSTOREPASSWORD("trustStorePassword"),
		PROTOCOL("protocol"),
		MaxWaitForEntireClusterNamespace("maxWaitForEntireClusterNamespace"),
		ROOTCONTEXT("rootContext");
		
		
		private String key;
		
		Field(String fieldName) {
			key = fieldName;
		}

		public String toString(){
			return key;
		}
	}
	
	// =========================================================================
	// properties
	// =========================================================================
	public Properties getProperties() {
		if (properties == null) {
			getUpdatedProperties();
		}
		return properties;
	}
	
	public Properties getUpdatedProperties() {
		properties = loadProperties(propertyFileName);
		return properties;
	}
	
	private Properties loadProperties(String aPropertyFileName) {
		Properties p = null;
		try {
			// The shared result is reset before each load so that a message or exception from an
			// earlier load does not linger.
			result.set(null);
			result.setStatus(ResultStatus.UNDEFINED);
			result.setException(null);
			p = PathProperties.get(aPropertyFileName);
			result.setStatus(ResultStatus.OK);
		} catch (Exception ex) {
			result.setStatus(ResultStatus.ERROR);
			result.setException(ex);
		}
		
		// Reached after an exception too: the status then changes from ERROR to WARNING, but the
		// exception stays recorded.
		if (p == null) {		
			result.setStatus(ResultStatus.WARNING);
			result.set("Using template");
			LOG.warn("Can't find propertyFile, using template. resouorce name:" + aPropertyFileName);
			p = createTemplateProperties();
		} 
		return p;				
	}
	
	/**
	 * @return a properties object with all fields set to empty values.
	 * this is not useful if you try to connect with those properties to the test server.
	 */
	protected Properties  createTemplateProperties() {
		// MaxWaitForEntireClusterNamespace has no entry here, so get returns null for it when the
		// template is in use.
		Properties p = new Properties();
		p.setProperty(Field.HOST.toString(), "");
		p.setProperty(Field.PORT.toString(), "");
		p.setProperty(Field.PROTOCOL.toString(), "");
		p.setProperty(Field.USER.toString(), "");
		p.setProperty(Field.PASSWORD.toString(), "");
		p.setProperty(Field.TRUSTSTORE.toString(), "");
		p.setProperty(Field.TRUSTSTOREPASSWORD.toString(), "");
		p.setProperty(Field.ROOTCONTEXT.toString(), "");
		return p;
	}
	
	/**
	 * A Field argument resolves to its key through toString; other enum types resolve to whatever
	 * their own toString returns.
	 */
	public String get(Enum<?> aField) {
		return get(aField.toString());	
	}
	
	public String get(String aProperty) {
		return getProperties().getProperty(aProperty);
	}

	public Result<String, Void> getResult() {
		return result;
	}
	
	public ResultStatus getResultStatus() {
		return result.getStatus();
	} 
}
