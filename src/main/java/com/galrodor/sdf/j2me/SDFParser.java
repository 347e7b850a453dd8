package com.galrodor.sdf.j2me;

import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.SDFNodeSimple;
import com.galrodor.sdf.input.StreamFactory;
import com.galrodor.sdf.parser.SDFNodeBaseFactory;
import com.galrodor.sdf.parser.SDFParserSimple;

import java.io.InputStream;

/**
 * Registers itself as the node factory of SDFParserSimple, so parsed nodes are created as
 * com.galrodor.sdf.SDFNode, which the casts in the parse methods rely on.
 */
public class SDFParser implements SDFNodeBaseFactory {
	
	SDFParserSimple parser = null;

	public SDFParser() {
		// Passing this makes createSDFNodeBase the node source for the wrapped parser.
		parser = new SDFParserSimple(this);
	}

	public SDFNodeSimple createSDFNodeBase() {
		// Must return com.galrodor.sdf.SDFNode; any other subclass would break the SDFNode casts
		// below.
		return new SDFNode();
	}

	public SDFNode parseStream(InputStream in) throws Exception {
		return (SDFNode)parser.parseStream(in);
	}
	
	public SDFNode parseStream(InputStream in, String name) throws Exception {
		return (SDFNode)parser.parseStream(in, name);
	}
	
	public SDFNode parseStream(InputStream in, String name, StreamFactory factory) throws Exception {
		return (SDFNode)parser.parseStream(in, name, factory);
	}
	
	/**
	 * Instead of having the parser create a new SDFNode, this must be given as an existing object.
	 * The new nodes of the parsed tree are appended to the given root node. This allows to parse
	 * several files into a tree.
	 */
	public void parseStreamIncrement(InputStream in, String name, StreamFactory factory, SDFNode root) throws Exception {
		parser.parseStreamIncrement(in, name, factory, root);
	}
	
	public SDFNode parseResource(String resource, StreamFactory locator) throws Exception {
		return (SDFNode)parser.parseResource(resource, locator);
	}
	
	public void parseResourceIncrement(String resource, StreamFactory locator, SDFNode root) throws Exception {
		parser.parseResourceIncrement(resource, locator, root);
	}

	public SDFNode parseString(String string) throws Exception {
		return (SDFNode)parser.parseString(string);
	}
	
	public SDFNode parseString(String string, SDFNodeSimple root) throws Exception {
		return (SDFNode)parser.parseString(string, root);
	}
}
