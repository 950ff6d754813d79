// Stand-in for the broker server's client library: how a client connects (user and password, certificates, encryption).
package COM.activesw.api.client;

import COM.activesw.api.client.enums.KeystoreType;
import COM.activesw.api.client.enums.TruststoreType;

/**
 * The user and password go with every request to the stand-in server, which refuses them when they
 * differ from its data file's auth.user and auth.password. The stand-in does not encrypt; the
 * encryption and certificate settings are ignored.
 */
public class BrokerConnectionDescriptor {

	String user;
	String password;

	public void setSSLEncrypted(boolean encrypted) {
	}

	public void setAuthInfo(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public void setSSLCertificate(String keystoreFile, String truststoreFile, KeystoreType keystoreType,
			TruststoreType truststoreType, String keystorePassword) {
	}
}
