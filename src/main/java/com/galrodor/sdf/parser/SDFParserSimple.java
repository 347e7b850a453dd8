package com.galrodor.sdf.parser;

import com.galrodor.sdf.SDFNodeSimple;
import com.galrodor.sdf.input.EmptyStreamFactory;
import com.galrodor.sdf.input.StreamFactory;
import com.galrodor.sdf.util.StringUtil;
import com.galrodor.sdf.util.WildcardMatcher;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
* A parser for the Simple Data Format (SDF).
*/

public class SDFParserSimple
{
public static char CHAR_CONTROL     ='$';
public static char CHAR_STRUCT_OPEN ='{',CHAR_STRUCT_CLOSE   ='}';
public static char CHAR_VECTOR_OPEN ='[',CHAR_VECTOR_CLOSE   =']';
public static char CHAR_REF_OPEN    ='<',CHAR_REF_CLOSE      ='>';
public static char CHAR_COMMENT     ='#';

/**
 * This is the same character as CHAR_STRUCT_OPEN, so '{' both opens structures and opens variable
 * names after '$'.
 */
public static char CHAR_VAR_OPEN        ='{';
public static char CHAR_VAR_CLOSE       ='}';
public static char CHAR_VAR_MASK        ='\\';
public static char CHAR_MASKING1        ='"',CHAR_MASKING2='\'';
public static char CHAR_NAME_SEP1       ='.',CHAR_NAME_SEP2=':';
/**
 * Both control chars are '$', so the two tests in replaceVariables check the same character.
 */
public static char CHAR_VAR_CONTROL1    ='$',CHAR_VAR_CONTROL2=CHAR_VAR_CONTROL1;
public static char CHAR_ASSIGN1         ='=',CHAR_ASSIGN2=  '~';
/**
 * This string is built once, at class initialisation. Changing the non-final chars above later
 * does not update it.
 */
public static String CHAR_VAR_ALL="" +CHAR_VAR_CONTROL1+CHAR_VAR_CONTROL2+CHAR_VAR_OPEN+CHAR_VAR_CLOSE+CHAR_VAR_MASK;

/**
 * These buffers are shared by all instances and all threads, and each use locks the buffer itself.
 * readVarName leaves the variable name in readvar_buffer, and replaceVariables reads it right
 * after the call.
 */
private static StringBuffer readvar_buffer=new StringBuffer(256); // buffer for reading variables in method readVarName
private static StringBuffer replace_buffer=new StringBuffer(256); // buffer for replacing variables in method replaceVariables

private static SDFNodeBaseFactory NODE_FACTORY_DEFAULT=new SDFNodeBaseFactoryDefault();

/**
 * This one Token is shared by every parse method, and each nextToken call overwrites it. Copy
 * values out (getString, buffer.toString) before reading further. One parser instance can parse
 * only one stream at a time.
 */
private Token token=new Token();
private SDFNodeBaseFactory node_factory=null;

// ###################################################################

/**
* Creates a new SDF parser with the specified factory to use for creation of the SDF node instances.
*/
public SDFParserSimple(SDFNodeBaseFactory node_factory)
	{
	this.node_factory=node_factory;
	}

/**
* Creates a new SDF parser with the default factory to use for creation of the SDF node instances
* that will create a normal SDFNodeBase.
*/
public SDFParserSimple()
	{
	this(NODE_FACTORY_DEFAULT);
	}
// ###################################################################


// ###################################################################
// read functions
// ###################################################################
/**
* Parses a stream that contains data in the SDF format.
* @param in The stream to read from.
* @return The set of data that was read. The setname is <B>not</B> set but empty "".
*/
public final SDFNodeSimple parseStream(InputStream in) throws Exception
    {
    return parseStream(in, "<stream>",new EmptyStreamFactory()); // create dummy locator
    }
// ###################################################################

/**
* Parses a stream that contains data in the SDF format.
* Will create a local databuffer that is used as root object.
* @param in The stream to read from.
* @param base_name The name of the stream that is used in error messages.
* @return The set of data that was read. The setname is <B>not</B> set but empty "".
*/
public final SDFNodeSimple parseStream(InputStream in, String base_name) throws Exception
    {
    return parseStream(in, base_name,new EmptyStreamFactory()); // create dummy locator
    }
// ###################################################################

/**
* Parse a stream that contains data in the SDF format.
* References in the stream are resolved against the newly created root node.
* @param in The stream to read from.
* @param base_name The name of the stream that is used in error messages.
* @param locator A StreamFactory that is called for sub streams and may be obliged to open or close
*                streams.
* @return The set of data that was read. The setname is <B>not</B> set but empty "".
*/
public final SDFNodeSimple parseStream(InputStream in, String base_name,StreamFactory locator) throws Exception
	{
    SDFNodeSimple root = node_factory.createSDFNodeBase();
	parseStructProperties(locator,in,base_name,root,root);
    return root;
	}

/**
 * This parses into an existing root, so same-named structures already there are extended rather
 * than replaced.
 */
public final void parseStreamIncrement(InputStream in, String base_name,StreamFactory locator, SDFNodeSimple root) throws Exception
	{
	parseStructProperties(locator,in,base_name,root,root);
	}

/**
* Parses a ressource that is attended by the specified locator.
*/
public final SDFNodeSimple parseResource(String resource, StreamFactory locator) throws Exception
    {
	SDFNodeSimple root=node_factory.createSDFNodeBase();
	parseStructProperties(locator,resource,root,root);
    return root;
    }

/**
 * This has the same merging behaviour as parseStreamIncrement, reading the stream from the locator
 * by resource name.
 */
public final void parseResourceIncrement(String resource, StreamFactory locator, SDFNodeSimple root) throws Exception
	{
	parseStructProperties(locator,resource,root,root);
	}


/**
* Parses a string that contains data in the SDF format.
* @param str The string to read from.
* @return The set of data that was read. The setname is <B>not</B> set but empty "".
*/
public final SDFNodeSimple parseString(String str) throws Exception
    {
    ByteArrayInputStream in=new ByteArrayInputStream(str.getBytes());
	SDFNodeSimple root=node_factory.createSDFNodeBase();
	parseStructProperties(null,in,"<string>",root,root);
    return root;
    }
// ###################################################################

/**
* Parse a string that contains data in the SDF format.
* The SDFNodeBase is used to resolve references in the SDF string.
* @param str The string to read from.
* @param root The SDFNodeBase that contains values for references in the string.
*             The values in this are not affected by this method.
* @return The set of data that was read. The setname is <B>not</B> set but it is empty "".
*/
public final SDFNodeSimple parseString(String str, SDFNodeSimple root) throws Exception
    {
    ByteArrayInputStream in=new ByteArrayInputStream(str.getBytes());
	SDFNodeSimple result=node_factory.createSDFNodeBase();
	// Parsed properties go into the fresh result node, and root is only consulted for references.
	parseStructProperties(null,in,"<string>",root,result);
    return result;
    }
// ###################################################################


private final void parseStructProperties(StreamFactory locator, String resource, SDFNodeSimple root, SDFNodeSimple node) throws Exception
    {
    InputStream in = locator.getStream(resource);
    if (in == null)
        throw new Exception("resource '"+ resource + "' not found, used locators:\n"+locator+"'");

    parseStructProperties(locator,in,resource,root,node);
    }
// ###################################################################


private final void parseStructProperties(StreamFactory locator, InputStream in, String base_name, SDFNodeSimple root, SDFNodeSimple node) throws Exception
	{
	// The lexer is built per call. Only the first token is peeked at here: a leading "csdf"
	// control instruction switches to the compact parser. Anything else is unread so the main loop
	// sees it again.
	Lexer lexer=new Lexer(in,base_name,locator);
	
	if (lexer.nextToken(token,root,node))
		{
		// check for keyword"csdf" at the beginning
		if (token.type==Token.TYPE_CONTROL_INSTRUCTION && token.getString().equals("csdf"))
			{
			// switch to compact syntax loader
			CSDFParser parser=new CSDFParser(node_factory);
			parser.parse(in,node);
			}
		else	{
			// if the first token is not csdf just parse as usual
			lexer.unread(token);
			parseStructProperties(lexer,locator,root,node,false);
			}
		}
	
	}

/**
*<B>private</B>
* Parses the properties of a structure (and also of the whole input stream). 
*/

private final void parseStructProperties
    (Lexer lexer, StreamFactory locator, SDFNodeSimple root, SDFNodeSimple node, boolean read_closing_bracket) throws Exception
    {
    // This records where the node was defined, taken from the lexer's current resource and line.
    node.setRessourcePosition(lexer.getCurrentResourceString(), lexer.getCurrentLineNumber());

    // Only nested structures end at '}'. At root level a '}' falls through to the property-name
    // check and fails there.
    boolean is_root = (node==root ? true : false);
    String reference_name=null;
    SDFNodeSimple reference_params=null;

	while (true) // iterate over all tokens
		{
		boolean found;
		
		found=lexer.nextToken(token,root,node);
		if (found==false) // no more token ==> EOF
			{
			// EOF inside a nested structure is an error. At root level it is the normal end.
			if (read_closing_bracket)
				throw lexer.createParseException("Expected assignment (EOF reached)");
			
			return;
			}
            
		if (!is_root && token.type==Token.TYPE_CHAR && token.character== CHAR_STRUCT_CLOSE) // leave this method
			{
            return;
			}
            
		// "<name" starts a property-level reference. The name and parameters are held across loop
		// iterations until the matching ">" token arrives.
		if (token.type==Token.TYPE_REFERENCE_OPEN) // reference "<"
			{
            reference_name=token.buffer.toString();
            reference_params=parseReferenceValue(lexer,locator,root,node); // get parameters of the template
            }
        else
			{
			if (token.type==Token.TYPE_REFERENCE_CLOSE) // reference ">"
				{
                Object result=getReferenceValue(lexer,root,node,reference_name,reference_params);
                reference_params=null; // no more parameters can be specified

                // A structure result is merged into the current node, so its keys become siblings
                // here. Any other value is stored under the reference name.
                if (result instanceof SDFNodeSimple) // structure
                    {
					node.merge((SDFNodeSimple)result);
					}
				else
					{
					node.put(StringUtil.getString(reference_name),result);
					}
				}
			else	{
				if (token.type==Token.TYPE_CONTROL_INSTRUCTION)
					throw lexer.createParseException("unknown control instruction '"+token.getString()+"'");
			
				if (token.type!=Token.TYPE_IDENTIFIER && token.type!=Token.TYPE_STRING)
					throw lexer.createParseException("Expected property name or control instruction");

				String name=token.getString();
				found=lexer.nextToken(token,root,node); // get assignment character
				if (found==false)
					throw lexer.createParseException("Expected one of '"+CHAR_ASSIGN1+CHAR_ASSIGN2+"', no token found");

				if (token.type!=Token.TYPE_CHAR || (token.character!=CHAR_ASSIGN1 && token.character!=CHAR_ASSIGN2))
					throw lexer.createParseException("Expected one of '"+CHAR_ASSIGN1+CHAR_ASSIGN2+"', wrong character >"+token.character+"< found");

				name=StringUtil.getString(name);
				// Names containing wildcards or '!' never create a key. They only change keys that
				// already exist, anywhere the pattern matches.
				if (WildcardMatcher.hasWildcards(name)==false && name.indexOf('!')<0)
					{ // no wildcards in name definition, just set the value
					// get the actual value (maybe there already is a value)
					Object old_value = node.get(name);
					// For a new name, an empty sub node is inserted before its body is parsed, so
					// keys keep their order in the stream. If the name already holds a node,
					// parseValue fills that same node. So a={x="1"} a={y="2"} gives one node a
					// with x and y.
					if (old_value==null)
						{
						// already create a subnode (in case it is a structure)
						// so that the original order in the stream is preserved when new values are added later
						lexer.nextToken(token,root,node);
						if (token.type==Token.TYPE_CHAR && token.character== CHAR_STRUCT_OPEN)
							{
							SDFNodeSimple sub_node = node_factory.createSDFNodeBase();
							node.put(name,sub_node);
							old_value=sub_node;
							}
						// The peeked token is pushed back so parseValue sees the '{' or the value
						// start again.
						lexer.unread(token);
						}

					Object new_value=parseValue(lexer,locator,root,node,old_value);
					// In the structure case this stores the same node again. Otherwise it replaces
					// the old value.
					node.put(name,new_value);
					}
				else
					{ // wildcards in name definition, so place the value not directly but search where to place it
					Object value=parseValue(lexer,locator,root,node,null); // no old value that could be reused in case of structure
					//  do a tree walk and set the value for each node that matches the name
					wildcardMergeValue(node,name,value);
					}
				}
			}
		} // end of token reading loop
		
	} // end of method parseStructProperties()
// ###################################################################


// ###################################################################
// ###################################################################
private final void wildcardMergeValue(SDFNodeSimple node, String argPattern, Object value)
	{
	String pattern=argPattern;
	// Only a leading '!' is stripped. Any other '!' stays part of the pattern.
	if (pattern.indexOf('!') == 0) 
		{
		// name starts with !  ==> it is no pattern
		pattern=pattern.substring(1);
		}

	// The pattern splits at the first '.' only. The head is matched against keys at this level,
	// and the tail is applied inside each matching sub node. For example, "a*.b" sets b inside
	// nodes ab and ac. Matches that are not structures are skipped.
	int index=pattern.indexOf(".");
	if (index == -1)
		{
		// no further segment names
		Enumeration keys = node.getKeys(); 
		WildcardMatcher matcher  = new WildcardMatcher(pattern);
		while(keys.hasMoreElements())
			{
			String key = (String)keys.nextElement();
			if (matcher.matches(key)) // if pattern matches
				{ 		
				// match
				Object old_value = node.get(key);
				// Two structures are merged. In every other case the key is overwritten, and the
				// same value object is stored under each matching key.
				if (old_value instanceof SDFNodeSimple && value instanceof SDFNodeSimple)
					{
					((SDFNodeSimple)old_value).merge((SDFNodeSimple)value);
					}
				else
					{
					// not both are struct ==> override
					node.put(key,value);
					}
	   			}	
  			}
  		}
	else
		{
		// next segment recursion
		String key_head = pattern.substring(0,index); // extract first segment from pattern
		String key_tail = pattern.substring(index+1);

		Enumeration keys = node.getKeys(); 
		WildcardMatcher matcher  = new WildcardMatcher(key_head);
		while(keys.hasMoreElements())
			{
			String key = (String)keys.nextElement();
			if (matcher.matches(key)) // if pattern matches
				{
				Object sub_node = node.get(key);
				if (sub_node instanceof SDFNodeSimple)
					{
					// match but only recurse if it is a structure
					// (otherwise there is no possibility to go down further)
					wildcardMergeValue((SDFNodeSimple)sub_node,key_tail,value);
	   				}
				}
  			}
		}
	}
// ###################################################################


// ###################################################################
/**
*<B>private</B>
* Parses the parameters of a reference. The parameters must be a structure; it is returned,
* or null if the reference has no parameters.
*/
private final SDFNodeSimple parseReferenceValue
    (Lexer lexer,StreamFactory locator, SDFNodeSimple root, SDFNodeSimple node) throws Exception
    {
    boolean found=lexer.nextToken(token,root,node);
    if (found==false) // if there is a name then there must also be an assignment
        throw lexer.createParseException("Expected one of '"+CHAR_ASSIGN1+CHAR_ASSIGN2+"\", no token in parameter definition found");

    Object params;
    // A reference without parameters returns null. The '>' is pushed back for the caller to
    // consume.
    if (token.type==Token.TYPE_REFERENCE_CLOSE)
        { // reference without parameters ==> not an error
        lexer.unread(token);
        params=null; // no parameters
        }
    else if (token.type!=Token.TYPE_CHAR)
        throw lexer.createParseException("Expected one of '"+CHAR_ASSIGN1+CHAR_ASSIGN2+"\", no character in parameter definition token found");
    else if (token.character!=CHAR_ASSIGN1 && token.character!=CHAR_ASSIGN2)
        throw lexer.createParseException("Expected one of '"+CHAR_ASSIGN1+CHAR_ASSIGN2+"\", wrong character >"+token.character+"< in parameter definition found");
    else
        {
        // The parameter block must parse to a structure. A string or vector is rejected below.
        params=parseValue(lexer,locator,root,node,null); // read the value that is the parameter definition (no old value that can be reused)

        if (params instanceof SDFNodeSimple==false)
            throw lexer.createParseException("Expected a structure as parameters");
        }

    return (SDFNodeSimple)params;
    }
// ###################################################################

// ###################################################################
/**
*<B>private</B>
* Parses one value definition.
*/
private final Object parseValue
    (Lexer lexer,StreamFactory locator, SDFNodeSimple root, SDFNodeSimple node, Object old_value) throws Exception
    {
	boolean found=lexer.nextToken(token,root,node);
	if (found==false)
		throw lexer.createParseException("Expected value");

    Object result;
    if (token.type==Token.TYPE_IDENTIFIER)
        {
        String value=token.getString();
        // The only bare identifier allowed as a value is null. Any other identifier is a parse
        // error.
        if (value.equals("null"))
            result=null;
		else
	        throw lexer.createParseException("Unknown value \""+value+"\"");
		}
    else if (token.type==Token.TYPE_STRING)
        {
        String value=token.getString();
        result=StringUtil.getString(value);
        }
    else if (token.type==Token.TYPE_CHAR && token.character== CHAR_STRUCT_OPEN)
        { // begin of a structure '{' is found
        SDFNodeSimple sub_node;
		// An existing node is reused so repeated assignments to the same name accumulate.
		if (old_value!=null && old_value instanceof SDFNodeSimple)
			sub_node=(SDFNodeSimple)old_value;
		else
			sub_node=node_factory.createSDFNodeBase();
		// true makes EOF before the closing '}' an error.
		parseStructProperties(lexer,locator,root,sub_node,true);
        result=sub_node;
        }
    else if (token.type==Token.TYPE_CHAR && token.character== CHAR_VECTOR_OPEN) // '['
        { // begin of an array is found
        // Vector elements resolve references against the enclosing node. A vector never reuses an
        // old value, so a repeated assignment replaces it.
        result=parseVector(lexer,locator,root,node);
        }
    else if (token.type==Token.TYPE_REFERENCE_OPEN) // includes handling of the parameters
        { // begin of a template or reference assignment is found
        String reference_name=token.buffer.toString();
        SDFNodeSimple reference_params=parseReferenceValue(lexer,locator,root,node); // get parameters of the template

		found=lexer.nextToken(token,root,node);
        if (token.type!=Token.TYPE_REFERENCE_CLOSE)
	    	throw lexer.createParseException("Expected one of '"+CHAR_REF_CLOSE+"\", wrong character >"+token.character+"< found");

        result=getReferenceValue(lexer,root,node,reference_name,reference_params);
        }
    else
        throw lexer.createParseException("Expected value");


    return result;
    }
// ###################################################################

/**
*<B>private</B>
* parses an array definition
*/
private final Vector parseVector
    (Lexer lexer, StreamFactory streamFactory, SDFNodeSimple root,SDFNodeSimple node) throws Exception
    {
    Vector vector=new Vector();
    while (true)
        {
		// check for end of the array
		boolean found=lexer.nextToken(token,root,node);
		if (found==false)
			throw lexer.createParseException(
				"Expected value (" + CHAR_VECTOR_CLOSE  + ") for finishing array");
        
        if (token.type==Token.TYPE_CHAR && token.character== CHAR_VECTOR_CLOSE)
            {
            return vector; // end of array
            }
        
        lexer.unread(token);
        // read one value
        vector.addElement(parseValue(lexer,streamFactory,root,node,null));
        }
    }
// ###################################################################

/**
*<B>private</B>
* Gets the value of a referenced template/variable and resolves the parameters.
*/
private final Object getReferenceValue
    (Lexer lexer,SDFNodeSimple root, SDFNodeSimple node, String reference_name, SDFNodeSimple params) throws Exception
    {
	// The name is looked up from the current node's full name, through root.
	Object ref_obj=root.getTraverseNamespace(node.getFullName(),reference_name);
    if (ref_obj==null)
        throw lexer.createParseException("Undefined reference " + reference_name);

    // copy the reference and replace parameter values in it
	// DO NOT DO THIS DESTRUCTIVE ON THE REFERENCED OBJECT
    return copyReplaceVariablesObject(ref_obj,params);
    }
// ###################################################################


// ###################################################################
// replace functions
// ###################################################################

/**
*<B>private</B>
* Reads a variable name.
*/
private static int readVarName(Lexer lexer, StringBuffer input_buffer, int pos) throws Exception
    {
	// pos must point at the '$'. The return value is the index of the closing '}', and the name is
	// left in readvar_buffer. For "a${x}b" with pos 1, it returns 4 and the buffer holds "x".
	synchronized(input_buffer)
        {
		synchronized(readvar_buffer)
            {
			readvar_buffer.setLength(0); //clear the buffer

			int strlen=input_buffer.length();
			
			pos++;
			if (pos>=strlen) // no characters
				{
				if (lexer!=null)
					throw lexer.createParseException(CHAR_VAR_OPEN + " expected");
				else
					throw new Exception(CHAR_VAR_OPEN + " expected");
				}
					
			char open_char=input_buffer.charAt(pos);
			
			if (open_char != CHAR_VAR_OPEN) // first character must be '{'
				{
				if (lexer!=null)
					throw lexer.createParseException(CHAR_VAR_OPEN+" expected");
				else
					{
					// Without a lexer, the characters consumed so far stay in readvar_buffer so
					// the caller can write them back unchanged.
					readvar_buffer.append(open_char);
					throw new Exception(CHAR_VAR_OPEN + " expected");
					}
                }

            while(true) // read the name until the matching '}'
                {
				pos++;
				if (pos>=strlen) // no more characters, thought because of missing end '}'
					{
					if (lexer!=null)
						throw lexer.createParseException("Unexpected EOF (missing '}')");
					else
						{
						// The '{' is put back in front, so the caller's '$' plus this buffer
						// restores the text as read, e.g. "${ab".
						readvar_buffer.insert(0,open_char);
						throw new Exception("Unexpected EOF (missing "+ CHAR_VAR_CLOSE + ")");
                        }
					}

                char c=input_buffer.charAt(pos);
                if (c == CHAR_VAR_CLOSE) // must end with  '}'
					{
					return pos;
					}

                readvar_buffer.append(c);
                }
            }
		}
    }
// ###################################################################

/**
* Replaces the variables in the string in the StringBuffer 'input_buffer'.
* The values in the SDFNodeBase are never changed by this method!
* @param lexer The lexer used for error messages. Maybe null.
* @param input_buffer The string.
* @param root The SDFNodeBase from which the replacement variables are resolved. Maybe null,
*             in this case just the params are used.
* @param params SDFNodeBase with context variables.
* @return The modified string (is a new object and <b>not</b> input_buffer but contains the same data).
*/
private static String replaceVariables(Lexer lexer, StringBuffer input_buffer, SDFNodeSimple root, SDFNodeSimple params) throws Exception
    {
	synchronized(input_buffer)
		{
	    synchronized(replace_buffer)
			{
			replace_buffer.setLength(0);
	        boolean mask=false;
	        int pos=0;
	        while (pos < input_buffer.length())
	            {
	            char c=input_buffer.charAt(pos);

	            // A backslash is dropped and the next character is copied literally. "\$x" becomes
	            // "$x", and a trailing backslash disappears.
	            if (mask==true)
	                {
	                mask=false;
	                replace_buffer.append(c);
	                }
	            else if (c == CHAR_VAR_MASK) // mask special character
					{
	                mask=true;
	                }
				else if (c == CHAR_VAR_CONTROL1 || c == CHAR_VAR_CONTROL2) // replace variable
	                {
	                try
	                    {
	                    pos=readVarName(lexer,input_buffer,pos);
	                    }
	                catch(Exception e)
	                    { // no valid variable name
	                    replace_buffer.append(c);
	        	        replace_buffer.append(readvar_buffer);
	                    pos+=readvar_buffer.length()+1;
	                    continue;
	                    }
				  		
					String varName=readvar_buffer.toString();

					// get the value of the variable
					Object var;
					// With a root, the name is resolved through the namespace of params. Without
					// one, only direct keys of params count.
					if (root!=null)
						var=root.getTraverseNamespace(params.getFullName(),varName); // get value from global variables
					else
						var=params.get(varName);

                    // An unknown variable is kept as "${name}" only when a lexer is given. Without
                    // one it is removed, so "a${x}b" becomes "ab".
                    if (var==null)
                        { // not found, leave as it is
                        if (lexer!=null) // else quiet mode for dummy variables
	                        replace_buffer.append(CHAR_VAR_CONTROL1).append(CHAR_VAR_OPEN).append(varName).append(CHAR_VAR_CLOSE);
                        }
					else if (var instanceof String==false)
	                    {
	                    if (lexer!=null)
							throw lexer.createParseException("Variable "+varName+" is no string value");

						throw new Exception("Variable >"+varName+"< is no string value ("+var+")");
						}
					else	{
						String var_str=(String)var;
						if (var_str.indexOf('$')>=0)
							System.out.println("FATAL: nested variables not allowed: var_str="+var_str+", varName="+varName+", var="+var);
						replace_buffer.append((String)var);
						}
	                }
	            else // "normal" character
	                {
	                replace_buffer.append(c);
	                }
	            pos++;
	            }

	        String result=replace_buffer.toString();

	        return StringUtil.getString(result); // NO REPLACEMENT HERE ANY MORE!
			}
		}
	}
// ###################################################################

/**
* Returns a new string if params are given, otherwise the string itself.
*/
private static String replaceVariablesString(String str, SDFNodeSimple params) throws Exception
	{
	// With null params the same String object is returned, and nothing is replaced.
	return params!=null ? replaceVariables(null,new StringBuffer(str),null,params) : str;
	}

// ###################################################################

private static void replaceVariablesObject(Object value, SDFNodeSimple params) throws Exception
    {
    // Strings are not handled here. Callers replace them in their container, because a String
    // cannot change in place.
    if (value instanceof SDFNodeSimple)
        replaceVariablesSDFNodeBase((SDFNodeSimple)value,params);

    if (value instanceof Vector)
        replaceVariablesVector((Vector)value,params);
    }
// ###################################################################

private static void replaceVariablesVector(Vector node, SDFNodeSimple params) throws Exception
    {
    int size=node.size();
    for (int co=0; co<size; co++)
        {
        Object e=node.elementAt(co);

        if (e instanceof String)
            {
            // The element is replaced in place inside the given vector.
            node.setElementAt(replaceVariablesString((String)e,params),co);   
            }
        else    {
			replaceVariablesObject(e,params);
			}
        }
    }
// ###################################################################

public static void replaceVariablesSDFNodeBase(SDFNodeSimple node, SDFNodeSimple params) throws Exception
    {
    Enumeration keys=node.getKeys();
    while(keys.hasMoreElements())
        {
        String key=(String)keys.nextElement();
        Object e=node.get(key);

        if (e instanceof String)
			node.put(key,replaceVariablesString((String)e,params));
        else
            replaceVariablesObject(e,params);
        }
    }
// ###################################################################

public static Vector copyReplaceVariablesVector(Vector vec, SDFNodeSimple params) throws Exception
    {
    int size=vec.size();
    Vector result=new Vector();
    for (int co=0; co<size; co++)
		{
		Object e=vec.elementAt(co);
			result.addElement(copyReplaceVariablesObject(e,params));
		}

	return result;
	}

private static Object copyReplaceVariablesObject(Object node, SDFNodeSimple params) throws Exception
    {
	return node instanceof String ? replaceVariablesString((String)node,params)
						: node instanceof SDFNodeSimple ? copyReplaceVariablesSDFNodeBase((SDFNodeSimple)node,params)
						: node instanceof Vector ? copyReplaceVariablesVector((Vector)node,params)
						: null;
    }

/**
 * The clone is what gets rewritten, and with null params it is returned without replacement.
 */
public static SDFNodeSimple copyReplaceVariablesSDFNodeBase(SDFNodeSimple node, SDFNodeSimple params) throws Exception
	{
	SDFNodeSimple new_node=node.cloneSDFNodeBase();
	if (params!=null)
		replaceVariablesSDFNodeBase(new_node,params);
	return new_node;
	}
		
// ###################################################################
}
