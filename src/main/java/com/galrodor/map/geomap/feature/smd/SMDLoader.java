/*
 * Reads SMD map files and turns their records into features of a target collection. The
 * constructor checks the magic bytes and header and keeps the header's version, precision, bounds,
 * typecode names and property names. The block chain is parsed lazily on first use: each spatial
 * index block becomes an SMDLoadRequest bound to its typecodes, and a names block becomes the name
 * index. For each FeatureLoadBlock, the requests are first merged per index; then every requested
 * index is enumerated, its records are decoded into shapes and properties, refinement parts are
 * merged, and the features are added under the collection's lock. Scratch buffers such as
 * data_buffer, tmp_rect, geometry and shape_part are fields shared by all calls, so loads on one
 * instance must not overlap, and setTargetCollection must come before loadFeatures.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.loader.WorkerThreadFeatureLoader;
import com.galrodor.map.geomap.feature.names.EmptyNameEnumeration;
import com.galrodor.map.geomap.feature.names.NameEnumeration;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.feature.props.PropertySet;
import com.galrodor.map.geomap.feature.vicinity.EmptyVicinityFeatureEnumeration;
import com.galrodor.map.geomap.feature.vicinity.VicinityFeatureEnumeration;
import com.galrodor.map.geomap.feature.vicinity.VicinityMeasure;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoubleRefGeometry;
import com.galrodor.map.geomap.geo.rtree.Rectangle;
import com.galrodor.map.geomap.geo.rtree.SpatialEnumerationDataBuffer;
import com.galrodor.map.geomap.geo.rtree.VicinityEnumerationDataBuffer;
import com.galrodor.map.geomap.geo.rtree.reader.SharedNodeCache;
import com.galrodor.map.geomap.geo.rtree.reader.SpatialIndexDataBufferReader;
import com.galrodor.map.geomap.geo.shape.CompressedShape;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.geo.shape.DoubleRefGeometryShape;
import com.galrodor.map.geomap.geo.shape.Shape;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.compression.NumberCompressorV2;
import com.galrodor.map.geomap.util.holder.CharArrayHolder;
import com.galrodor.map.geomap.util.io.DataReader;
import com.galrodor.map.geomap.util.table.IOHashtable;
import com.galrodor.sdf.util.SDFPool;
import com.galrodor.sdf.util.SDFStringTokenizer;

import java.util.Hashtable;

public class SMDLoader
{
	/**
	 * Versions pack the major number into bits 24-31 and the minor into bits 16-23, so 0x00030000
	 * prints as "0.3" through versionIntToString.
	 */
	public final static int VERSION_0_3 = 0x00030000;
	public final static int VERSION_0_2 = 0x00020000;

	/**
	 * Block type byte that readBlockInfos reads after the 4-byte offset of the next block.
	 */
	static final byte SMD_BLOCK_TYPE_HEADER = 0x01;
	static final byte SMD_BLOCK_TYPE_RTREE = 0x02;
	static final byte SMD_BLOCK_TYPE_NAMES = 0x03;

	/**
	 * useDataReader rejects any header version not listed here and names these in its error
	 * message.
	 */
	static int[] VALID_VERSIONS = new int[] {
		VERSION_0_2, VERSION_0_3
	};

	/**
	 * Bit in a version 0.3 record's flags; when set, the shape is read as a ShapePart that refine
	 * indices can later extend.
	 */
	static final int FEATURE_FLAG_REFINABLE = 0x01;

	/**
	 * The file must start with exactly these three characters, compared through the text of
	 * data_buffer.
	 */
	static final String SMD_MAGIC_BYTES = "SMD";

	String name = null;
	DataReader reader = null;

	/** The version of this file. */
	int version = -1;

	/**
	 * Indexed by typecode id, which is the typecode's position in the "typecodes" header list;
	 * typecode_to_info maps the same strings to the same objects.
	 */
	TypecodeInfo[] typecode_infos = null;
	Hashtable typecode_to_info = new Hashtable();
	/** Load request for every spatial index block. */
	SMDLoadRequest[] smd_requests = null;

	/**
	 * Indexed by property id in header order; record property ids index this array and
	 * property_to_info resolves request names.
	 */
	PropertyInfo[] property_infos = null;
	Hashtable property_to_info = new Hashtable();

	/**
	 * Filled from the "bounds" header in geometry units; load blocks and requests that miss it are
	 * skipped without touching the indices.
	 */
	BoundingBox data_bounding_box = new BoundingBox();

	/** Factor between stored integer units and geometry units. */
	double precision = 0.0;

	/** Features loaded by the current request. */
	ObjectBuffer loaded_features = new ObjectBuffer();

	ObjectBuffer loaded_shape_ids = new ObjectBuffer();

	/** Buffered rectangle */
	Rectangle tmp_rect = new Rectangle();

	/** Buffered Geometry */
	DoubleGeometry geometry = new DoubleGeometry();
	/** Buffered ShapePart */
	ShapePart shape_part = new ShapePart();

	/** Buffered DataBlock */
	DataBuffer data_buffer = new DataBuffer();

	/**
	 * Maps a ShapePart's shape_id to its feature so refinement parts read later can be merged into
	 * it; setTargetCollection and clearCachedFeatures replace it.
	 */
	IOHashtable shape_id_to_feature = new IOHashtable();
	FeatureCollection collection = null;

	/**
	 * One cache shared by every feature and refine index that parseBlocks creates;
	 * loadFeatures(block) brackets each load with startRun and finishRun.
	 */
	SharedNodeCache node_cache = null;

	SMDNameIndex name_index = null;

	boolean compress_shapes = false;
	boolean editable = false;

	/**
	 * Scratch characters for readCompressedString, used by header parsing and property decoding.
	 */
	CharArrayHolder tmp_chars_holder = new CharArrayHolder();
	Object[] tmp_obj = new Object[16];

	/**
	 * start_block is the reader offset right after the header, where parseBlocks starts;
	 * next_block and cur_block_type hold the last block info read.
	 */
	int start_block = 0;
	int cur_block_type = 0x00;
	int next_block = 0;

	/** Number of features loaded in the load session. */
	int features_loaded = 0;
	/** Number of refines loaded in the load session. */
	int refines_loaded = 0;
	/** Number of data fields read in the load session. */
	int data_buffers_touched = 0;
	/** Number of indices read in the load session. */
	int indices_touched = 0;
	/** Number of index node accesses in the load session. */
	int node_access_count = 0;
	/** Number of node cache hits in the load session. */
	int cachehit_count = 0;

	/**
	 * Multiplied by 4294967295 to give the id offset that loadFeatures passes to the spatial
	 * enumeration.
	 */
	int loaderIndex = 0;

	/**
	@param name Name of the file (can be used for reporting.)
	@param reader Reader of an opened SMD file.
	*/
	public SMDLoader(String name, DataReader reader) throws Exception
	{
		this.name = name;
		// The node cache exists before any index is created, because parseBlocks hands it to each
		// one.
		node_cache = new SharedNodeCache(5000);
		// Allocated before useDataReader, since header parsing already decodes strings into it.
		tmp_chars_holder.value = new char[128];

		// Reads and validates the header right away; a wrong magic or an unsupported version makes
		// the constructor throw.
		useDataReader(reader);
	}

	public String getName() { return name; }

	/** Converts a version String (like "1.0.0.0" or 1.0") into its integer representation. */
	protected final static int versionStringToInt(String v)
	{
		// Each dot-separated number goes, masked to 8 bits, into the next lower byte starting at
		// bit 24: "0.3" gives 0<<24 | 3<<16 = 0x00030000, and "300" keeps only 44. A fifth part or
		// a non-numeric part yields -1.
		int result = 0;
		SDFStringTokenizer tokenizer = SDFPool.borrowSDFStringTokenizer();
		tokenizer.reset(v, ".");
		int shift = 24;
		while (tokenizer.hasMoreTokens())
		{
			// After four parts shift is -8, so any further token makes the result -1.
			if (shift < 0)
			{
				result = -1;
				break;
			}
			try
			{
				int num = Integer.parseInt(tokenizer.nextToken());
				result |= (num&0x000000FF)<<shift;
				shift -= 8;
			}
			catch (Exception e)
			{
				result = -1;
				break;
			}
		}

		// Reached after both the normal end and a break, so the pooled tokenizer is always
		// returned.
		SDFPool.returnSDFStringTokenizer(tokenizer);

		return result;
	}

	/** Converts a version int value into its string representation. */
	protected final static String versionIntToString(int v)
	{
		// Major and minor are always printed, while trailing zero parts are dropped: 0x00030000
		// gives "0.3" and 0x01020300 gives "1.2.3".
		String result = "";
		result += Integer.toString(v>>>24);
		result += "."+Integer.toString((v>>>16)&0x000000FF);
		if ((v&0x0000FFFF) != 0)
		{
			result += "."+Integer.toString((v>>>8)&0x000000FF);
			if ((v&0x000000FF) != 0)
			{
				result += "."+Integer.toString((v)&0x000000FF);
			}
		}
		return  result;
	}

	public void setTargetCollection(FeatureCollection collection)
	{
		// Starts a fresh shape map, so refinement parts only merge into features loaded for this
		// collection.
		this.collection = collection;
		shape_id_to_feature = new IOHashtable();
	}
	public FeatureCollection getTargetCollection() { return collection; }

	public void enableCompressedShapes(boolean value) { compress_shapes = value; }
	public void enableEditable(boolean value) { editable = value; }

	public void setLoaderIndex(int index) { loaderIndex = index; }

	public void dispose()
	{
		// Releases only the reader; the node cache and shape map stay until clear is called.
		reader.dispose();
	}

	public void getBoundingBox(BoundingBox bb)
	{
		bb.setTo(data_bounding_box);
	}

	/**
	 * Optional; when set, its abort flag is polled while loading, and fireLoadingStep is called
	 * after each index whose features were added.
	 */
	WorkerThreadFeatureLoader worker_thread_loader;

	public void setWorkerThreadFeatureLoader(WorkerThreadFeatureLoader loader)
	{
		worker_thread_loader = loader;
	}

	private void checkTypecodeId(int typecode_id) throws Exception
	{
		// Typecode ids come from file data and are used as array indices, so out-of-range values
		// become an exception naming the file.
		if (typecode_id < 0 || typecode_id >= typecode_infos.length)
		{
			throw new Exception("invalid typecode index " + typecode_id + " in " + name);
		}
	}

	protected void readBlockInfos() throws Exception
	{
		// A block info is 5 bytes: the absolute offset of the next block as an int, then the type
		// byte. Reading it overwrites data_buffer.
		data_buffer.readFromDataReader(reader, 5);
		next_block = data_buffer.readInt();
		cur_block_type = data_buffer.readByte();
	}

	/**
	 * Dispatches one header record whose value buffer holds only that record's bytes; names not
	 * handled here are ignored.
	 */
	protected void handleHeaderProperty(String name, DataBuffer value) throws Exception
	{
		if (name.equals("version"))
		{
			// The value's text is the dotted version, for example "0.2".
			version = versionStringToInt(value.toString());
		}
		else if (name.equals("precision"))
		{
			precision = value.readDouble();
		}
		else if (name.equals("bounds"))
		{
			// Bounds are stored as signed origin and unsigned size in integer units and scaled by
			// precision, so "precision" must come before "bounds" in the header; otherwise the box
			// stays at zero. With precision 0.01, a stored x of 12345 gives 123.45.
			data_bounding_box.x = precision*NumberCompressorV2.readCompressedSLong(value);
			data_bounding_box.y = precision*NumberCompressorV2.readCompressedSLong(value);
			data_bounding_box.dx = precision*NumberCompressorV2.readCompressedULong(value);
			data_bounding_box.dy = precision*NumberCompressorV2.readCompressedULong(value);
		}
		else
		{
			if (name.equals("typecodes"))
			{
				ObjectBuffer info_buffer = new ObjectBuffer();
				while (value.hasMoreData())
				{
					// Strings get ids in reading order, so the first typecode has id 0, matching
					// the ids stored in index blocks and records.
					String typecode = NumberCompressorV2.readCompressedString(value, tmp_chars_holder).intern();
					TypecodeInfo info = new TypecodeInfo();
					info.id = info_buffer.size;
					info.typecode = typecode;
					info_buffer.addObject(info);
					typecode_to_info.put(typecode, info);
				}
				typecode_infos = new TypecodeInfo[info_buffer.size];
				for (int i=0; i < typecode_infos.length; i++)
				{
					typecode_infos[i] = (TypecodeInfo) info_buffer.obj[i];
				}
			}
			else if (name.equals("propertyNames"))
			{
				ObjectBuffer info_buffer = new ObjectBuffer();
				while (value.hasMoreData())
				{
					// Property ids follow header order just like typecodes; records refer to
					// properties by this id.
					String prop_name = NumberCompressorV2.readCompressedString(value, tmp_chars_holder).intern();
					PropertyInfo info = new PropertyInfo();
					info.id = info_buffer.size;
					info.name = prop_name;
					info_buffer.addObject(info);
					property_to_info.put(prop_name, info);
				}
				property_infos = new PropertyInfo[info_buffer.size];
				for (int i=0; i < property_infos.length; i++)
				{
					property_infos[i] = (PropertyInfo) info_buffer.obj[i];
				}
			}
		}
	}

	public void useDataReader(DataReader reader) throws Exception
	{
		typecode_to_info.clear();
		this.reader = reader;

		// Reads as many bytes as the magic string has characters and compares their text.
		data_buffer.readFromDataReader(reader, SMD_MAGIC_BYTES.length());;
		if (!data_buffer.toString().equals(SMD_MAGIC_BYTES))
		{
			throw new Exception("no smd file (missing magic bytes)");
		}

		readBlockInfos();
		// next_block is an absolute offset, so the header payload is everything from here up to
		// it.
		data_buffer.readFromDataReader(reader, next_block-reader.tell());
		// Reused for every header record; readFromDataBuffer limits it to the record's declared
		// size before dispatch.
		DataBuffer tmp_buffer = new DataBuffer();

		while (data_buffer.hasMoreData())
		{
			String name = NumberCompressorV2.readCompressedString(data_buffer, tmp_chars_holder);
			int size = NumberCompressorV2.readCompressedUInt(data_buffer);
			tmp_buffer.readFromDataBuffer(data_buffer, size);
			handleHeaderProperty(name, tmp_buffer);
		}

		// The version stays -1 when no "version" record was present or its text could not be
		// parsed.
		if (version < 0)
		{
			throw new Exception("unable to read version of SMD file");
		}

		// Linear search; ending at VALID_VERSIONS.length means the version is unsupported.
		int version_index = 0;
		while ((version_index < VALID_VERSIONS.length) && (VALID_VERSIONS[version_index] != version))
		{
			version_index++;
		}
		if (version_index == VALID_VERSIONS.length)
		{
			String valid = versionIntToString(VALID_VERSIONS[0]);
			for (int i=1; i < VALID_VERSIONS.length; i++)
			{
				valid += ", " + versionIntToString(VALID_VERSIONS[i]);
			}
			throw new Exception("cannot read file of version " +versionIntToString(version)+ " (valid versions: "+valid+")" );
		}

		// Block parsing resumes here later, because the reader position may move before
		// parseBlocks runs.
		start_block = reader.tell();
	}

	/** Reads all block infos (offsets to data blocks) from the file. */
	protected void parseBlocks() throws Exception
	{
		// Follows the block chain from start_block through next_block offsets until the file end;
		// blocks of other types are skipped by the final seek.
		reader.seek(start_block);
		ObjectBuffer request_buffer = new ObjectBuffer();

		long reader_size = reader.size();

		while (reader.tell() < reader_size)
		{
			readBlockInfos();

			if (cur_block_type == SMD_BLOCK_TYPE_RTREE)
			{
				// A spatial block starts with the byte size of its typecode list, which must fit
				// in the rest of the file.
				int size = reader.readInt();
				if (size < 0 || size > reader_size - reader.tell())
				{
					throw new Exception("invalid block size " + size + " in " + name);
				}
				data_buffer.readFromDataReader(reader, size);
				int root_pos;
				int end_pos;
				int[] typecodes;
				SMDLoadRequest request;
				// Version 0.3 stores a compressed count and ids, then a 4-byte offset to the next
				// tree, followed by the feature index root; any further trees chained before
				// next_block are refine indices.
				if (version >= VERSION_0_3)
				{
					int typecode_num = NumberCompressorV2.readCompressedUInt(data_buffer);
					// Each compressed id needs at least one byte, so the count cannot exceed the
					// bytes left in the buffer.
					if (typecode_num < 0 || typecode_num > data_buffer.data.length - data_buffer.position)
					{
						throw new Exception("invalid typecode count " + typecode_num + " in " + name);
					}
					typecodes = new int[typecode_num];
					for (int i=0; i < typecode_num; i++)
					{
						typecodes[i] = NumberCompressorV2.readCompressedUInt(data_buffer);
					}

					data_buffer.readFromDataReader(reader, 4);
					int next_rtree = data_buffer.readInt();

					root_pos = reader.tell();
					// Feature ids of this index are later matched against [root_pos, end_pos),
					// which ends at the first refine tree or at next_block.
					end_pos = next_rtree;
					SpatialIndexDataBufferReader feature_index = new SpatialIndexDataBufferReader(reader, reader.tell());
					feature_index.setNodeCache(node_cache);
					ObjectBuffer refine_rtrees = new ObjectBuffer();
					// Each refine tree starts with a 4-byte offset to the next one; the chain ends
					// once that offset reaches next_block.
					while (next_rtree < next_block)
					{
						reader.seek(next_rtree);
						data_buffer.readFromDataReader(reader, 4);
						next_rtree = data_buffer.readInt();
						RefineIndex refine_index = new RefineIndex(reader, reader.tell());
						refine_index.setNodeCache(node_cache);
						refine_rtrees.addObject(refine_index);
					}

					request = new SMDLoadRequest(feature_index, root_pos, end_pos);
					// With exactly one typecode, records carry no per-record typecode, and
					// loadFeatures uses this default instead.
					if (typecodes.length == 1)
					{
						request.default_typecode = typecodes[0];
					}
					if (refine_rtrees.size > 0)
					{
						RefineIndex[] refine_indices = new RefineIndex[refine_rtrees.size];
						for (int i=0; i < refine_indices.length; i++)
						{
							refine_indices[i] = (RefineIndex) refine_rtrees.obj[i];
						}
						request.refine_indices = refine_indices;
					}
				}
				else
				{
					// Version 0.2 stores a 4-byte count and one byte per typecode, has no refine
					// trees, and its index runs to next_block.
					int typecode_num = data_buffer.readInt();
					if (typecode_num < 0 || typecode_num > data_buffer.data.length - data_buffer.position)
					{
						throw new Exception("invalid typecode count " + typecode_num + " in " + name);
					}
					typecodes = new int[typecode_num];
					for (int i=0; i < typecode_num; i++)
					{
						typecodes[i] = (int) data_buffer.readByte();
					}

					root_pos = reader.tell();
					end_pos = next_block;
					SpatialIndexDataBufferReader feature_index = new SpatialIndexDataBufferReader(reader, reader.tell());
					feature_index.setNodeCache(node_cache);
					request = new SMDLoadRequest(feature_index, root_pos, end_pos);
				}
				request_buffer.addObject(request);

				// Each listed typecode is bound to this index; a later block listing the same
				// typecode replaces the binding.
				for (int i=0; i < typecodes.length; i++)
				{
					checkTypecodeId(typecodes[i]);
					typecode_infos[typecodes[i]].request = request;
				}
			}
			else if (cur_block_type == SMD_BLOCK_TYPE_NAMES)
			{
				name_index = new SMDNameIndex(reader, reader.tell());
			}
			// Jumps to the next block whatever was read, so block contents need not be fully
			// consumed.
			reader.seek(next_block);
		}

		smd_requests = new SMDLoadRequest[request_buffer.size];
		for (int i=0; i < smd_requests.length; i++)
		{
			smd_requests[i] = (SMDLoadRequest) request_buffer.obj[i];
		}

		int refine_count = 0;
		for (int i=0; i < smd_requests.length; i++)
		{
			if (smd_requests[i].refine_indices != null)
			{
				refine_count += smd_requests[i].refine_indices.length;
			}
		}
	}

	/** Returns all typecodes which are in the file. */	
	public String[] getTypecodes() throws Exception
	{
		// Parses the block chain lazily; the typecode names themselves come from the header.
		if (smd_requests == null) { parseBlocks(); }
		String[] result = new String[typecode_infos.length];
		for (int i=0; i < result.length; i++)
		{
			result[i] = typecode_infos[i].typecode;
		}
		return result;
	}

	protected void resetRequests()
	{
		// Clears the state merged per load block; the minimum sizes start at Integer.MAX_VALUE so
		// addFeatureLoadRequest can keep the smallest value.
		for (int i=0; i < smd_requests.length; i++)
		{
			SMDLoadRequest request = smd_requests[i];
			request.requested = false;
			request.bb.clear();
			request.min_bb_width = Integer.MAX_VALUE;
			request.min_bb_height = Integer.MAX_VALUE;
			request.precision = 0.0;
			request.ids = null;
		}
		for (int i=0; i < typecode_infos.length; i++)
		{
			TypecodeInfo info = typecode_infos[i];
			info.requested = false;
		}
		for (int i=0; i < property_infos.length; i++)
		{
			PropertyInfo info = property_infos[i];
			info.requested = false;
		}
	}

	/**
	 * Merges one request into the SMDLoadRequest of its typecode: the union of boxes, the highest
	 * precision and the smallest minimum sizes, and it marks the typecode and properties as
	 * requested.
	 */
	protected void addFeatureLoadRequest(FeatureLoadRequest request, long[] ids)
	{
		if (request.type_pattern == null)
		{
			// A null type pattern means every typecode, so one copy of the request per typecode is
			// merged recursively.
			for (int i=0; i < typecode_infos.length; i++)
			{
				String typecode = typecode_infos[i].typecode;
				FeatureLoadRequest typed_request = new FeatureLoadRequest(request);
				typed_request.type_pattern = typecode;
				addFeatureLoadRequest(typed_request, ids);
			}
			return;
		}

		if (request.bounding_boxes.intersects(data_bounding_box))
		{
			// The pattern is looked up as an exact typecode; typecodes absent from the file are
			// ignored.
			TypecodeInfo info = (TypecodeInfo) typecode_to_info.get(request.type_pattern);
			if (info != null)
			{
				SMDLoadRequest smd_request = info.request;

				// With ids, the index is used only if some id falls in [root_pos, end_pos): with
				// root 1000, end 5000 and ids {42, 1200}, id 1200 matches.
				if (ids != null)
				{
					int i=0;
					for (; i < ids.length; i++)
					{
						long id = ids[i];
						if (smd_request.root_pos <= id && id < smd_request.end_pos)
						{
							break;
						}
					}
					if (i >= ids.length)
					{
						// none of the requested ids lies within this index
						return;
					}
				}

				String[] load_properties = request.load_properties;
				// A null list requests every property; names unknown to the file are skipped.
				// Flags add up over all requests of the block.
				if (load_properties == null)
				{
					for (int i=0; i < property_infos.length; i++)
					{
						property_infos[i].requested = true;
					}
				}
				else
				{
					for (int prop_index=0; prop_index < load_properties.length; prop_index++)
					{
						String prop_name = load_properties[prop_index];
						PropertyInfo prop_info = (PropertyInfo) property_to_info.get(prop_name);
						if (prop_info != null)
						{
							prop_info.requested = true;
						}
					}
				}

				info.requested = true;

				smd_request.requested = true;
				// The highest requested precision is kept; loadFeatures compares it with each
				// refine index's precision.
				if (request.precision > smd_request.precision)
				{
					smd_request.precision = request.precision;
				}
				// Minimum sizes are converted to integer units and truncated: 5.0 with precision
				// 0.01 gives 500.
				int min_bb_width = (int) (request.min_bb_width/this.precision);
				int min_bb_height = (int) (request.min_bb_height/this.precision);

				smd_request.bb.addBoundingRegion(request.bounding_boxes);
				if (smd_request.min_bb_width > min_bb_width)
				{
					smd_request.min_bb_width = min_bb_width;
				}
				if (smd_request.min_bb_height > min_bb_height)
				{
					smd_request.min_bb_height = min_bb_height;
				}
			}
		}
	}

	public void resetNodeCache()
	{
		node_cache.startRun();
		node_cache.finishRun();
	}

	public void loadFeatures(FeatureLoadBlock block) throws Exception
	{
		// Every path out of this method reaches finishRun, keeping the cache run balanced.
		node_cache.startRun();

		// Returns before parseBlocks, so a block outside the data bounds never triggers block
		// parsing.
		if (!block.region.intersects(data_bounding_box))
		{
			node_cache.finishRun();
			return;
		}
		if (smd_requests == null) { parseBlocks(); }
		FeatureLoadRequest[] requests = block.requests;

		// Merged request state and statistics counters are reset per block.
		resetRequests();
		features_loaded = 0;
		refines_loaded = 0;
		data_buffers_touched = 0;
		indices_touched = 0;
		node_access_count = 0;
		cachehit_count = 0;

		long t_start = System.currentTimeMillis();

		for (int i=0; i < requests.length; i++)
		{
			// All requests are merged first, so each index is enumerated at most once per block
			// with the combined boxes.
			addFeatureLoadRequest(requests[i], block.object_ids);
		}

		for (int i=0; i < smd_requests.length; i++)
		{
			SMDLoadRequest request = smd_requests[i];
			// The ids are set on every request, but only requested ones are loaded.
			request.ids = block.object_ids;
			if (request.requested)
			{
				indices_touched++;
				loadFeatures(request);
				// An abort skips the remaining indices; finishRun still runs below.
				if ((worker_thread_loader != null) && worker_thread_loader.isAbortRequest())
				{
					break;
				}
			}
		}

		node_cache.finishRun();
	}

	protected int[] getIntBounds(BoundingRegion region)
	{
		// Produces four ints per box (min x, min y, max x, max y) in integer units, truncated
		// toward zero: x 1.0 and dx 0.5 at precision 0.01 give 100 and 150.
		int bb_num = region.getBoundingBoxNum();
		int[] bounds = new int[bb_num*4];
		for (int i=0; i < bb_num; i++)
		{
			BoundingBox cur_bb = region.getBoundingBoxAt(i);
			bounds[i*4] = (int) (cur_bb.x/precision);
			bounds[i*4+1] = (int) (cur_bb.y/precision);
			bounds[i*4+2] = (int) ((cur_bb.x+cur_bb.dx)/precision);
			bounds[i*4+3] = (int) ((cur_bb.y+cur_bb.dy)/precision);
		}
		return bounds;
	}

	public void loadFeatures(SMDLoadRequest smd_request) throws Exception
	{
		// Decodes the matching records of one index, optionally narrows the bounds to the
		// id-selected features, merges refine parts, then adds the features to the collection.
		SpatialIndexDataBufferReader spatial_index = smd_request.spatial_index;
		int default_typecode = smd_request.default_typecode;

		// This local only decides FLAG_CHANGEABLE; the editable field decides the geometry form in
		// readShape.
		boolean editable = collection.isEditable();

		int[] bounds = getIntBounds(smd_request.bb);
		long idOffset = 4294967295L * loaderIndex;
		SpatialEnumerationDataBuffer feature_data = new SMDSpatialEnumeration(
			bounds, smd_request.min_bb_width, smd_request.min_bb_height,
			smd_request.ids, 
			spatial_index, collection, idOffset
		);
		long id;
		// Each call fills data_buffer and tmp_rect with the next record; a negative id ends the
		// enumeration.
		while ((id=feature_data.nextDataBuffer(data_buffer, tmp_rect)) >= 0)
		{
			if ((worker_thread_loader != null) && worker_thread_loader.isAbortRequest())
			{
				// On abort, the features decoded from this index are dropped and refinement is
				// skipped.
				loaded_features.clear();
				return;
			}

			data_buffers_touched++;

			int flags = 0x00000000;
			int typecode_id;
			// A version 0.3 record starts with its flags; the typecode follows only when the index
			// has no default. With a default, the index was loaded because its single typecode was
			// requested.
			if (version >= VERSION_0_3)
			{
				flags = NumberCompressorV2.readCompressedUInt(data_buffer);
				if (default_typecode >= 0)
				{
					typecode_id = default_typecode;
				}
				else
				{
					typecode_id = NumberCompressorV2.readCompressedUInt(data_buffer);
					checkTypecodeId(typecode_id);
					if (!typecode_infos[typecode_id].requested)
					{
						// Skipping is possible because data_buffer is refilled for each record.
						continue;
					}
				}
			}
			else
			{
				// A version 0.2 record starts with one unsigned typecode byte and has no flags, so
				// its shapes are never refinable.
				typecode_id = ((int) data_buffer.data[data_buffer.position++]) & 0x000000FF;
				checkTypecodeId(typecode_id);
				if (!typecode_infos[typecode_id].requested)
				{
					continue;
				}
			}

			Feature feature = new Feature();
			feature.id = id;
			feature.type = typecode_infos[typecode_id].typecode;

			if (editable)
			{
				feature.flags |= Feature.FLAG_CHANGEABLE;
			}
			// A degenerate rectangle is a point; it has no geometry bytes, so properties follow
			// directly.
			if ((tmp_rect.min_x == tmp_rect.max_x) && (tmp_rect.min_y == tmp_rect.max_y))
			{
				feature.shape = new DoublePointShape(tmp_rect.min_x*precision, tmp_rect.min_y*precision);
			}
			else if ((flags & FEATURE_FLAG_REFINABLE) == 0)
			{
				feature.shape = readShape(data_buffer, tmp_rect);
			}
			else
			{
				// A refinable shape gets its own ShapePart and is registered by shape id so refine
				// records can find it.
				ShapePart part = new ShapePart();
				readShapePart(data_buffer, tmp_rect, part, false);
				feature.shape = part;
				shape_id_to_feature.put(((ShapePart) feature.shape).shape_id, feature);
			}

			// Properties follow the geometry in the record, so they are read last.
			feature.properties = readProperties(data_buffer);

			features_loaded++;
			loaded_features.addObject(feature);
		}
		node_access_count += spatial_index.getNodeAccessCount();
		cachehit_count += spatial_index.getCacheHitCount();

		// With ids, the refinement bounds are rebuilt from the loaded features plus those already
		// held in the collection for the same ids.
		if (smd_request.ids != null)
		{
			BoundingRegion region = new BoundingRegion();
			BoundingBox bb = new BoundingBox();
			for (int i=0; i < loaded_features.size; i++)
			{
				((Feature) loaded_features.obj[i]).shape.getBoundingBox(bb);
				region.addBoundingBox(bb);
			}

			// also cover the requested features already held by the collection
			for (int i=0; i < smd_request.ids.length; i++)
			{
				Feature feature = collection.getFeature(smd_request.ids[i]);
				if (feature != null)
				{
					feature.shape.getBoundingBox(bb);
					region.addBoundingBox(bb);
				}
			}

			bounds = getIntBounds(region);
		}

			// A refine index is read only when the request's precision is at least its own: a
			// request of 0.5 against 0.1 reads it, while 0.05 skips it.
			RefineIndex[] refine_indices = smd_request.refine_indices;
			if (refine_indices != null)
			{
				//synchronize once for all refinements
				synchronized (collection.getLock())
				{
					for (int i=0; i < refine_indices.length; i++)
					{
						RefineIndex refine_index = refine_indices[i];
						if (!(smd_request.precision < refine_index.precision))
						{
							SpatialEnumerationDataBuffer refine_data = refine_index.getDataBuffers(bounds);
							while ((id=refine_data.nextDataBuffer(data_buffer, tmp_rect)) >= 0)
							{
								data_buffers_touched++;
								refines_loaded++;

								// Decoded into the shared scratch part; parts whose shape id has
								// no registered feature are dropped.
								readShapePart(data_buffer, tmp_rect, shape_part, false);
								Feature feature = (Feature) shape_id_to_feature.get(shape_part.shape_id);
								if (feature != null)
								{
									((ShapePart) feature.shape).merge(shape_part);
								}
							}

							node_access_count += refine_index.getNodeAccessCount();
							cachehit_count += refine_index.getCacheHitCount();
						}
					}

				}
			}

			if (loaded_features.size > 0)
			{
				//synchronize once for all features
				synchronized (collection.getLock())
				{
					// All features of this index are added under one lock acquisition, and the
					// buffer is cleared for the next index.
					for (int i=0; i < loaded_features.size; i++)
					{
						Feature feature = (Feature) loaded_features.obj[i];
						collection.addFeature(feature);
					}
				}

				loaded_features.clear();
				if (worker_thread_loader != null)
				{
					worker_thread_loader.fireLoadingStep();
				}
			}
	}

	/**
	 * Decodes one record like loadFeatures, but without typecode or property filtering, without
	 * setting id or FLAG_CHANGEABLE, and without registering refinable shapes.
	 */
	public Feature readBaseFeature(SMDLoadRequest smd_request, Rectangle rect, DataBuffer data_buffer) throws Exception
	{
		int flags = 0x00000000;
		int typecode_id;
		if (version >= VERSION_0_3)
		{
			flags = NumberCompressorV2.readCompressedUInt(data_buffer);
			if (smd_request.default_typecode >= 0)
			{
				typecode_id = smd_request.default_typecode;
			}
			else
			{
				typecode_id = NumberCompressorV2.readCompressedUInt(data_buffer);
			}
		}
		else
		{
			typecode_id = ((int) data_buffer.data[data_buffer.position++]) & 0x000000FF;
		}
		checkTypecodeId(typecode_id);
		Feature feature = new Feature();
		feature.type = typecode_infos[typecode_id].typecode;
		if ((rect.min_x == rect.max_x) && (rect.min_y == rect.max_y))
		{
			feature.shape = new DoublePointShape(rect.min_x*precision, rect.min_y*precision);
		}
		else if ((flags & FEATURE_FLAG_REFINABLE) == 0)
		{
			feature.shape = readShape(data_buffer, rect);
		}
		else
		{
			ShapePart part = new ShapePart();
			readShapePart(data_buffer, rect, part, false);
			feature.shape = part;
		}
		
		PropertySet properties = new ArrayPropertySet();;
		// The property count and ids are single bytes; unknown ids have their value skipped so
		// reading stays aligned.
		int prop_num = (int) data_buffer.readByte();
		for (int i=0; i < prop_num; i++)
		{
			int id = (int) data_buffer.readByte();
			if (id < 0 || id >= property_infos.length)
			{
				NumberCompressorV2.skipCompressedString(data_buffer);
				continue;
			}
			PropertyInfo info = property_infos[id];
			String value = NumberCompressorV2.readCompressedString(data_buffer, tmp_chars_holder);
			properties.setProperty(info.name, value);
		}
		feature.properties = properties;

		return feature;
	}

	/**
	 * Values of properties not marked requested by the current load are skipped rather than read,
	 * which keeps the buffer position right for the next field.
	 */
	public PropertySet readProperties(DataBuffer buffer)
	{
		PropertySet result = new ArrayPropertySet();
		int prop_num = (int) buffer.readByte();
		for (int i=0; i < prop_num; i++)
		{
			int id = (int) buffer.readByte();
			if (id < 0 || id >= property_infos.length)
			{
				NumberCompressorV2.skipCompressedString(buffer);
				continue;
			}
			PropertyInfo info = property_infos[id];
			if (info.requested)
			{
				String value = NumberCompressorV2.readCompressedString(buffer, tmp_chars_holder);
				result.setProperty(info.name, value);
			}
			else
			{
				NumberCompressorV2.skipCompressedString(buffer);
			}
		}

		return result;
	}

	public Shape readShape(DataBuffer buffer, Rectangle rect)
	{
		Shape shape;
		// compress_shapes wins over editable; the compressed form decodes into the shared scratch
		// geometry first.
		if (compress_shapes)
		{
			readGeometry(buffer, rect.min_x, rect.min_y, geometry, false);
			shape = new CompressedShape(precision, geometry);
		}
		else if (editable)
		{
			DoubleRefGeometryShape result = new DoubleRefGeometryShape();
			readEditableGeometry(buffer, rect.min_x, rect.min_y, result);
			shape = result;
		}
		else
		{
			DoubleGeometryShape result = new DoubleGeometryShape();
			// The plain form is trimmed to its point count and takes its bounding box from the
			// index rectangle instead of the points.
			readGeometry(buffer, rect.min_x, rect.min_y, result, true);
			result.setBoundingBox(rect.min_x*precision, rect.min_y*precision, (rect.max_x-rect.min_x)*precision, (rect.max_y-rect.min_y)*precision);
			shape = result;
		}
		return shape;
	}

	/**
	 * Layout: a varint point count, then for each point a type byte at every run start and zigzag
	 * varint x and y deltas from the previous point, starting at ref_x and ref_y. Varints are
	 * big-endian 7-bit groups where the high bit means "more": 0x81 0x05 gives 1<<7 | 5 = 133.
	 */
	public void readGeometry(DataBuffer buffer, int ref_x, int ref_y, DoubleGeometry result, boolean trim)
	{
		byte[] data = buffer.data;
		int pos = buffer.position;

		//length
		int size = 0;
		do
		{
			int cur_byte = ((int) data[pos++]);
			size = size<<7 | (cur_byte&0x7F);
			if ((cur_byte&0x80) != 0x80)
			{
				break;
			}
		} while (true);
		// A corrupt count larger than the remaining bytes is rejected before any array is sized.
		if (size < 0 || size > data.length - pos)
		{
			throw new IndexOutOfBoundsException("invalid geometry size " + size);
		}
		// trim asks for a capacity of exactly size; otherwise only setSize is applied.
		if (trim)
		{
			result.setCapacity(size);
			result.size = size;
		}
		else
		{
			result.setSize(size);
		}

		double[] x = result.x;
		double[] y = result.y;
		byte[] types = result.types;

		int xl = ref_x;
		int yl = ref_y;

		byte cur_type = 0x00;
		int cur_type_end = 0;

		for (int i=0; i < size; i++)
		{
			//a type byte with the high bit set is followed by its run length
			if (i == cur_type_end)
			{
				// Type 0x83 followed by varint 4 gives type 3 for the next 4 points; a plain 0x02
				// gives type 2 for one point.
				cur_type = data[pos++];
				if ((cur_type&0x80) != 0x00)
				{
					cur_type = (byte) (((int) cur_type)&0x7F);
					int add = 0;
					do
					{
						int cur_byte = ((int) data[pos++]);
						add = add<<7 | (cur_byte&0x7F);
						if ((cur_byte&0x80) != 0x80)
						{
							break;
						}
					}
					while (true);
					cur_type_end += add;
				}
				else
				{
					cur_type_end++;
				}
			}

			//zigzag encoded coordinate deltas
			int x_add = 0;
			do
			{
				int cur_byte = ((int) data[pos++]);
				x_add = x_add<<7 | (cur_byte&0x7F);
				if ((cur_byte&0x80) != 0x80)
				{
					break;
				}
			}
			while (true);
			// Zigzag decoding: odd values are negative, so 5 gives ~2 = -3 and 4 gives 2, mapping
			// 0,1,2,3,4 to 0,-1,1,-2,2.
			xl += (x_add&0x00000001) == 1 ? ~(x_add>>>1) : (x_add>>>1);

			int y_add = 0;
			do
			{
				int cur_byte = ((int) data[pos++]);
				y_add = y_add<<7 | (cur_byte&0x7F);
				if ((cur_byte&0x80) != 0x80)
				{
					break;
				}
			}
			while (true);
			yl += (y_add&0x00000001) == 1 ? ~(y_add>>>1) : (y_add>>>1);

			x[i] = xl*precision;
			y[i] = yl*precision;
			types[i] = cur_type;
		}

		// The inline decoding worked on a local position, so it is written back for the reads that
		// follow.
		buffer.position = pos;
	}

	public void readEditableGeometry(DataBuffer buffer, int ref_x, int ref_y, DoubleRefGeometry result)
	{
		// Same count, type-run and delta layout as readGeometry, read through NumberCompressorV2
		// and appended point by point.
		int size = NumberCompressorV2.readCompressedUInt(buffer);
		int xl = ref_x;
		int yl = ref_y;
		byte cur_type = 0x00;
		int cur_type_end = 0;

		for (int i=0; i < size; i++)
		{
			//a type byte with the high bit set is followed by its run length
			if (i == cur_type_end)
			{
				cur_type = buffer.readByte();
				if ((cur_type&0x80) == 0x00)
				{
					cur_type_end++;
				}
				else
				{
					cur_type = (byte) (((int) cur_type)&0x7F);
					cur_type_end += NumberCompressorV2.readCompressedUInt(buffer);
				}
			}

			xl += NumberCompressorV2.readCompressedSInt(buffer);
			yl += NumberCompressorV2.readCompressedSInt(buffer);

			result.addPoint(cur_type, xl*precision, yl*precision);
		}
	}

	/**
	 * Like readGeometry but preceded by a varint shape id; each point also carries an unsigned
	 * varint id delta added from 0, so deltas 3, 1, 1 give point ids 3, 4, 5.
	 */
	public void readShapePart(DataBuffer buffer, Rectangle rect, ShapePart result, boolean trim)
	{
		byte[] data = buffer.data;
		int pos = buffer.position;

		//shape id
		int shape_id = 0;
		do
		{
			int cur_byte = ((int) data[pos++]);
			shape_id = shape_id<<7 | (cur_byte&0x7F);
			if ((cur_byte&0x80) != 0x80)
			{
				break;
			}
		} while (true);
		result.shape_id = shape_id;

		//length
		int size = 0;
		do
		{
			int cur_byte = ((int) data[pos++]);
			size = size<<7 | (cur_byte&0x7F);
			if ((cur_byte&0x80) != 0x80)
			{
				break;
			}
		} while (true);
		if (size < 0 || size > data.length - pos)
		{
			throw new IndexOutOfBoundsException("invalid shape part size " + size);
		}
		if (trim)
		{
			result.setCapacity(size);
			result.size = size;
		}
		else
		{
			result.setSize(size);
		}

		double[] x = result.x;
		double[] y = result.y;
		byte[] types = result.types;
		int[] ids = result.ids;

		int xl = rect.min_x;
		int yl = rect.min_y;
		int id = 0;
		byte cur_type = 0x00;
		int cur_type_end = 0;

		for (int i=0; i < size; i++)
		{
			//a type byte with the high bit set is followed by its run length
			if (i == cur_type_end)
			{
				data = buffer.data;
				cur_type = data[pos++];
				if ((cur_type&0x80) != 0x00)
				{
					cur_type = (byte) (((int) cur_type)&0x7F);
					int add = 0;
					do
					{
						int cur_byte = ((int) data[pos++]);
						add = add<<7 | (cur_byte&0x7F);
						if ((cur_byte&0x80) != 0x80)
						{
							break;
						}
					}
					while (true);
					cur_type_end += add;
				}
				else
				{
					cur_type_end++;
				}
			}

			//zigzag encoded coordinate deltas
			int x_add = 0;
			do
			{
				int cur_byte = ((int) data[pos++]);
				x_add = x_add<<7 | (cur_byte&0x7F);
				if ((cur_byte&0x80) != 0x80)
				{
					break;
				}
			}
			while (true);
			xl += (x_add&0x00000001) == 1 ? ~(x_add>>>1) : (x_add>>>1);

			int y_add = 0;
			do
			{
				int cur_byte = ((int) data[pos++]);
				y_add = y_add<<7 | (cur_byte&0x7F);
				if ((cur_byte&0x80) != 0x80)
				{
					break;
				}
			}
			while (true);
			yl += (y_add&0x00000001) == 1 ? ~(y_add>>>1) : (y_add>>>1);

			//point id delta
			int id_add = 0;
			do
			{
				int cur_byte = ((int) data[pos++]);
				id_add = id_add<<7 | (cur_byte&0x7F);
				if ((cur_byte&0x80) != 0x80)
				{
					break;
				}
			}
			while (true);
			id += id_add;

			x[i] = xl*precision;
			y[i] = yl*precision;
			types[i] = cur_type;
			ids[i] = id;
		}
		buffer.position = pos;
		// The bounding box comes from the index rectangle, not from the decoded points.
		result.setBoundingBox(rect.min_x*precision, rect.min_y*precision, (rect.max_x-rect.min_x)*precision, (rect.max_y-rect.min_y)*precision);
	}

	public VicinityFeatureEnumeration loadFeaturesInVicinity(String[] typecodes, VicinityMeasure measure)
	{
		// Only the first typecode is used; an empty array or a typecode unknown to the file yields
		// the empty enumeration.
		if (typecodes.length == 0)
		{
			return EmptyVicinityFeatureEnumeration.INSTANCE;
		}
		if (smd_requests == null)
		{
			// Parse errors are printed and turned into an empty result, since this method declares
			// no exception.
			try { parseBlocks(); }
			catch (Exception e)
			{
				e.printStackTrace();
				return EmptyVicinityFeatureEnumeration.INSTANCE;
			}
		}
		TypecodeInfo info = (TypecodeInfo) typecode_to_info.get(typecodes[0]);
		if (info != null)
		{
			SMDLoadRequest request = info.request;
			// The wrapper gets the file precision so the measure can work on the index's integer
			// coordinates.
			VicinityMeasureWrapper measure_wrapper = new VicinityMeasureWrapper(measure, precision);
			VicinityEnumerationDataBuffer databuffer_enum = request.spatial_index.getDataBuffers(measure_wrapper);

			return new VicinityEnumerationWrapper(this, request, databuffer_enum);
		}
		else
		{
			return EmptyVicinityFeatureEnumeration.INSTANCE;
		}
	}

	public NameEnumeration getNames(String path)
	{
		if (smd_requests == null)
		{
			try { parseBlocks(); }
			catch (Exception e)
			{
				e.printStackTrace();
				return EmptyNameEnumeration.INSTANCE;
			}
		}
		// Names exist only if the block chain contained a names block.
		return (name_index == null) ? EmptyNameEnumeration.INSTANCE : name_index.getNames(path);
	}

	public void clearCachedFeatures()
	{
		// A new map, so refine parts read later no longer reach features loaded before.
		shape_id_to_feature = new IOHashtable();
	}
	//registers a feature whose shape part can be refined later
	public void addCachedFeature(Feature feature)
	{
		Shape shape = feature.shape;
		if (shape instanceof ShapePart)
		{
			// Features without a ShapePart are ignored; a repeated shape id replaces the earlier
			// feature.
			shape_id_to_feature.put(((ShapePart) shape).shape_id, feature);
		}
	}

	public void clear()
	{
		// Unlike clearCachedFeatures, this empties the existing map and also the node cache.
		node_cache.clear();
		shape_id_to_feature.clear();
	}
}
