// Stand-in for the broker server's client library: a date field of an event; an empty date prints as "".
package COM.activesw.api.client;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Date;

public class BrokerDate {

	private final Date date;

	public BrokerDate(Date date) {
		this.date = date;
	}

	/** An ISO instant such as 2026-01-01T10:00:00Z, or "" for no date. */
	static BrokerDate parse(String text) throws BrokerException {
		if (text.trim().isEmpty()) {
			return new BrokerDate(null);
		}
		try {
			return new BrokerDate(Date.from(Instant.parse(text.trim())));
		} catch (DateTimeParseException e) {
			throw new BrokerException("not a date: '" + text + "'");
		}
	}

	public Date getJavaDate() {
		return date;
	}

	@Override
	public String toString() {
		return date == null ? "" : date.toInstant().toString();
	}
}
