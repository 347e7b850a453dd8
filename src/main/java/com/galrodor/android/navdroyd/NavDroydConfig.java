/*
 * Defines, as static constants, the folders the app uses under shared storage and several trees of
 * map files grouped by provider, continent, region, country and sometimes a subdivision of a
 * country. Each tree node is a FileCollection built from a string resource id used as its label,
 * an optional array of .smd file names given at that level, and any mix of FileEntry leaves and
 * nested FileCollection children. Each FileEntry pairs a label id with one file name. Everything
 * is built once, in declaration order, when the class is first initialized. The provider trees
 * near the end are assembled from the regional constants declared above them, and MAPS is an alias
 * for one of those trees.
 */
package com.galrodor.android.navdroyd;

import android.os.Environment;

import com.galrodor.android.filemgr.FileCollection;
import com.galrodor.android.filemgr.FileEntry;

import java.io.File;

/**
 * The class holds only static final fields and declares no methods. Static fields are initialized
 * in textual order, so every collection has to be declared before any field that uses it. Naming a
 * collection by its simple name before its declaration is a compile error (an illegal forward
 * reference). A qualified reference such as NavDroydConfig.MAPS_OTHER would compile but would read
 * null. Reading any field that is not a compile-time constant, such as DATA_FOLDER or MAPS, runs
 * the whole initializer: every collection is built and Environment is queried.
 */
public class NavDroydConfig {
	/**
	 * This is a compile-time constant String, so the compiler copies its value into each class
	 * that reads it. Changing it therefore means recompiling those readers, and reading it neither
	 * initializes this class nor triggers the Environment call below. The value has no trailing
	 * slash, so any code that appends a path to it must supply its own separator.
	 */
	public static final String DATA_REMOTE = "http://mapserver.example/1/latest";

	/**
	 * Resolved once, during class initialization, from Environment.getExternalStorageDirectory(),
	 * which returns the primary shared storage root. new File(parent, child) joins the two with
	 * the platform separator, and getAbsolutePath turns the result into a string. Because the
	 * field is final, a storage root that changes after the class loads is not picked up. The
	 * string has no trailing separator, which the two folders below rely on when they append
	 * "/data" and "/tmp". Nothing here creates the directory on disk.
	 */
	public static final String BASE_FOLDER = new File(Environment.getExternalStorageDirectory(), "NavDroyd").getAbsolutePath();
	/**
	 * Built by plain string concatenation with a forward slash rather than through File. For a
	 * storage root of /mnt/sdcard, BASE_FOLDER is /mnt/sdcard/NavDroyd and this becomes
	 * /mnt/sdcard/NavDroyd/data. Unlike DATA_REMOTE, this is not a compile-time constant, so
	 * callers read it at run time and reading it initializes the class.
	 */
	public static final String DATA_FOLDER = BASE_FOLDER + "/data";
	/**
	 * A sibling of DATA_FOLDER, built the same way from the same base. With the /mnt/sdcard
	 * example, the two folders are /mnt/sdcard/NavDroyd/tmp and /mnt/sdcard/NavDroyd/data. A
	 * change to BASE_FOLDER therefore moves both together.
	 */
	public static final String TMP_FOLDER = BASE_FOLDER + "/tmp";

	/**
	 * This is the shape most regional constants follow. It takes a label id, a one-element String
	 * array naming the region's .smd file, and then one FileEntry per country with its .ebmd file.
	 * File names read OSM_<Continent>_<Region>_<Country>, with the country written as one
	 * CamelCase token without spaces, accents or punctuation, so Reunion rather than a spelling
	 * with an accent. A new country should follow that form and take its place in the roughly
	 * alphabetical order used here.
	 */
	public static final FileCollection MAPS_EASTERN_AFRICA = new FileCollection(
		R.string.eastern_africa,
		new String[] { "OSM_Africa_EasternAfrica.smd" },
		new FileEntry(R.string.burundi, "OSM_Africa_EasternAfrica_Burundi.ebmd"),
		new FileEntry(R.string.comoros, "OSM_Africa_EasternAfrica_Comoros.ebmd"),
		new FileEntry(R.string.djibouti, "OSM_Africa_EasternAfrica_Djibouti.ebmd"),
		new FileEntry(R.string.eritrea, "OSM_Africa_EasternAfrica_Eritrea.ebmd"),
		new FileEntry(R.string.ethiopia, "OSM_Africa_EasternAfrica_Ethiopia.ebmd"),
		new FileEntry(R.string.kenya, "OSM_Africa_EasternAfrica_Kenya.ebmd"),
		new FileEntry(R.string.madagascar, "OSM_Africa_EasternAfrica_Madagascar.ebmd"),
		new FileEntry(R.string.malawi, "OSM_Africa_EasternAfrica_Malawi.ebmd"),
		new FileEntry(R.string.mauritius, "OSM_Africa_EasternAfrica_Mauritius.ebmd"),
		new FileEntry(R.string.mayotte, "OSM_Africa_EasternAfrica_Mayotte.ebmd"),
		new FileEntry(R.string.mozambique, "OSM_Africa_EasternAfrica_Mozambique.ebmd"),
		new FileEntry(R.string.reunion, "OSM_Africa_EasternAfrica_Reunion.ebmd"),
		new FileEntry(R.string.rwanda, "OSM_Africa_EasternAfrica_Rwanda.ebmd"),
		new FileEntry(R.string.seychelles, "OSM_Africa_EasternAfrica_Seychelles.ebmd"),
		new FileEntry(R.string.somalia, "OSM_Africa_EasternAfrica_Somalia.ebmd"),
		new FileEntry(R.string.tanzania, "OSM_Africa_EasternAfrica_Tanzania.ebmd"),
		new FileEntry(R.string.uganda, "OSM_Africa_EasternAfrica_Uganda.ebmd"),
		new FileEntry(R.string.zambia, "OSM_Africa_EasternAfrica_Zambia.ebmd"),
		new FileEntry(R.string.zimbabwe, "OSM_Africa_EasternAfrica_Zimbabwe.ebmd")
	);
	/**
	 * The label id and the file token are written independently. The id is snake_case, such as
	 * democratic_republic_of_the_congo, while the token is CamelCase,
	 * DemocraticRepublicOfTheCongo. Neither can be generated mechanically from the other, and both
	 * must be edited when an entry is renamed. The two Congo entries have distinct ids and file
	 * names, so their labels and files stay apart.
	 */
	public static final FileCollection MAPS_MIDDLE_AFRICA = new FileCollection(
		R.string.middle_africa,
		new String[] { "OSM_Africa_MiddleAfrica.smd" },
		new FileEntry(R.string.angola, "OSM_Africa_MiddleAfrica_Angola.ebmd"),
		new FileEntry(R.string.cameroon, "OSM_Africa_MiddleAfrica_Cameroon.ebmd"),
		new FileEntry(R.string.central_african_republic, "OSM_Africa_MiddleAfrica_CentralAfricanRepublic.ebmd"),
		new FileEntry(R.string.chad, "OSM_Africa_MiddleAfrica_Chad.ebmd"),
		new FileEntry(R.string.democratic_republic_of_the_congo, "OSM_Africa_MiddleAfrica_DemocraticRepublicOfTheCongo.ebmd"),
		new FileEntry(R.string.equatorial_guinea, "OSM_Africa_MiddleAfrica_EquatorialGuinea.ebmd"),
		new FileEntry(R.string.gabon, "OSM_Africa_MiddleAfrica_Gabon.ebmd"),
		new FileEntry(R.string.republic_of_congo, "OSM_Africa_MiddleAfrica_RepublicOfCongo.ebmd"),
		new FileEntry(R.string.sao_tome_and_principe, "OSM_Africa_MiddleAfrica_SaoTomeAndPrincipe.ebmd")
	);
	/**
	 * Each R.string id used here is a field generated from the app's string resources at build
	 * time. A label id without a matching string resource stops this class from compiling, so
	 * adding a country means adding its string resource as well as the entry.
	 */
	public static final FileCollection MAPS_NORTHERN_AFRICA = new FileCollection(
		R.string.northern_africa,
		new String[] { "OSM_Africa_NorthernAfrica.smd" },
		new FileEntry(R.string.algeria, "OSM_Africa_NorthernAfrica_Algeria.ebmd"),
		new FileEntry(R.string.egypt, "OSM_Africa_NorthernAfrica_Egypt.ebmd"),
		new FileEntry(R.string.libya, "OSM_Africa_NorthernAfrica_Libya.ebmd"),
		new FileEntry(R.string.morocco, "OSM_Africa_NorthernAfrica_Morocco.ebmd"),
		new FileEntry(R.string.sudan, "OSM_Africa_NorthernAfrica_Sudan.ebmd"),
		new FileEntry(R.string.tunisia, "OSM_Africa_NorthernAfrica_Tunisia.ebmd"),
		new FileEntry(R.string.western_sahara, "OSM_Africa_NorthernAfrica_WesternSahara.ebmd")
	);
	/**
	 * The .smd array is passed even for this short list of five countries. Whether a collection
	 * carries its own .smd names is decided only by which constructor form is called, not by how
	 * many children follow. The closing parenthesis being indented deeper than in its siblings is
	 * only layout.
	 */
	public static final FileCollection MAPS_SOUTHERN_AFRICA = new FileCollection(
		R.string.southern_africa,
		new String[] { "OSM_Africa_SouthernAfrica.smd" },
		new FileEntry(R.string.botswana, "OSM_Africa_SouthernAfrica_Botswana.ebmd"),
		new FileEntry(R.string.lesotho, "OSM_Africa_SouthernAfrica_Lesotho.ebmd"),
		new FileEntry(R.string.namibia, "OSM_Africa_SouthernAfrica_Namibia.ebmd"),
		new FileEntry(R.string.south_africa, "OSM_Africa_SouthernAfrica_SouthAfrica.ebmd"),
		new FileEntry(R.string.swaziland, "OSM_Africa_SouthernAfrica_Swaziland.ebmd")
		);
	/**
	 * The entries are broadly alphabetical by place name, but GuineaBissau comes before Guinea and
	 * Nigeria before Niger. A strict character-by-character sort of the file names would put the
	 * shorter name first, because '.' sorts before a letter. Re-sorting the list mechanically
	 * would therefore move these entries.
	 */
	public static final FileCollection MAPS_WESTERN_AFRICA = new FileCollection(
		R.string.western_africa,
		new String[] { "OSM_Africa_WesternAfrica.smd" },
		new FileEntry(R.string.benin, "OSM_Africa_WesternAfrica_Benin.ebmd"),
		new FileEntry(R.string.burkina_faso, "OSM_Africa_WesternAfrica_BurkinaFaso.ebmd"),
		new FileEntry(R.string.cape_verde, "OSM_Africa_WesternAfrica_CapeVerde.ebmd"),
		new FileEntry(R.string.cote_d_ivoire, "OSM_Africa_WesternAfrica_CoteDIvoire.ebmd"),
		new FileEntry(R.string.gambia, "OSM_Africa_WesternAfrica_Gambia.ebmd"),
		new FileEntry(R.string.ghana, "OSM_Africa_WesternAfrica_Ghana.ebmd"),
		new FileEntry(R.string.guinea_bissau, "OSM_Africa_WesternAfrica_GuineaBissau.ebmd"),
		new FileEntry(R.string.guinea, "OSM_Africa_WesternAfrica_Guinea.ebmd"),
		new FileEntry(R.string.liberia, "OSM_Africa_WesternAfrica_Liberia.ebmd"),
		new FileEntry(R.string.mali, "OSM_Africa_WesternAfrica_Mali.ebmd"),
		new FileEntry(R.string.mauritania, "OSM_Africa_WesternAfrica_Mauritania.ebmd"),
		new FileEntry(R.string.nigeria, "OSM_Africa_WesternAfrica_Nigeria.ebmd"),
		new FileEntry(R.string.niger, "OSM_Africa_WesternAfrica_Niger.ebmd"),
		new FileEntry(R.string.saint_helena, "OSM_Africa_WesternAfrica_SaintHelena.ebmd"),
		new FileEntry(R.string.senegal, "OSM_Africa_WesternAfrica_Senegal.ebmd"),
		new FileEntry(R.string.sierra_leone, "OSM_Africa_WesternAfrica_SierraLeone.ebmd"),
		new FileEntry(R.string.togo, "OSM_Africa_WesternAfrica_Togo.ebmd")
	);
	/**
	 * The constant is spelled MAPS_CARRIBEAN, while its label id is caribbean and its file names
	 * use Caribbean. Code must use the constant name exactly as declared, as OPENSTREETMAP does.
	 * DominicanRepublic appears before Dominica, following the same ordering as Guinea-Bissau in
	 * MAPS_WESTERN_AFRICA. The US and British Virgin Islands have separate label ids and files.
	 */
	public static final FileCollection MAPS_CARRIBEAN = new FileCollection(
		R.string.caribbean,
		new String[] { "OSM_Americas_Caribbean.smd" },
		new FileEntry(R.string.anguilla, "OSM_Americas_Caribbean_Anguilla.ebmd"),
		new FileEntry(R.string.antigua_and_barbuda, "OSM_Americas_Caribbean_AntiguaAndBarbuda.ebmd"),
		new FileEntry(R.string.aruba, "OSM_Americas_Caribbean_Aruba.ebmd"),
		new FileEntry(R.string.bahamas, "OSM_Americas_Caribbean_Bahamas.ebmd"),
		new FileEntry(R.string.barbados, "OSM_Americas_Caribbean_Barbados.ebmd"),
		new FileEntry(R.string.british_virgin_islands, "OSM_Americas_Caribbean_BritishVirginIslands.ebmd"),
		new FileEntry(R.string.cayman_islands, "OSM_Americas_Caribbean_CaymanIslands.ebmd"),
		new FileEntry(R.string.cuba, "OSM_Americas_Caribbean_Cuba.ebmd"),
		new FileEntry(R.string.dominican_republic, "OSM_Americas_Caribbean_DominicanRepublic.ebmd"),
		new FileEntry(R.string.dominica, "OSM_Americas_Caribbean_Dominica.ebmd"),
		new FileEntry(R.string.grenada, "OSM_Americas_Caribbean_Grenada.ebmd"),
		new FileEntry(R.string.guadeloupe, "OSM_Americas_Caribbean_Guadeloupe.ebmd"),
		new FileEntry(R.string.haiti, "OSM_Americas_Caribbean_Haiti.ebmd"),
		new FileEntry(R.string.jamaica, "OSM_Americas_Caribbean_Jamaica.ebmd"),
		new FileEntry(R.string.martinique, "OSM_Americas_Caribbean_Martinique.ebmd"),
		new FileEntry(R.string.montserrat, "OSM_Americas_Caribbean_Montserrat.ebmd"),
		new FileEntry(R.string.netherlands_antilles, "OSM_Americas_Caribbean_NetherlandsAntilles.ebmd"),
		new FileEntry(R.string.puerto_rico, "OSM_Americas_Caribbean_PuertoRico.ebmd"),
		new FileEntry(R.string.saint_kitts_and_nevis, "OSM_Americas_Caribbean_SaintKittsAndNevis.ebmd"),
		new FileEntry(R.string.saint_lucia, "OSM_Americas_Caribbean_SaintLucia.ebmd"),
		new FileEntry(R.string.saint_vincent_and_the_grenadines, "OSM_Americas_Caribbean_SaintVincentAndTheGrenadines.ebmd"),
		new FileEntry(R.string.trinidad_and_tobago, "OSM_Americas_Caribbean_TrinidadAndTobago.ebmd"),
		new FileEntry(R.string.turks_and_caicos_islands, "OSM_Americas_Caribbean_TurksAndCaicosIslands.ebmd"),
		new FileEntry(R.string.virgin_islands_us, "OSM_Americas_Caribbean_VirginIslandsUS.ebmd")
	);
	/**
	 * Mexico is listed in this collection, and its file name carries the CentralAmerica region
	 * token. Both the position in the tree and the file name place it here rather than under
	 * MAPS_NORTHERN_AMERICA.
	 */
	public static final FileCollection MAPS_CENTRAL_AMERICA = new FileCollection(
		R.string.central_america,
		new String[] { "OSM_Americas_CentralAmerica.smd" },
		new FileEntry(R.string.belize, "OSM_Americas_CentralAmerica_Belize.ebmd"),
		new FileEntry(R.string.costa_rica, "OSM_Americas_CentralAmerica_CostaRica.ebmd"),
		new FileEntry(R.string.el_salvador, "OSM_Americas_CentralAmerica_ElSalvador.ebmd"),
		new FileEntry(R.string.guatemala, "OSM_Americas_CentralAmerica_Guatemala.ebmd"),
		new FileEntry(R.string.honduras, "OSM_Americas_CentralAmerica_Honduras.ebmd"),
		new FileEntry(R.string.mexico, "OSM_Americas_CentralAmerica_Mexico.ebmd"),
		new FileEntry(R.string.nicaragua, "OSM_Americas_CentralAmerica_Nicaragua.ebmd"),
		new FileEntry(R.string.panama, "OSM_Americas_CentralAmerica_Panama.ebmd")
	);
	/**
	 * Canada and United States are nested FileCollections built without a String array, so those
	 * levels carry no .smd of their own. Their leaf files add a country segment, as in
	 * OSM_Americas_NorthernAmerica_Canada_Alberta. Some tokens are cut short, such as
	 * NewfoundlandAndLabrad and DistrictOfColum, so names must be copied as written rather than
	 * rebuilt from the label. The state uses the id georgia_us to stay apart from the country id
	 * georgia in MAPS_WESTERN_ASIA. Nested collections sit at their alphabetical position among
	 * the plain entries.
	 */
	public static final FileCollection MAPS_NORTHERN_AMERICA = new FileCollection(
		R.string.northern_america,
		new String[] { "OSM_Americas_NorthernAmerica.smd" },
		new FileEntry(R.string.bermuda, "OSM_Americas_NorthernAmerica_Bermuda.ebmd"),
		new FileCollection(
			R.string.canada,
			new FileEntry(R.string.alberta, "OSM_Americas_NorthernAmerica_Canada_Alberta.ebmd"),
			new FileEntry(R.string.british_columbia, "OSM_Americas_NorthernAmerica_Canada_BritishColumbia.ebmd"),
			new FileEntry(R.string.manitoba, "OSM_Americas_NorthernAmerica_Canada_Manitoba.ebmd"),
			new FileEntry(R.string.new_brunswick, "OSM_Americas_NorthernAmerica_Canada_NewBrunswick.ebmd"),
			new FileEntry(R.string.newfoundland_and_labrador, "OSM_Americas_NorthernAmerica_Canada_NewfoundlandAndLabrad.ebmd"),
			new FileEntry(R.string.northwest_territories, "OSM_Americas_NorthernAmerica_Canada_NorthwestTerritories.ebmd"),
			new FileEntry(R.string.nova_scotia, "OSM_Americas_NorthernAmerica_Canada_NovaScotia.ebmd"),
			new FileEntry(R.string.nunavut, "OSM_Americas_NorthernAmerica_Canada_Nunavut.ebmd"),
			new FileEntry(R.string.ontario, "OSM_Americas_NorthernAmerica_Canada_Ontario.ebmd"),
			new FileEntry(R.string.prince_edward_island, "OSM_Americas_NorthernAmerica_Canada_PrinceEdwardIsland.ebmd"),
			new FileEntry(R.string.quebec, "OSM_Americas_NorthernAmerica_Canada_Quebec.ebmd"),
			new FileEntry(R.string.saskatchewan, "OSM_Americas_NorthernAmerica_Canada_Saskatchewan.ebmd"),
			new FileEntry(R.string.yukon, "OSM_Americas_NorthernAmerica_Canada_Yukon.ebmd")
		),
		new FileEntry(R.string.greenland, "OSM_Americas_NorthernAmerica_Greenland.ebmd"),
		new FileEntry(R.string.saint_pierre_and_miquelon, "OSM_Americas_NorthernAmerica_SaintPierreAndMiquelon.ebmd"),
		new FileCollection(
			R.string.united_states,
			new FileEntry(R.string.alabama, "OSM_Americas_NorthernAmerica_UnitedStates_Alabama.ebmd"),
			new FileEntry(R.string.arizona, "OSM_Americas_NorthernAmerica_UnitedStates_Arizona.ebmd"),
			new FileEntry(R.string.arkansas, "OSM_Americas_NorthernAmerica_UnitedStates_Arkansas.ebmd"),
			new FileEntry(R.string.california, "OSM_Americas_NorthernAmerica_UnitedStates_California.ebmd"),
			new FileEntry(R.string.colorado, "OSM_Americas_NorthernAmerica_UnitedStates_Colorado.ebmd"),
			new FileEntry(R.string.connecticut, "OSM_Americas_NorthernAmerica_UnitedStates_Connecticut.ebmd"),
			new FileEntry(R.string.delaware, "OSM_Americas_NorthernAmerica_UnitedStates_Delaware.ebmd"),
			new FileEntry(R.string.district_of_columbia, "OSM_Americas_NorthernAmerica_UnitedStates_DistrictOfColum.ebmd"),
			new FileEntry(R.string.florida, "OSM_Americas_NorthernAmerica_UnitedStates_Florida.ebmd"),
			new FileEntry(R.string.georgia_us, "OSM_Americas_NorthernAmerica_UnitedStates_Georgia.ebmd"),
			new FileEntry(R.string.hawaii, "OSM_Americas_NorthernAmerica_UnitedStates_Hawaii.ebmd"),
			new FileEntry(R.string.idaho, "OSM_Americas_NorthernAmerica_UnitedStates_Idaho.ebmd"),
			new FileEntry(R.string.illinois, "OSM_Americas_NorthernAmerica_UnitedStates_Illinois.ebmd"),
			new FileEntry(R.string.indiana, "OSM_Americas_NorthernAmerica_UnitedStates_Indiana.ebmd"),
			new FileEntry(R.string.iowa, "OSM_Americas_NorthernAmerica_UnitedStates_Iowa.ebmd"),
			new FileEntry(R.string.kansas, "OSM_Americas_NorthernAmerica_UnitedStates_Kansas.ebmd"),
			new FileEntry(R.string.kentucky, "OSM_Americas_NorthernAmerica_UnitedStates_Kentucky.ebmd"),
			new FileEntry(R.string.louisiana, "OSM_Americas_NorthernAmerica_UnitedStates_Louisiana.ebmd"),
			new FileEntry(R.string.maine, "OSM_Americas_NorthernAmerica_UnitedStates_Maine.ebmd"),
			new FileEntry(R.string.maryland, "OSM_Americas_NorthernAmerica_UnitedStates_Maryland.ebmd"),
			new FileEntry(R.string.massachusetts, "OSM_Americas_NorthernAmerica_UnitedStates_Massachusetts.ebmd"),
			new FileEntry(R.string.michigan, "OSM_Americas_NorthernAmerica_UnitedStates_Michigan.ebmd"),
			new FileEntry(R.string.minnesota, "OSM_Americas_NorthernAmerica_UnitedStates_Minnesota.ebmd"),
			new FileEntry(R.string.mississippi, "OSM_Americas_NorthernAmerica_UnitedStates_Mississippi.ebmd"),
			new FileEntry(R.string.missouri, "OSM_Americas_NorthernAmerica_UnitedStates_Missouri.ebmd"),
			new FileEntry(R.string.montana, "OSM_Americas_NorthernAmerica_UnitedStates_Montana.ebmd"),
			new FileEntry(R.string.nebraska, "OSM_Americas_NorthernAmerica_UnitedStates_Nebraska.ebmd"),
			new FileEntry(R.string.nevada, "OSM_Americas_NorthernAmerica_UnitedStates_Nevada.ebmd"),
			new FileEntry(R.string.new_hampshire, "OSM_Americas_NorthernAmerica_UnitedStates_NewHampshire.ebmd"),
			new FileEntry(R.string.new_jersey, "OSM_Americas_NorthernAmerica_UnitedStates_NewJersey.ebmd"),
			new FileEntry(R.string.new_mexico, "OSM_Americas_NorthernAmerica_UnitedStates_NewMexico.ebmd"),
			new FileEntry(R.string.new_york, "OSM_Americas_NorthernAmerica_UnitedStates_NewYork.ebmd"),
			new FileEntry(R.string.north_carolina, "OSM_Americas_NorthernAmerica_UnitedStates_NorthCarolina.ebmd"),
			new FileEntry(R.string.north_dakota, "OSM_Americas_NorthernAmerica_UnitedStates_NorthDakota.ebmd"),
			new FileEntry(R.string.ohio, "OSM_Americas_NorthernAmerica_UnitedStates_Ohio.ebmd"),
			new FileEntry(R.string.oklahoma, "OSM_Americas_NorthernAmerica_UnitedStates_Oklahoma.ebmd"),
			new FileEntry(R.string.oregon, "OSM_Americas_NorthernAmerica_UnitedStates_Oregon.ebmd"),
			new FileEntry(R.string.pennsylvania, "OSM_Americas_NorthernAmerica_UnitedStates_Pennsylvania.ebmd"),
			new FileEntry(R.string.rhode_island, "OSM_Americas_NorthernAmerica_UnitedStates_RhodeIsland.ebmd"),
			new FileEntry(R.string.south_carolina, "OSM_Americas_NorthernAmerica_UnitedStates_SouthCarolina.ebmd"),
			new FileEntry(R.string.south_dakota, "OSM_Americas_NorthernAmerica_UnitedStates_SouthDakota.ebmd"),
			new FileEntry(R.string.tennessee, "OSM_Americas_NorthernAmerica_UnitedStates_Tennessee.ebmd"),
			new FileEntry(R.string.texas, "OSM_Americas_NorthernAmerica_UnitedStates_Texas.ebmd"),
			new FileEntry(R.string.utah, "OSM_Americas_NorthernAmerica_UnitedStates_Utah.ebmd"),
			new FileEntry(R.string.vermont, "OSM_Americas_NorthernAmerica_UnitedStates_Vermont.ebmd"),
			new FileEntry(R.string.virginia, "OSM_Americas_NorthernAmerica_UnitedStates_Virginia.ebmd"),
			new FileEntry(R.string.washington, "OSM_Americas_NorthernAmerica_UnitedStates_Washington.ebmd"),
			new FileEntry(R.string.west_virginia, "OSM_Americas_NorthernAmerica_UnitedStates_WestVirginia.ebmd"),
			new FileEntry(R.string.wisconsin, "OSM_Americas_NorthernAmerica_UnitedStates_Wisconsin.ebmd"),
			new FileEntry(R.string.wyoming, "OSM_Americas_NorthernAmerica_UnitedStates_Wyoming.ebmd")
		)
	);
	/**
	 * The Peru entry uses the label id R.string.Peru with a capital P, while the other ids are
	 * lower case. Generated R field names match the resource name exactly, including case, so this
	 * reference only compiles against a resource declared with that spelling. FalklandIslands and
	 * FrenchGuiana are plain entries here, on the same level as the countries.
	 */
	public static final FileCollection MAPS_SOUTH_AMERICA = new FileCollection(
		R.string.south_america,
		new String[] { "OSM_Americas_SouthAmerica.smd" },
		new FileEntry(R.string.argentina, "OSM_Americas_SouthAmerica_Argentina.ebmd"),
		new FileEntry(R.string.bolivia, "OSM_Americas_SouthAmerica_Bolivia.ebmd"),
		new FileEntry(R.string.brazil, "OSM_Americas_SouthAmerica_Brazil.ebmd"),
		new FileEntry(R.string.chile, "OSM_Americas_SouthAmerica_Chile.ebmd"),
		new FileEntry(R.string.colombia, "OSM_Americas_SouthAmerica_Colombia.ebmd"),
		new FileEntry(R.string.ecuador, "OSM_Americas_SouthAmerica_Ecuador.ebmd"),
		new FileEntry(R.string.falkland_islands, "OSM_Americas_SouthAmerica_FalklandIslands.ebmd"),
		new FileEntry(R.string.french_guiana, "OSM_Americas_SouthAmerica_FrenchGuiana.ebmd"),
		new FileEntry(R.string.guyana, "OSM_Americas_SouthAmerica_Guyana.ebmd"),
		new FileEntry(R.string.paraguay, "OSM_Americas_SouthAmerica_Paraguay.ebmd"),
		new FileEntry(R.string.Peru, "OSM_Americas_SouthAmerica_Peru.ebmd"),
		new FileEntry(R.string.suriname, "OSM_Americas_SouthAmerica_Suriname.ebmd"),
		new FileEntry(R.string.uruguay, "OSM_Americas_SouthAmerica_Uruguay.ebmd"),
		new FileEntry(R.string.venezuela, "OSM_Americas_SouthAmerica_Venezuela.ebmd")
	);
	/**
	 * Every FileEntry call in this class passes exactly one file name. Where an area is split over
	 * several files, as Canada is in MAPS_NORTHERN_AMERICA, it becomes a nested FileCollection of
	 * entries instead. Turning one of these countries into a group would therefore mean replacing
	 * its FileEntry with a FileCollection.
	 */
	public static final FileCollection MAPS_CENTRAL_ASIA = new FileCollection(
		R.string.central_asia,
		new String[] { "OSM_Asia_CentralAsia.smd" },
		new FileEntry(R.string.kazakhstan, "OSM_Asia_CentralAsia_Kazakhstan.ebmd"),
		new FileEntry(R.string.kyrgyzstan, "OSM_Asia_CentralAsia_Kyrgyzstan.ebmd"),
		new FileEntry(R.string.tajikistan, "OSM_Asia_CentralAsia_Tajikistan.ebmd"),
		new FileEntry(R.string.turkmenistan, "OSM_Asia_CentralAsia_Turkmenistan.ebmd"),
		new FileEntry(R.string.uzbekistan, "OSM_Asia_CentralAsia_Uzbekistan.ebmd")
	);
	/**
	 * HongKong, Macao and Taiwan are separate entries with their own files alongside China, not
	 * children of a China collection. Each therefore appears as its own leaf at the same depth as
	 * China.
	 */
	public static final FileCollection MAPS_EASTERN_ASIA = new FileCollection(
		R.string.eastern_asia,
		new String[] { "OSM_Asia_EasternAsia.smd" },
		new FileEntry(R.string.china, "OSM_Asia_EasternAsia_China.ebmd"),
		new FileEntry(R.string.hong_kong, "OSM_Asia_EasternAsia_HongKong.ebmd"),
		new FileEntry(R.string.japan, "OSM_Asia_EasternAsia_Japan.ebmd"),
		new FileEntry(R.string.macao, "OSM_Asia_EasternAsia_Macao.ebmd"),
		new FileEntry(R.string.mongolia, "OSM_Asia_EasternAsia_Mongolia.ebmd"),
		new FileEntry(R.string.north_korea, "OSM_Asia_EasternAsia_NorthKorea.ebmd"),
		new FileEntry(R.string.south_korea, "OSM_Asia_EasternAsia_SouthKorea.ebmd"),
		new FileEntry(R.string.taiwan, "OSM_Asia_EasternAsia_Taiwan.ebmd")
	);
	/**
	 * Three names are kept in step by hand. The constant is MAPS_SOUTH_EASTERN_ASIA, the label id
	 * is south_eastern_asia, and the file token is SouthEasternAsia. Renaming one does not change
	 * the others, and OPENSTREETMAP refers to the constant by its exact name.
	 */
	public static final FileCollection MAPS_SOUTH_EASTERN_ASIA = new FileCollection(
		R.string.south_eastern_asia,
		new String[] { "OSM_Asia_SouthEasternAsia.smd" },
		new FileEntry(R.string.brunei, "OSM_Asia_SouthEasternAsia_Brunei.ebmd"),
		new FileEntry(R.string.cambodia, "OSM_Asia_SouthEasternAsia_Cambodia.ebmd"),
		new FileEntry(R.string.east_timor, "OSM_Asia_SouthEasternAsia_EastTimor.ebmd"),
		new FileEntry(R.string.indonesia, "OSM_Asia_SouthEasternAsia_Indonesia.ebmd"),
		new FileEntry(R.string.laos, "OSM_Asia_SouthEasternAsia_Laos.ebmd"),
		new FileEntry(R.string.malaysia, "OSM_Asia_SouthEasternAsia_Malaysia.ebmd"),
		new FileEntry(R.string.myanmar, "OSM_Asia_SouthEasternAsia_Myanmar.ebmd"),
		new FileEntry(R.string.philippines, "OSM_Asia_SouthEasternAsia_Philippines.ebmd"),
		new FileEntry(R.string.singapore, "OSM_Asia_SouthEasternAsia_Singapore.ebmd"),
		new FileEntry(R.string.thailand, "OSM_Asia_SouthEasternAsia_Thailand.ebmd"),
		new FileEntry(R.string.vietnam, "OSM_Asia_SouthEasternAsia_Vietnam.ebmd")
	);
	/**
	 * A country's region is fixed in two places: the collection it is listed in and the region
	 * token inside its file name. Moving an entry such as Iran into another collection without
	 * renaming its file would leave a file name that still carries the SouthernAsia token.
	 */
	public static final FileCollection MAPS_SOUTHERN_ASIA = new FileCollection(
		R.string.southern_asia,
		new String[] { "OSM_Asia_SouthernAsia.smd" },
		new FileEntry(R.string.afghanistan, "OSM_Asia_SouthernAsia_Afghanistan.ebmd"),
		new FileEntry(R.string.bangladesh, "OSM_Asia_SouthernAsia_Bangladesh.ebmd"),
		new FileEntry(R.string.bhutan, "OSM_Asia_SouthernAsia_Bhutan.ebmd"),
		new FileEntry(R.string.india, "OSM_Asia_SouthernAsia_India.ebmd"),
		new FileEntry(R.string.iran, "OSM_Asia_SouthernAsia_Iran.ebmd"),
		new FileEntry(R.string.maldives, "OSM_Asia_SouthernAsia_Maldives.ebmd"),
		new FileEntry(R.string.nepal, "OSM_Asia_SouthernAsia_Nepal.ebmd"),
		new FileEntry(R.string.pakistan, "OSM_Asia_SouthernAsia_Pakistan.ebmd"),
		new FileEntry(R.string.sri_lanka, "OSM_Asia_SouthernAsia_SriLanka.ebmd")
	);
	/**
	 * The label id georgia here is the country. The US state in MAPS_NORTHERN_AMERICA uses
	 * georgia_us, so the two resolve to different strings. Cyprus is listed under Western Asia,
	 * and its file name carries the WesternAsia token to match.
	 */
	public static final FileCollection MAPS_WESTERN_ASIA = new FileCollection(
		R.string.western_asia,
		new String[] { "OSM_Asia_WesternAsia.smd" },
		new FileEntry(R.string.armenia, "OSM_Asia_WesternAsia_Armenia.ebmd"),
		new FileEntry(R.string.azerbaijan, "OSM_Asia_WesternAsia_Azerbaijan.ebmd"),
		new FileEntry(R.string.bahrain, "OSM_Asia_WesternAsia_Bahrain.ebmd"),
		new FileEntry(R.string.cyprus, "OSM_Asia_WesternAsia_Cyprus.ebmd"),
		new FileEntry(R.string.georgia, "OSM_Asia_WesternAsia_Georgia.ebmd"),
		new FileEntry(R.string.iraq, "OSM_Asia_WesternAsia_Iraq.ebmd"),
		new FileEntry(R.string.israel, "OSM_Asia_WesternAsia_Israel.ebmd"),
		new FileEntry(R.string.jordan, "OSM_Asia_WesternAsia_Jordan.ebmd"),
		new FileEntry(R.string.kuwait, "OSM_Asia_WesternAsia_Kuwait.ebmd"),
		new FileEntry(R.string.lebanon, "OSM_Asia_WesternAsia_Lebanon.ebmd"),
		new FileEntry(R.string.oman, "OSM_Asia_WesternAsia_Oman.ebmd"),
		new FileEntry(R.string.palestina, "OSM_Asia_WesternAsia_Palestina.ebmd"),
		new FileEntry(R.string.qatar, "OSM_Asia_WesternAsia_Qatar.ebmd"),
		new FileEntry(R.string.saudi_arabia, "OSM_Asia_WesternAsia_SaudiArabia.ebmd"),
		new FileEntry(R.string.syria, "OSM_Asia_WesternAsia_Syria.ebmd"),
		new FileEntry(R.string.turkey, "OSM_Asia_WesternAsia_Turkey.ebmd"),
		new FileEntry(R.string.united_arab_emirates, "OSM_Asia_WesternAsia_UnitedArabEmirates.ebmd"),
		new FileEntry(R.string.yemen, "OSM_Asia_WesternAsia_Yemen.ebmd")
	);
	/**
	 * Russia is a nested FileCollection with no .smd array of its own. All of its subdivisions use
	 * the prefix OSM_Europe_EasternEurope_Russia_, so even the far-eastern ones such as Kamchatka
	 * and Sakhalin carry the EasternEurope token. Names that contain an apostrophe or hyphen
	 * become an underscore in the label id and a capital letter in the file token: arkhangel_sk
	 * becomes ArkhangelSk and ul_yanovsk becomes UlYanovsk. Russia sits between Romania and
	 * Slovakia, keeping the alphabetical placement of nested groups.
	 */
	public static final FileCollection MAPS_EASTERN_EUROPE = new FileCollection(
		R.string.eastern_europe,
		new String[] { "OSM_Europe_EasternEurope.smd" },
		new FileEntry(R.string.belarus, "OSM_Europe_EasternEurope_Belarus.ebmd"),
		new FileEntry(R.string.bulgaria, "OSM_Europe_EasternEurope_Bulgaria.ebmd"),
		new FileEntry(R.string.czech_republic, "OSM_Europe_EasternEurope_CzechRepublic.ebmd"),
		new FileEntry(R.string.hungary, "OSM_Europe_EasternEurope_Hungary.ebmd"),
		new FileEntry(R.string.moldova, "OSM_Europe_EasternEurope_Moldova.ebmd"),
		new FileEntry(R.string.poland, "OSM_Europe_EasternEurope_Poland.ebmd"),
		new FileEntry(R.string.romania, "OSM_Europe_EasternEurope_Romania.ebmd"),
		new FileCollection(
			R.string.russia,
			new FileEntry(R.string.adygey, "OSM_Europe_EasternEurope_Russia_Adygey.ebmd"),
			new FileEntry(R.string.aga_buryat, "OSM_Europe_EasternEurope_Russia_AgaBuryat.ebmd"),
			new FileEntry(R.string.altay, "OSM_Europe_EasternEurope_Russia_Altay.ebmd"),
			new FileEntry(R.string.amur, "OSM_Europe_EasternEurope_Russia_Amur.ebmd"),
			new FileEntry(R.string.arkhangel_sk, "OSM_Europe_EasternEurope_Russia_ArkhangelSk.ebmd"),
			new FileEntry(R.string.astrakhan, "OSM_Europe_EasternEurope_Russia_Astrakhan.ebmd"),
			new FileEntry(R.string.bashkortostan, "OSM_Europe_EasternEurope_Russia_Bashkortostan.ebmd"),
			new FileEntry(R.string.belgorod, "OSM_Europe_EasternEurope_Russia_Belgorod.ebmd"),
			new FileEntry(R.string.bryansk, "OSM_Europe_EasternEurope_Russia_Bryansk.ebmd"),
			new FileEntry(R.string.buryat, "OSM_Europe_EasternEurope_Russia_Buryat.ebmd"),
			new FileEntry(R.string.chechnya, "OSM_Europe_EasternEurope_Russia_Chechnya.ebmd"),
			new FileEntry(R.string.chelyabinsk, "OSM_Europe_EasternEurope_Russia_Chelyabinsk.ebmd"),
			new FileEntry(R.string.chita, "OSM_Europe_EasternEurope_Russia_Chita.ebmd"),
			new FileEntry(R.string.chukot, "OSM_Europe_EasternEurope_Russia_Chukot.ebmd"),
			new FileEntry(R.string.chuvash, "OSM_Europe_EasternEurope_Russia_Chuvash.ebmd"),
			new FileEntry(R.string.city_of_st_petersburg, "OSM_Europe_EasternEurope_Russia_CityOfStPetersburg.ebmd"),
			new FileEntry(R.string.dagestan, "OSM_Europe_EasternEurope_Russia_Dagestan.ebmd"),
			new FileEntry(R.string.evenk, "OSM_Europe_EasternEurope_Russia_Evenk.ebmd"),
			new FileEntry(R.string.gorno_altay, "OSM_Europe_EasternEurope_Russia_GornoAltay.ebmd"),
			new FileEntry(R.string.ingush, "OSM_Europe_EasternEurope_Russia_Ingush.ebmd"),
			new FileEntry(R.string.irkutsk, "OSM_Europe_EasternEurope_Russia_Irkutsk.ebmd"),
			new FileEntry(R.string.ivanovo, "OSM_Europe_EasternEurope_Russia_Ivanovo.ebmd"),
			new FileEntry(R.string.kabardin_balkar, "OSM_Europe_EasternEurope_Russia_KabardinBalkar.ebmd"),
			new FileEntry(R.string.kaliningrad, "OSM_Europe_EasternEurope_Russia_Kaliningrad.ebmd"),
			new FileEntry(R.string.kalmyk, "OSM_Europe_EasternEurope_Russia_Kalmyk.ebmd"),
			new FileEntry(R.string.kaluga, "OSM_Europe_EasternEurope_Russia_Kaluga.ebmd"),
			new FileEntry(R.string.kamchatka, "OSM_Europe_EasternEurope_Russia_Kamchatka.ebmd"),
			new FileEntry(R.string.karachay_cherkess, "OSM_Europe_EasternEurope_Russia_KarachayCherkess.ebmd"),
			new FileEntry(R.string.karelia, "OSM_Europe_EasternEurope_Russia_Karelia.ebmd"),
			new FileEntry(R.string.kemerovo, "OSM_Europe_EasternEurope_Russia_Kemerovo.ebmd"),
			new FileEntry(R.string.khabarovsk, "OSM_Europe_EasternEurope_Russia_Khabarovsk.ebmd"),
			new FileEntry(R.string.khakass, "OSM_Europe_EasternEurope_Russia_Khakass.ebmd"),
			new FileEntry(R.string.khanty_mansiy, "OSM_Europe_EasternEurope_Russia_KhantyMansiy.ebmd"),
			new FileEntry(R.string.kirov, "OSM_Europe_EasternEurope_Russia_Kirov.ebmd"),
			new FileEntry(R.string.komi_permyak, "OSM_Europe_EasternEurope_Russia_KomiPermyak.ebmd"),
			new FileEntry(R.string.komi, "OSM_Europe_EasternEurope_Russia_Komi.ebmd"),
			new FileEntry(R.string.koryak, "OSM_Europe_EasternEurope_Russia_Koryak.ebmd"),
			new FileEntry(R.string.kostroma, "OSM_Europe_EasternEurope_Russia_Kostroma.ebmd"),
			new FileEntry(R.string.krasnodar, "OSM_Europe_EasternEurope_Russia_Krasnodar.ebmd"),
			new FileEntry(R.string.krasnoyarsk, "OSM_Europe_EasternEurope_Russia_Krasnoyarsk.ebmd"),
			new FileEntry(R.string.kurgan, "OSM_Europe_EasternEurope_Russia_Kurgan.ebmd"),
			new FileEntry(R.string.kursk, "OSM_Europe_EasternEurope_Russia_Kursk.ebmd"),
			new FileEntry(R.string.leningrad, "OSM_Europe_EasternEurope_Russia_Leningrad.ebmd"),
			new FileEntry(R.string.lipetsk, "OSM_Europe_EasternEurope_Russia_Lipetsk.ebmd"),
			new FileEntry(R.string.maga_buryatdan, "OSM_Europe_EasternEurope_Russia_MagaBuryatdan.ebmd"),
			new FileEntry(R.string.mariy_el, "OSM_Europe_EasternEurope_Russia_MariyEl.ebmd"),
			new FileEntry(R.string.mordovia, "OSM_Europe_EasternEurope_Russia_Mordovia.ebmd"),
			new FileEntry(R.string.moskva, "OSM_Europe_EasternEurope_Russia_Moskva.ebmd"),
			new FileEntry(R.string.murmansk, "OSM_Europe_EasternEurope_Russia_Murmansk.ebmd"),
			new FileEntry(R.string.nenets, "OSM_Europe_EasternEurope_Russia_Nenets.ebmd"),
			new FileEntry(R.string.nizhegorod, "OSM_Europe_EasternEurope_Russia_Nizhegorod.ebmd"),
			new FileEntry(R.string.north_ossetia, "OSM_Europe_EasternEurope_Russia_NorthOssetia.ebmd"),
			new FileEntry(R.string.novgorod, "OSM_Europe_EasternEurope_Russia_Novgorod.ebmd"),
			new FileEntry(R.string.novosibirsk, "OSM_Europe_EasternEurope_Russia_Novosibirsk.ebmd"),
			new FileEntry(R.string.omsk, "OSM_Europe_EasternEurope_Russia_Omsk.ebmd"),
			new FileEntry(R.string.orel, "OSM_Europe_EasternEurope_Russia_Orel.ebmd"),
			new FileEntry(R.string.orenburg, "OSM_Europe_EasternEurope_Russia_Orenburg.ebmd"),
			new FileEntry(R.string.penza, "OSM_Europe_EasternEurope_Russia_Penza.ebmd"),
			new FileEntry(R.string.perm, "OSM_Europe_EasternEurope_Russia_Perm.ebmd"),
			new FileEntry(R.string.primor_ye, "OSM_Europe_EasternEurope_Russia_PrimorYe.ebmd"),
			new FileEntry(R.string.pskov, "OSM_Europe_EasternEurope_Russia_Pskov.ebmd"),
			new FileEntry(R.string.rostov, "OSM_Europe_EasternEurope_Russia_Rostov.ebmd"),
			new FileEntry(R.string.ryazan, "OSM_Europe_EasternEurope_Russia_Ryazan.ebmd"),
			new FileEntry(R.string.sakhalin, "OSM_Europe_EasternEurope_Russia_Sakhalin.ebmd"),
			new FileEntry(R.string.sakha, "OSM_Europe_EasternEurope_Russia_Sakha.ebmd"),
			new FileEntry(R.string.samara, "OSM_Europe_EasternEurope_Russia_Samara.ebmd"),
			new FileEntry(R.string.saratov, "OSM_Europe_EasternEurope_Russia_Saratov.ebmd"),
			new FileEntry(R.string.smolensk, "OSM_Europe_EasternEurope_Russia_Smolensk.ebmd"),
			new FileEntry(R.string.stavropol, "OSM_Europe_EasternEurope_Russia_Stavropol.ebmd"),
			new FileEntry(R.string.sverdlovsk, "OSM_Europe_EasternEurope_Russia_Sverdlovsk.ebmd"),
			new FileEntry(R.string.tambov, "OSM_Europe_EasternEurope_Russia_Tambov.ebmd"),
			new FileEntry(R.string.tatarstan, "OSM_Europe_EasternEurope_Russia_Tatarstan.ebmd"),
			new FileEntry(R.string.taymyr, "OSM_Europe_EasternEurope_Russia_Taymyr.ebmd"),
			new FileEntry(R.string.tomsk, "OSM_Europe_EasternEurope_Russia_Tomsk.ebmd"),
			new FileEntry(R.string.tula, "OSM_Europe_EasternEurope_Russia_Tula.ebmd"),
			new FileEntry(R.string.tuva, "OSM_Europe_EasternEurope_Russia_Tuva.ebmd"),
			new FileEntry(R.string.tver, "OSM_Europe_EasternEurope_Russia_Tver.ebmd"),
			new FileEntry(R.string.tyumen, "OSM_Europe_EasternEurope_Russia_Tyumen.ebmd"),
			new FileEntry(R.string.udmurt, "OSM_Europe_EasternEurope_Russia_Udmurt.ebmd"),
			new FileEntry(R.string.ul_yanovsk, "OSM_Europe_EasternEurope_Russia_UlYanovsk.ebmd"),
			new FileEntry(R.string.ust_orda_buryat, "OSM_Europe_EasternEurope_Russia_UstOrdaBuryat.ebmd"),
			new FileEntry(R.string.vladimir, "OSM_Europe_EasternEurope_Russia_Vladimir.ebmd"),
			new FileEntry(R.string.volgograd, "OSM_Europe_EasternEurope_Russia_Volgograd.ebmd"),
			new FileEntry(R.string.vologda, "OSM_Europe_EasternEurope_Russia_Vologda.ebmd"),
			new FileEntry(R.string.voronezh, "OSM_Europe_EasternEurope_Russia_Voronezh.ebmd"),
			new FileEntry(R.string.yamal_nenets, "OSM_Europe_EasternEurope_Russia_YamalNenets.ebmd"),
			new FileEntry(R.string.yaroslavl, "OSM_Europe_EasternEurope_Russia_Yaroslavl.ebmd"),
			new FileEntry(R.string.yevrey, "OSM_Europe_EasternEurope_Russia_Yevrey.ebmd")
		),
		new FileEntry(R.string.slovakia, "OSM_Europe_EasternEurope_Slovakia.ebmd"),
		new FileEntry(R.string.ukraine, "OSM_Europe_EasternEurope_Ukraine.ebmd")
	);
	/**
	 * The label id aland pairs with the file token AAland, another case where the file name cannot
	 * be derived from the id. United Kingdom is a nested collection of four entries placed last.
	 * Like the other country-level groups, it passes no .smd array, so the region's .smd is the
	 * only one in this collection.
	 */
	public static final FileCollection MAPS_NORTHERN_EUROPE = new FileCollection(
		R.string.northern_europe,
		new String[] { "OSM_Europe_NorthernEurope.smd" },
		new FileEntry(R.string.aland, "OSM_Europe_NorthernEurope_AAland.ebmd"),
		new FileEntry(R.string.denmark, "OSM_Europe_NorthernEurope_Denmark.ebmd"),
		new FileEntry(R.string.faroe_islands, "OSM_Europe_NorthernEurope_FaroeIslands.ebmd"),
		new FileEntry(R.string.ireland, "OSM_Europe_NorthernEurope_Ireland.ebmd"),
		new FileEntry(R.string.latvia, "OSM_Europe_NorthernEurope_Latvia.ebmd"),
		new FileEntry(R.string.norway, "OSM_Europe_NorthernEurope_Norway.ebmd"),
		new FileEntry(R.string.svalbard_and_jan_mayen, "OSM_Europe_NorthernEurope_SvalbardAndJanMayen.ebmd"),
		new FileEntry(R.string.sweden, "OSM_Europe_NorthernEurope_Sweden.ebmd"),
		new FileCollection(
			R.string.united_kingdom,
			new FileEntry(R.string.england, "OSM_Europe_NorthernEurope_UnitedKingdom_England.ebmd"),
			new FileEntry(R.string.northern_ireland, "OSM_Europe_NorthernEurope_UnitedKingdom_NorthernIreland.ebmd"),
			new FileEntry(R.string.scotland, "OSM_Europe_NorthernEurope_UnitedKingdom_Scotland.ebmd"),
			new FileEntry(R.string.wales, "OSM_Europe_NorthernEurope_UnitedKingdom_Wales.ebmd")
		)
	);
	/**
	 * Italy and Spain are nested collections without .smd arrays. Italy sits between Greece and
	 * Kosovo, and Spain between Slovenia and VaticanCity. Region tokens drop accents and keep
	 * joining words as capitalised pieces, for example CastillaYLeon, ValleDAosta and PaisVasco.
	 * New regions should follow that form so their files match the names written here.
	 */
	public static final FileCollection MAPS_SOUTHERN_EUROPE = new FileCollection(
		R.string.southern_europe,
		new String[] { "OSM_Europe_SouthernEurope.smd" },
		new FileEntry(R.string.albania, "OSM_Europe_SouthernEurope_Albania.ebmd"),
		new FileEntry(R.string.andorra, "OSM_Europe_SouthernEurope_Andorra.ebmd"),
		new FileEntry(R.string.bosnia_and_herzegovina, "OSM_Europe_SouthernEurope_BosniaAndHerzegovina.ebmd"),
		new FileEntry(R.string.croatia, "OSM_Europe_SouthernEurope_Croatia.ebmd"),
		new FileEntry(R.string.gibraltar, "OSM_Europe_SouthernEurope_Gibraltar.ebmd"),
		new FileEntry(R.string.greece, "OSM_Europe_SouthernEurope_Greece.ebmd"),
		new FileCollection(
			R.string.italy,
			new FileEntry(R.string.abruzzo, "OSM_Europe_SouthernEurope_Italy_Abruzzo.ebmd"),
			new FileEntry(R.string.apulia, "OSM_Europe_SouthernEurope_Italy_Apulia.ebmd"),
			new FileEntry(R.string.basilicata, "OSM_Europe_SouthernEurope_Italy_Basilicata.ebmd"),
			new FileEntry(R.string.calabria, "OSM_Europe_SouthernEurope_Italy_Calabria.ebmd"),
			new FileEntry(R.string.campania, "OSM_Europe_SouthernEurope_Italy_Campania.ebmd"),
			new FileEntry(R.string.emilia_romagna, "OSM_Europe_SouthernEurope_Italy_EmiliaRomagna.ebmd"),
			new FileEntry(R.string.friuli_venezia_giulia, "OSM_Europe_SouthernEurope_Italy_FriuliVeneziaGiulia.ebmd"),
			new FileEntry(R.string.lazio, "OSM_Europe_SouthernEurope_Italy_Lazio.ebmd"),
			new FileEntry(R.string.liguria, "OSM_Europe_SouthernEurope_Italy_Liguria.ebmd"),
			new FileEntry(R.string.lombardia, "OSM_Europe_SouthernEurope_Italy_Lombardia.ebmd"),
			new FileEntry(R.string.marche, "OSM_Europe_SouthernEurope_Italy_Marche.ebmd"),
			new FileEntry(R.string.molise, "OSM_Europe_SouthernEurope_Italy_Molise.ebmd"),
			new FileEntry(R.string.piemonte, "OSM_Europe_SouthernEurope_Italy_Piemonte.ebmd"),
			new FileEntry(R.string.sardegna, "OSM_Europe_SouthernEurope_Italy_Sardegna.ebmd"),
			new FileEntry(R.string.sicily, "OSM_Europe_SouthernEurope_Italy_Sicily.ebmd"),
			new FileEntry(R.string.toscana, "OSM_Europe_SouthernEurope_Italy_Toscana.ebmd"),
			new FileEntry(R.string.trentino_alto_adige, "OSM_Europe_SouthernEurope_Italy_TrentinoAltoAdige.ebmd"),
			new FileEntry(R.string.umbria, "OSM_Europe_SouthernEurope_Italy_Umbria.ebmd"),
			new FileEntry(R.string.valle_d_aosta, "OSM_Europe_SouthernEurope_Italy_ValleDAosta.ebmd"),
			new FileEntry(R.string.veneto, "OSM_Europe_SouthernEurope_Italy_Veneto.ebmd")
		),
		new FileEntry(R.string.kosovo, "OSM_Europe_SouthernEurope_Kosovo.ebmd"),
		new FileEntry(R.string.macedonia, "OSM_Europe_SouthernEurope_Macedonia.ebmd"),
		new FileEntry(R.string.malta, "OSM_Europe_SouthernEurope_Malta.ebmd"),
		new FileEntry(R.string.montenegro, "OSM_Europe_SouthernEurope_Montenegro.ebmd"),
		new FileEntry(R.string.portugal, "OSM_Europe_SouthernEurope_Portugal.ebmd"),
		new FileEntry(R.string.san_marino, "OSM_Europe_SouthernEurope_SanMarino.ebmd"),
		new FileEntry(R.string.serbia, "OSM_Europe_SouthernEurope_Serbia.ebmd"),
		new FileEntry(R.string.slovenia, "OSM_Europe_SouthernEurope_Slovenia.ebmd"),
		new FileCollection(
			R.string.spain,
			new FileEntry(R.string.andalucia, "OSM_Europe_SouthernEurope_Spain_Andalucia.ebmd"),
			new FileEntry(R.string.aragon, "OSM_Europe_SouthernEurope_Spain_Aragon.ebmd"),
			new FileEntry(R.string.cantabria, "OSM_Europe_SouthernEurope_Spain_Cantabria.ebmd"),
			new FileEntry(R.string.castilla_la_mancha, "OSM_Europe_SouthernEurope_Spain_CastillaLaMancha.ebmd"),
			new FileEntry(R.string.castilla_y_leon, "OSM_Europe_SouthernEurope_Spain_CastillaYLeon.ebmd"),
			new FileEntry(R.string.cataluna, "OSM_Europe_SouthernEurope_Spain_Cataluna.ebmd"),
			new FileEntry(R.string.ceuta_y_melilla, "OSM_Europe_SouthernEurope_Spain_CeutaYMelilla.ebmd"),
			new FileEntry(R.string.comunidad_de_madrid, "OSM_Europe_SouthernEurope_Spain_ComunidadDeMadrid.ebmd"),
			new FileEntry(R.string.comunidad_foral_de_navarra, "OSM_Europe_SouthernEurope_Spain_ComunidadForalDeNavarra.ebmd"),
			new FileEntry(R.string.comunidad_valenciana, "OSM_Europe_SouthernEurope_Spain_ComunidadValenciana.ebmd"),
			new FileEntry(R.string.extremadura, "OSM_Europe_SouthernEurope_Spain_Extremadura.ebmd"),
			new FileEntry(R.string.galicia, "OSM_Europe_SouthernEurope_Spain_Galicia.ebmd"),
			new FileEntry(R.string.islas_baleares, "OSM_Europe_SouthernEurope_Spain_IslasBaleares.ebmd"),
			new FileEntry(R.string.islas_canarias, "OSM_Europe_SouthernEurope_Spain_IslasCanarias.ebmd"),
			new FileEntry(R.string.la_rioja, "OSM_Europe_SouthernEurope_Spain_LaRioja.ebmd"),
			new FileEntry(R.string.pais_vasco, "OSM_Europe_SouthernEurope_Spain_PaisVasco.ebmd"),
			new FileEntry(R.string.principado_de_asturias, "OSM_Europe_SouthernEurope_Spain_PrincipadoDeAsturias.ebmd"),
			new FileEntry(R.string.region_de_murcia, "OSM_Europe_SouthernEurope_Spain_RegionDeMurcia.ebmd")
		),
		new FileEntry(R.string.vatican_city, "OSM_Europe_SouthernEurope_VaticanCity.ebmd")
	);
	/**
	 * France and Germany are nested collections without .smd arrays. German ids such as
	 * baden_wuerttemberg and thueringen use the ue spelling, and the file tokens do the same.
	 * French tokens keep lower-case joining words as written, such as IledeFrance and
	 * NordPasdeCalais. The ids germany and bayern are used again in TELEATLAS and TERRAIN, so they
	 * show the same text in every tree where they appear.
	 */
	public static final FileCollection MAPS_WESTERN_EUROPE = new FileCollection(
		R.string.western_europe,
		new String[] { "OSM_Europe_WesternEurope.smd" },
		new FileEntry(R.string.austria, "OSM_Europe_WesternEurope_Austria.ebmd"),
		new FileEntry(R.string.belgium, "OSM_Europe_WesternEurope_Belgium.ebmd"),
		new FileCollection(
			R.string.france,
			new FileEntry(R.string.alsace, "OSM_Europe_WesternEurope_France_Alsace.ebmd"),
			new FileEntry(R.string.aquitaine, "OSM_Europe_WesternEurope_France_Aquitaine.ebmd"),
			new FileEntry(R.string.auvergne, "OSM_Europe_WesternEurope_France_Auvergne.ebmd"),
			new FileEntry(R.string.basse_normandie, "OSM_Europe_WesternEurope_France_BasseNormandie.ebmd"),
			new FileEntry(R.string.bourgogne, "OSM_Europe_WesternEurope_France_Bourgogne.ebmd"),
			new FileEntry(R.string.bretagne, "OSM_Europe_WesternEurope_France_Bretagne.ebmd"),
			new FileEntry(R.string.centre, "OSM_Europe_WesternEurope_France_Centre.ebmd"),
			new FileEntry(R.string.champagne_ardenne, "OSM_Europe_WesternEurope_France_ChampagneArdenne.ebmd"),
			new FileEntry(R.string.corse, "OSM_Europe_WesternEurope_France_Corse.ebmd"),
			new FileEntry(R.string.franche_comte, "OSM_Europe_WesternEurope_France_FrancheComte.ebmd"),
			new FileEntry(R.string.haute_normandie, "OSM_Europe_WesternEurope_France_HauteNormandie.ebmd"),
			new FileEntry(R.string.ilede_france, "OSM_Europe_WesternEurope_France_IledeFrance.ebmd"),
			new FileEntry(R.string.languedoc_roussillon, "OSM_Europe_WesternEurope_France_LanguedocRoussillon.ebmd"),
			new FileEntry(R.string.limousin, "OSM_Europe_WesternEurope_France_Limousin.ebmd"),
			new FileEntry(R.string.lorraine, "OSM_Europe_WesternEurope_France_Lorraine.ebmd"),
			new FileEntry(R.string.midi_pyrenees, "OSM_Europe_WesternEurope_France_MidiPyrenees.ebmd"),
			new FileEntry(R.string.nord_pasde_calais, "OSM_Europe_WesternEurope_France_NordPasdeCalais.ebmd"),
			new FileEntry(R.string.pays_de_la_loire, "OSM_Europe_WesternEurope_France_PaysDeLaLoire.ebmd"),
			new FileEntry(R.string.picardie, "OSM_Europe_WesternEurope_France_Picardie.ebmd"),
			new FileEntry(R.string.poitou_charentes, "OSM_Europe_WesternEurope_France_PoitouCharentes.ebmd"),
			new FileEntry(R.string.provence_alpes_coted_azur, "OSM_Europe_WesternEurope_France_ProvenceAlpesCotedAzur.ebmd"),
			new FileEntry(R.string.rhone_alpes, "OSM_Europe_WesternEurope_France_RhoneAlpes.ebmd")
		),
		new FileCollection(
			R.string.germany,
			new FileEntry(R.string.baden_wuerttemberg, "OSM_Europe_WesternEurope_Germany_BadenWuerttemberg.ebmd"),
			new FileEntry(R.string.bayern, "OSM_Europe_WesternEurope_Germany_Bayern.ebmd"),
			new FileEntry(R.string.berlin_brandenburg, "OSM_Europe_WesternEurope_Germany_Brandenburg.ebmd"),
			new FileEntry(R.string.hamburg, "OSM_Europe_WesternEurope_Germany_Hamburg.ebmd"),
			new FileEntry(R.string.hessen, "OSM_Europe_WesternEurope_Germany_Hessen.ebmd"),
			new FileEntry(R.string.mecklenburg_vorpommern, "OSM_Europe_WesternEurope_Germany_MecklenburgVorpommern.ebmd"),
			new FileEntry(R.string.niedersachsen_bremen, "OSM_Europe_WesternEurope_Germany_Niedersachsen.ebmd"),
			new FileEntry(R.string.nordrhein_westfalen, "OSM_Europe_WesternEurope_Germany_NordrheinWestfalen.ebmd"),
			new FileEntry(R.string.rheinland_pfalz, "OSM_Europe_WesternEurope_Germany_RheinlandPfalz.ebmd"),
			new FileEntry(R.string.saarland, "OSM_Europe_WesternEurope_Germany_Saarland.ebmd"),
			new FileEntry(R.string.sachsen_anhalt, "OSM_Europe_WesternEurope_Germany_SachsenAnhalt.ebmd"),
			new FileEntry(R.string.sachsen, "OSM_Europe_WesternEurope_Germany_Sachsen.ebmd"),
			new FileEntry(R.string.schleswig_holstein, "OSM_Europe_WesternEurope_Germany_SchleswigHolstein.ebmd"),
			new FileEntry(R.string.thueringen, "OSM_Europe_WesternEurope_Germany_Thueringen.ebmd")
		),
		new FileEntry(R.string.guernsey, "OSM_Europe_WesternEurope_Guernsey.ebmd"),
		new FileEntry(R.string.isle_of_man, "OSM_Europe_WesternEurope_IsleOfMan.ebmd"),
		new FileEntry(R.string.jersey, "OSM_Europe_WesternEurope_Jersey.ebmd"),
		new FileEntry(R.string.liechtenstein, "OSM_Europe_WesternEurope_Liechtenstein.ebmd"),
		new FileEntry(R.string.luxembourg, "OSM_Europe_WesternEurope_Luxembourg.ebmd"),
		new FileEntry(R.string.monaco, "OSM_Europe_WesternEurope_Monaco.ebmd"),
		new FileEntry(R.string.netherlands, "OSM_Europe_WesternEurope_Netherlands.ebmd"),
		new FileEntry(R.string.switzerland, "OSM_Europe_WesternEurope_Switzerland.ebmd")
	);
	/**
	 * This is the only regional constant built without a .smd array. Each of its four sub-regions
	 * carries its own array instead, which adds one more level than other continents have:
	 * Oceania, then AustraliaAndNewZealand, then Australia, then a state. Several Australian
	 * tokens are cut short, such as AshmoreAndCa and NewSouthWale. R.string.micronesia labels both
	 * the Micronesia sub-collection and the country entry inside it, so the same text appears at
	 * two depths.
	 */
	public static final FileCollection MAPS_OCEANIA = new FileCollection(
		R.string.oceania,
		new FileCollection(
			R.string.australia_and_new_zealand,
			new String[] {"OSM_Oceania_AustraliaAndNewZealand.smd"},
			new FileCollection (
				R.string.australia,
				new FileEntry(R.string.ashmore_and_cartier_islands, "OSM_Oceania_AustraliaAndNewZealand_Australia_AshmoreAndCa.ebmd"),
				new FileEntry(R.string.australian_capital_territory, "OSM_Oceania_AustraliaAndNewZealand_Australia_AustralianCa.ebmd"),
				new FileEntry(R.string.new_south_wales, "OSM_Oceania_AustraliaAndNewZealand_Australia_NewSouthWale.ebmd"),
				new FileEntry(R.string.northern_territory, "OSM_Oceania_AustraliaAndNewZealand_Australia_NorthernTerr.ebmd"),
				new FileEntry(R.string.queensland, "OSM_Oceania_AustraliaAndNewZealand_Australia_Queensland.ebmd"),
				new FileEntry(R.string.south_australia, "OSM_Oceania_AustraliaAndNewZealand_Australia_SouthAustral.ebmd"),
				new FileEntry(R.string.tasmania, "OSM_Oceania_AustraliaAndNewZealand_Australia_Tasmania.ebmd"),
				new FileEntry(R.string.unknown, "OSM_Oceania_AustraliaAndNewZealand_Australia_Unknown1.ebmd"),
				new FileEntry(R.string.victoria, "OSM_Oceania_AustraliaAndNewZealand_Australia_Victoria.ebmd"),
				new FileEntry(R.string.western_australia, "OSM_Oceania_AustraliaAndNewZealand_Australia_WesternAustr.ebmd")
			),
			new FileEntry(R.string.new_zealand, "OSM_Oceania_AustraliaAndNewZealand_NewZealand.ebmd"),
			new FileEntry(R.string.norfolk_island, "OSM_Oceania_AustraliaAndNewZealand_NorfolkIsland.ebmd")
		),
		new FileCollection(
			R.string.melanesia,
			new String[] {"OSM_Oceania_Melanesia.smd"},
			new FileEntry(R.string.fiji, "OSM_Oceania_Melanesia_Fiji.ebmd"),
			new FileEntry(R.string.new_caledonia, "OSM_Oceania_Melanesia_NewCaledonia.ebmd"),
			new FileEntry(R.string.papua_new_guinea, "OSM_Oceania_Melanesia_PapuaNewGuinea.ebmd"),
			new FileEntry(R.string.solomon_islands, "OSM_Oceania_Melanesia_SolomonIslands.ebmd"),
			new FileEntry(R.string.vanuatu, "OSM_Oceania_Melanesia_Vanuatu.ebmd")
		),
		new FileCollection(
			R.string.micronesia,
			new String[] {"OSM_Oceania_Micronesia.smd"},
			new FileEntry(R.string.guam, "OSM_Oceania_Micronesia_Guam.ebmd"),
			new FileEntry(R.string.kiribati, "OSM_Oceania_Micronesia_Kiribati.ebmd"),
			new FileEntry(R.string.marshall_islands, "OSM_Oceania_Micronesia_MarshallIslands.ebmd"),
			new FileEntry(R.string.micronesia, "OSM_Oceania_Micronesia_Micronesia.ebmd"),
			new FileEntry(R.string.nauru, "OSM_Oceania_Micronesia_Nauru.ebmd"),
			new FileEntry(R.string.northern_mariana_islands, "OSM_Oceania_Micronesia_NorthernMarianaIslands.ebmd"),
			new FileEntry(R.string.palau, "OSM_Oceania_Micronesia_Palau.ebmd")
		),
		new FileCollection(
			R.string.polynesia,
			new String[] {"OSM_Oceania_Polynesia.smd"},
			new FileEntry(R.string.american_samoa, "OSM_Oceania_Polynesia_AmericanSamoa.ebmd"),
			new FileEntry(R.string.cook_islands, "OSM_Oceania_Polynesia_CookIslands.ebmd"),
			new FileEntry(R.string.french_polynesia, "OSM_Oceania_Polynesia_FrenchPolynesia.ebmd"),
			new FileEntry(R.string.niue, "OSM_Oceania_Polynesia_Niue.ebmd"),
			new FileEntry(R.string.pitcairn_islands, "OSM_Oceania_Polynesia_PitcairnIslands.ebmd"),
			new FileEntry(R.string.samoa, "OSM_Oceania_Polynesia_Samoa.ebmd"),
			new FileEntry(R.string.tokelau, "OSM_Oceania_Polynesia_Tokelau.ebmd"),
			new FileEntry(R.string.tonga, "OSM_Oceania_Polynesia_Tonga.ebmd"),
			new FileEntry(R.string.tuvalu, "OSM_Oceania_Polynesia_Tuvalu.ebmd"),
			new FileEntry(R.string.wallis_and_futuna, "OSM_Oceania_Polynesia_WallisAndFutuna.ebmd")
		)
	);
	/**
	 * Groups territories that belong to no continent. The region .smd is OSM_Other.smd with a
	 * single Other token, while each entry's file repeats it as OSM_Other_Other_<Name>. Both forms
	 * are written out literally and must be kept as they are. CaspianSea is listed among the
	 * islands, since an entry only needs a label and a file name.
	 */
	public static final FileCollection MAPS_OTHER = new FileCollection(
		R.string.other,
		new String[] { "OSM_Other.smd" },
		new FileEntry(R.string.bouvet_island, "OSM_Other_Other_BouvetIsland.ebmd"),
		new FileEntry(R.string.british_indian_ocean_territory, "OSM_Other_Other_BritishIndianOceanTerritory.ebmd"),
		new FileEntry(R.string.caspian_sea, "OSM_Other_Other_CaspianSea.ebmd"),
		new FileEntry(R.string.christmas_island, "OSM_Other_Other_ChristmasIsland.ebmd"),
		new FileEntry(R.string.clipperton_island, "OSM_Other_Other_ClippertonIsland.ebmd"),
		new FileEntry(R.string.cocos_islands, "OSM_Other_Other_CocosIslands.ebmd"),
		new FileEntry(R.string.french_southern_territories, "OSM_Other_Other_FrenchSouthernTerritories.ebmd"),
		new FileEntry(R.string.heard_island_and_mcdonald_islands, "OSM_Other_Other_HeardIslandAndMcDonaldIslands.ebmd"),
		new FileEntry(R.string.south_georgia_and_the_south_sandwich_islands, "OSM_Other_Other_SouthGeorgiaAndTheSouthSandwichIslands.ebmd"),
		new FileEntry(R.string.united_states_minor_outlying_islands, "OSM_Other_Other_UnitedStatesMinorOutlyingIslands.ebmd")
	);

	/**
	 * The root of the OpenStreetMap tree, and the only node in this class whose .smd array holds
	 * two names. Africa, Americas, Asia and Europe are wrapper collections built inline without
	 * .smd arrays, each receiving the regional constants declared above. MAPS_OCEANIA and
	 * MAPS_OTHER are passed at the same level as those wrappers, so depth varies: Kenya sits at
	 * root > Africa > Eastern Africa > Kenya, but Bouvet Island sits at root > Other > Bouvet
	 * Island. The final child is one FileEntry holding an .smd file rather than an .ebmd.
	 */
	public static final FileCollection OPENSTREETMAP = new FileCollection(
		R.string.provider_openstreetmap,
		new String[] { "OSM_World_Overview.smd", "OSM_World_Overview_RoadCity.smd" },
		new FileCollection(
			R.string.africa,
			MAPS_EASTERN_AFRICA,
			MAPS_MIDDLE_AFRICA,
			MAPS_NORTHERN_AFRICA,
			MAPS_SOUTHERN_AFRICA,
			MAPS_WESTERN_AFRICA
		),
		new FileCollection(
			R.string.americas,
			MAPS_CARRIBEAN,
			MAPS_CENTRAL_AMERICA,
			MAPS_NORTHERN_AMERICA,
			MAPS_SOUTH_AMERICA		
		),
		new FileCollection(
			R.string.asia,
			MAPS_CENTRAL_ASIA,
			MAPS_EASTERN_ASIA,
			MAPS_SOUTH_EASTERN_ASIA,
			MAPS_SOUTHERN_ASIA,
			MAPS_WESTERN_ASIA
		),
		new FileCollection(
			R.string.europe,
			MAPS_EASTERN_EUROPE,
			MAPS_NORTHERN_EUROPE,
			MAPS_SOUTHERN_EUROPE,
			MAPS_WESTERN_EUROPE
		),
		MAPS_OCEANIA,
		MAPS_OTHER,
		new FileEntry(R.string.detailed_shoreline, "OSM_World_Shoreline.smd")
	);

	/**
	 * A second provider tree, kept separate from OPENSTREETMAP. It is not reachable through MAPS
	 * unless MAPS is reassigned. Its top-level array names the same OSM_World_Overview.smd file as
	 * the OpenStreetMap root. Its Germany collection, unlike the one in MAPS_WESTERN_EUROPE,
	 * carries its own .smd array, and its single Bayern entry uses a TA_ file name. It reuses the
	 * germany and bayern label ids from MAPS_WESTERN_EUROPE.
	 */
	public static final FileCollection TELEATLAS = new FileCollection(
		R.string.provider_teleatlas,
		new String[] { "OSM_World_Overview.smd" },
		new FileCollection(
			R.string.germany,
			new String[] { "TA_MULTINET_2007_01_GER_OVERVIEW.smd" },
			new FileEntry(R.string.bayern, "TA_MULTINET_2007_01_BAVARIA.ebmd")
		)
	);

	/**
	 * A one-entry tree whose single file is a .sqlite database rather than a map file, so
	 * FileEntry file names are not limited to .smd or .ebmd. The collection passes no .smd array.
	 * Its entry reuses the germany label id shared with the two trees above.
	 */
	public static final FileCollection TERRAIN = new FileCollection(
		R.string.terrain,
		new FileEntry(R.string.germany, "Elevation_Germany.sqlite")
	);

	/**
	 * Assigned the OPENSTREETMAP reference, so both names point to the same object. Declaring it
	 * last ensures OPENSTREETMAP is already built when this line runs. Pointing it at TELEATLAS or
	 * TERRAIN instead changes, in this one place, which tree code reading MAPS receives.
	 */
	public static final FileCollection MAPS = OPENSTREETMAP;
}
