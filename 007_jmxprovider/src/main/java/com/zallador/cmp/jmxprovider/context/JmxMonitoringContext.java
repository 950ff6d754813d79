/*
 * Connects to a remote MBean server over JMX/RMI using a JmxInputContext and serves attribute
 * values from it. With a filter name, the constructor connects at once, queries the MBeans of each
 * domain and type JmxMBeanFilter selects, and caches per derived type key the instances, the
 * declared attributes passing isHandleType, and descriptors for flattened attribute IDs.
 * getAttributeValues reads live values for one MBean, and processCompositeValue turns tabular and
 * composite values into dotted leaf IDs such as "HeapMemoryUsage.used". One connection is created
 * lazily and reused; destroy drops it and a failed ping calls destroy.
 */
package com.zallador.cmp.jmxprovider.context;

import com.zallador.cmp.jmxprovider.JmxMonitoringProvider;
import com.zallador.cmp.jmxprovider.filter.JmxMBeanFilter;
import com.zallador.cmp.jmxprovider.model.JMXObjectNameModel;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.context.MonitoringContext;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.context.PingObject;
import com.zallador.cmp.provider.ping.PingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularType;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JmxMonitoringContext extends MonitoringContext {
    private static final Logger LOG = LogManager
            .getLogger(JmxMonitoringContext.class);

    private JmxInputContext inputContext;
    /**
     * Shared by the discovery walk, ping and attribute reads; null until getOrCreateMBeanServer
     * first succeeds and again after destroy.
     */
    private MBeanServerConnection mBeanServerConnection;
    private JMXConnector connector;

    // cached data of this context
    private String filterName;
    /**
     * These caches are created only when a filter name is given; otherwise they stay null and
     * their getters return null.
     */
    private List<String> domains;
    /**
     * Maps each domain to the type keys found in it, in discovery order.
     */
    private Map<String, List<String>> mBeanTypes;
    /**
     * This and the next two maps are keyed by type key alone, not by domain, so a type key met in
     * two domains shares one set of lists.
     */
    private Map<String, List<MBeanAttributeInfo>> typeJmxAttributes;
    private Map<String, List<MBeanAttributeInfo>> typeCmpAttributes;
    private Map<String, List<ObjectName>> typeInstances;

    public JmxMonitoringContext(final JmxInputContext aInputContext) {
        super();
        inputContext = aInputContext;
        filterName = aInputContext.getFilterName();
        // With no filter name, no connection is made here and the caches stay empty.
        if (filterName == null || filterName.isEmpty()) {
            return;
        }

        domains = new ArrayList<>();
        mBeanTypes = new HashMap<>();
        typeJmxAttributes = new HashMap<>();
        typeCmpAttributes = new HashMap<>();
        typeInstances = new HashMap<>();

        // Runs the whole discovery walk inside the constructor; connection and query errors are
        // logged rather than thrown, so the object can come back with partly filled or empty
        // caches.
        setMBeanContext();
    }

    private void setMBeanContext() {
        try {
            MBeanServerConnection conn = getOrCreateMBeanServer();

            // An absent or empty type filter list raises MonitoringContextException, caught below
            // and only logged, leaving the caches empty while the connection opened above stays
            // cached.
            List<String> inputFilter = inputContext.getMBeanTypeFilter();
            if (inputFilter == null || inputFilter.isEmpty()) {
                throw new MonitoringContextException(JmxMonitoringProvider.messageFormatter.getFormattedMessage("CMPJMXE0020"));
            }

            JmxMBeanFilter filter = new JmxMBeanFilter(filterName, inputFilter);
            for (String domain : filter.getDomains()) {
                for (String type : filter.getDomainTypes(domain)) {
                    Set<ObjectInstance> beans;
                    // A type of "*" selects every MBean of the domain, e.g. "java.lang:*"; any
                    // other type is first tried as the "type" key, e.g. "java.lang:type=Memory,*",
                    // and only if that matches nothing as the "j2eeType" key.
                    if (type.equals("*")) {
                        ObjectName objectName = new ObjectName(domain + ":*");
                        beans = conn.queryMBeans(objectName, null);
                    } else {
                        ObjectName objectName = new ObjectName(domain + ":"
                                + "type" + "=" + type + ",*");
                        beans = conn.queryMBeans(objectName, null);
                        if (beans == null || beans.isEmpty()) {
                            objectName = new ObjectName(domain + ":" + "j2eeType"
                                    + "=" + type + ",*");
                            beans = conn.queryMBeans(objectName, null);
                        }
                    }
                    processBeans(conn, beans);
                }
            }
        } catch (IOException | MalformedObjectNameException e) {
            LOG.error(e.getLocalizedMessage(), e);
        } catch (MonitoringContextException e) {
            LOG.error(e.getMessage());
        }
    }

    /**
     * Records each MBean of one query result in the caches and reads its current values once, so
     * attribute IDs hidden inside composite and tabular values are known per type before any
     * client asks for them.
     */
    private void processBeans(final MBeanServerConnection conn,
                              Set<ObjectInstance> beans) {

        for (ObjectInstance instance : beans) {
            ObjectName objectName = instance.getObjectName();
            // A null object name ends processing of the whole set, not only of this instance.
            if (objectName == null) {
                return;
            }
            String domain = objectName.getDomain();
            // A newly seen non-empty domain gets an empty type list.
            if (domain != null && !domain.isEmpty() && !domains.contains(domain)) {
                domains.add(domain);
                mBeanTypes.put(domain, new ArrayList<String>());
            }

            // The type key is derived as for the model instances: the "type" key, else "j2eeType",
            // else the first canonical key, as "key.value". Example:
            // "java.lang:name=G1,type=GarbageCollector" gives "type.GarbageCollector".
            JMXObjectNameModel.ObjectNameWrapper wrapper = new JMXObjectNameModel(this, objectName)
                    .getObjectNameWrapper();
            String type = wrapper.getmBeanType() + "." + wrapper.getType();
            if (type != null && !type.isEmpty()
                    && !mBeanTypes.get(domain).contains(type)) {
                mBeanTypes.get(domain).add(type);
                // putIfAbsent keeps lists already created for this type key under another domain.
                typeInstances.putIfAbsent(type, new ArrayList<ObjectName>());
                typeJmxAttributes.putIfAbsent(type, new ArrayList<MBeanAttributeInfo>());
                typeCmpAttributes.putIfAbsent(type, new ArrayList<MBeanAttributeInfo>());
            }

            // Every instance is appended, so a type key's list holds all its MBeans across queries
            // and domains.
            typeInstances.get(type).add(objectName);

            try {
                MBeanInfo info = conn.getMBeanInfo(instance.getObjectName());

                // 1. analyze mbean info to register jmx attributes
                // 2. get jmx attribute for group in typeJmxAttributes
                // 3. get cmp attribute for group in typeCmpAttributes
                // (with complex data search all attributes recursively)

                MBeanAttributeInfo[] attributes = info.getAttributes();
                List<String> oa = new ArrayList<>();
                // Only attributes whose declared type passes isHandleType are named in oa, so
                // strings, object names and similar are neither cached nor read below; an
                // attribute info is added to typeJmxAttributes only if no equal info is listed
                // already.
                if (attributes != null
                        && attributes.length > 0
                        && typeJmxAttributes.get(type) != null) {
                    for (MBeanAttributeInfo attr : attributes) {
                        if (isHandleType(attr.getType())) {
                            oa.add(attr.getName());
                            if (!typeJmxAttributes.get(type).contains(attr)) {
                                typeJmxAttributes.get(type).add(attr);
                            }
                        }
                    }
                }

                // All selected attributes are read in one call; getAttributes returns only those
                // the server could read, so a failing attribute yields no entry rather than an
                // exception.
                AttributeList al = conn.getAttributes(objectName, oa.toArray(new String[oa.size()]));
                List<Attribute> aList = al.asList();
                List<AttributeValue> avl = new ArrayList<>();
                // Filled by processCompositeValue with the value type of each dotted ID it
                // creates, and used below as the type of the descriptor made for that ID.
                Map<String, String> atypes = new HashMap<>();
                for (Attribute attribute : aList) {
                    List<AttributeValue> values = new ArrayList<>();
                    processCompositeValue(values, atypes, attribute);
                    for (AttributeValue value : values) {
                        avl.add(value);
                    }
                }
                // A flattened ID gets a new descriptor only if none with the same name is listed
                // for this type; it carries the recorded type, no description, and is marked
                // neither readable, writable nor an is-getter.
                for (AttributeValue av : avl) {
                    boolean known = false;
                    for (MBeanAttributeInfo existing : typeCmpAttributes.get(type)) {
                        if (existing.getName().equals(av.getAttrID())) {
                            known = true;
                            break;
                        }
                    }
                    if (!known) {
                        MBeanAttributeInfo minfo = new MBeanAttributeInfo(
                                av.getAttrID(), atypes.get(av.getAttrID()),
                                null, false, false, false);
                        typeCmpAttributes.get(type).add(minfo);
                    }
                }
            } catch (Exception e) {
                LOG.error(e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * The cache getters return the live maps and lists, not copies, and null when the context was
     * built without a filter name.
     */
    public String getFilterName() {
        return filterName;
    }

    public List<String> getDomains() {
        return domains;
    }

    public Map<String, List<String>> getMBeanTypes() {
        return mBeanTypes;
    }

    public Map<String, List<MBeanAttributeInfo>> getTypeJmxAttributes() {
        return typeJmxAttributes;
    }

    public Map<String, List<MBeanAttributeInfo>> getTypeCmpAttributes() {
        return typeCmpAttributes;
    }

    public Map<String, List<ObjectName>> getTypeInstances() {
        return typeInstances;
    }

    @Override
    public JmxInputContext getInputToContext() {
        return getInputContext();
    }

    /**
     * Example: host "h", port 9999 and filter "f" give "h:9999.f"; without a filter name,
     * "h:9999".
     */
    public String getInstanceID() {
        if (filterName != null && !(filterName.isEmpty())) {
            return getInputContext().getHostName() + ":"
                    + getInputContext().getPort() + "." + filterName;
        } else {
            return getInputContext().getHostName() + ":"
                    + getInputContext().getPort();
        }
    }

    public JmxInputContext getInputContext() {
        return inputContext;
    }

    /**
     * Connects on first use and caches both the connector and its connection; if connecting
     * throws, both stay null and the next call tries again. Credentials are sent only when user
     * name and password are both non-null and non-empty, as a two-element String array.
     */
    public MBeanServerConnection getOrCreateMBeanServer() throws IOException {
        if (mBeanServerConnection == null) {
            Map<String, Object> env = new HashMap<>();
            env.put("jmx.remote.protocol.provider.pkgs",
                    "jmx.remote.protocol.provider.pkgs");
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.sun.jndi.rmi.registry.RegistryContextFactory");
            if (inputContext.getUserName() != null
                    && inputContext.getUserPassword() != null
                    && !inputContext.getUserName().isEmpty()
                    && !inputContext.getUserPassword().isEmpty()) {
                env.put(JMXConnector.CREDENTIALS, new String[]{
                        inputContext.getUserName(),
                        inputContext.getUserPassword()});
            }
            JMXServiceURL address = new JMXServiceURL(
                    inputContext.getJMXServiceUrlString());
            connector = JMXConnectorFactory.connect(address, env);
            mBeanServerConnection = connector.getMBeanServerConnection();
        }
        return mBeanServerConnection;
    }

    /**
     * The connector is closed and the cached reference is cleared, so the next
     * getOrCreateMBeanServer call connects again.
     */
    public void destroy() {
        if (mBeanServerConnection != null) {
            mBeanServerConnection = null;
        }
        // The connector reference is cleared even when closing it fails; that failure is only
        // logged.
        if (connector != null) {
            try {
                connector.close();
            } catch (IOException e) {
                LOG.error(e.getLocalizedMessage(), e);
            }
            connector = null;
        }
    }

    /**
     * getMBeanCount serves as a cheap round trip; the outcome is recorded on the ping object, and
     * on IOException the connection is dropped, so the next call reconnects, before the
     * PingException is thrown.
     */
    public boolean ping() throws PingException {
        PingObject pingObject = getPingObject();
        pingObject.startPing();
        try {
            getOrCreateMBeanServer().getMBeanCount();
            pingObject.stopPing(PingObject.State.PING_SUCCESS);
            return true;
        } catch (IOException e) {
            destroy();
            pingObject.stopPing(PingObject.State.PING_FAIL, e);
            throw new PingException("Failed to ping JMX on "
                    + inputContext.getHostName() + ":" + inputContext.getPort(),
                    e);
        }
    }

    /**
     * Answers as getAttributeValues does, so ObjectStatus and dotted leaf IDs are found too. Any
     * exception is stored in the returned value's exception field instead of being thrown.
     */
    public AttributeValue getAttributeValue(String modelName,
                                            String attributeName) {
        // Because composite values are flattened, asking for "HeapMemoryUsage" returns only IDs
        // such as "HeapMemoryUsage.used"; none matches exactly, so the fallback value below is
        // returned.
        for (AttributeValue value : getAttributeValues(modelName, new String[]{attributeName})) {
            if (attributeName.equals(value.getAttrID())) {
                return value;
            }
        }
        AttributeValue av = new AttributeValue();
        av.setAttrID(attributeName);
        av.setAttrException("No such attribute: " + attributeName);
        return av;
    }

    /**
     * Always starts the result with ObjectStatus "1"; other names are reduced to top-level JMX
     * names and read in one call from the MBean named after the model name's last ';'. Each read
     * attribute may expand into several leaves, so asking for "HeapMemoryUsage.used" returns every
     * leaf of HeapMemoryUsage.
     */
    public AttributeValue[] getAttributeValues(String modelName,
                                               String[] attributeNames) {

        List<AttributeValue> avl = new ArrayList<>();

        try {

            AttributeValue av = new AttributeValue();
            av.setAttrID("ObjectStatus");
            av.setAttrValue("1");
            avl.add(av);

            List<String> attrlist = new ArrayList<>(
                    Arrays.asList(attributeNames));
            // List.remove drops only the first "ObjectStatus" entry.
            attrlist.remove("ObjectStatus");
            if (!attrlist.isEmpty()) {
                String[] jmxAttributes = findJmxAttributes(attrlist);
                AttributeList al = getOrCreateMBeanServer().getAttributes(
                        getObjectName(modelName), jmxAttributes);
                List<Attribute> aList = al.asList();
                for (Attribute attribute : aList) {
                    List<AttributeValue> cmpValues = new ArrayList<>();
                    Map<String, String> intermTypes = new HashMap<>();
                    processCompositeValue(cmpValues, intermTypes, attribute);
                    for (AttributeValue value : cmpValues) {
                        avl.add(value);
                    }
                }
            }
        } catch (Exception e) {
            String exceptionString = "Failed to get attribute: "
                    + e.getLocalizedMessage();
            LOG.error(exceptionString);
            for (String nextAttribute : attributeNames) {
                AttributeValue av = new AttributeValue();
                av.setAttrID(nextAttribute);
                av.setAttrValue(null);
                av.setAttrException(exceptionString);
                avl.add(av);
            }
        }

        AttributeValue[] arr = new AttributeValue[avl.size()];
        return avl.toArray(arr);
    }

    /**
     * Cuts each leaf ID at its first dot to get the name the server knows;
     * ["HeapMemoryUsage.used", "HeapMemoryUsage.max", "Uptime"] gives ["HeapMemoryUsage",
     * "Uptime"]. Names without a dot, or starting with one, pass unchanged and are not
     * deduplicated.
     */
    private String[] findJmxAttributes(List<String> attrlist) {
        List<String> attrs = new ArrayList<>();
        for (String a : attrlist) {
            int index = a.indexOf(".");
            if (index <= 0) {
                attrs.add(a);
            } else {
                String name = a.substring(0, index);
                if (!attrs.contains(name))
                    attrs.add(name);
            }
        }
        return attrs.toArray(new String[attrs.size()]);
    }

    /**
     * Recursively flattens one attribute into leaf entries appended to cmpAttributes, naming each
     * leaf by its path of keys joined with dots and recording leaf types in intermediateTypes; it
     * returns the same list it was given.
     */
    private List<AttributeValue> processCompositeValue(
            List<AttributeValue> cmpAttributes,
            Map<String, String> intermediateTypes, Attribute attribute) {
        String name = attribute.getName();
        Object value = attribute.getValue();

        // Each row is named by its index column value and valued by its non-index column; with
        // several non-index columns the last met in key order wins. Example: attribute "T" with a
        // row whose index "k" holds "a" and whose Long column holds 5 yields leaf "T.a" = "5".
        // Rows whose value type fails isHandleType, or whose name or value is null, are skipped.
        if (value instanceof TabularData) {
            TabularType type = ((TabularData) value).getTabularType();
            List<String> indexNames = type.getIndexNames();
            for (CompositeData cd : (Collection<CompositeData>) ((TabularData) value).values()) {
                Set<String> ks = cd.getCompositeType().keySet();
                Object cName = null, cValue = null;
                String cType = null;
                for (String key : ks) {
                    if (indexNames.contains(key)) {
                        cName = cd.get(key);
                    } else {
                        cValue = cd.get(key);
                        cType = cd.getCompositeType().getType(key)
                                .getTypeName();
                    }
                }
                if (isHandleType(cType) && cName != null && cValue != null) {
                    Attribute a = new Attribute(name + "." + cName, cValue);
                    intermediateTypes.put(name + "." + cName, cType);
                    processCompositeValue(cmpAttributes, intermediateTypes, a);
                }
            }
        } else if (value instanceof CompositeData[]) {
            CompositeData[] v = (CompositeData[]) value;
            for (CompositeData cdata : v) {
                String cn = cdata.containsKey("name") ? (String) cdata.get("name") : null;
                String can = (cn == null ? name : name + "." + cn);
                Attribute a = new Attribute(can, cdata);
                processCompositeValue(cmpAttributes, intermediateTypes, a);
            }
        } else if (value instanceof CompositeData) {
            CompositeData v = (CompositeData) value;
            Set<String> keys = v.getCompositeType().keySet();
            if (keys != null) {
                for (String k : keys) {
                    Object o = v.get(k);
                    if (o == null) {
                        continue;
                    }
                    // Non-null items keyed "value" are always descended into; other items only when their
                    // runtime class name passes isHandleType.
                    if (k.equals("value") || isHandleType(o.getClass().getTypeName())) {
                        Attribute a = new Attribute(name + "." + k, o);
                        intermediateTypes.put(name + "." + k, o.getClass().getTypeName());
                        processCompositeValue(cmpAttributes, intermediateTypes, a);
                    }
                }
            }
        } else {
            AttributeValue av = new AttributeValue();
            av.setAttrID(attribute.getName());
            av.setAttrValue(String.valueOf(attribute.getValue()));
            if (intermediateTypes.get(attribute.getName()) != null) {
                intermediateTypes.put(attribute.getName(),
                        intermediateTypes.get(attribute.getName()));
            } else if (typeJmxAttributes != null) {
                Set<String> ks = typeJmxAttributes.keySet();
                for (String k : ks) {
                    List<MBeanAttributeInfo> infos = typeJmxAttributes.get(k);
                    for (MBeanAttributeInfo info : infos) {
                        if (info.getName().contains(attribute.getName())) {
                            intermediateTypes.put(info.getName(), info.getType());
                        }
                    }
                }
            }
            cmpAttributes.add(av);
        }

        return cmpAttributes;
    }

    /**
     * Returns true only when the type name contains none of the listed substrings: "long",
     * "java.lang.Long" and "javax.management.openmbean.CompositeData" pass, while
     * "java.lang.String", "java.util.Date" and null do not.
     */
    public static boolean isHandleType(String type) {
        if (type == null) {
            return false;
        }

        if (!(type.contains("String") || type.contains("Character")
                || type.contains("Void") || type.contains("Object")
                || type.contains(".io") || type.contains("ClassLoader")
                || type.contains("Date") || type.contains(".net")
                || type.contains("javax.management.ObjectName") || type.contains("org."))) {
            return true;
        }

        return false;
    }

    /**
     * Uses the text after the last ';', or the whole ID when there is none:
     * "m;java.lang:type=Memory" gives ObjectName "java.lang:type=Memory". "JMXServer" and
     * malformed names yield null, the latter after logging.
     */
    private ObjectName getObjectName(String modelId) {
        int index = modelId.lastIndexOf(";");
        String mName = modelId.substring(index + 1);
        if (mName.equals("JMXServer")) {
            return null;
        }
        ObjectName on = null;
        try {
            on = new ObjectName(mName);
        } catch (MalformedObjectNameException e) {
            LOG.error(e.getLocalizedMessage(), e);
        }
        return on;
    }
}
