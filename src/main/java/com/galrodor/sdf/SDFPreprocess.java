/*
 * Copies one or more resources, read through a StreamFactory, to a single output stream byte by
 * byte. It drops comments and expands each $include name$ control instruction by recursing into
 * the named resource at that point, passing other $...$ instructions through unchanged. Unless
 * disabled, a $resource name$$line n$ marker is written at the start of every resource and again
 * after each include returns, so a later reader can map positions back to their source. The public
 * preprocess calls finally append $root name$ when root is non-empty. The set of included names
 * lives in the instance, so each name is expanded at most once per instance.
 */
package com.galrodor.sdf;

import com.galrodor.debug.Debug;
import com.galrodor.sdf.input.CombinedStreamFactory;
import com.galrodor.sdf.input.FileStreamFactory;
import com.galrodor.sdf.input.StreamFactory;
import com.galrodor.sdf.parser.SDFParserSimple;
import com.galrodor.sdf.util.CommandLineArgs;
import com.galrodor.sdf.util.SDFPool;
import com.galrodor.sdf.util.SDFStringTokenizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.GZIPOutputStream;

/** This class is used to load a resource including all sub-resources.
  * The output is in SDF-format with additional marks: every include instruction is cutted with
  * a $resource $line marker and at the end a $root marker is written if a root is set.
  * A stream locator cares about the mapping of the resource names.
  */
public class SDFPreprocess
{
	private static final byte[] STRING_RESOURCE = "$resource ".getBytes();
	private static final byte[] STRING_LINE = "$line ".getBytes();

	String root;
	boolean include_comments = false;
	boolean include_resource_refs = true;
	/**
	 * Names already expanded, keyed by the exact string written after include; it is shared by
	 * every preprocess call on this instance, so reusing an instance suppresses names seen in
	 * earlier runs.
	 */
	Hashtable included_resources = new Hashtable();

	/** The $resource and $line marks can be suppressed */
	public void enableIncludeResourceRefs(boolean value)
	{
		this.include_resource_refs = value;
	}

	public void enableIncludeComments(boolean value)
	{
		this.include_comments = value;
	}

	/** Load a single resource */
	public final void preprocess(
						String resource,
						StreamFactory locator, OutputStream out
					)
	throws Exception
	{
		String[] resources = { resource };
		preprocess(resources,locator,out);
	}

	/** Load a set of resources */
	public final void preprocess(
						String[] resources,
						StreamFactory locator, OutputStream out
					)
	throws Exception
	{
		_preprocess(resources, locator, out, false);

		// Write $root in the output file if set
		if (root != null && root.length()>0)
		{
			// Written once, after all resources, e.g. root "main" gives $root main$.
			out.write( "$root ".getBytes() );
			out.write( root.getBytes() );
			out.write( '$' );
		}
	}

	private final void _preprocess(
						String[] resources,
						StreamFactory locator, OutputStream out,
						boolean nested
					)
	throws Exception
	{
		for (int i=0;i<resources.length;++i)
		{
			_preprocess(resources[i], locator, out, nested);
		}
	}

	private final void _preprocess(
						String resource,
						StreamFactory factory, OutputStream out,
						boolean nested
					)
	throws Exception
	{
		InputStream in = factory.getStream(resource);
		if (in==null)
		{
			// A null stream means the factory does not know the name; the exception ends the whole
			// run, including any outer resources still being copied.
			throw new Exception("resource >"+resource+"< not found");
		}
		try
		{

		// Start string line '$resource ... $line ... $'
		if (include_resource_refs)
		{
			out.write(STRING_RESOURCE);
			out.write(resource.getBytes());
			out.write( '$' );
			out.write(STRING_LINE);
			out.write( '1' );
			out.write( '$' );
		}

		int line_number = 1;
		boolean in_ctrl_instr = false;
		boolean masked = false;
		String cntrl_instr = new String();
		int value = in.read();
		if (value == -1)
		{
			Debug.warning("empty resource stream "+resource);
		}
		while (value != -1)
		{
			char c = (char)value;

			// A masking character toggles the masked state; while masked, the comment character
			// and $ are copied as ordinary text. The toggle also applies inside an open control
			// instruction.
			if (c==SDFParserSimple.CHAR_MASKING1 || c==SDFParserSimple.CHAR_MASKING2)
			{
				if (masked)
				masked = false;
				else
				masked = true;
			}

			if (!masked && c == SDFParserSimple.CHAR_COMMENT)
			{
				if (include_comments)
				{
					out.write(SDFParserSimple.CHAR_COMMENT); // Write comment start
				}

				// Skips to the end of the line; the terminating newline stays in value and,
				// because c is not $, is written below when no control instruction is open, so the
				// output keeps the input's line count.
				do
				{
					value = in.read();
					// Allthrough write comment
					if (include_comments && value >= 0 && value!='\n')
					out.write(value);

				}
				while (value != -1 && (char)value != '\n');
				// End of input inside a comment ends the copy loop.
				if (value == -1) break;
			}

			// Tests value rather than c, so the newline that ends a skipped comment is counted
			// too.
			if (value == '\n')
			{
				line_number ++;
			}

			if (!masked && c == '$')
			{
				// A second unmasked $ closes the instruction collected since the opening one.
				if (in_ctrl_instr)
				{
					in_ctrl_instr = false;
					// The collected chars hold the raw bytes; decode them with the default charset
					cntrl_instr = new String(cntrl_instr.getBytes("ISO-8859-1"));
					SDFStringTokenizer tokenizer = SDFPool.borrowSDFStringTokenizer();
					try
					{
					tokenizer.reset(cntrl_instr," \t\n\r");
					if (tokenizer.hasMoreTokens())
					{
						String command = tokenizer.nextToken();
						if (command.equals("include"))
						{
							if (tokenizer.hasMoreTokens())
							{
								// Get resource entry
								String file = tokenizer.nextToken();

								// Detect multiple includes
								Integer include_counter = (Integer)included_resources.get(file);
								// Only the first include of a name is expanded; later includes of
								// the same name produce no output at all. The recursion writes to
								// the same output while this resource's stream stays open.
								if (include_counter == null)
								{
									included_resources.put(file,new Integer(1));
									_preprocess(file, factory, out, true);

									// write $resource $line $ in last element at current line number
									// for example <file1> line 11 '$resource <file1>$ next line $line "next line"$'
									if (include_resource_refs)
									{
										out.write(STRING_RESOURCE);
										out.write(resource.getBytes());
										out.write( '$' );
										out.write(STRING_LINE);
										out.write( String.valueOf(line_number).getBytes() );
										out.write( '$' );
									}
								}

							}
							else
							{
								throw new Exception("invalid include instruction '"+cntrl_instr+"'");
							}
						}
						else
						{
							// Any other instruction is echoed with its delimiters, e.g. $root x$
							// in the input comes out as $root x$.
							out.write( '$' );
							out.write( cntrl_instr.getBytes() );
							out.write( '$' );
						}
					}
					else
					{
						// A blank instruction such as $$ or $ $ is echoed as written.
						out.write( '$' );
						out.write( cntrl_instr.getBytes() );
						out.write( '$' );
					}
					}
					finally
					{
					SDFPool.returnSDFStringTokenizer(tokenizer);
					}
				}
				else
				{
					// An opening $ starts collecting; the $ itself is not written here.
					cntrl_instr = "";
					in_ctrl_instr = true;
				}
			}
			else if (in_ctrl_instr) // In a control instruction
			{
				// Each char holds one byte value 0..255, reinterpreted as bytes when the
				// instruction closes.
				cntrl_instr += c;
			}
			else
			{
				out.write(value);
			}

			value = in.read();
		}

		// A $ with no closing partner before end of input is an error.
		if (in_ctrl_instr)
		{
			throw new Exception("Unexpeced EOF in control instruction");
		}
		}
		finally
		{
		// Closes this resource's stream even when an include or write fails; nested resources
		// close their own.
		in.close();
		}
	}

	public static void printUsage()
	{
		System.out.println("Usage: SDFPreprocess --resourcedir <dirs> --source <sources> --out <target>");
	}

	/**
	 * Two independent modes may run in one call: --source resources are preprocessed together into
	 * --out, gzip-compressed when the name ends in .gz, and --indir/--outdir preprocess every
	 * regular file separately. Each --resourcedir is appended to the combined factory in the order
	 * given.
	 */
	public static void main(String args[])
	throws Exception
	{
		try
		{
			CommandLineArgs cmd_line = new CommandLineArgs(args);

			CombinedStreamFactory stream_factory = new CombinedStreamFactory();
			Enumeration resource_dirs = cmd_line.getParamValues("resourcedir");
			while (resource_dirs.hasMoreElements())
			{
				String dir = (String)resource_dirs.nextElement();
				FileStreamFactory file_factory;
				file_factory = new FileStreamFactory(dir);
				stream_factory.append( file_factory );
			}

			{
				String[] sources = cmd_line.getParamValueArray("source");
				String out_filename = cmd_line.getParamValue("out");
				if (sources.length>0 && out_filename!=null)
				{
					OutputStream out = new FileOutputStream(out_filename);
					if (out_filename.endsWith(".gz"))
						out = new GZIPOutputStream(out);

					SDFPreprocess preprocessor = new SDFPreprocess();
					preprocessor.preprocess(sources, stream_factory, out);

					out.close();
				}
			}
			{
				String indir_str = cmd_line.getParamValue("indir");
				String outdir_str = cmd_line.getParamValue("outdir");

				if (indir_str != null && outdir_str != null)
				{
					File indir = new File(indir_str);
					File outdir = new File(outdir_str);

					File[] files = indir.listFiles();
					for (int i=0;i<files.length;++i)
					{
						File infile = files[i];
						if (infile.isFile())
						{
							File outfile = new File(outdir, infile.getName());
							OutputStream out = new FileOutputStream(outfile);

							// A fresh preprocessor per file, so include suppression does not carry
							// from one file to the next; the absolute path is passed to the
							// factory as the resource name.
							SDFPreprocess preprocessor = new SDFPreprocess();
							preprocessor.preprocess(infile.getAbsolutePath(), stream_factory, out);

							out.close();
						}
					}
				}
			}
		}
		catch (Exception exc)
		{
			// Any failure prints the message and usage, then exits with status 1.
			System.out.println("Error: "+exc.getMessage());
			printUsage();
			System.exit(1);
		}
	}
}
