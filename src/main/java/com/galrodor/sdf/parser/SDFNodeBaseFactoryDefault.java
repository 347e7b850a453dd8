package com.galrodor.sdf.parser;

import com.galrodor.sdf.SDFNodeSimple;

/**
 * default sdf node object factory.
 */
class SDFNodeBaseFactoryDefault implements SDFNodeBaseFactory
{
  /**
   * Returns null for every call; it creates no node.
   */
  public SDFNodeSimple createSDFNodeBase()
  {
    return null;
  }
}
