/*
 * Creates the empty nodes that parsers fill with parsed entries.
 */
package com.galrodor.sdf.parser;

import com.galrodor.sdf.SDFNodeSimple;

public interface SDFNodeBaseFactory
{
  public SDFNodeSimple createSDFNodeBase();
}
