package com.zallador.cmp.verify;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 * Registered as a log4j plugin so a configuration can declare this appender by the name
 * TestAppender.
 */
@Plugin(name = "TestAppender", category = "Core", elementType = "appender" )
public class TestAppender extends AbstractAppender {
	private ConcurrentMap<String, LogEvent> eventMap = new ConcurrentHashMap<String, LogEvent>();
	private List<LogEvent> events = new ArrayList<LogEvent>();
	private Map<Level, List<LogEvent>> levelToEventMap = new HashMap<Level, List<LogEvent>>();

	@PluginFactory
	 public static TestAppender createAppender(
	   @PluginAttribute("name") String name,
	   @PluginElement("Filter") final Filter filter
	 ) {
	      return new TestAppender(name, filter);
	 }
	
	public TestAppender() {
		super("TestAppender", null, null);
	}

	public synchronized void append(LogEvent event) {
		// Keyed by the text of the current instant, so two events appended at the same instant
		// share a key and only the later stays here; events and the per-level lists keep both.
		// log4j reuses its event objects, so an immutable copy is kept.
		event = event.toImmutable();
		eventMap.put(Instant.now().toString(), event);
		events.add(event);
		// The lookup creates the level's list on first use, so every appended event is also filed
		// by level.
		getEventsByLevel(event.getLevel()).add(event);
	}

	public ConcurrentMap<String, LogEvent> getEventMap() {
		return eventMap;
	}
	public TestAppender(String name, Filter filter) {
		super(name, filter , null);
	}

	public void setEventMap(ConcurrentMap<String, LogEvent> eventMap) {
		this.eventMap = eventMap;
	}

	public TestAppender install() {
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration config = ctx.getConfiguration();
		// Attaches this instance, started, to the root logger of the context that the loggers use
		// and returns it for chaining.
		start();
		config.addLoggerAppender((org.apache.logging.log4j.core.Logger) LogManager.getRootLogger(), this);
		return this;
	}

	public Configuration getConfig() {
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		return ctx.getConfiguration();
	}

	public TestAppender uninstall() {
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration config = ctx.getConfiguration();
		// Removal is by name, so an instance made with the no-argument constructor is removed as
		// TestAppender.
		config.getRootLogger().removeAppender(getName());
		return this;
	}

	/**
	 * 
	 * @return the last event in the list, or null if there is none.
	 */
	public LogEvent getLast() {
		if (events.isEmpty())
			return null;
		return events.get(events.size() - 1);
	}

	public Object getLastMessage() {
		LogEvent last = getLast();
		return (last == null) ? null : last.getMessage();
	}

	public Level getLastLevel() {
		LogEvent last = getLast();
		return (last == null) ? null : last.getLevel();
	}

	/**
	 * Never returns null: an unseen level gets an empty list that stays stored, so merely querying
	 * a level registers it.
	 */
	public synchronized List<LogEvent> getEventsByLevel(Level aLevel) {
		List<LogEvent> eventsBylevel = levelToEventMap.get(aLevel);
		if (eventsBylevel == null) {
			eventsBylevel = new ArrayList<LogEvent>();
			levelToEventMap.put(aLevel, eventsBylevel);
		}
		return eventsBylevel;
	}

	public boolean hasEventsOfLevel(Level aLevel) {
		return !getEventsByLevel(aLevel).isEmpty();
	}


}
