// Stand-in for the broker server's client library: the checked exception every failed call throws.
package COM.activesw.api.client;

public class BrokerException extends Exception {

	private static final long serialVersionUID = 1L;

	public BrokerException(String message) {
		super(message);
	}
}
