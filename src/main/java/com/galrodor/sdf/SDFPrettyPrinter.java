/*
 * Parses each --source resource with SDFParser, looking names up through a factory built from the
 * --resourcedir directories, and writes every parsed tree with SDFWriter into one --out file, one
 * after another. Any failure prints the message and usage and exits with status 1.
 */
package com.galrodor.sdf;

import com.galrodor.sdf.input.CombinedStreamFactory;
import com.galrodor.sdf.input.FileStreamFactory;
import com.galrodor.sdf.parser.SDFParser;
import com.galrodor.sdf.util.CommandLineArgs;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public class SDFPrettyPrinter
{
	public static void main(String[] args)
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

			String out_filename = cmd_line.getParamValue("out");
			if (out_filename == null)
			{
				throw new Exception("no output file given");
			}
			// The output file is opened before the sources are checked, so it is created even when
			// no sources are given.
			OutputStream out = new FileOutputStream(out_filename);

			String[] sources = cmd_line.getParamValueArray("source");
			if (sources.length==0) throw new Exception("no source files given");

			SDFParser parser = new SDFParser();
			for (int source_index=0; source_index<sources.length; ++source_index)
			{
				// Each source is written in full before the next is parsed; the trees are simply
				// concatenated in one file.
				SDFNode sdf = parser.parseResource(sources[source_index], stream_factory);
				SDFWriter.write(out,sdf);
			}
			out.close();
		}
		catch (Exception exc)
		{
			System.out.println("Error: "+exc.getMessage());
			System.out.println("Usage: SDFWriter --resourcedir <dirs> --source <sources> --out <target>");
			System.exit(1);
		}
	}
}
