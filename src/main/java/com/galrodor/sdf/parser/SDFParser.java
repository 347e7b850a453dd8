/*
 * Wraps SDFParserSimple and acts as its node factory, so the nodes it creates through
 * createSDFNodeBase are SDFNode instances. Each parse method forwards to the wrapped parser and
 * casts the result to SDFNode.
 */
package com.galrodor.sdf.parser;

import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.SDFNodeSimple;
import com.galrodor.sdf.input.StreamFactory;

import java.io.InputStream;

public class SDFParser implements SDFNodeBaseFactory
{
  SDFParserSimple parser = null;

  public SDFParser()
  {
    // Passing this makes the wrapped parser call back into createSDFNodeBase whenever it needs a
    // node.
    parser = new SDFParserSimple(this);
  }

  // *************************************
  // SDFNodeBaseFactory interface
  // *************************************
  public SDFNodeSimple createSDFNodeBase()
  {
    return new SDFNode();
  }

  // *************************************
  // SDFParserSimple connection
  // *************************************
  public SDFNode parseStream(InputStream in) throws Exception
  {
    // The cast assumes the returned root was built by createSDFNodeBase; any other type would
    // throw ClassCastException.
    return (SDFNode)parser.parseStream(in);
  }

  public SDFNode parseStream(InputStream in, String base_name) throws Exception
  {
    return (SDFNode)parser.parseStream(in, base_name);
  }

  public SDFNode parseStream(InputStream in, String base_name, StreamFactory locator) throws Exception
  {
    return (SDFNode)parser.parseStream(in, base_name, locator);
  }

  public void parseStreamIncrement(InputStream in, String base_name, StreamFactory locator, SDFNode root) throws Exception
  {
    // The increment variants hand over an existing root and return nothing, so results are read
    // from root after the call.
    parser.parseStreamIncrement(in, base_name, locator, root);
  }

  public SDFNode parseResource(String resource, StreamFactory locator) throws Exception
  {
    return (SDFNode)parser.parseResource(resource, locator);
  }

  public void parseResourceIncrement(String resource, StreamFactory locator, SDFNode root) throws Exception
  {
    parser.parseResourceIncrement(resource, locator, root);
  }

  public SDFNode parseString(String str) throws Exception
  {
    return (SDFNode)parser.parseString(str);
  }

  public SDFNode parseString(String str, SDFNodeSimple root) throws Exception
  {
    return (SDFNode)parser.parseString(str, root);
  }
}
