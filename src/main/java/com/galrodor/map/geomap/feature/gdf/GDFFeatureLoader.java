/*
 * Reads GDF files record by record, builds feature shapes from their coordinate, node, edge and
 * face records, and writes the features through an SMDBuilder into SMD files that SMDLoader
 * objects later serve. init collects the files and options. importFeatures then drives each file
 * through load, which sends every record to a handle method that fills per-section hashtables. At
 * each section border and at the end of a file, finishSection resolves attributes, updates
 * histograms, applies conversions and passes the features to the builder. The tables are shared
 * instance state whose lifetimes follow record order: later record kinds set the tables of earlier
 * kinds to null, so a section must list its geometry before the features that use it.
 */
package com.galrodor.map.geomap.feature.gdf;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.conversion.FeatureConverter;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.LoadStatus;
import com.galrodor.map.geomap.feature.loader.LoadStatusListener;
import com.galrodor.map.geomap.feature.loader.MapCacheHelper;
import com.galrodor.map.geomap.feature.loader.WorkerThreadFeatureLoader;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.feature.smd.SMDBuilder;
import com.galrodor.map.geomap.feature.smd.SMDLoader;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.geo.shape.MultiShape;
import com.galrodor.map.geomap.util.StopWatch;
import com.galrodor.map.geomap.util.io.FileDataReader;
import com.galrodor.map.geomap.util.locator.FileLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.WildcardMatcher;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This implementation of the FeatureLoader interface reads GDF files,
 * converts the data into SMD format and stores the result in a map cache
 * file or a temporary file.
 */
public class GDFFeatureLoader extends WorkerThreadFeatureLoader
                              implements LoadStatusListener {

   static final int NO_ID = Integer.MIN_VALUE;
   /**
    * Every per-section table is created with this capacity and load factor, and is recreated with
    * them whenever load data is cleared.
    */
   static final int TABLE_INIT_CAPACITY = 128;
   static final float TABLE_LOAD_FACTOR = .75f;

   /**
    * Input files in the order init added them; in per-file mode the position of a file becomes the
    * index of its SMDLoader.
    */
   Vector files = new Vector();
   /**
    * When true, all files feed one builder and one SMD file; when false, each file gets its own
    * SMD file and loader.
    */
   boolean single_smd_file = true;
   /**
    * SMDLoader instances created by importFeatures; handleRequests forwards each load block to
    * every one of them.
    */
   Vector smd_loaders = new Vector();
   /**
    * Builder that addFeature writes to; importFeatures replaces it for each file in per-file mode
    * and keeps a single one for all files in single-file mode.
    */
   SMDBuilder cur_smd_builder = null;
   File gdf_spec_file = null;
   StringRecordReader rec_reader=null;
   /**
    * Maps supplier wildcard patterns from the conversion rules to their converters; load picks the
    * entry matching the supplier named in each file's specification.
    */
   Hashtable feature_converters = new Hashtable();
   FeatureConverter feature_converter = null;
   GDFSpecification gdf_spec = new GDFSpecification();
   /**
    * Name of the field holding a line feature's id; before reading records, load sets it to the
    * first field of the record definition named LINFREC.
    */
   String fieldname_lfid = "LIFE_ID";
   /**
    * Single reusable target for stringToLogicalRecord; each handle method must read what it needs
    * before the next record overwrites it.
    */
   LogicalRecord logical_record = new LogicalRecord();
   /**
    * Canonical string instances used by unifyString, so equal codes and values from many records
    * share one object; kept until clearAllLoadData.
    */
   Hashtable string_table = new Hashtable(TABLE_INIT_CAPACITY, TABLE_LOAD_FACTOR);

   /**
    * Feature code to feature name, filled by feature definition records and used as the readable
    * label in the feature code histogram.
    */
   Hashtable feature_type_table = new Hashtable();
   /**
    * Attribute type code to AttributeDefinition; decides whether segmented attribute values are
    * resolved through name_table.
    */
   Hashtable attr_type_table = new Hashtable();

   /**
    * Per-section tables keyed by the record ids of the GDF file; names and attributes are cleared
    * together with the features, the geometry tables below at every section end.
    */
   Hashtable name_table = new Hashtable(TABLE_INIT_CAPACITY, TABLE_LOAD_FACTOR);
   Hashtable attr_table = new Hashtable(TABLE_INIT_CAPACITY, TABLE_LOAD_FACTOR);
   /**
    * Geometry is built in stages: coordinate arrays, then nodes made from them, edges between
    * nodes and faces made of edges; each stage looks up only the table of the stage before it.
    */
   Hashtable coord_table = new Hashtable(TABLE_INIT_CAPACITY, TABLE_LOAD_FACTOR);
   Hashtable node_table = new Hashtable(TABLE_INIT_CAPACITY, TABLE_LOAD_FACTOR);
   Hashtable edge_table = new Hashtable(TABLE_INIT_CAPACITY, TABLE_LOAD_FACTOR);
   Hashtable face_table = new Hashtable(TABLE_INIT_CAPACITY, TABLE_LOAD_FACTOR);

   /**
    * Features of the current section keyed by their section-local int id, i.e. the low 32 bits of
    * Feature.id; complex features look up their parts here.
    */
   Hashtable point_feature_table = new Hashtable(TABLE_INIT_CAPACITY, TABLE_LOAD_FACTOR);
   Hashtable line_feature_table = new Hashtable(TABLE_INIT_CAPACITY, TABLE_LOAD_FACTOR);
   Hashtable area_feature_table = new Hashtable(TABLE_INIT_CAPACITY, TABLE_LOAD_FACTOR);
   Hashtable complex_feature_table = new Hashtable(TABLE_INIT_CAPACITY, TABLE_LOAD_FACTOR);

   /**
    * Set by the identification header and shifted into bit 34 and above of every feature id built
    * afterwards.
    */
   int section_id = 0;
   int geometry_type = 0;
   /**
    * Scale and offsets from the border header; every raw coordinate becomes raw * xy_coord_factor
    * + offset.
    */
   double xy_coord_factor = 1.0;
   double x_offset = 0.0;
   double y_offset = 0.0;
   /**
    * gdf_feature_counter counts post-processed features, loaded_feature_counter only those handed
    * to the builder after conversion; load prints both when they differ.
    */
   int gdf_feature_counter = 0;
   int loaded_feature_counter = 0;
   /**
    * Each progress value is a fraction from 0 to 1; getLoadProgress averages the three phases:
    * read, postprocess and finish.
    */
   double read_progress = 0.0;
   /**
    * Read progress at the last section border; postprocess progress is interpolated from this
    * value up to the current read progress.
    */
   double start_section_read_progress = 0.0;
   int postprocess_size = 0;
   int postprocess_counter = 0;
   double postprocess_progress = 0.0;
   double finish_progress = 0.0;
   String load_text = "";
   /**
    * data_bb accumulates the extent of all features and SMD files; tmp_bb is scratch space for
    * each single box before it is merged.
    */
   BoundingBox data_bb = new BoundingBox();
   BoundingBox tmp_bb = new BoundingBox();

   /**
    * Optional diagnostics configured in init: a histogram of feature codes, one of attribute
    * values or names, and a feature code whose features are printed in full.
    */
   Histogram feature_code_histo = null;
   String attribute_histo_fc = null;
   String attribute_histo_name = null;
   Histogram attribute_histo = null;
   String dump_fc = null;

   /**
    * When false, skipped records and unresolved ids are dropped without any message.
    */
   boolean enable_warnings = true;


   /****************************************************************************
    * Creates a new GDFFeatureLoader.
    *
    * @param name name of the new FeatureLoader
    ****************************************************************************/
   public GDFFeatureLoader(
      String name
   ) {
      super(name);
      export_possible = true;
   }


   /****************************************************************************
    * Creates a new GDFFeatureLoader without a name (for the type tables).
    ****************************************************************************/
   public GDFFeatureLoader() {
      this(null);
   }


   /****************************************************************************
    * Configures this FeatureLoader.
    *
    * @param props  properties that configure this FeatureLoader
    * @param locator resolves file names mentioned in the properties
    * @exception Exception if configuration fails
    ****************************************************************************/
   public void init(
      SDFNode props,
      StreamLocator locator
   ) throws Exception {
      // The locator is cast to FileLocator, so init needs a locator of that type; any other type
      // ends configuration with a ClassCastException.
      super.init(props, locator);
      FileLocator file_locator = (FileLocator)locator;
      /*
       * Lookup  GDF specifications file.
       */
      gdf_spec.clear();
      // A specification file that is named but missing aborts init, while missing GDF files and
      // directories below only produce warnings.
      String gdf_spec_file_str = props.getString("gdfSpecificationFile", null);
      if (gdf_spec_file_str != null) {
         gdf_spec_file = file_locator.getFile(gdf_spec_file_str);
         if (gdf_spec_file == null)
            throw new Exception("GDF specification file '" +
                                gdf_spec_file_str + "' not found");
      }
      /*
       * Insert  all  GDF  files  (appended  to "gdfFile"  property  and
       * "gdfFiles" property list) into "files" vector.
       */
      files.clear();
      // Files are appended in this order: gdfFile, then each gdfFiles entry, then the recursive
      // contents of dir; duplicates are not removed.
      String file_str = props.getString("gdfFile", null);
      if (file_str != null) {
         File file = file_locator.getFile(file_str);
         if (file == null)
            Debug.warning("GDF file '" + file_str + "' not found");
         else
            files.addElement(file);
      }
      Vector file_strs = props.getVector("gdfFiles", null);
      File file;
      if (file_strs != null) {
         for (int i = 0; i < file_strs.size(); i++) {
            String filename = (String)file_strs.elementAt(i);
            file = file_locator.getFile(filename);
            if (file == null)
               Debug.warning("GDF file '" + filename + "' not found");
            else
               files.addElement(file);
         }
      }
      /*
       *  Append  all  files in  specified  directory  (and  subdirectories!)
       *  to the "files" vector.
       */
      String dir_str = props.getString("dir", null);
      if (dir_str != null) {
         file = file_locator.getFile(dir_str);
         if (file == null)
            Debug.warning("directory '" + dir_str + "' not found");
         else if (! file.isDirectory())
            Debug.warning("'" + dir_str + "' is no directory");
         else
            appendFileTree(file);
      }
      /*
       * Create feature converters.
       */
      feature_converters.clear();
      feature_converter = null;
      // Each child of conversionRules needs a supplierPattern; a later rule with the same pattern
      // replaces the earlier one in the table.
      SDFNode conversion_props = props.getSDFNode("conversionRules", null);
      if (conversion_props != null) {
         Enumeration converter_props_enum = conversion_props.getElements();
         while (converter_props_enum.hasMoreElements()) {
            SDFNode converter_props =
               (SDFNode)converter_props_enum.nextElement();
            String supplier_pattern =
               converter_props.getString("supplierPattern");
            FeatureConverter converter = new FeatureConverter();
            converter.init(converter_props, locator);
            feature_converters.put(supplier_pattern, converter);
         }
      }
      /*
       * Enable loading of all data in a single SMD file.
       */
      single_smd_file = props.getBoolean("useSingleCacheFile", false);
      // Either attribute option alone enables the attribute histogram; load and
      // postProcessFeatures decide what to count from which of the two is set.
      if (props.getBoolean("featureCodeHistogram", false))
         feature_code_histo = new Histogram();
      attribute_histo_name = props.getString("attrHistoAttrCode", null);
      attribute_histo_fc = props.getString("attrHistoFeatureCode", null);
      if (attribute_histo_name != null || attribute_histo_fc != null)
         attribute_histo = new Histogram();
      dump_fc = props.getString("dumpFeatures", null);
      enable_warnings = props.getBoolean("enableWarnings", true);
   }


   /**
    * Recursive walk that adds every non-directory file below file; File.listFiles gives no
    * guaranteed order, so the resulting file order may differ between platforms.
    */
   protected void appendFileTree(
      File file
   ) {
      if (file.isDirectory()) {
         File[] sub_files = file.listFiles();
         for (int i = 0; i < sub_files.length; i++)
            appendFileTree(sub_files[i]);
      } else
         files.addElement(file);
   }


   /**
    * Runs the whole import; on failure the loader is marked disposed before the exception
    * propagates.
    */
   protected void initializeFeatures(
   ) throws Exception {
      try {
         importFeatures();
      } catch (Exception e) {  /* failed to initialize */
         disposed = true;
         throw e;
      }
   }


   protected void handleRequests(
      FeatureLoadBlock block
   ) throws Exception {
      // Each block is offered to every SMD loader in creation order; in single-file mode there is
      // just one loader.
      for (int i = 0; i < smd_loaders.size(); i++) {
         SMDLoader smd_loader = (SMDLoader)smd_loaders.elementAt(i);
         smd_loader.loadFeatures(block);
      }
   }
      

   /**
    * importFeatures passes this object to finishBuildup as the status listener; each update
    * becomes the finish phase of the progress.
    */
   public void loadStatusChanged(
      LoadStatus status
   ) {
      finish_progress = status.load_progress;
      fireLoadingStep();
   }


   protected double getLoadProgress(
   ) {
      // Example: read 0.9, postprocess 0.6 and finish 0.0 give (0.9 + 0.6 + 0.0) / 3 = 0.5.
      return (read_progress + postprocess_progress + finish_progress) / 3.0;
   }


   protected String getLoadText(
   ) {
      return load_text;
   }

   
   /**
    * Replaces every table with a fresh one rather than clearing it, and resets the enabled
    * histograms, so nothing from one file reaches the next; System.gc only requests a collection.
    */
   protected void clearAllLoadData(
   ) {
      feature_type_table = new Hashtable();
      attr_type_table = new Hashtable();
      string_table = new Hashtable(TABLE_INIT_CAPACITY, TABLE_LOAD_FACTOR);
      if (feature_code_histo != null)
         feature_code_histo = new Histogram();
      if (attribute_histo != null)
         attribute_histo = new Histogram();
      clearBaseLoadData();
      clearFeatureLoadData();
      System.gc();
   }


   /**
    * Drops the geometry of the finished section; this also reverses the null settings made by the
    * face, feature and name handlers, so the next section starts with usable tables.
    */
   protected void clearBaseLoadData(
   ) {
      coord_table = new Hashtable(TABLE_INIT_CAPACITY, TABLE_LOAD_FACTOR);
      node_table = new Hashtable(TABLE_INIT_CAPACITY, TABLE_LOAD_FACTOR);
      edge_table = new Hashtable(TABLE_INIT_CAPACITY, TABLE_LOAD_FACTOR);
      face_table = new Hashtable(TABLE_INIT_CAPACITY, TABLE_LOAD_FACTOR);
   }


   /**
    * Drops the features, names and attributes once they have been passed to the builder.
    */
   protected void clearFeatureLoadData(
   ) {
      attr_table = new Hashtable(TABLE_INIT_CAPACITY, TABLE_LOAD_FACTOR);
      name_table = new Hashtable(TABLE_INIT_CAPACITY, TABLE_LOAD_FACTOR);
      point_feature_table = new Hashtable(TABLE_INIT_CAPACITY, TABLE_LOAD_FACTOR);
      line_feature_table = new Hashtable(TABLE_INIT_CAPACITY, TABLE_LOAD_FACTOR);
      area_feature_table = new Hashtable(TABLE_INIT_CAPACITY, TABLE_LOAD_FACTOR);
      complex_feature_table = new Hashtable(TABLE_INIT_CAPACITY, TABLE_LOAD_FACTOR);
   }


   protected void importFeatures(
   ) throws Exception {
      // With no files, nothing is built and no SMD loader exists, so handleRequests has nothing to
      // forward to.
      if (files.size() == 0)
         return;
      File single_file = null;
      if (single_smd_file) {
         // The single cache name is the first file name plus the number of further files; for
         // example, three files starting with a.gdf give a.gdf+2.smd.
         String cache_file_name = ((File)files.elementAt(0)).getName();
         cache_file_name += "+" + (files.size() - 1) + ".smd";
         Debug.output("creating single smd file '" + cache_file_name + "'");
         single_file = MapCacheHelper.createMapCacheFile(
                          map_cache_dir, cache_file_name);
         cur_smd_builder = SMDBuilder.createSMDBuilder();
         // Every builder created here uses the same precision.
         cur_smd_builder.setPrecision(1e-6);
         cur_smd_builder.setFile(single_file);
         cur_smd_builder.startBuildup();
      }
      for (int i = 0; i < files.size(); i++) {
         File file = (File)files.elementAt(i);
         // Counters and progress restart for each file, so progress and the loaded count refer to
         // the current file.
         load_text = "Loading " + file.getName();
         gdf_feature_counter = 0;
         loaded_feature_counter = 0;
         read_progress = 0.0;
         start_section_read_progress = 0.0;
         postprocess_progress = 0.0;
         finish_progress = 0.0;
         // In single-file mode load writes into the shared builder, which is finished only after
         // the loop.
         if (single_smd_file)
            load(file);
         else {
            File smd_file;
            // With a cache directory, an existing .smd file is reused without reading the GDF
            // file. Otherwise the file is built under a .tmp name and renamed after finishBuildup,
            // so the .smd name appears only after a completed buildup.
            if (map_cache_dir != null) {
               smd_file = MapCacheHelper.getMapCacheFile(
                  map_cache_dir, file.getName() + ".smd");
               if (! smd_file.exists()) {
                  File tmp_file = MapCacheHelper.createMapCacheFile(
                                     map_cache_dir, file.getName() + ".tmp");
                  cur_smd_builder = SMDBuilder.createSMDBuilder();
                  cur_smd_builder.setPrecision(1e-6);
                  cur_smd_builder.setFile(tmp_file);
                  cur_smd_builder.startBuildup();
                  load(file);
                  cur_smd_builder.finishBuildup(this);
                  tmp_file.renameTo(smd_file);
               }
            } else {
              // Without a cache directory, the file is always rebuilt into a temporary file.
              smd_file = MapCacheHelper.createTemporaryFile(file.getName());
              cur_smd_builder = SMDBuilder.createSMDBuilder();
              cur_smd_builder.setPrecision(1e-6);
              cur_smd_builder.setFile(smd_file);
              cur_smd_builder.startBuildup();
              load(file);
              cur_smd_builder.finishBuildup(this);
            }
            // Every per-file SMD file, whether reused or new, gets a loader bound to this loader's
            // collection and tagged with the file's index, and its bounding box is merged into
            // data_bb.
            SMDLoader loader =
               new SMDLoader(smd_file.getCanonicalPath(),
                             new FileDataReader(smd_file));
            loader.setTargetCollection(getFeatureCollection());
            loader.setLoaderIndex(i);
            loader.setWorkerThreadFeatureLoader(this);
            smd_loaders.addElement(loader);
            loader.getBoundingBox(tmp_bb);
            data_bb.addBoundingBox(tmp_bb);
         }
         // A disposed loader stops before further files; in single-file mode the shared builder is
         // still finished below.
         if (disposed)
            break;
      }
      // The single SMD file is finished only after all files were added, and its loader gets no
      // index.
      if (single_smd_file) {
         cur_smd_builder.finishBuildup(this);
         SMDLoader loader =
            new SMDLoader(single_file.getCanonicalPath(),
                          new FileDataReader(single_file));
         loader.setTargetCollection(getFeatureCollection());
         loader.setWorkerThreadFeatureLoader(this);
         smd_loaders.addElement(loader);
         loader.getBoundingBox(tmp_bb);
         data_bb.addBoundingBox(tmp_bb);
      }
      // load returns early without clearing when disposed, so this also releases what such an
      // interrupted file left behind.
      clearAllLoadData();
   }


   /**
    * Returns the converter of the first pattern that matches supplier, or null when none matches;
    * Hashtable key order is unspecified, so with overlapping patterns the winner is not defined.
    */
   protected FeatureConverter findConverter(
      String supplier
   ) {
      if (feature_converters != null) {
         Enumeration supplier_patterns = feature_converters.keys();
         while (supplier_patterns.hasMoreElements()) {
            String supplier_pattern = (String)supplier_patterns.nextElement();
            WildcardMatcher matcher = new WildcardMatcher(supplier_pattern, false);
            if (matcher.matches(supplier))
               return (FeatureConverter)feature_converters.get(supplier_pattern);
         }
      }
      return null;
   }


   protected void load(
      File file
   ) throws Exception {
     if (file == null)
       return;
      /*
       * Start loading the GDF file.
       */
      StopWatch.start();
      // The specification is cleared and rebuilt for every file: first from the configured base
      // file, then from the definitions carried in the GDF file itself.
      gdf_spec.clear();
      if (gdf_spec_file != null)
         gdf_spec.parseGDFSpecification(gdf_spec_file);
      /*
       * Insert GDF specification extracted from the GDF file into  the
       * current specifications.
       */
      gdf_spec.parseGDFSpecification(file);
      // handleLineFeature reads line feature ids from the field named here.
      fieldname_lfid = gdf_spec.getRecordDefinitionByName("LINFREC").fields[0].name;
      feature_converter = findConverter(gdf_spec.supplier);
      // The character set from the specification decides how text records are decoded; without
      // one, the reader is built with its single-argument constructor.
      if (gdf_spec.char_set == null)
         rec_reader = new StringRecordReader(file);
      else
         rec_reader = new StringRecordReader(file, gdf_spec.char_set);
      StringRecord record = new StringRecord();
      int record_counter = 0;
      try {
      // Every record goes through handleStringRecord. A disposal seen between records stops
      // reading without flushing the current section, while the finally block still closes the
      // reader.
      while (rec_reader.nextRecord(record)) {
         if (disposed)
            return;
         try {
            handleStringRecord(record);
            record_counter++;
            // Progress listeners are notified every 10000 records, i.e. at records 10000, 20000
            // and so on.
            if ((record_counter % 10000) == 0)
               fireLoadingStep();
         } catch (Exception e) { // invalid/unsupported data or BUG!
            // Any exception from a handler is printed, and its message is passed to the reader's
            // throwParseException.
            e.printStackTrace();
            rec_reader.throwParseException(e.getMessage());
         }
      }
      } finally {
         rec_reader.close();
      }
      // The last section has no following border header, so it is flushed here.
      finishSection();
      String feature_num_str;
      // Example: 1200 features processed and 1150 accepted by the converter give "1150 of 1200".
      if (gdf_feature_counter == loaded_feature_counter)
            feature_num_str = Integer.toString(gdf_feature_counter);
      else
            feature_num_str = Integer.toString(loaded_feature_counter) +
                              " of " + Integer.toString(gdf_feature_counter);
      StopWatch.stop("loaded " + feature_num_str +
                     " features from GDF file '" + file + "'");
      // Histograms are printed for each file and then reset by clearAllLoadData.
      if (feature_code_histo != null) {
         System.out.println("=========== Feature code histogram ==============");
         feature_code_histo.dump();
      }
      if (attribute_histo != null) {
         // The header text depends on which options are set; the third branch covers a feature
         // code given without an attribute code.
         if (attribute_histo_fc != null)
            System.out.println("=========== attribute value histogram for feature code " +
                               attribute_histo_fc +
                               " and attribute code " +
                               attribute_histo_name +
                               " ==============");
         else if (attribute_histo_name != null)
            System.out.println("=========== attribute value histogram for attribute code " +
                               attribute_histo_name +
                               " ==============");
         else
            System.out.println("=========== attribute name histogram for feature code " +
                               attribute_histo_fc +
                               " and attribute code " +
                               attribute_histo_name +
                               " ==============");
         attribute_histo.dump();
      }
      clearAllLoadData();
   }


   /**
    * Converts through the current specification; a failing record is reported with its location
    * and skipped by returning false, so one bad record does not stop the file.
    */
   protected boolean stringToLogicalRecord(
      StringRecord record,
      LogicalRecord logical_record
   ) {
      try {
         gdf_spec.stringToLogicalRecord(record, logical_record);
         return true;
      } catch (Exception e) {
         if (enable_warnings)
            Debug.warning("ignoring invalid record at " +
                          rec_reader.getLocation() + " (" + e.getMessage() + ")");
         return false;
      }
   }


   protected void handleStringRecord(
      StringRecord record
   ) throws Exception {
      // Read progress is sampled at every record, so getLoadProgress follows the reader.
      read_progress = rec_reader.getReadProgress();
      // Dispatches on the record type; types without a case are ignored, and every case first
      // converts into the shared logical_record.
      switch (record.type) {
      case RecordDefinition.TYPE_FEATURE_DEFINITION:
         if (stringToLogicalRecord(record, logical_record))
            handleFeatureDefinition(logical_record);
         break;
      case RecordDefinition.EXTTYPE_NEW_FEATURE_DEFINITION:
         if (stringToLogicalRecord(record, logical_record))
            handleNewFeatureDefinition(logical_record);
         break;
      case RecordDefinition.TYPE_ATTRIBUTE_DEFINITION:
         if (stringToLogicalRecord(record, logical_record))
            handleAttributeDefinition(logical_record);
         break;
      case RecordDefinition.TYPE_SECTION_HEADER:
         if (stringToLogicalRecord(record, logical_record)) {
            // Only the border and identification subcodes of a section header are handled; a
            // border closes the previous section.
            if (logical_record.record_def.rec_subcode == RecordDefinition.SUBTYPE_SECHDR_BORDER)
               handleSectionHeaderBorder(logical_record);
            if (logical_record.record_def.rec_subcode == RecordDefinition.SUBTYPE_SECHDR_IDENTIFICATION)
               handleSectionHeaderIdentification(logical_record);
         }
         break;
      case RecordDefinition.TYPE_COORDINATE:
         if (stringToLogicalRecord(record, logical_record))
            handleCoordinate(logical_record);
         break;
      case RecordDefinition.TYPE_NEW_NODE:
         if (stringToLogicalRecord(record, logical_record))
            handleNode(logical_record);
         break;
      case RecordDefinition.TYPE_EDGE:
         if (stringToLogicalRecord(record, logical_record))
            handleEdge(logical_record);
         break;
      case RecordDefinition.TYPE_FACE:
         if (stringToLogicalRecord(record, logical_record))
            handleFace(logical_record);
         break;
      case RecordDefinition.TYPE_NAME:
         if (stringToLogicalRecord(record, logical_record))
            handleName(logical_record);
         break;
      case RecordDefinition.TYPE_SEGMENTED_ATTRIBUTE:
         if (stringToLogicalRecord(record, logical_record))
            handleSegmentedAttribute(logical_record);
         break;
      case RecordDefinition.TYPE_POINT_FEATURE:
         if (stringToLogicalRecord(record, logical_record))
            handlePointFeature(logical_record);
         break;
      case RecordDefinition.TYPE_LINE_FEATURE:
         if (stringToLogicalRecord(record, logical_record))
            handleLineFeature(logical_record);
         break;
      case RecordDefinition.TYPE_AREA_FEATURE:
         if (stringToLogicalRecord(record, logical_record))
            handleAreaFeature(logical_record);
         break;
      case RecordDefinition.TYPE_COMPLEX_FEATURE:
         if (stringToLogicalRecord(record, logical_record))
            handleComplexFeature(logical_record);
         break;
      }
   }


   /**
    * Ends a section. Geometry tables are dropped before post-processing because features reference
    * their Node and Edge objects directly through their shapes; then the features go to the
    * builder and the feature tables are replaced.
    */
   protected void finishSection(
   ) throws Exception {
      clearBaseLoadData();
      postProcessFeatures();
      clearFeatureLoadData();
      System.gc();
      fireLoadingStep();
   }


   /**
    * Returns the canonical instance for string: the first time a value appears, a fresh copy is
    * stored as both key and value, and later equal strings get that stored copy back.
    */
   protected String unifyString(
      String string
   ) {
      String result = (String)string_table.get(string);
      if (result == null) {
         result = new String(string.toCharArray());
         string_table.put(result, result);
      }
      return result;
   }


   /**
    * Replaces each element in place and returns the same array.
    */
   protected String[] unifyStringArray(
      String []s
   ) {
      for (int i = 0; i < s.length; i++)
         s[i] = unifyString(s[i]);
      return s;
   }


   /**
    * An empty field counts as 0; any other text is parsed with Integer.parseInt and fails with
    * NumberFormatException if it is not numeric.
    */
   static protected final int parseInteger(
      String s
   ) {
      return s.length() == 0 ? 0 : Integer.parseInt(s);
   }


   /**
    * Maps the feature code to its single name; a repeated code replaces the earlier name.
    */
   protected void handleFeatureDefinition(
      LogicalRecord record
   ) throws Exception {
      String feature_code = unifyString(record.getString("FEAT_CODE"));
      String feature_name = unifyString(record.getString("FEAT_NAME"));
      feature_type_table.put(feature_code, feature_name);
   }


   /**
    * The newer definition record carries a list of names; only the first is kept, and an empty
    * list leaves the code without a name.
    */
   protected void handleNewFeatureDefinition(
      LogicalRecord record
   ) throws Exception {
      String feature_code = unifyString(record.getString("FEAT_CODE"));
      String []feature_names = unifyStringArray(record.getStringList("FEAT_NME"));
      if (feature_names.length > 0)
         feature_type_table.put(feature_code, feature_names[0]);
   }


   /**
    * Classifies an attribute type by unit and field size. The default is value; size "*" with an
    * empty unit gives name, and size "*" with TMR gives time domain. After that, unit TXT in any
    * letter case gives name and TMR gives time domain whatever the size; for example, unit "txt"
    * with size "10" ends as TYPE_NAME.
    */
   protected void handleAttributeDefinition(
      LogicalRecord record
   ) throws Exception {
      String id = unifyString(record.getString("ATT_TYPE"));
      AttributeDefinition definition = new AttributeDefinition();
      definition.description = unifyString(record.getString("ATT_DESC"));
      String unit = unifyString(record.getString("DATA_UNIT"));
      String field_size = record.getString("FIELD_SIZE");
      // type 1: value is a name id, type 2: time value
      definition.type = AttributeDefinition.TYPE_VALUE;
      if (field_size.equals("*")) {
         if (unit.length() == 0)
            definition.type = AttributeDefinition.TYPE_NAME;
         else if (unit.equals("TMR"))
            definition.type = AttributeDefinition.TYPE_TIME_DOMAIN;
      }
      if (unit.toUpperCase().equals("TXT"))
         definition.type = AttributeDefinition.TYPE_NAME;
      else if (unit.equals("TMR"))
         definition.type = AttributeDefinition.TYPE_TIME_DOMAIN;
      attr_type_table.put(id, definition);
   }


   protected void handleSectionHeaderIdentification(
      LogicalRecord record
   ) throws Exception {
      section_id = record.getInteger("SECT_ID");
   }


   /**
    * A border header starts a new section, so the previous one is finished first, and the start
    * point of postprocess interpolation moves to the current read position.
    */
   protected void handleSectionHeaderBorder(
      LogicalRecord record
   ) throws Exception {
      finishSection();
      start_section_read_progress = rec_reader.getReadProgress();
      // exp(n * ln 10) is 10 to the power n; for example, XY_CONFAC -6 gives 1e-6, and X_OFFSET
      // 8000000 then gives an x offset of 8.0.
      xy_coord_factor = Math.exp(record.getInteger("XY_CONFAC") * Math.log(10.0));
      x_offset = record.getInteger("X_OFFSET") * xy_coord_factor;
      y_offset = record.getInteger("Y_OFFSET") * xy_coord_factor;
   }


   /**
    * Stores the record's points as a flat array x0, y0, x1, y1 and so on; with factor 1e-6 and x
    * offset 8.0, a raw X_COORD of 1234567 becomes 9.234567. The Y list is read at the same indexes
    * as the X list.
    */
   protected void handleCoordinate(
      LogicalRecord record
   ) throws Exception {
      int id = record.getInteger("XYZ_ID");
      String []x_coords = record.getStringList("X_COORD");
      String []y_coords = record.getStringList("Y_COORD");
      double []coords = new double[x_coords.length * 2];
      for (int i = 0; i < x_coords.length; i++) {
         coords[i*2]   = parseInteger(x_coords[i]) * xy_coord_factor + x_offset;
         coords[i*2+1] = parseInteger(y_coords[i]) * xy_coord_factor + y_offset;
      }
      // If an earlier face or name record of this section set coord_table to null, all four
      // geometry tables are recreated before the coordinate is stored, which drops the nodes,
      // edges and faces read so far.
      if (coord_table == null) {
         if (enable_warnings)
            Debug.warning("unexpected coordinate record (" + rec_reader.getLocation() + ")");
         clearBaseLoadData();
      }
      coord_table.put(id, coords);
   }


   protected void handleNode(
      LogicalRecord record
   ) throws Exception {
      // A node takes the first point of its coordinate record; a node whose coordinate id is
      // unknown is skipped with a warning.
      Integer node_id = record.getInteger("KNOT_ID");
      Integer coord_id = record.getInteger("XYZ_ID");
      double []coords = (double [])coord_table.get(coord_id);
      if (coords == null) {
         if (enable_warnings)
            Debug.warning("skipping node '" + node_id + "': unknown coordinate id '" +
                           coord_id + "' (" + rec_reader.getLocation() + ")");
         return;
      }
      Node node = new Node();
      node.x = coords[0];
      node.y = coords[1];
      node_table.put(node_id, node);
   }


   /**
    * An edge needs both end nodes; if either id is unknown, the edge is not stored, and later
    * faces or line features that name it are skipped.
    */
   protected void handleEdge(
      LogicalRecord record
   ) throws Exception {
      Integer edge_id = record.getInteger("EDGE_ID");
      Edge edge = new Edge();
      Integer from_node_id = Integer.valueOf(record.getString("FKNOT_ID"));
      edge.from_node = (Node)node_table.get(from_node_id);
      if (edge.from_node == null) {
         if (enable_warnings)
            Debug.warning("unknown node id '" + from_node_id + "' (" + rec_reader.getLocation() + ")");
         return;
      }

      Integer to_node_id = Integer.valueOf(record.getString("TKNOT_ID"));
      edge.to_node = (Node)node_table.get(to_node_id);
      if (edge.to_node == null) {
         if (enable_warnings)
            Debug.warning("unknown node id '" + to_node_id + "' (" + rec_reader.getLocation() + ")");
         return;
      }

      // Intermediate points are optional: an empty XYZ_ID gives an edge with only its two nodes,
      // and an unknown id keeps the edge without them.
      if (! record.isEmpty("XYZ_ID")) {
         Integer coords_id = Integer.valueOf(record.getString("XYZ_ID"));
         Object coords = coord_table.get(coords_id);
         if (coords == null) {
            if (enable_warnings)
               Debug.warning("unknown coordinate id '" + coords_id + "' (" + rec_reader.getLocation() + ")");
         } else
            edge.coords = (double[])coords;
      }
      edge_table.put(edge_id, edge);
   }


   /**
    * Faces release the coordinate table, so all coordinate and node records of a section must come
    * before its faces.
    */
   protected void handleFace(
      LogicalRecord record
   ) throws Exception {
      /* coordinates are no longer needed once faces are read */
      if (coord_table != null)
         coord_table = null;
      // A face is a list of edges with one flag per edge; orientation "1" means the edge is walked
      // from its to node to its from node. One unknown edge drops the whole face.
      Face face = new Face();
      Integer face_id = record.getInteger("FACE_ID");

      String []edge_id_str = record.getStringList("EDGE_ID");

      String []orient = record.getStringList("ORIENT");
      face.edges = new Edge[edge_id_str.length];
      face.revert = new boolean[edge_id_str.length];
      for (int i = 0; i < face.edges.length; i++) {
         Integer edge_id = Integer.valueOf(edge_id_str[i]);
         Edge edge = (Edge)edge_table.get(edge_id);
         if (edge == null) {
            if (enable_warnings)
               Debug.warning("unknown edge id '" + edge_id + "' (" + rec_reader.getLocation() + ")");
            return;
         }
         face.edges[i] = edge;
         face.revert[i] = orient[i].equals("1");
      }
      face_table.put(face_id, face);
   }


   protected void handlePointFeature(
      LogicalRecord record
   ) throws Exception {
      // The feature is entered under its raw POINT_ID before its id is widened; a failed node
      // lookup removes it again, and (int)feature.id still yields the raw id because the section
      // bits start at bit 34.
      Feature feature = new Feature();
      feature.id = record.getInteger("POINT_ID");
      feature.type = unifyString(record.getString("FEAT_CODE"));
      feature.properties = new ArrayPropertySet();
      point_feature_table.put(new Integer((int)feature.id), feature);
      // Point ids carry the section id from bit 34 and have no category bits.
      feature.id |= (long)section_id << 34;

      // A single node becomes the shape itself; several nodes are collected as points of a
      // DoubleGeometryShape.
      String []nodes = record.getStringList("KNOT_ID");
      if (nodes.length == 1) {
         Integer node_id = Integer.valueOf(nodes[0]);
         Node node = (Node)node_table.get(node_id);
         if (node == null) {
            if (enable_warnings)
               Debug.warning("skipping point feature " + feature.id +
                            ": unknown node id '" + node_id + "'");
            point_feature_table.remove(new Integer((int)feature.id));
            return;
         }
         feature.shape = node;
      } else {
         DoubleGeometryShape shape = new DoubleGeometryShape();
         for (int i = 0; i < nodes.length; i++) {
            Integer node_id = Integer.valueOf(nodes[i]);
            Node node = (Node)node_table.get(node_id);
            if (node == null) {
               if (enable_warnings)
                  Debug.warning("skipping point feature " + feature.id +
                                 ": unknown node id '" + node_id + "'");
               point_feature_table.remove(new Integer((int)feature.id));
               return;
            }
            shape.newPoint(node.x, node.y);
         }
         feature.shape = shape;
      }
      // Attribute ids are only stored as the SATT_ID property here; postProcessFeatures resolves
      // them after the section's attribute records have been read.
      feature.properties = new ArrayPropertySet();
      int []attr_ids = record.getIntegerList("SATT_ID");
      if (attr_ids.length > 0)
         feature.properties.setProperty("SATT_ID", attr_ids);
   }


   /**
    * A negative edge id stands for the edge walked backwards, so its to node is the start; for
    * example, -7 looks up edge 7 and returns its to_node.
    */
   protected Node getStartNode(
      int edge_id
   ) {
      if (edge_id < 0) {
         Edge edge = (Edge)edge_table.get(-edge_id);
         return edge.to_node;
      }
      Edge edge = (Edge)edge_table.get(edge_id);
      return edge.from_node;
   }


   /**
    * Line features release the node table, so the point features of a section must come before its
    * line features.
    */
   protected void handleLineFeature(
      LogicalRecord record
   ) throws Exception {
      if (node_table != null)
         node_table = null;
      Feature feature = new Feature();
      feature.id = record.getInteger(fieldname_lfid);
      feature.type = unifyString(record.getString("FEAT_CODE"));
      feature.properties = new ArrayPropertySet();
      line_feature_table.put(new Integer((int)feature.id), feature);

      feature.id |= (long)1 << 32;
      feature.id |= (long)section_id << 34;

      LineFeatureShape shape = new LineFeatureShape();
      String []edge_ids = record.getStringList("EDGE_ID");
      String []dir = record.getStringList("POS_NEG");
      shape.edges = new Edge[edge_ids.length];
      shape.revert = new boolean[edge_ids.length];
      for (int i = 0; i < edge_ids.length; i++) {
         Integer edge_id = Integer.valueOf(edge_ids[i]);
         shape.edges[i] = (Edge)edge_table.get(edge_id);
         if (shape.edges[i] == null) {
            if (enable_warnings)
               Debug.warning("unknown edge id '" + edge_id + "' (" + rec_reader.getLocation() + ")");
            line_feature_table.remove(new Integer((int)feature.id));
            return;
         }
         // POS_NEG "1" marks an edge that is walked against its own direction.
         shape.revert[i] = dir[i].equals("1");
      }
      feature.shape = shape;

      int []attr_ids = record.getIntegerList("SATT_ID");
      if (attr_ids.length > 0)
         feature.properties.setProperty("SATT_ID", attr_ids);
   }


   /**
    * Area features release the edge table, so faces and line features must come before them in a
    * section.
    */
   protected void handleAreaFeature(
      LogicalRecord record
   ) throws Exception {
      if (edge_table != null)
         edge_table = null;
      Feature feature = new Feature();
      feature.id = record.getInteger("AREA_ID");
      feature.type = unifyString(record.getString("FEAT_CODE"));
      feature.properties = new ArrayPropertySet();
      area_feature_table.put(new Integer((int)feature.id), feature);

      feature.id |= (long)2 << 32;
      feature.id |= (long)section_id << 34;

      // Every face id must resolve; one missing face removes the area feature from the table
      // again.
      String []face_ids = record.getStringList("FACE_ID");
      AreaFeatureShape shape = new AreaFeatureShape();
      shape.faces = new Face[face_ids.length];
      for (int i = 0; i < face_ids.length; i++) {
         Integer face_id = Integer.valueOf(face_ids[i]);
         shape.faces[i] = (Face)face_table.get(face_id);
         if (shape.faces[i] == null) {
            if (enable_warnings)
               Debug.warning("unknown edge id '" + face_id +
                             "' (" + rec_reader.getLocation() + ")");
            area_feature_table.remove(new Integer((int)feature.id));
            return;
         }
      }
      feature.shape = shape;

      int []attr_ids = record.getIntegerList("SATT_ID");
      if (attr_ids.length > 0)
         feature.properties.setProperty("SATT_ID", attr_ids);
   }


   /**
    * Complex features release the face table, so area features must come before them.
    */
   protected void handleComplexFeature(
      LogicalRecord record
   ) throws Exception {
      if (face_table != null)
         face_table = null;
      Feature feature = new Feature();
      feature.id = record.getInteger("COMF_ID");
      feature.type = unifyString(record.getString("FEAT_CODE"));
      feature.properties = new ArrayPropertySet();
      complex_feature_table.put(new Integer((int)feature.id), feature);

      feature.id |= (long)3 << 32;
      feature.id |= (long)section_id << 34;

      // FEAT_CAT selects the table of each part: 1 point, 2 line, 3 area, 4 complex. Other values
      // and unknown ids only produce a warning, and that part is left out. Parts are looked up by
      // their raw section-local id.
      String []feature_cats = record.getStringList("FEAT_CAT");
      String []feature_ids = record.getStringList("FEAT_ID");
      MultiShape shape = new MultiShape();
      for (int i = 0; i < feature_cats.length; i++) {
         int feature_cat = Integer.parseInt(feature_cats[i]);
         Integer feature_id = Integer.valueOf(feature_ids[i]);
         Feature sub_feature = null;
         switch (feature_cat) {
         case 1:
            sub_feature = (Feature)point_feature_table.get(feature_id);
            break;
         case 2:
            sub_feature = (Feature)line_feature_table.get(feature_id);
            break;
         case 3:
            sub_feature = (Feature)area_feature_table.get(feature_id);
            break;
         case 4:
            sub_feature = (Feature)complex_feature_table.get(feature_id);
            break;
         }
         if (sub_feature == null) {
            if (enable_warnings)
               Debug.warning("unknown feature id '" + feature_id + "'");
         } else
            shape.addShape(sub_feature.shape);
      }
      shape.trim();
      feature.shape = shape;

      int []attr_ids = record.getIntegerList("SATT_ID");
      if (attr_ids.length > 0)
         feature.properties.setProperty("SATT_ID", attr_ids);
   }


   /**
    * Name records release every geometry table, so all records that look up coordinates, nodes,
    * edges or faces must come before the names of a section.
    */
   protected void handleName(
      LogicalRecord record
   ) throws Exception {
      /* geometry tables are no longer needed once names are read */
      coord_table = null;
      node_table = null;
      edge_table = null;
      face_table = null;

      // Names are kept until post-processing; segmented attributes use them to replace name ids
      // with text.
      Integer id = Integer.valueOf(record.getString("NAME_ID"));
      String value = unifyString(record.getString("TEXT"));
      name_table.put(id, value);
   }


   /**
    * Stores the attributes as a flat array type0, value0, type1, value1 and so on, replacing
    * values of name-type attributes with the text from name_table. Example: a name-type attribute
    * A with value 42, where name 42 is "Main", is stored as [A, Main].
    */
   protected void handleSegmentedAttribute(
      LogicalRecord record
   ) throws Exception {
      Integer id = Integer.valueOf(record.getString("SATT_ID"));

      String []attr_types = unifyStringArray(record.getStringList("ATT_TYPE"));
      String []attr_values = unifyStringArray(record.getStringList("ATT_VAL"));
      String []attrs = new String[attr_types.length * 2];
      for (int i = 0; i < attr_types.length; i++) {
         String attr_type = attr_types[i];
         String attr_value = attr_values[i];
         AttributeDefinition definition =
            (AttributeDefinition)attr_type_table.get(attr_type);
         // An attribute of unknown type is still stored with its raw value; only the name lookup
         // is skipped.
         if (definition == null) {
            if (enable_warnings)
               Debug.warning("unknown attribute type '" + attr_type +
                              "' in segmented attribute '" + id + "'");
         } else if (definition.type == AttributeDefinition.TYPE_NAME) {
            // the value is a name id
            Integer name_id = Integer.valueOf(attr_value);
            String value = (String)name_table.get(name_id);
            if (value == null) {
               if (enable_warnings)
                  Debug.warning("unknown name id '" + name_id + "'");
            } else
               attr_value = value;
         }
         attrs[i * 2] = attr_type;
         attrs[i * 2 + 1] = attr_value;
      }
      attr_table.put(id, attrs);
   }


   /**
    * Copies the pairs of each referenced attribute record into the feature's properties. A later
    * pair with the same type overwrites an earlier one, and the first unknown id ends the copying
    * for this feature.
    */
   protected void addAttributes(
      Feature feature,
      int []ids
   ) throws Exception {
      for (int i = 0; i < ids.length; i++) {
         Integer id = Integer.valueOf(ids[i]);
         String []attributes = (String[])attr_table.get(id);
         if (attributes == null) {
            if (enable_warnings)
               Debug.warning("unknown segmented attribute id '" + id + "'");
            return;
         }
         for (int j = 0; j < attributes.length; j += 2)
            feature.properties.setProperty(attributes[j], attributes[j + 1]);
      }
   }


   /**
    * Prints the description, code and value of each property, taking the description from
    * attr_type_table.
    */
   protected void dumpFeatureProperties(
      Feature feature
   ) {
      Enumeration names = feature.properties.getPropertyNames();
      while (names.hasMoreElements()) {
         String name = (String)names.nextElement();
         String value = (String)feature.properties.getProperty(name);
         AttributeDefinition def = (AttributeDefinition)attr_type_table.get(name);
         System.out.println(def.description + " (" + name + ") : " + value);
      }
   }


   /**
    * For each feature of the table, in this order: resolve attributes, update histograms, print it
    * if requested, let the converter accept or reject it, and hand accepted features to the
    * builder. Returns at once when disposed.
    */
   protected void postProcessFeatures(
      Hashtable feature_table
   ) throws Exception {
      Enumeration features = feature_table.elements();
      while (features.hasMoreElements()) {
         if (disposed)
            return;
         Feature feature = (Feature)features.nextElement();
         int []satt_ids = (int[])feature.properties.getProperty("SATT_ID");
         if (satt_ids != null) {
            feature.properties.removeProperty("SATT_ID");
            addAttributes(feature, satt_ids);
         }
         // The key is "name (code)"; a code without a definition record appears as "null (code)"
         // through string concatenation.
         if (feature_code_histo != null) {
            String type_str =
               feature_type_table.get(feature.type) +
               " (" + feature.type + ")";
            feature_code_histo.increment(type_str);
         }
         if (attribute_histo != null) {
            if (attribute_histo_name != null) {
               // With an attribute code, counts that attribute's values, filtered by feature code
               // when one is set; without an attribute code, counts every property name of every
               // feature.
               if (attribute_histo_fc == null ||
                   feature.type.equals(attribute_histo_fc)) {
                  String value = (String)feature.properties.getProperty(attribute_histo_name);
                  if (value != null)
                     attribute_histo.increment(value);
               }
            } else {
               Enumeration e = feature.properties.getPropertyNames();
               while (e.hasMoreElements()) {
                  String name = (String)e.nextElement();
                  attribute_histo.increment(name);
               }
            }
         }
         if (dump_fc != null && feature.type.equals(dump_fc)) {
            System.out.println("***********************");
            System.out.println(feature.toString());
         }
         // Without a converter every feature is added; with one, the boolean returned by convert
         // decides.
         boolean add_feature = true;
         if (feature_converter != null)
            add_feature = feature_converter.convert(feature);
         if (add_feature)
            addFeature(feature);
         postprocess_counter++;
         // Example: section start 0.2, read progress 0.5 and 250 of 1000 features done give 0.2 *
         // 0.75 + 0.5 * 0.25 = 0.275. postprocess_size is at least 1 whenever this line runs,
         // since the loop body needs a feature.
         double scale = (double)postprocess_counter / (double)postprocess_size;
         postprocess_progress = start_section_read_progress * (1.0 - scale) +
                                read_progress * scale;
         if ((postprocess_counter % 10000) == 0)
            fireLoadingStep();
      }
      // Counts every feature of the table, whether the converter accepted it or not.
      gdf_feature_counter += feature_table.size();
   }


   /**
    * Clears name_table first, because segmented attributes already hold the resolved text. Tables
    * are processed point, line, area, complex, and progress counts across all four.
    */
   protected void postProcessFeatures(
   ) throws Exception {
      name_table = null;
      postprocess_size = point_feature_table.size() +
                         line_feature_table.size() +
                         area_feature_table.size() +
                         complex_feature_table.size();
      postprocess_counter = 0;
      postProcessFeatures(point_feature_table);
      postProcessFeatures(line_feature_table);
      postProcessFeatures(area_feature_table);
      postProcessFeatures(complex_feature_table);
   }


   protected void addFeature(
      Feature feature
   ) throws Exception {
      cur_smd_builder.addFeature(feature);
      feature.shape.getBoundingBox(tmp_bb);
      data_bb.addBoundingBox(tmp_bb);
      loaded_feature_counter++;
   }


   /****************************************************************************
    * Retrieves the bounding box of all loaded features.
    * This method may be invoked before features are initialized.
    *
    * @param bb object that receives the information
    * @return true if the features were already initialized
    ****************************************************************************/
   public boolean getBoundingBox(
      BoundingBox bb
   ) {
      // Before features_initialized is set, bb is left unchanged and false is returned.
      if (features_initialized) {
         bb.setTo(data_bb);
         return true;
      }
      return false;
   }


   /**
    * Adds both end nodes and any intermediate points of the edge.
    */
   static void addEdgeToBB(
      Edge edge,
      BoundingBox bb
   ) {
      bb.addPoint(edge.from_node.x, edge.from_node.y);
      bb.addPoint(edge.to_node.x, edge.to_node.y);
      if (edge.coords != null) {
         for (int i = 0; i < edge.coords.length; i += 2)
            bb.addPoint(edge.coords[i], edge.coords[i + 1]);
      }
   }


   static void addFaceToBB(
      Face face,
      BoundingBox bb
   ) {
      for (int i = 0; i < face.edges.length; i++)
         addEdgeToBB(face.edges[i], bb);
   }


   /**
    * Appends the edge's points to geometry in walking order. With revert, the points run from the
    * to node to the from node and the intermediate pairs run backwards; for example, six coords
    * visit indexes 4, 2, 0. The start node is added only when asked, so consecutive edges do not
    * repeat their shared node. The end node is returned so the caller can detect a closed ring.
    */
   static Node addEdge(
      DoubleGeometry geometry,
      Edge edge,
      boolean revert,
      boolean add_start_node
   ) {
      Node start_node;
      Node end_node;
      if (revert) {
         start_node = edge.to_node;
         end_node = edge.from_node;
      } else {
         start_node = edge.from_node;
         end_node = edge.to_node;
      }
      if (add_start_node)
         geometry.addLinearCurve(start_node.x, start_node.y);
      if (edge.coords != null) {
         if (revert) {
            for (int i = edge.coords.length - 2; i >= 0; i -= 2)
               geometry.addLinearCurve(edge.coords[i], edge.coords[i + 1]);
         } else {
            for (int i = 0; i < edge.coords.length; i += 2)
               geometry.addLinearCurve(edge.coords[i], edge.coords[i + 1]);
         }
      }
      geometry.addLinearCurve(end_node.x, end_node.y);
      return end_node;
   }


   /**
    * Splits the face's edge chain into rings: each ring starts at its first edge's start node and
    * closes when an edge ends at that same Node object. The first closed ring marks its start
    * entry TYPE_AREA, later ones TYPE_AREA_PART. Example: edges A to B, then B to A, close one
    * ring marked TYPE_AREA.
    */
   static void addFace(
      DoubleGeometry geometry,
      Face face
   ) {
      if (face.edges.length == 0)
         return;
      Node start_node = null;
      int start_index = 0;
      boolean first_area = true;
      boolean first_edge = true;
      for (int j = 0; j < face.edges.length; j++) {
         Edge edge = face.edges[j];
         boolean revert = face.revert[j];
         if (first_edge) {
            if (revert)
               start_node = edge.to_node;
            else
               start_node = edge.from_node;
            // geometry.size taken before adding is the index that the ring's first point will
            // occupy.
            start_index = geometry.size;
         }
         if (addEdge(geometry, edge, revert, first_edge) == start_node) {
            geometry.types[start_index] = first_area ? DoubleGeometry.TYPE_AREA : DoubleGeometry.TYPE_AREA_PART;
            first_area = false;
            first_edge = true;
         } else
            first_edge = false;
      }
      // When the last ring never closed and its start entry still reads TYPE_COORD, it is marked
      // TYPE_AREA here.
      if (geometry.types[start_index] == DoubleGeometry.TYPE_COORD)
         geometry.types[start_index] = DoubleGeometry.TYPE_AREA;
   }

}
