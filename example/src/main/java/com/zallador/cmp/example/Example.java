/*
 * Reads one properties file and builds a single caching provider from it in create, by switching
 * on the provider key. It then hands the provider to print, which writes every result to standard
 * output. print runs in a fixed order: ping, ping time and cluster ping; the meta model as XML;
 * then, for each meta model type, its instance IDs and one attribute query over all of them; then
 * the optional relations and single value. main destroys the provider's context only after print
 * returns. Any exception ends in one error line built by messages and exit status 1, and a wrong
 * argument count gives status 2.
 */
package com.zallador.cmp.example;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.zallador.cmp.apamaprovider.ApamaMonitoringProvider;
import com.zallador.cmp.apamaprovider.context.ApamaInputContext;
import com.zallador.cmp.brokerprovider.BrokerMonitoringProvider;
import com.zallador.cmp.brokerprovider.context.BrokerInputContext;
import com.zallador.cmp.brokerprovider.context.BrokerMonitoringContext;
import com.zallador.cmp.brokerprovider.context.PingContext;
import com.zallador.cmp.desprovider.DESMonitoringProvider;
import com.zallador.cmp.desprovider.context.DESInputContext;
import com.zallador.cmp.eventroutingprovider.EventRoutingMonitoringProvider;
import com.zallador.cmp.eventroutingprovider.context.EventRoutingInputContext;
import com.zallador.cmp.infradcprovider.InfraDCMonitoringProvider;
import com.zallador.cmp.infradcprovider.context.InfraDCInputContext;
import com.zallador.cmp.jmxprovider.JmxMonitoringProvider;
import com.zallador.cmp.jmxprovider.context.JmxInputContext;
import com.zallador.cmp.mwsprovider.MWSMonitoringProvider;
import com.zallador.cmp.mwsprovider.context.MWSInputContext;
import com.zallador.cmp.mzngprovider.MZNGCachingMonitoringProvider;
import com.zallador.cmp.mzngprovider.context.MZNGInputContextBuilder;
import com.zallador.cmp.prestoprovider.PrestoMonitoringProvider;
import com.zallador.cmp.prestoprovider.context.PrestoInputContextBuilder;
import com.zallador.cmp.provider.CachingMonitoringProvider;
import com.zallador.cmp.provider.attribute.AttributeQuery;
import com.zallador.cmp.provider.attribute.AttributeResultFormatter;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.context.MonitoringContext;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.metamodel.MetaModel;
import com.zallador.cmp.provider.metamodel.MetaModelType;
import com.zallador.cmp.provider.model.ManagedModel;
import com.zallador.cmp.provider.model.ModelInstance;
import com.zallador.cmp.provider.model.ModelInstanceRelation;
import com.zallador.cmp.provider.util.xml.MetaModelXMLWriter;
import com.zallador.cmp.tcprovider.TCMonitoringProvider;
import com.zallador.cmp.tcprovider.context.TCInputContext;
import com.zallador.cmp.umprovider100.UMCachingMonitoringProvider;
import com.zallador.cmp.umprovider100.context.UMInputContext;

/**
 * Does the part of the program that loads the providers: builds one provider and its input
 * context from a properties file, then prints ping, meta model, model instances and attribute
 * values, and destroys the context.
 * 
 * Keys: provider, host, port, user, password, and the provider's own keys; value.type and
 * value.attribute optionally name the single value to read, of the first listed instance unless
 * value.instance names one, read as given (for instances that discovery does not list);
 * relations=true also prints the managed model's root and instance relations.
 */
public class Example {

	public static void main(String[] args) {
		if (args.length != 1) {
			System.err.println("usage: Example <properties file>");
			System.exit(2);
		}
		try {
			Properties properties = new Properties();
			// The stream is closed once the properties are loaded, before any provider is built.
			try (InputStream in = new FileInputStream(args[0])) {
				properties.load(in);
			}
			CachingMonitoringProvider provider = create(properties);
			print(provider, properties, System.out);
			provider.destroyMonitoringContext();
		} catch (Exception e) {
			System.err.println("error: " + messages(e));
			System.exit(1);
		}
	}

	/**
	 * Builds the named provider's input context and provider, wrapped in its caching provider.
	 */
	static CachingMonitoringProvider create(Properties p) throws Exception {
		// Missing common keys become empty strings, and port falls back to 0 in port(); keys read
		// further down without a default can give null.
		String provider = p.getProperty("provider", "");
		String host = p.getProperty("host", "");
		String user = p.getProperty("user", "");
		String password = p.getProperty("password", "");
		switch (provider) {
		case "jmx":
			List<String> mBeanTypes = new ArrayList<>();
			// A comma list with blank entries dropped and the rest trimmed: mbeans=a, ,b gives [a,
			// b], and a missing key gives an empty list.
			for (String type : p.getProperty("mbeans", "").split(",")) {
				if (!type.isBlank()) {
					mBeanTypes.add(type.trim());
				}
			}
			return new CachingMonitoringProvider(new JmxMonitoringProvider(),
					new JmxInputContext(host, port(p), p.getProperty("filter", ""), mBeanTypes, user, password));
		case "infradc":
			// infradc.name has no default, so a missing key passes null.
			InfraDCInputContext infradcInput = new InfraDCInputContext(host, port(p), p.getProperty("infradc.name"));
			return new CachingMonitoringProvider(new InfraDCMonitoringProvider(), infradcInput);
		case "apama":
			return new CachingMonitoringProvider(new ApamaMonitoringProvider(), new ApamaInputContext(host, port(p)));
		case "mws":
			// with mws.assertion set, the provider logs in with that SAML assertion instead of the user
			String assertion = p.getProperty("mws.assertion", "");
			MWSInputContext mwsInput = assertion.isEmpty() ? new MWSInputContext(host, port(p), user, password)
					: new MWSInputContext(host, port(p), assertion);
			return new CachingMonitoringProvider(new MWSMonitoringProvider(), mwsInput);
		case "des":
			return new CachingMonitoringProvider(new DESMonitoringProvider(), new DESInputContext(host, port(p), user, password));
		case "eventrouting":
			return new CachingMonitoringProvider(new EventRoutingMonitoringProvider(),
					new EventRoutingInputContext(host, port(p), user, password));
		case "mzng":
			MZNGInputContextBuilder mzngInput = new MZNGInputContextBuilder().setHostName(host).setPort(port(p))
					.setMZNGUserName(user).setMZNGPassword(password);
			// Boolean.parseBoolean gives true only for the text true, in any case; a missing key
			// or any other text turns the option off.
			mzngInput.setBackwardCompatibilityON(Boolean.parseBoolean(p.getProperty("mzng.backwardCompatibility")));
			// This provider has its own caching subclass, which takes the built input context
			// directly.
			return new MZNGCachingMonitoringProvider(mzngInput.build());
		case "presto":
			return new CachingMonitoringProvider(new PrestoMonitoringProvider(), new PrestoInputContextBuilder()
					.setHostName(host).setPort(port(p)).setPrestoUserName(user).setPrestoPassword(password).build());
		case "um":
			// protocol defaults to nsp; the int port is widened to the long that UMInputContext
			// takes.
			return new UMCachingMonitoringProvider(
					new UMInputContext(p.getProperty("protocol", "nsp"), host, port(p), user, password));
		case "broker":
			BrokerInputContext brokerInput = new BrokerInputContext(host, port(p), user, password);
			// A missing broker.monitorPort gives 0. Surrounding spaces are trimmed, and any other
			// text fails with NumberFormatException, which main reports.
			brokerInput.setMonitorPort(Long.parseLong(p.getProperty("broker.monitorPort", "0").trim()));
			// pings in each mode that broker.ping lists; the last mode stays for the rest of the run
			String[] modes = p.getProperty("broker.ping", "BROKERSERVER").split(",");
			// Every mode but the last gets a throwaway provider that pings once and is destroyed.
			// With broker.ping=A,B,C, A and B are pinged here and C is returned; with the default
			// single mode this loop does not run.
			for (int i = 0; i < modes.length - 1; i++) {
				CachingMonitoringProvider pinged = broker(brokerInput, modes[i], p.getProperty("broker.pingBroker"));
				System.out.println("ping " + modes[i].trim() + ": " + pinged.ping());
				pinged.destroyMonitoringContext();
			}
			// No line break is printed here, so print's first line continues it and the output
			// reads ping C, ping: true for the last mode.
			System.out.print("ping " + modes[modes.length - 1].trim() + ", ");
			// broker.pingBroker has no default, so a missing key passes null as the broker name.
			return broker(brokerInput, modes[modes.length - 1], p.getProperty("broker.pingBroker"));
		case "tc":
			return new CachingMonitoringProvider(new TCMonitoringProvider(), new TCInputContext(
					p.getProperty("tc.connectionType"), host, port(p), p.getProperty("tc.connectionName"), user, password));
		default:
			// A missing provider key reaches this branch as the empty string, giving the message
			// unknown provider ''.
			throw new IllegalArgumentException("unknown provider '" + provider + "'");
		}
	}

	/** The broker provider, whose contexts ping in the given mode (PingContext) of the named broker. */
	static CachingMonitoringProvider broker(BrokerInputContext input, String mode, String brokerName) {
		// Resolved once, before any context exists. Trimming allows spaces after the commas in
		// broker.ping, and a name that is not a PingContext constant throws
		// IllegalArgumentException here.
		PingContext pingContext = PingContext.valueOf(mode.trim());
		// The anonymous subclass sets the mode and broker on every context it creates, so each
		// context the caching provider asks for pings that way; the cast relies on the parent
		// returning a BrokerMonitoringContext.
		return new CachingMonitoringProvider(new BrokerMonitoringProvider() {
			@Override
			public MonitoringContext createMonitoringContext(Object input) throws MonitoringContextException {
				BrokerMonitoringContext context = (BrokerMonitoringContext) super.createMonitoringContext(input);
				context.setPingContext(pingContext, brokerName);
				return context;
			}
		}, input);
	}

	static int port(Properties p) {
		// Shared by every provider case: a missing port gives 0, spaces are trimmed, and
		// non-numeric text throws NumberFormatException.
		return Integer.parseInt(p.getProperty("port", "0").trim());
	}

	static void print(CachingMonitoringProvider provider, Properties p, PrintStream out) throws Exception {
		out.println("ping: " + provider.ping());
		out.println("ping time: " + provider.getPingTime() + " ms");
		out.println("cluster ping: " + provider.pingCluster());

		MetaModel metaModel = provider.getMetaModel();
		out.println("meta model:");
		// The XML goes straight to out, and the println after it adds a line break.
		new MetaModelXMLWriter().writeXML(metaModel, out);
		out.println();

		String valueType = p.getProperty("value.type");
		String valueInstance = p.getProperty("value.instance");
		String valueAttribute = p.getProperty("value.attribute");
		// Types are visited in the iteration order of the meta model's type map.
		for (MetaModelType type : metaModel.getModelTypes().values()) {
			ModelInstance[] instances = provider.getModelInstances(type.getMetaType());
			out.println("instances of " + type.getMetaType() + ":");
			// The heading is already printed for types without instances; for those, the loop
			// moves on without a query.
			if (instances == null || instances.length == 0) {
				continue;
			}
			AttributeQuery query = new AttributeQuery();
			for (ModelInstance instance : instances) {
				out.println("\t" + instance.getModelInstanceID());
				// Every instance ID of the type joins the one query.
				query.addModelInstanceToQuery(type.getMetaType(), instance.getModelInstanceID());
			}
			String[] attributes = type.getMetaModelAttributes().keySet().toArray(new String[0]);
			// Types without attributes still list their instances but send no query.
			if (attributes.length == 0) {
				continue;
			}
			query.addAttributesToQuery(type.getMetaType(), attributes);
			out.println(AttributeResultFormatter.generateAttributeResultString(provider.getAttributeResult(query)));
			// Picks the single value while none has been given. If value.type is set, it must
			// match this type; the first matching type with instances and attributes supplies its
			// first instance and, unless value.attribute is set, its first attribute. Once
			// valueInstance is set, later types leave the choice alone, and a set value.instance
			// skips the choice entirely, so type and attribute are taken from the properties as
			// given.
			if (valueInstance == null && (valueType == null || valueType.equals(type.getMetaType()))) {
				valueType = type.getMetaType();
				valueInstance = instances[0].getModelInstanceID();
				if (valueAttribute == null) {
					valueAttribute = attributes[0];
				}
			}
		}
		// Only the text true, in any case, turns on the relations output.
		if (Boolean.parseBoolean(p.getProperty("relations"))) {
			ManagedModel model = provider.getManagedModel();
			if (model == null) {
				out.println("no managed model");
			} else {
				out.println("root: " + model.getRootInstanceID() + ", relations:");
				for (ModelInstanceRelation relation : model.getModelInstanceRelations()) {
					out.println("\t" + relation.getPrimaryInstanceID() + " -> " + relation.getSecondaryInstanceID());
				}
			}
		}
		// Nothing is read when no instance was given and none was chosen, for example when
		// value.type names a type with no instances or no attributes.
		if (valueInstance != null) {
			AttributeValue value = provider.getAttributeValue(valueType, valueInstance, valueAttribute);
			out.println("single value of " + valueInstance + ":");
			out.println(AttributeResultFormatter.generateAttributeValueString(value));
		}
	}

	/** The messages of an exception and its causes, without a stack trace. */
	static String messages(Throwable e) {
		StringBuilder text = new StringBuilder();
		// Walks e and then each cause in turn until getCause gives null.
		for (Throwable t = e; t != null; t = t.getCause()) {
			// A null message falls back to the class name.
			String message = t.getMessage() == null ? t.getClass().getName() : t.getMessage();
			// A message already contained in the text is skipped: a RuntimeException with the
			// message wrap: boom whose cause says boom yields wrap: boom.
			if (text.indexOf(message) < 0) {
				text.append(text.length() == 0 ? "" : ": ").append(message);
			}
		}
		return text.toString();
	}
}
