/*
 * Reads a directory of name indices, each keyed by a path, from a DataReader and hands out
 * enumerations over them, plus a static normalize that folds characters to a search form. The
 * constructor reads the header at the reader's current position and records each index's path,
 * name count and absolute start offset in the indices table. getNames maps a request path to one
 * entry and passes the reader and that offset to NameIndexEnumeration. normalize uses CHAR_MAP,
 * built once in static initialisers from decompose_map, case folding and separator rules.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.feature.names.EmptyNameEnumeration;
import com.galrodor.map.geomap.feature.names.NameEnumeration;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.compression.NumberCompressorV2;
import com.galrodor.map.geomap.util.io.DataReader;

import java.util.Hashtable;

public class SMDNameIndex
{
	/**
	 * CHAR_MAP covers only characters below this; all others pass through normalize unchanged.
	 */
	final static int CHAR_MAP_SIZE = 1024;
	public final static char NAME_SEPARATOR = '#';
	
	static char[] decompose_map = null;
	static
	{
		// pairs of (source character, replacement character)
		decompose_map = new char[148];

		decompose_map[0] = '^'; decompose_map[1] = ' ';
		decompose_map[2] = '_'; decompose_map[3] = ' ';
		decompose_map[4] = '`'; decompose_map[5] = ' ';
		decompose_map[6] = '\u00a0'; decompose_map[7] = ' ';
		decompose_map[8] = '\u00a8'; decompose_map[9] = ' ';
		decompose_map[10] = '\u00aa'; decompose_map[11] = 'a';
		decompose_map[12] = '\u00af'; decompose_map[13] = ' ';
		decompose_map[14] = '\u00b2'; decompose_map[15] = '2';
		decompose_map[16] = '\u00b3'; decompose_map[17] = '3';
		decompose_map[18] = '\u00b4'; decompose_map[19] = ' ';
		decompose_map[20] = '\u00b5'; decompose_map[21] = '\u03bc';
		decompose_map[22] = '\u00b8'; decompose_map[23] = ' ';
		decompose_map[24] = '\u00b9'; decompose_map[25] = '1';
		decompose_map[26] = '\u00ba'; decompose_map[27] = 'o';
		decompose_map[28] = '\u00bc'; decompose_map[29] = '1';
		decompose_map[30] = '\u00bd'; decompose_map[31] = '1';
		decompose_map[32] = '\u00be'; decompose_map[33] = '3';
		decompose_map[34] = '\u00c0'; decompose_map[35] = 'A';
		decompose_map[36] = '\u00c1'; decompose_map[37] = 'A';
		decompose_map[38] = '\u00c2'; decompose_map[39] = 'A';
		decompose_map[40] = '\u00c3'; decompose_map[41] = 'A';
		decompose_map[42] = '\u00c4'; decompose_map[43] = 'A';
		decompose_map[44] = '\u00c5'; decompose_map[45] = 'A';
		decompose_map[46] = '\u00c7'; decompose_map[47] = 'C';
		decompose_map[48] = '\u00c8'; decompose_map[49] = 'E';
		decompose_map[50] = '\u00c9'; decompose_map[51] = 'E';
		decompose_map[52] = '\u00ca'; decompose_map[53] = 'E';
		decompose_map[54] = '\u00cb'; decompose_map[55] = 'E';
		decompose_map[56] = '\u00cc'; decompose_map[57] = 'I';
		decompose_map[58] = '\u00cd'; decompose_map[59] = 'I';
		decompose_map[60] = '\u00ce'; decompose_map[61] = 'I';
		decompose_map[62] = '\u00cf'; decompose_map[63] = 'I';
		decompose_map[64] = '\u00d1'; decompose_map[65] = 'N';
		decompose_map[66] = '\u00d2'; decompose_map[67] = 'O';
		decompose_map[68] = '\u00d3'; decompose_map[69] = 'O';
		decompose_map[70] = '\u00d4'; decompose_map[71] = 'O';
		decompose_map[72] = '\u00d5'; decompose_map[73] = 'O';
		decompose_map[74] = '\u00d6'; decompose_map[75] = 'O';
		decompose_map[76] = '\u00d9'; decompose_map[77] = 'U';
		decompose_map[78] = '\u00da'; decompose_map[79] = 'U';
		decompose_map[80] = '\u00db'; decompose_map[81] = 'U';
		decompose_map[82] = '\u00dc'; decompose_map[83] = 'U';
		decompose_map[84] = '\u00dd'; decompose_map[85] = 'Y';
		decompose_map[86] = '\u00e0'; decompose_map[87] = 'a';
		decompose_map[88] = '\u00e1'; decompose_map[89] = 'a';
		decompose_map[90] = '\u00e2'; decompose_map[91] = 'a';
		decompose_map[92] = '\u00e3'; decompose_map[93] = 'a';
		decompose_map[94] = '\u00e4'; decompose_map[95] = 'a';
		decompose_map[96] = '\u00e5'; decompose_map[97] = 'a';
		decompose_map[98] = '\u00e7'; decompose_map[99] = 'c';
		decompose_map[100] = '\u00e8'; decompose_map[101] = 'e';
		decompose_map[102] = '\u00e9'; decompose_map[103] = 'e';
		decompose_map[104] = '\u00ea'; decompose_map[105] = 'e';
		decompose_map[106] = '\u00eb'; decompose_map[107] = 'e';
		decompose_map[108] = '\u00ec'; decompose_map[109] = 'i';
		decompose_map[110] = '\u00ed'; decompose_map[111] = 'i';
		decompose_map[112] = '\u00ee'; decompose_map[113] = 'i';
		decompose_map[114] = '\u00ef'; decompose_map[115] = 'i';
		decompose_map[116] = '\u00f1'; decompose_map[117] = 'n';
		decompose_map[118] = '\u00f2'; decompose_map[119] = 'o';
		decompose_map[120] = '\u00f3'; decompose_map[121] = 'o';
		decompose_map[122] = '\u00f4'; decompose_map[123] = 'o';
		decompose_map[124] = '\u00f5'; decompose_map[125] = 'o';
		decompose_map[126] = '\u00f6'; decompose_map[127] = 'o';
		decompose_map[128] = '\u00f9'; decompose_map[129] = 'u';
		decompose_map[130] = '\u00fa'; decompose_map[131] = 'u';
		decompose_map[132] = '\u00fb'; decompose_map[133] = 'u';
		decompose_map[134] = '\u00fc'; decompose_map[135] = 'u';
		decompose_map[136] = '\u00fd'; decompose_map[137] = 'y';
		decompose_map[138] = '\u015f'; decompose_map[139] = 's';
		decompose_map[140] = '\u1ea4'; decompose_map[141] = '\u00c2';
		decompose_map[142] = '\u1ea5'; decompose_map[143] = '\u00e2';
		decompose_map[144] = '\u1ea6'; decompose_map[145] = '\u00c2';
		decompose_map[146] = '\u1ea7'; decompose_map[147] = '\u00e2';
	}

	final static char[] CHAR_MAP = new char[CHAR_MAP_SIZE];
	static
	{
		char i;

		for(i = 0; i < CHAR_MAP.length; i++)
			CHAR_MAP[i] = i;

		// Pairs whose source is at or above CHAR_MAP_SIZE are skipped, so only lower characters
		// are remapped.
		for(i = 0; i < decompose_map.length; i += 2)
		{
			char from = decompose_map[i];
			if(from < CHAR_MAP.length)
				CHAR_MAP[from] = decompose_map[i + 1];
		}

		// Runs after the decomposition so each character takes the final mapping of its lowercase
		// form: CHAR_MAP['A'] copies CHAR_MAP['a'], which is 'a'. Characters whose lowercase lies
		// outside the map keep their own mapping, lowercased.
		for(i = 0; i < CHAR_MAP.length; i++)
		{
			char lower = Character.toLowerCase(i);
			if(lower < CHAR_MAP.length)
				CHAR_MAP[i] = CHAR_MAP[lower];
			else
				CHAR_MAP[i] = Character.toLowerCase(CHAR_MAP[i]);
		}

		// Set last so case folding cannot overwrite them; normalize("A-B/c") yields "a b c".
		CHAR_MAP[NAME_SEPARATOR] = ' ';
		CHAR_MAP['-'] = ' ';
		CHAR_MAP['/'] = ' ';
	}

	// data reader
	DataReader reader;

	// root position
	int root_pos = 0;

	// known indices
	Hashtable indices = new Hashtable();

	// a normalized name
	public static final String normalize(String value)
	{
		// Each character below CHAR_MAP_SIZE is replaced one for one, so the result has the same
		// length as value.
		char[] chars = value.toCharArray();
		for(int i = 0; i < chars.length; i++)
			if(chars[i] < SMDNameIndex.CHAR_MAP.length)
				chars[i] = SMDNameIndex.CHAR_MAP[chars[i]];

		return new String(chars);
	}

	// constructor
	public SMDNameIndex(DataReader reader, int root_pos) throws Exception
	{
		this.reader = reader;
		this.root_pos = root_pos;

		// Reads starting at the reader's current position, which must be the index header.
		loadIndices();
	}

	// load indices list
	protected void loadIndices() throws Exception
	{
		// The header is a compressed byte length followed by that many bytes, read whole into a
		// buffer before parsing.
		int index_header_size = NumberCompressorV2.readCompressedUInt(reader);

		DataBuffer index_header = new DataBuffer(index_header_size);
		index_header.readFromDataReader(reader, index_header_size);

		// Index bodies follow the header back to back, so the first starts at the reader's
		// position right after it.
		int position = reader.tell();

		// Parsing stops once the buffer position reaches the header length, so the header holds
		// only entries.
		while(index_header.position < index_header_size)
		{
			String path = NumberCompressorV2.readCompressedString(index_header);
			int num = NumberCompressorV2.readCompressedUInt(index_header);
			int size = NumberCompressorV2.readCompressedUInt(index_header);

			NameIndexEntry entry = new NameIndexEntry();

			entry.path = path;
			entry.name_num = num;
			entry.position = position;

			// Offsets accumulate: with the bodies starting at 500 and sizes 100 and 40, the
			// entries get positions 500 and 600.
			position += size;

			// A repeated path replaces the earlier entry, though its size still advanced the
			// offset.
			indices.put(entry.path, entry);
		}
	}

	// request the index matching the provided path
	// a default path is prepended if necessary
	public NameEnumeration getNames(String argPath)
	{
		// ensures that path starts with "/"
		String path = argPath;
		// A relative request goes to the default index: "Ber" becomes "/default=Ber".
		if(!path.startsWith("/"))
			path = "/default=" + path;

		// split the path at the last '=' into index name and prefix
		int sep = path.lastIndexOf('=');
		// A path starting with "/" but containing no '=' names no index.
		if(sep < 0)
			return EmptyNameEnumeration.INSTANCE;
		else
		{
			// request index
			String index_name = path.substring(0, sep);

			// The last '=' splits, so "/a=b=c" looks up "/a=b" with prefix "c"; an unknown index
			// gives an empty enumeration.
			NameIndexEntry entry = (NameIndexEntry) indices.get(index_name);
			if(entry == null)
				return EmptyNameEnumeration.INSTANCE;
			else
			{
				// build a enumeration of matching names
				String prefix = path.substring(sep + 1);
				// The prefix is passed as given, not normalized here, together with the full path
				// and the index's start offset.
				return new NameIndexEnumeration(reader, entry.position, path, prefix);
			}
		}
	}
}
