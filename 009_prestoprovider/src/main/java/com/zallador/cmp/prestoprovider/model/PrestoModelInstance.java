/*
 * Assembles a ManagedModel describing one Presto server from a PrestoMonitoringContext.
 * getModelInstances rejects product versions above 9.9 and pings the server. It then adds the
 * server root instance, and findAndAddSubModels adds optional Tomee children found over JMX and UM
 * instances taken from a separate UM provider. The root must be added first, since every sub model
 * relation is anchored on the root instance ID it sets. Sub model failures are logged and skipped,
 * so the caller can receive a model that holds only the root.
 */
package com.zallador.cmp.prestoprovider.model;

import com.zallador.cmp.jmxprovider.model.JMXObjectNameModel;
import com.zallador.cmp.prestoprovider.PrestoErrorKeys;
import com.zallador.cmp.prestoprovider.PrestoMonitoringProvider;
import com.zallador.cmp.prestoprovider.ResourceMessageFormatter;
import com.zallador.cmp.prestoprovider.context.PrestoMonitoringContext;
import com.zallador.cmp.prestoprovider.util.PrestoUmTranslator;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.metamodel.MetaModel;
import com.zallador.cmp.provider.metamodel.MetaModelType;
import com.zallador.cmp.provider.model.ManagedModel;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;
import com.zallador.cmp.provider.model.ModelInstanceRelation;
import com.zallador.cmp.provider.relation.RelationType;
import com.zallador.cmp.umprovider100.UMMonitoringProvider;
import com.zallador.cmp.umprovider100.context.UMMonitoringContext;
import org.osgi.framework.Version;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * PrestoModelInstance represents an entire Presto managedmodel with SDM specific constructs.
 * <p>
 * The model is composed of parent child relation of objects. To visualize as tree,
 * the managedmodel is the container which refers to the root object of type PrestoServerModel, 
 * parent relationship to the Tomee server and UM sub models.
 * </p>
 */
public class PrestoModelInstance {

	private final static Logger LOG = LogManager.getLogger(PrestoModelInstance.class);	
	
	/** Monitoring context represents the communication media for the model with the target */
	private PrestoMonitoringContext prestoMonitoringContext;

	/** The maxVersion up to which the Prestoprovider can provide good Monitoring service */
	private static final Version maxVersion =  Version.parseVersion("9.9");
	
	/** Stores the productVersion of the MashZone Instance for which Monitoring data needs to be provided */
	private Version productInfoVersion;	
	
	/**
	 * A null context is rejected with a ModelException. The product version is read once here and
	 * stored, and both version checks later reuse this stored value.
	 */
	public PrestoModelInstance(PrestoMonitoringContext context) throws ModelException {
		if (context == null) {
			throw new ModelException(ResourceMessageFormatter
					.get(PrestoErrorKeys.CMPJBPE0007));
		}
		
		this.prestoMonitoringContext = context;
		this.productInfoVersion = prestoMonitoringContext.getProductVersion();
		LOG.info("Presto version " + productInfoVersion);
	}

	private PrestoMonitoringContext getMonitoringContext() {
		return prestoMonitoringContext;
	}
	
	/**
	 * Builds a ManagedModel for PrestoServer and returns.
	 *
	 * @return The completely prepared ManagedModel.
	 * @throws ModelException in case anything goes wrong with model.
	 */
	public ManagedModel getModelInstances() throws ModelException, MonitoringContextException {	
		
		//Stop if the presto version is newer than 9.9
		if(maxVersion.compareTo(productInfoVersion) < 0){
				// OSGi Version compares major, minor, micro, then qualifier, so 9.9.1 or 10.0 is
				// rejected here while 9.9 itself passes.
				LOG.info("Skipping discovery of Presto Model due to un-supported presto version "+productInfoVersion);
				throw new MonitoringContextException("Presto Monitoring is not support after 9.9 version. Please use Mashzone NextGen monitoring.");
		}		
		
		//Check if presto is running, if not throw an exception.
		boolean pingRes;
		// A ping that throws and a ping that returns false both end as a
		// MonitoringContextException, so no model is built for a server that does not answer.
		try {
			pingRes = getMonitoringContext().ping();
		} catch (Exception e) {
			throw new MonitoringContextException("Failed to ping presto at " + getMonitoringContext().getInputToContext().getURL(), e);
		}
		if (!pingRes) throw new MonitoringContextException("Failed to ping presto at " + getMonitoringContext().getInputToContext().getURL());
				
		// The managed model version is the product version string, for example 9.9.0 for a product
		// version parsed from 9.9.
		ManagedModel prestoDiscoveryModel = new ManagedModel();
		prestoDiscoveryModel.setManagedModelID("prestoManagedModel");
		prestoDiscoveryModel.setManagedModelVersion(productInfoVersion.toString());
		
		// Must run before findAndAddSubModels, because it sets the root instance ID that the Tomee
		// and UM relations use as their parent.
		createAndAddPrestoServerModel(prestoDiscoveryModel);
		
		findAndAddSubModels(prestoDiscoveryModel);
		
		return prestoDiscoveryModel;
	}
	

	/**
	 * Adds the server instance and marks its ID as the model root; the ID comes from
	 * PrestoServerModel.getModelInstanceID and is built from the context instance ID.
	 */
	private PrestoServerModel createAndAddPrestoServerModel(
			ManagedModel prestoDiscoveryModel) throws ModelException, MonitoringContextException {
		PrestoServerModel serverModel  = new PrestoServerModel(getMonitoringContext());
		prestoDiscoveryModel.addModelInstance(serverModel.getModelInstance());
		prestoDiscoveryModel.setRootInstanceID(serverModel.getModelInstanceID());
		return serverModel;
	}
	

	
	/**
	 * A JMX context whose port is -1 is treated as JMX disabled, and no Tomee children are
	 * searched.
	 */
	private void findAndAddSubModels(ManagedModel prestoDiscoveryModel) {
		if(prestoMonitoringContext.getJmxMonitoringContext()!=null && prestoMonitoringContext.getJmxMonitoringContext().getInputContext().getPort()!=-1) {
			findAndAddTomeeSubModels(prestoDiscoveryModel);
		}else {
			LOG.info("JMX is not enabled ");
		}
		
		Version minUMVersion =  Version.parseVersion("9.9");
		// getModelInstances already rejected versions above 9.9, so this lower bound passes only
		// for a version equal to 9.9.0; for example, 9.8 is skipped here.
		boolean isUmValidVersion = minUMVersion.compareTo(productInfoVersion) <= 0;
		if (!isUmValidVersion) {
			LOG.info("Skipping discovery of UM Model due to compatability for presto version "+productInfoVersion);
		}else {
			// UM discovery also needs a UM context from the Presto context; without one, nothing
			// is added and nothing is logged.
			if(prestoMonitoringContext.getUM99MonitoringContext()!=null) {
				findAndAddUmSubModels(prestoDiscoveryModel);
			}
		}
		
	}
	/**
	 * Adds one Tomee node under the root, then each MBean of the Catalina JMX domain whose derived
	 * meta model type exists in the Presto meta model, as a child of that Tomee node.
	 */
	private void findAndAddTomeeSubModels(ManagedModel prestoDiscoveryModel) {
			PrestoTomeeServerModel ptsm = new PrestoTomeeServerModel(getMonitoringContext());
			try {
			ModelInstance mi = ptsm.getModelInstance();
			prestoDiscoveryModel.addModelInstance(mi);
			ModelInstanceRelation mir = new ModelInstanceRelation(RelationType.PARENTCHILD,prestoDiscoveryModel.getRootInstanceID(),mi.getModelInstanceID());
			prestoDiscoveryModel.addModelInstanceRelation(mir);
			
			PrestoMonitoringProvider pmp = new PrestoMonitoringProvider();
			// Errors from here on are logged without removing the Tomee node already added, so
			// that node can appear with no children.
			try {
				MetaModel metaModel = pmp.getMetaModel(prestoMonitoringContext);
				Map<String, MetaModelType> types = metaModel.getModelTypes();					
				MBeanServerConnection mbs =  prestoMonitoringContext.getJmxMonitoringContext().getOrCreateMBeanServer();				
				// The pattern Catalina:* matches every MBean name in the Catalina domain, whatever
				// its key properties.
				ObjectName oName = new ObjectName("Catalina:*");		
				Set<ObjectName> all = mbs.queryNames(oName, null);	
				//Only MBeans whose type is known to the meta model are added
				for (ObjectName objectName : all) {
					// JMXObjectNameModel turns each MBean into a ModelInstance, and that
					// instance's meta model type is the key used to look it up in the meta model's
					// type map.
					JMXObjectNameModel model = new JMXObjectNameModel(prestoMonitoringContext.getJmxMonitoringContext(), objectName);
					ModelInstance mii =  model.getModelInstance();
					MetaModelType mm =types.get(mii.getMetaModelType());
					if(mm!=null) {
						prestoDiscoveryModel.addModelInstance(mii);
						mir = new ModelInstanceRelation(RelationType.PARENTCHILD,mi.getModelInstanceID(),mii.getModelInstanceID());
						prestoDiscoveryModel.addModelInstanceRelation(mir);
					}					
				}				
				
				
			}catch(Exception e) {
				LOG.info("Failed to find and add Presto Tomee SubModels", e);
			}
		} catch (ModelException | MonitoringContextException e) {
			// Only ModelException and MonitoringContextException from building the Tomee instance
			// reach this handler, and they are logged, not rethrown.
			LOG.info("Failed to find and add Presto Tomee SubModels", e);
		}
	}
	
	/**
	 * Copies every instance and relation of the UM provider's ManagedModel into the Presto model,
	 * renaming IDs, types and names through PrestoUmTranslator. It then links the translated UM
	 * root under the Presto root.
	 */
	private void findAndAddUmSubModels(ManagedModel prestoDiscoveryModel) {
		try {
			
			ManagedModel umManagedModel = null;
			UMMonitoringContext um99MonitoringContext = prestoMonitoringContext.getUM99MonitoringContext();
			
			UMMonitoringProvider ump99 =  PrestoMonitoringContext.getUM99MonitoringProvider(um99MonitoringContext);
			if(ump99!=null) {
				umManagedModel = ump99.getModelInstances(um99MonitoringContext);
			}
									
			// When there is no UM provider, or it returns no model, the Presto model is left
			// unchanged.
			if(umManagedModel == null ) return;
			
			 // The UM model groups its instances in nested maps. Both levels are walked, and each
			 // instance is changed in place by the transform before it is added.
			 Map<String,ConcurrentHashMap<String,ModelInstance>> inst = umManagedModel.getModelInstances();
			 for (Map.Entry<String,ConcurrentHashMap<String,ModelInstance>> entry : inst.entrySet())  {
				 ConcurrentHashMap<String,ModelInstance> value = entry.getValue();
				 for (Map.Entry<String,ModelInstance> entry2 : value.entrySet())  {
					 ModelInstance umModelInstance = entry2.getValue();
					 transformModelInstanceToPrestoUm(umModelInstance);
					 prestoDiscoveryModel.addModelInstance(umModelInstance);
				 }			 
			 }
			 
			 // Relations are translated with the same umToPrestoUm mapping as the instance IDs, so
			 // their endpoints still match the renamed instances.
			 List<ModelInstanceRelation> mr = umManagedModel.getModelInstanceRelations();
			 for (ModelInstanceRelation modelInstanceRelation : mr) {
				 transformModelInstanceRelationToPrestoUm(modelInstanceRelation);
				 prestoDiscoveryModel.addModelInstanceRelation(modelInstanceRelation);
			}
			 
			 // The UM root ID is translated the same way, so this parent-child link points at the
			 // renamed UM root.
			 ModelInstanceRelation mir = new ModelInstanceRelation(RelationType.PARENTCHILD,prestoDiscoveryModel.getRootInstanceID(),PrestoUmTranslator.umToPrestoUm(umManagedModel.getRootInstanceID()));
			 prestoDiscoveryModel.addModelInstanceRelation(mir);
		} catch (ModelException e) {
			LOG.info("Failed to find and add Presto UM SubModels", e);
		}
		
	}
	
	/**
	 * The instance ID and meta model type are mapped with umToPrestoUm, while the display name
	 * gets addPrestoUmPrefix instead.
	 */
	private void transformModelInstanceToPrestoUm(ModelInstance mi) {
		mi.setModelInstanceID(PrestoUmTranslator.umToPrestoUm(mi.getModelInstanceID()));
		mi.setMetaModelType(PrestoUmTranslator.umToPrestoUm(mi.getMetaModelType()));
		mi.setModelName(PrestoUmTranslator.addPrestoUmPrefix(mi.getModelName()));
	}
	
	private void transformModelInstanceRelationToPrestoUm(ModelInstanceRelation mir) {
		mir.setPrimaryInstanceID(PrestoUmTranslator.umToPrestoUm(mir.getPrimaryInstanceID()));
		mir.setSecondaryInstanceID(PrestoUmTranslator.umToPrestoUm(mir.getSecondaryInstanceID()));
	}

	/**
	 * Prints the UM lower-bound check for three versions: 3.9.1 gives false, while 9.9 and 9.9.1
	 * give true, because OSGi Version orders by major, minor, then micro.
	 */
	public static void main(String[] args) {
		Version minVersion =  Version.parseVersion("9.9");
		Version tVersion =  Version.parseVersion("3.9.1");
		boolean isUmValidVersion = minVersion.compareTo(tVersion) <= 0;
		System.out.println("isUmValidVersion "+tVersion+" "+isUmValidVersion);
		
		tVersion =  Version.parseVersion("9.9");
		isUmValidVersion = minVersion.compareTo(tVersion) <= 0;
		System.out.println("isUmValidVersion "+tVersion+" "+isUmValidVersion);
		
		tVersion =  Version.parseVersion("9.9.1");
		isUmValidVersion = minVersion.compareTo(tVersion) <= 0;
		System.out.println("isUmValidVersion "+tVersion+" "+isUmValidVersion);
		
	}

}
