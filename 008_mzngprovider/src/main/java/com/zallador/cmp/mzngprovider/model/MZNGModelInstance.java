/*
 * Builds the managed model for one MashZone NextGen server by discovery. Construction caches the
 * product version from the context. getModelInstances first rejects versions below 9.10 and
 * servers that do not answer a ping, then creates the root server instance. After that it adds
 * Tomcat MBean instances over JMX when a JMX port is set, and instances from the UM provider when
 * the version allows UM. Sub-models are attached with parent-child relations that refer to the
 * root ID, so the root must exist before they are added. Failures in sub-model discovery are
 * logged and do not stop the rest of the model from being returned.
 */
package com.zallador.cmp.mzngprovider.model;

import com.zallador.cmp.jmxprovider.model.JMXObjectNameModel;
import com.zallador.cmp.mzngprovider.MZNGErrorKeys;
import com.zallador.cmp.mzngprovider.MZNGMonitoringProvider;
import com.zallador.cmp.mzngprovider.ResourceMessageFormatter;
import com.zallador.cmp.mzngprovider.context.MZNGMonitoringContext;
import com.zallador.cmp.mzngprovider.util.MZUmTranslator;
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

public class MZNGModelInstance {
    private static final Logger LOG = LogManager.getLogger(MZNGModelInstance.class);

    private MZNGMonitoringContext mzngMonitoringContext;
    /**
     * OSGi parsing gives major 9, minor 10. A product version of 9.9 compares lower and is
     * rejected, while 9.10 and 10.0 pass.
     */
    private static final Version minVersion = Version.parseVersion("9.10");

    /**
     * Read once in the constructor. The version check, the model version string and the UM
     * compatibility test all use this cached value.
     */
    private Version productInfoVersion;

    /**
     * A null context is rejected at once, so every later method can call the context without a
     * null check.
     */
    public MZNGModelInstance(MZNGMonitoringContext context) throws ModelException {
        if (context == null) {
            throw new ModelException(ResourceMessageFormatter.get(MZNGErrorKeys.CMPMNGE0007));
        }

        this.mzngMonitoringContext = context;
        productInfoVersion = mzngMonitoringContext.getProductVersion();
        LOG.info("MashZone NextGen version " + productInfoVersion);
    }

    private MZNGMonitoringContext getMonitoringContext() {
        return mzngMonitoringContext;
    }

    public ManagedModel getModelInstances() throws ModelException, MonitoringContextException {

        // compareTo returns a positive value only when the product version is older than 9.10. In
        // that case discovery stops with an exception after logging.
        if (minVersion.compareTo(productInfoVersion) > 0) {
            LOG.info("Skipping discovery of MashZone NextGen Model" + getMonitoringContext().getInstanceID()
                    + " due to un-supported version " + productInfoVersion);
            throw new MonitoringContextException("MashZone NextGen Monitoring is not support before 9.10 version.");
        }
        boolean pingRes;
        try {
            // A ping that throws and a ping that returns false both end discovery with a
            // MonitoringContextException naming the server URL. Only the throwing case keeps the
            // original cause.
            pingRes = getMonitoringContext().ping();
        } catch (Exception e) {
            throw new MonitoringContextException(
                    "Failed to ping mzng at " + getMonitoringContext().getInputToContext().getURL(), e);
        }
        if (!pingRes) {
            throw new MonitoringContextException(
                    "Failed to ping mzng at " + getMonitoringContext().getInputToContext().getURL());
        }

        ManagedModel mzngDiscoveryModel = new ManagedModel();
        mzngDiscoveryModel.setManagedModelID("mzngManagedModel");
        // The model version is the cached product version in text form, e.g. "9.10.0" for a parsed
        // 9.10.
        mzngDiscoveryModel.setManagedModelVersion(productInfoVersion.toString());

        // This must run before findAndAddSubModels, because the sub-model relations use the root
        // instance ID set here.
        createAndAddMZNGServerModel(mzngDiscoveryModel);

        findAndAddSubModels(mzngDiscoveryModel);

        return mzngDiscoveryModel;
    }

    /**
     * Adds the server instance to the model and makes its ID the model's root ID.
     */
    private MZNGServerModel createAndAddMZNGServerModel(ManagedModel mzngDiscoveryModel)
            throws ModelException, MonitoringContextException {
        MZNGServerModel serverModel = new MZNGServerModel(getMonitoringContext());
        mzngDiscoveryModel.addModelInstance(serverModel.getModelInstance());
        mzngDiscoveryModel.setRootInstanceID(serverModel.getModelInstanceID());
        return serverModel;
    }

    private void findAndAddSubModels(ManagedModel mzngDiscoveryModel) {

        // JMX discovery runs only when a JMX context exists and its port is not -1. Otherwise only
        // a log line is written.
        if (mzngMonitoringContext.getJmxMonitoringContext() != null
                && mzngMonitoringContext.getJmxMonitoringContext().getInputContext().getPort() != -1) {
            findAndAddTomeeSubModels(mzngDiscoveryModel);
        } else {
            LOG.info("JMX is not enabled ");
        }
        if (!MZNGMonitoringContext.isUmValidVersion(productInfoVersion)) {
            LOG.info("Skipping discovery of UM Model due to compatability for mzng version " + productInfoVersion);
        } else {
            findAndAddUmSubModels(mzngDiscoveryModel);
        }

    }

    /**
     * Adds the Tomee server instance as a child of the root. It then turns every MBean in the
     * Catalina domain into a model instance and keeps those whose renamed type exists in the
     * MashZone NextGen meta model, each as a child of the Tomee instance.
     */
    private void findAndAddTomeeSubModels(ManagedModel mzngDiscoveryModel) {
        MZTomeeServerModel ptsm = new MZTomeeServerModel(getMonitoringContext());

        try {
            ModelInstance mi = ptsm.getModelInstance();
            mzngDiscoveryModel.addModelInstance(mi);
            ModelInstanceRelation mir = new ModelInstanceRelation(RelationType.PARENTCHILD,
                    mzngDiscoveryModel.getRootInstanceID(), mi.getModelInstanceID());
            mzngDiscoveryModel.addModelInstanceRelation(mir);

            MZNGMonitoringProvider pmp = new MZNGMonitoringProvider();

            try {
                // The meta model's types act as a filter: JMX instances with no matching type are
                // dropped.
                MetaModel metaModel = pmp.getMetaModel(mzngMonitoringContext);

                Map<String, MetaModelType> types = metaModel.getModelTypes();

                MBeanServerConnection mbs = mzngMonitoringContext.getJmxMonitoringContext().getOrCreateMBeanServer();
                // The pattern matches every MBean in the Catalina domain. The null query passed to
                // queryNames adds no further filtering.
                ObjectName oName = new ObjectName("Catalina:*");

                Set<ObjectName> all = mbs.queryNames(oName, null);
                for (ObjectName objectName : all) {
                    JMXObjectNameModel model = new JMXObjectNameModel(mzngMonitoringContext.getJmxMonitoringContext(),
                            objectName);
                    ModelInstance mii = model.getModelInstance();
                    // String.replace rewrites every occurrence of "jmx", so a type such as
                    // "jmx.Foo" becomes "mzng.jmx.Foo". The same rewrite is applied to the
                    // instance ID so that IDs and types stay aligned.
                    mii.setMetaModelType(mii.getMetaModelType().replace("jmx", "mzng.jmx"));
                    mii.setModelInstanceID(mii.getModelInstanceID().replace("jmx", "mzng.jmx"));

                    // Only add instances whose meta model type is known
                    MetaModelType mm = types.get(mii.getMetaModelType());
                    if (mm != null) {
                        mzngDiscoveryModel.addModelInstance(mii);
                        mir = new ModelInstanceRelation(RelationType.PARENTCHILD, mi.getModelInstanceID(),
                                mii.getModelInstanceID());
                        mzngDiscoveryModel.addModelInstanceRelation(mir);
                    }
                }

            } catch (Exception e) {
                // A failure here leaves the Tomee instance and any MBean instances already added
                // in the model. Discovery continues with UM.
                LOG.info("Failed to find and add MashZone NextGen Tomee SubModels", e);

            }

        } catch (ModelException | MonitoringContextException e) {
            // Reached when the Tomee instance itself cannot be built or added, so no Tomee
            // sub-model is present.
            LOG.info("Failed to find and add MashZone NextGen Tomee SubModels", e);

        }
    }

    /**
     * Takes the UM model from the first available provider and renames each instance ID, type and
     * name, plus each relation endpoint, into the MashZone NextGen UM namespace. It then merges
     * them into this model and links the UM root under the server root.
     */
    private void findAndAddUmSubModels(ManagedModel mzngDiscoveryModel) {
        try {
            // The 100, 912 and 910 lookups are all umprovider100's provider now; the first non-null
            // one supplies the UM model; if none does, nothing UM is added.
            ManagedModel umManagedModel = null;

            UMMonitoringContext um100MonitoringContext = mzngMonitoringContext.getUM100MonitoringContext();
            UMMonitoringProvider ump100 = MZNGMonitoringContext.getUM100MonitoringProvider(um100MonitoringContext);

            if (ump100 != null) {
                umManagedModel = ump100.getModelInstances(um100MonitoringContext);
            } else {
                com.zallador.cmp.umprovider100.context.UMMonitoringContext um912MonitoringContext = mzngMonitoringContext
                        .getUM912MonitoringContext();
                com.zallador.cmp.umprovider100.UMMonitoringProvider ump912 = MZNGMonitoringContext
                        .getUM912MonitoringProvider(um912MonitoringContext);

                if (ump912 != null) {
                    umManagedModel = ump912.getModelInstances(um912MonitoringContext);
                } else {

                    com.zallador.cmp.umprovider100.context.UMMonitoringContext um910MonitoringContext = mzngMonitoringContext
                            .getUM910MonitoringContext();
                    com.zallador.cmp.umprovider100.UMMonitoringProvider ump910 = MZNGMonitoringContext
                            .getUM910MonitoringProvider(um910MonitoringContext);
                    if (ump910 != null) {
                        umManagedModel = ump910.getModelInstances(um910MonitoringContext);
                    }
                }

            }

            // When no provider supplied a model, nothing UM-related is added and no relation to a
            // UM root is created.
            if (umManagedModel != null) {
                Map<String, ConcurrentHashMap<String, ModelInstance>> inst = umManagedModel.getModelInstances();

                for (Map.Entry<String, ConcurrentHashMap<String, ModelInstance>> entry : inst.entrySet()) {

                    // Instances are renamed in place, so the objects held by the UM provider's
                    // model carry the new IDs as well.
                    ConcurrentHashMap<String, ModelInstance> value = entry.getValue();
                    for (Map.Entry<String, ModelInstance> entry2 : value.entrySet()) {
                        ModelInstance umModelInstance = entry2.getValue();
                        transformModelInstanceToMZUm(umModelInstance);
                        mzngDiscoveryModel.addModelInstance(umModelInstance);
                    }

                }

                List<ModelInstanceRelation> mr = umManagedModel.getModelInstanceRelations();

                for (ModelInstanceRelation modelInstanceRelation : mr) {

                    // Relation endpoints go through the same umToMZUm translation as the instance
                    // IDs, so each relation still points at the renamed instances.
                    transformModelInstanceRelationToMZUm(modelInstanceRelation);
                    mzngDiscoveryModel.addModelInstanceRelation(modelInstanceRelation);
                }
                // Attach the UM root node below this MashZone NextGen root
                ModelInstanceRelation mir = new ModelInstanceRelation(RelationType.PARENTCHILD,
                        mzngDiscoveryModel.getRootInstanceID(), MZUmTranslator.umToMZUm(umManagedModel.getRootInstanceID()));
                mzngDiscoveryModel.addModelInstanceRelation(mir);

            }
        } catch (ModelException e) {
            // Only ModelException is caught here. Unchecked exceptions from UM discovery propagate
            // out of getModelInstances.
            LOG.info("Failed to find and add MashZone NextGen UM SubModels", e);

        }
    }

    /**
     * ID and type are converted with umToMZUm, while the display name only receives a prefix.
     */
    private void transformModelInstanceToMZUm(ModelInstance mi) {
        mi.setModelInstanceID(MZUmTranslator.umToMZUm(mi.getModelInstanceID()));
        mi.setMetaModelType(MZUmTranslator.umToMZUm(mi.getMetaModelType()));
        mi.setModelName(MZUmTranslator.addMZUmPrefix(mi.getModelName()));
    }

    private void transformModelInstanceRelationToMZUm(ModelInstanceRelation mir) {
        mir.setPrimaryInstanceID(MZUmTranslator.umToMZUm(mir.getPrimaryInstanceID()));
        mir.setSecondaryInstanceID(MZUmTranslator.umToMZUm(mir.getSecondaryInstanceID()));
    }

}
