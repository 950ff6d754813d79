package com.zallador.cmp.apamaprovider.context;

/**
 * Connection input for one correlator: its host and HTTP port. equals and hashCode cover both, so
 * two contexts for the same correlator compare equal.
 */
public class ApamaInputContext {

	private String host;
	private long port;

	public ApamaInputContext(String host, long port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public long getPort() {
		return port;
	}

	/**
	 * @return the base URL of the correlator, e.g. "http://localhost:18200"
	 */
	public String getUrl() {
		return "http://" + host + ":" + port;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((host == null) ? 0 : host.hashCode());
		result = prime * result + (int) (port ^ (port >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ApamaInputContext))
			return false;
		ApamaInputContext other = (ApamaInputContext) obj;
		if (host == null) {
			if (other.host != null)
				return false;
		} else if (!host.equals(other.host))
			return false;
		return port == other.port;
	}
}
