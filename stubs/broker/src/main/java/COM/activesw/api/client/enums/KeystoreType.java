// Stand-in for the broker server's client library: the key store kinds a connection descriptor names (only the one the provider uses).
package COM.activesw.api.client.enums;

public enum KeystoreType {
	PKCS12
}
