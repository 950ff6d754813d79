/*
 * Kinds of link a ModelInstanceRelation can carry.
 */
package com.zallador.cmp.provider.relation;

public enum RelationType
{
  PARENTCHILD,  ASSOCIATIVE,  DEPENDSON;
  
  private RelationType() {}
}
