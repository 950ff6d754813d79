/*
 * Holds one monitoring connection to a messaging realm built from an input context and, when the
 * realm is clustered, a list of contexts for the other cluster members to fall back to.
 * getOrCreateRealmNode lazily builds or reuses the realm node through the node factory's cached
 * root future. getOrCreateClusterNode rebuilds the cluster node whenever its watch has reported a
 * change, trying this server first and then the member contexts. setClusterContext refreshes the
 * member list from the cluster's nodes, reusing contexts matched by host and port and destroying
 * the rest, and destroyContext closes this context's nodes and tears down the member contexts.
 */
package com.zallador.cmp.umprovider.context;

import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.nAdminAPI.nClusterNode;
import com.pcbsys.nirvana.nAdminAPI.nNode;
import com.pcbsys.nirvana.nAdminAPI.nRealmNode;
import com.zallador.cmp.provider.context.MonitoringContext;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.umprovider.ResourceMessageFormatter;
import com.zallador.cmp.umprovider.UmErrorKeys;
import com.zallador.cmp.umprovider.util.NodeFactory;
import com.zallador.cmp.umprovider.util.NodeFuture;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UMMonitoringContext extends MonitoringContext {

	private static final Logger LOG = LogManager.getLogger(UMMonitoringContext.class);
	private UMInputContext inputContext;
	private nRealmNode realmNode;
	private NodeFactory nodeFactory;
	private nClusterNode clusterNode;
	private UMClusterWatch clusterWatch;
	/**
	 * After setClusterContext runs, this context is first, followed by a context for each other
	 * member whose connection URL could be read.
	 */
	private List<UMMonitoringContext> clusterContexts = new ArrayList<UMMonitoringContext>();
	
	public UMMonitoringContext(UMInputContext inputContext) {
			if(inputContext == null)
			{
				throw new IllegalArgumentException(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0054));
			}
		this.inputContext  = inputContext;
		// The factory's timeouts come from the input context's maximum wait, the same value later
		// given to each NodeFuture.
		this.nodeFactory = new NodeFactory(this.inputContext.getMaxWaitMs());
	}

	@Override
	public UMInputContext getInputToContext() {
		return this.inputContext;
	}

	public String getInstanceID() {
		if(this.inputContext != null)
		{
			if (this.inputContext.getPort() > 0) {
				// A positive port gives host:port, so host um1 with port 9000 gives um1:9000; a
				// zero or negative port gives the host name alone.
				return this.inputContext.getHostName()+":"+this.inputContext.getPort();
			}
			else {
				return this.inputContext.getHostName();
			}
		}
		return null;
	}
	public NodeFactory getNodeFactory() {
		return nodeFactory;
	}
	
	/**
	 * Use MaxWaitMs parameter to set the asynchronous nodeFactory timeouts and
	 * MaxWaitForEntireClusterNamespace to set the time spent on waiting for the entire namespace
	 * collecting to complete before the realm node is returned.
	 * 
	 * @param inputToContext
	 * @return nRealmNode
	 * @throws MonitoringContextException
	 * 
	 */
    private nRealmNode createRealmNode(UMInputContext inputToContext, boolean forced) throws MonitoringContextException
	{
			nRealmNode rNode = null;
			try
			{
				NodeFuture<nRealmNode> futureNode = this.getNodeFactory().getFutureRoot();
				if(futureNode != null)
				{
					rNode = futureNode.get();
					// A cached root future is reused only while its node is still connected and
					// the call is not forced; otherwise the old node is closed and the factory
					// cleared so a fresh node is built below.
					if ((rNode == null) || !rNode.isConnected() || forced)
					{
					  if (rNode != null) {
						  rNode.close();
					  }
					  rNode = null;
					  this.getNodeFactory().clear();
					  LOG.debug("Cleared nodefactory");
					}

				}
				if (rNode == null)
				{
					nSessionAttributes sessionAttributes = new nSessionAttributes( inputToContext.getRealmURL());
					setupSslSessionAttributes(sessionAttributes,inputToContext);
					String userName = inputToContext.getUserName();
					// Blank or whitespace-only credentials count as absent, and present ones are
					// trimmed before use; a password without a user name is ignored.
					boolean hasUserName = ( userName != null && ( ! userName.trim().isEmpty() )  );
					String pswd = inputToContext.getPassword();
					boolean hasPswd = ( pswd != null && ( ! pswd.trim().isEmpty() )  );

					if ( hasUserName && hasPswd )
					{
						LOG.debug("Creating realmnode with user "+userName+" (and password) inputContext url "+inputToContext.getRealmURL());
						rNode = new nRealmNode(sessionAttributes,userName.trim(), pswd.trim());
					}
					else
					{
						if ( hasUserName )
						{
							LOG.debug("Creating realmnode with user "+userName+" inputContext url "+inputToContext.getRealmURL());
							rNode = new nRealmNode(sessionAttributes, userName.trim() );
						}
						else
						{
							LOG.debug("Creating realmnode without user  inputContext url "+inputToContext.getRealmURL());
							rNode = new nRealmNode(sessionAttributes);
						}
					}

					// The future is stored in the factory before the connection check, so a node
					// that failed to connect is still cached, and the check at the top of the next
					// call is what replaces it.
					futureNode = new NodeFuture<nRealmNode>(rNode, this.getInputToContext().getMaxWaitMs());
					this.getNodeFactory().setFutureRoot(futureNode);
					if (! rNode.isConnected()) {
						String addr = sessionAttributes.toString();
						String msg = ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0055, userName, addr);
						LOG.debug(msg);
						throw new MonitoringContextException(msg);
					}


					LOG.debug("Before wait for entire namesapce for " + inputToContext.getRealmURL());
					long startTime = System.currentTimeMillis();
					if(rNode.isClustered())
					{
						/*
						 * For a cluster the entire namespace is only awaited when forced;
						 * otherwise only the root namespace is acquired.
						 */
						if(forced) {
							rNode.waitForEntireNameSpace(this.inputContext.getMaxWaitForEntireClusterNamespace());
						} else {
							rNode.waitForNameSpace();
						}
					}
					else
					{
						// A standalone realm waits for its entire namespace, bounded by
						// MaxWaitForEntireClusterNamespace, whatever the forced flag says.
						rNode.waitForEntireNameSpace(this.inputContext.getMaxWaitForEntireClusterNamespace());
					}
					LOG.debug("After wait for entire namespace and before futureNode get() for " + this.inputContext.getRealmURL() + ". Waiting time for entire name space is: " + String.valueOf((System.currentTimeMillis() - startTime)));
					startTime = System.currentTimeMillis();
					futureNode.get();
					LOG.debug("After futureNode get() for " + this.inputContext.getRealmURL() + ". Time spent on get() is: " + String.valueOf((System.currentTimeMillis() - startTime)));

				}
				return rNode;
			}
			catch(Exception ex)
			{
				// The MonitoringContextException thrown above for an unconnected node is also
				// caught here and wrapped again.
				throw new MonitoringContextException(ex);
			}
		
	}
	
	/**
	 * Returns the connected realm node, creating it if needed.
	 *
	 * @return
	 */

	public synchronized nRealmNode getOrCreateRealmNode() throws MonitoringContextException {
		// An unforced build is used here, so a clustered realm reached this way only waits for its
		// root namespace.
		if ((this.realmNode == null) || (!this.realmNode.isConnected()) )
		{
			createAndSetRealmNode();
		}
		return  this.realmNode;
	}
	/*
	 * Creates a realm node based on the local input context
	 */
	private synchronized nRealmNode createAndSetRealmNode() throws MonitoringContextException{
		if(this.inputContext == null)
		{
			throw new MonitoringContextException(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0056));
		}
		// The field is assigned only when createRealmNode returns normally; on an exception the
		// previous value stays in place.
		return this.realmNode = createRealmNode(this.inputContext, false);
	}

	/*
	 * Similar with createAndSetRealmNode, but after the node creation waitForEntireNamespace will be forced.
	 */
	private synchronized nRealmNode forcedCreateAndSetRealmNode() throws MonitoringContextException{
		if(this.inputContext == null)
		{
			throw new MonitoringContextException(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0056));
		}
		// This forced variant is the one the cluster path uses, on this context and on member
		// contexts, so a clustered realm waits for its entire namespace.
		return this.realmNode = createRealmNode(this.inputContext, true);
	}
	
	public synchronized void destroyContext()
	{
		if(this.realmNode != null) {
			// Clearing the factory drops the cached root future, so a later build cannot pick up
			// the node being closed here.
			getNodeFactory().clear();
			LOG.info("destroying context, Closing realmNode, url: "+(inputContext!=null? inputContext.getRealmURL() : "n/a"));
			this.realmNode.close();
			this.realmNode = null;
		}
		if(this.clusterNode != null) {
			LOG.info("destroying context, Closing clusterNode, url: "+(inputContext!=null? inputContext.getRealmURL() : "n/a"));
			this.clusterNode.close();
			this.clusterNode = null;
		}
		// This context sits in its own list, and calling destroyContext on it again would loop
		// over the same list without end, so it is skipped; the list itself is not emptied.
		for (UMMonitoringContext ctx : clusterContexts) {
			if (ctx != this) {
				ctx.destroyContext();
			}
		}
	}
	
	public synchronized nClusterNode getOrCreateClusterNode() {
		// A watch that has seen any event since it was created causes the cluster node to be
		// closed and rebuilt, and the replacement comes with a fresh watch whose flag starts
		// false.
		if (clusterNode != null && clusterWatch != null && clusterWatch.isUpdated()) {
			clusterNode.close();
			clusterNode = null;
		}
		
		if (clusterNode == null) {
			nRealmNode realm;
			try {  
				// This server is tried first with a forced build; if that fails, the member
				// contexts are tried in list order.
				realm = forcedCreateAndSetRealmNode();
			} catch (MonitoringContextException me) {  
				realm = retrieveConnectedRealmNodeFromClusterContexts();
			}
			// When no server can be reached, or the realm is not clustered, clusterNode stays null
			// and null is returned.
			if (realm != null && realm.isClustered()) {

				clusterNode = realm.getCluster();
				clusterWatch = new UMClusterWatch(clusterNode);
				LOG.debug("Swith to use um server with url " + realm.getName() + " to monitor um cluster " + clusterNode.getName());
				try {
					// Errors while refreshing the member list are swallowed, so the new cluster
					// node is still returned.
					setClusterContext();
				} catch (Exception e) {
					// Ignore
				}
			}
		}
		return clusterNode;
		
	}
	private nRealmNode retrieveConnectedRealmNodeFromClusterContexts() {
		nRealmNode result = null;
		
		// Returns the first realm node any member context manages to build; since this context
		// heads the list, it is tried again before the others.
		for (UMMonitoringContext ctx : clusterContexts) {
			try {
				result = ctx.forcedCreateAndSetRealmNode(); //get realmnode
			} catch (MonitoringContextException e) {
				//Node not active try with the next one.
			}
			if (result != null) {
				break; 
			}
		}
		return result;
	}
	
	private void setClusterContext() throws MonitoringContextException, UnknownHostException {
		if (clusterNode == null) return;
		
		// This context goes first, so fallback retries this server before the other members.
		// Member contexts still in the cluster are kept, the rest destroyed.
		List<UMMonitoringContext> previous = new ArrayList<UMMonitoringContext>(clusterContexts);
		// The earlier contexts are copied aside so that members still present can be moved into
		// the new list, and only the leftovers are destroyed at the end.
		clusterContexts.clear();
		clusterContexts.add(this); // Set this context as the first in the list
		
		Enumeration<nNode> nodes = clusterNode.getNodes();
		while (nodes.hasMoreElements()) {
			nRealmNode node = (nRealmNode) nodes.nextElement();
			String url = null;
			
			try {
				// Only the first connection detail of each member is read; a member whose detail
				// cannot be read is skipped.
				url = node.getSession().getAttributes().getConnectionDetail(0);
			} catch (Exception e) {
				// Ignore
			}
			if (url != null && ! url.isEmpty()) {
				//nsp://localhost:9000/cn01000
				String host = url.substring(url.indexOf("://")+3, url.lastIndexOf(":"));
				String protocol = url.substring(0, url.indexOf("://"));
				Long port = Long.parseLong(url.substring(url.lastIndexOf(":")+1, url.lastIndexOf("/")));
				// The server this context already points at is skipped, because this context is
				// already first in the list.
				if ( host.equals(inputContext.getHostName()) && port.equals(inputContext.getPort()) ) {
					continue;
				}

				UMMonitoringContext member = takeClusterContext(previous, host, port);
				if (member == null) {
					// A new member context takes protocol, host and port from the member's URL and
					// the user name and password from this context.
					UMInputContext input = new UMInputContext(protocol, host, port, inputContext.getUserName(), inputContext.getPassword());
					LOG.debug("Added " + host + ":" + port + " as cluster member server.");
					member = new UMMonitoringContext(input);
				}
				clusterContexts.add(member);
			}
		}
		// Whatever remains in previous is no longer a cluster member and is destroyed; this
		// context is skipped.
		for (UMMonitoringContext old : previous) {
			if (old != this) {
				old.destroyContext();
			}
		}
	}

	/**
	 * Removes and returns the first context whose host and port match, so each old context is
	 * reused at most once; it returns right after the remove, so changing the list during the loop
	 * does not throw.
	 */
	private static UMMonitoringContext takeClusterContext(List<UMMonitoringContext> contexts, String host, Long port) {
		for (UMMonitoringContext ctx : contexts) {
			UMInputContext input = ctx.getInputToContext();
			if (host.equals(input.getHostName()) && port.equals(input.getPort())) {
				contexts.remove(ctx);
				return ctx;
			}
		}
		return null;
	}
	
	private void setupSslSessionAttributes(nSessionAttributes attributes, UMInputContext context) {
		// SSL settings apply only to nsps or nhps, compared case-insensitively; each store, cipher
		// list and protocol is set only when configured, and an empty key alias falls back to the
		// keystore call without an alias.
		if (isSecureProtocol(context)) {
			if (context.getTrustStorePath() != null) {
				attributes.setTruststore(context.getTrustStorePath(), context.getTrustStorePassword());
			}
			if (context.getKeyStorePath() != null) {
				String keyAlias = context.getKeyAlias();
				if (keyAlias != null && !keyAlias.isEmpty()) {
					attributes.setKeystore(context.getKeyStorePath(), context.getKeyStorePassword(), keyAlias);
				} else {
					attributes.setKeystore(context.getKeyStorePath(), context.getKeyStorePassword());
				}
			}
			if (context.getEnabledCiphers() != null) {
				attributes.setEnabledCiphers(context.getEnabledCiphers());
			}
			if (context.getSslProtocol() != null) {
				attributes.setSSLProtocol(context.getSslProtocol());
			}
		}
	}
	
	private boolean isSecureProtocol(UMInputContext context) {
		return "nsps".equalsIgnoreCase(context.getProtocol()) || "nhps".equalsIgnoreCase(context.getProtocol());
	}
}
