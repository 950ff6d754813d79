// Stand-in for the broker server's client library: a gateway from a broker's territory to another territory.
package COM.activesw.api.client;

public class BrokerTerritoryGatewayInfo {

	public String remote_territory_name;
	public boolean is_local;
	public boolean is_complete;

	BrokerTerritoryGatewayInfo(String remoteTerritoryName, boolean local, boolean complete) {
		remote_territory_name = remoteTerritoryName;
		is_local = local;
		is_complete = complete;
	}
}
