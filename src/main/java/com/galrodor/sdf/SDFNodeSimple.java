package com.galrodor.sdf;

import com.galrodor.debug.Debug;
import com.galrodor.sdf.util.SDFPool;
import com.galrodor.sdf.util.SDFStringTokenizer;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/** Basic operations to access SDF-nodes including change operations.
  * Basic structure for SDF-nodes which uses strings as keys.
  */
public class SDFNodeSimple
{
	private Hashtable entries = new Hashtable(); // Entries with <string,objects>
	private String resource_string = null;
	private int    line_number = -1;
	private String node_namespace = "";
	private String name = "";

	public SDFNodeSimple()
	{
	}

	/**
	 * Two nodes are equal when they hold the same keys with equal values. Name, namespace and
	 * resource position are not compared. The size check makes sure the other node has no extra
	 * keys.
	 */
	public boolean equals(Object argObj)
	{
		if (!(argObj instanceof SDFNodeSimple)) return false;

		SDFNodeSimple props = (SDFNodeSimple)argObj;
		if (props.entries.size() != this.entries.size()) return false;

		Enumeration keys = entries.keys();
		while (keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();
			Object other_value = props.entries.get(key);
			// Hashtable cannot hold null values, so null here means the key is missing in the
			// other node.
			if (other_value == null) return false;

			Object own_value = this.entries.get(key);
			if (!other_value.equals(own_value)) return false;
		}

		return true;
	}

	/**
	 * Vectors and nodes are copied deeply; any other value, such as a String, is shared with the
	 * copy.
	 */
	private static Object cloneObject(Object obj)
	{
		if (obj instanceof Vector)
		{
			obj = cloneVector( (Vector)obj );
		}
		else
		if (obj instanceof SDFNodeSimple)
		{
			obj = ((SDFNodeSimple)obj).cloneSDFNodeBase();
		}
		return obj;
	}

	/**
	 * Nested vectors are copied recursively, and node elements are cloned, so no element container
	 * is shared with the source.
	 */
	private static Vector cloneVector(Vector v)
	{
		int size = v.size();
		Vector result = new Vector(size);
		for (int i=0;i<size;++i)
		{
			Object op = v.elementAt(i);
			if (op instanceof SDFNodeSimple)
			{
				op = ((SDFNodeSimple)op).cloneSDFNodeBase();
			}
			else if (op instanceof Vector)
			{
				op = cloneVector( (Vector)op );
			}
			result.addElement(op);
		}
		return result;
	}

	/** Factory function for derived classes */
	protected SDFNodeSimple createSDFNodeBase()
	{
		// Uses the runtime class, so a clone keeps the subclass type; that class needs an
		// accessible no-argument constructor. If instantiation fails, the error is printed and
		// null is returned.
		SDFNodeSimple node = null;
		try
		{
			node = (SDFNodeSimple)getClass().newInstance();
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}
		return node;
	}

	/** Makes a deep clone of the properties
	  * @return a deep clone copy of the properties
	  */
	public SDFNodeSimple cloneSDFNodeBase()
	{
		// Create instance
		SDFNodeSimple result = createSDFNodeBase();

		// Write entries
		if (!entries.isEmpty())
		{
			Enumeration keys = entries.keys();
			while (keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
				Object value = entries.get(key);
				// Goes through put rather than putHere, so cloned child nodes get their namespace
				// and name set relative to the copy.
				result.put(key, cloneObject(value) );
			}
		}
		return result;
	}

	/** Merges the SDFNodeBase 'new_props' into 'this' */
	public void merge(SDFNodeSimple new_props)
	{
		// Nested nodes present on both sides are merged recursively. Every other value from
		// new_props replaces the current one. A node new to this tree is cloned first, so the two
		// trees share no node objects.
		if (!new_props.isEmpty())
		{
			Enumeration new_keys = new_props.getKeys();
			while (new_keys.hasMoreElements())
			{
				String key = (String)new_keys.nextElement();
				Object new_object = new_props.get(key);
				Object org_object = this.entries.get(key);
				if (new_object instanceof SDFNodeSimple)
				{
				    if (org_object instanceof SDFNodeSimple)
					{
						SDFNodeSimple new_struct = (SDFNodeSimple)new_object;
						((SDFNodeSimple)org_object).merge(new_struct);
					}
					else
					{
						SDFNodeSimple new_struct = ((SDFNodeSimple)new_object).cloneSDFNodeBase();
						this.put(key,new_struct);
					}
				}
				else
				{
					this.put(key,cloneObject(new_object));
				}
			}
		}
	}

	/** Gets the stored name of this base */
	public final String getName()
	{
		return name;
	}

	/** Sets the stored name of this base */
	protected final void setName(String name)
	{
		this.name = name;
	}

	/** Gets the stored namespace of this base */
	public final String getNamespace()
	{
		return node_namespace;
	}

	/** Sets the stored namespace */
	protected final void setNamespace(String ns)
	{
		// Propagates recursively. Children get this node's full name as namespace and their key as
		// name. Vector elements are named "[i]" under "<full name>.<key>". For example, namespace
		// "a", name "b" and a vector at key "v" give element 2 the full name "a.b.v.[2]".
		this.node_namespace = ns;

		if (!entries.isEmpty())
		{
			Enumeration keys = entries.keys();
			while (keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
				Object value = entries.get(key);
				if (value instanceof SDFNodeSimple)
				{
					SDFNodeSimple node = (SDFNodeSimple)value;
					node.setNamespace( getFullName() );
					node.setName( key );
				}
				else if (value instanceof Vector)
				{
					Vector v = (Vector)value;
					for (int i=0; i<v.size(); ++i)
					{
						Object element = v.elementAt(i);
						if (element instanceof SDFNodeSimple)
						{
							SDFNodeSimple sub_props = (SDFNodeSimple)element;
							sub_props.setNamespace( getFullName() + "." + key );
							sub_props.setName( "[" + i + "]" );
						}
					}
				}
			}
		}
	}

	/** Returns the absolut key name in the SDFNodeBase structure.
	  */
	public final String getFullName()
	{
		// With a null or empty namespace the full name is the name alone, so top-level nodes get
		// no leading dot.
		return
			node_namespace != null && node_namespace.length()!=0 ? node_namespace + "." + name : name;
	}

	/** Returns the list of keys which are defined in this BASE-node */
	public final Enumeration getKeys()
	{
		return entries.keys();
	}

	/** Returns the list of values which are defined in this BASE-node */
	public final Enumeration getElements()
	{
		return entries.elements();
	}

	/** Returns true if the properties are empty */
	public final boolean isEmpty()
	{
		return entries.isEmpty();
	}

	/** Returns the size of the property base */
	public final int getSize()
	{
		return entries.size();
	}

	/** For exception throwing to indicate where this node was defined in the resource */
	public final void setRessourcePosition(String argResourceString, int argLineNumber)
	{
		resource_string = argResourceString;
		line_number = argLineNumber;
	}

	/** Returns the resource position in format: 'resourcename.sd:linenumber'.
	  * @return the resoure position or an empty string.
	  */
	public final String getRessourcePosition()
	{
		// Yields "res:12" with both parts, "res" without a line, "12" without a resource, and ""
		// with neither. Line numbers below zero count as unset.
		return
			(resource_string != null) ?
				(
					(line_number >= 0) ?
						(resource_string + ":" + line_number) :
						resource_string
				) :
				( line_number >= 0 ? (Integer.toString(line_number)) : "" );
	}

	/** This helper allows throwing excpetions out of the SDFNodes containing detailed information to fill SDFException */
	public final void throwException(String argMsg)
	throws Exception
	{
		String msg = "In SDFNodeBase '" + getFullName() + "': " + argMsg;
		String position = getRessourcePosition();
		if (position.length()!=0)
		{
			msg += " (";
			msg += position;
			msg += ")";
		}

		// The message is logged before it is thrown, so it shows up even if a caller swallows the
		// exception.
		Debug.error(msg);
		throw new Exception(msg);
	}

	/** Removes a key completely */
	public final void remove(String key)
	{
		entries.remove(key);
	}

	/** Disposes this node and all sub nodes */
	public void dispose()
	{
		Enumeration keyEnum = entries.keys();
		while (keyEnum.hasMoreElements())
		{
			Object value = entries.get( keyEnum.nextElement() );
			if (value instanceof SDFNodeSimple)
			{
				((SDFNodeSimple)value).dispose();
			}
		}
		// After dispose, entries is null, so any further call on this node that touches entries
		// fails. Nodes held inside Vectors are not disposed.
		entries = null;
	}

	/** Shortcut method to putHere a key/value pair
	  */
	public final void putHere(String key, Object value)
	{
		// Stores the value exactly as given. The key is not split at dots, a null value is not
		// turned into a removal, and child nodes are not renamed.
		entries.put(key,value);
	}

	/** Shortcut method to put a key/value pair.
	  * If required it creates a new SDFNodes.
	  * If the value is null the key is removed.
	  */
	public final void put(String key, Object value)
	{
		// A dotted key splits at its first dot. For example, "a.b.c" stores "b.c" in child "a",
		// creating missing intermediate nodes of this runtime class. An existing non-node value at
		// the head key makes the cast below fail.
		int index = key.indexOf(".");
		if (index == -1)
		{
			if (value == null)
			{
				entries.remove(key);
			}
			else
			{
				if (value instanceof SDFNodeSimple)
				{
					SDFNodeSimple sub_props = (SDFNodeSimple)value;
					// Determine name of struct
					sub_props.setNamespace( getFullName() );
					sub_props.name = key;
				}
				else if (value instanceof Vector)
				{
					Vector v = (Vector)value;
					for (int i=0; i<v.size(); ++i)
					{
						Object element = v.elementAt(i);
						if (element instanceof SDFNodeSimple)
						{
							SDFNodeSimple sub_props = (SDFNodeSimple)element;
							sub_props.setNamespace( getFullName() + "." + key );
							sub_props.setName( "[" + i + "]" );
						}
					}
				}

				entries.put(key,value);
			}
		}
		else
		{
			String key_head = key.substring(0,index);
			String key_tail = key.substring(index+1);
			SDFNodeSimple sub_props = (SDFNodeSimple)entries.get(key_head);
			if (sub_props == null)
			{
				try
				{
					sub_props = (SDFNodeSimple)getClass().newInstance();
				}
				catch (Exception exc)
				{
					exc.printStackTrace();
				}
				// Uses put so the new intermediate node receives its namespace and name.
				put(key_head, sub_props);
			}
			sub_props.put(key_tail, value);
		}
	}

	/** Shortcut method to get a value from the tree. If the key does not exist null is returned.
	  * @return null if the key does not exist otherwise the object is returned.
	  */
	public final Object get(String key)
	{
		Object value;
		// Dotted keys walk child nodes. A missing step, or a value that is not a node anywhere
		// along the path, yields null.
		int index = key.indexOf(".");
		if (index == -1)
		{
			value = entries.get(key);
		}
		else
		{
			String key_head = key.substring(0,index);
			String key_tail = key.substring(index+1);
			Object entry = get(key_head);
			value =
				entry != null && entry instanceof SDFNodeSimple ?
					((SDFNodeSimple)entry).get(key_tail) :
					null;
		}
		return value;
	}

	/** Returns true if key exists */
	public final boolean isDefined(String key)
	{
		return get(key) != null;
	}

	/** Same as get but makes a traversal from the node named 'ns' to the entire tree */
	public final Object getTraverseNamespace(String ns,String name)
	{
		// Descends along ns as far as the nodes exist, then looks up name from the deepest node
		// reached back up to this root; the first non-null hit wins. For example, ns "a.b" and
		// name "x" try a.b.x, then a.x, then x.
		SDFStringTokenizer tokenizer = SDFPool.borrowSDFStringTokenizer();
		tokenizer.reset(ns, ".");
		Stack node_stack = new Stack();
		SDFNodeSimple cur_node = this;
		node_stack.push(cur_node);
		while (tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();
			Object sub_node = cur_node.entries.get(token);
			if (sub_node == null || !(sub_node instanceof SDFNodeSimple) )
			{
				break;
			}
			cur_node = (SDFNodeSimple)sub_node;
			node_stack.push(cur_node);
		}
		// The tokenizer goes back to the pool before the lookups, because only the descent uses
		// it.
		SDFPool.returnSDFStringTokenizer(tokenizer);

		Object result;
		while (!node_stack.isEmpty())
		{
			cur_node = (SDFNodeSimple)node_stack.pop();
			result = cur_node.get(name);
			if (result != null)
			return result;
		}
		return null;
	}

	public final SDFNodeSimple getSDFNodeBase(String property)
	throws Exception
	{
		Object value = get(property);
		// throwException always throws, so the cast below is reached only for node values.
		if (value == null) throwException("property '"+property+"' not found");
		if (!(value instanceof SDFNodeSimple))
		{
			throwException("property '"+property+"' is not substructured");
		}
		return (SDFNodeSimple)value;
	}

	public final SDFNodeSimple getSDFNodeBase(String property, SDFNodeSimple default_value)
	throws Exception
	{
		Object value = get(property);
		// The default is returned unchecked and may itself be null.
		if (value == null)
		{
			value = default_value;
		}
		else
		{
			if (!(value instanceof SDFNodeSimple))
			{
				throwException("property '"+property+"' is not substructured");
			}
		}
		return (SDFNodeSimple)value;
	}

	/** This method is very generic. It can check for the type of a value and supplies an exception message if it does not exist */
	public final Vector getVector(String property)
	throws Exception
	{
		Object value = get(property);
		// throwException always throws, so the cast below is reached only for Vector values.
		if (value == null) throwException("property '"+property+"' not found");
		if (!(value instanceof Vector))
		{
			throwException("property '"+property+"' is not a vector");
		}
		return (Vector)value;
	}

	/** This method is very generic. It can check for the type of a value and supplies a default value if it does not exist */
	public final Vector getVector(String property, Vector default_value)
	throws Exception
	{
		Object value = get(property);
		if (value == null)
		{
			// The default is returned unchecked and may itself be null.
			value = default_value;
		}
		else
		{
			if (!(value instanceof Vector))
			{
				throwException("property '"+property+"' is not a vector");
			}
		}
		return (Vector)value;
	}

	public String toString()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			SDFWriter.write(out,this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "<error>";
		}
		return new String(out.toByteArray());
	}
}
