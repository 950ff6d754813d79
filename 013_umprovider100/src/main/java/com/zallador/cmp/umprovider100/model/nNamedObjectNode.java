/*
 * Represents a named object on a channel as an nNode, identified by the channel leaf, its realm
 * and the object's name. The constructor resolves the object at once by finding the channel
 * through the realm's session and asking it for the name; any failure along that path yields null
 * rather than an exception. getNamedObject retries that lookup while the stored object is null,
 * whereas isShared, isPersistent and getSharedNamedObjectOutstandingEvents use the stored field
 * directly.
 */
package com.zallador.cmp.umprovider100.model;

import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nChannelAttributes;
import com.pcbsys.nirvana.client.nNamedObject;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.nAdminAPI.nLeafNode;
import com.pcbsys.nirvana.nAdminAPI.nNode;
import com.pcbsys.nirvana.nAdminAPI.nRealmNode;

public class nNamedObjectNode extends nNode {
  protected nRealmNode realm;
  protected nLeafNode leaf;
  protected String objectName;
  protected nNamedObject namedObject;

  public nNamedObjectNode() {

  }

  public nNamedObjectNode(nRealmNode realmNode, nLeafNode channelNode, String name) {
    this.realm = realmNode;
    this.leaf = channelNode;
    this.objectName = name;
    namedObject = findNamedObject();
  }

  public nRealmNode getRealmNode() {
    return realm;
  }

  /**
   * Setters change only the stored references; the resolved named object is not refreshed.
   */
  public void setRealmNode(nRealmNode realm) {
    this.realm = realm;
  }

  public nLeafNode getChannelNode() {
    return leaf;
  }

  public void setChannelNode(nLeafNode channel) {
    this.leaf = channel;
  }

  public String getName() {
    return objectName;
  }

  /** The channel's path and the object's name; models accept the node once this path is in the node factory. */
  public String getAbsolutePath() {
    // For a leaf at "/orders" and name "sub1" this gives "/orders/sub1"; with no leaf it returns
    // null.
    return leaf == null ? null : leaf.getAbsolutePath() + "/" + objectName;
  }

  public void setName(String name) {
    objectName = name;
  }

  public boolean isShared() {
    return namedObject.isShared();
  }

  public boolean isPersistent() {
    return namedObject.isPersistent();
  }

  public long getSharedNamedObjectOutstandingEvents() {
    return namedObject.getSharedNamedObjectOutstandingEvents();
  }

  public nNamedObject getNamedObject() {
    if (namedObject == null) {
      namedObject = findNamedObject();
    }
    return namedObject;
  }

  public nChannel getChannel() {
    if (realm == null || leaf == null) {
      return null;
    }
    nSession session = realm.getSession();
    nChannelAttributes channelAttributes = leaf.getAttributes();
    try {
      return session.findChannel(channelAttributes);
    } catch (Exception e) {
      return null;
    }
  }

  public nNamedObject findNamedObject() {
    nChannel channel = getChannel();
    if (channel == null) {
      return null;
    }
    try {
      return channel.getNamedObject(objectName);
    } catch (Exception e) {
      return null;
    }
  }

}
