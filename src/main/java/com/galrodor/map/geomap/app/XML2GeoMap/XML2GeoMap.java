/*
 * Converts an XML configuration document into geomap configuration output: the input is parsed by
 * a DocumentBuilder that carries a W3C XML Schema, and the resulting DOM is run through an XSL
 * stylesheet. The schema and stylesheet are loaded from the system class path once, in the static
 * initializer, and the builder and transformer are then shared by every convert call. If a setup
 * step throws, the exception is only printed and the fields not yet assigned stay null, so convert
 * later fails with NullPointerException.
 */
package com.galrodor.map.geomap.app.XML2GeoMap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;

public class XML2GeoMap
  {
  static final String XML_SCHEMA="com/galrodor/map/geomap/XML2GeoMap/geomap_cfg_0.1.xsd";
  static final String XSL_FILE="com/galrodor/map/geomap/XML2GeoMap/xml_to_geomap_cfg_0.1.xsl";
  static DocumentBuilder builder=null;
  static Transformer transformer=null;

  static
    {
    init();
    }

  static void init()
    {
    try
      {
      SchemaFactory schema_factory=SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
      URL schema_url=ClassLoader.getSystemResource(XML_SCHEMA);
      Schema schema=schema_factory.newSchema(schema_url);
      DocumentBuilderFactory builder_factory=DocumentBuilderFactory.newInstance();
      builder_factory.setSchema(schema);
      // do not resolve external entities of the parsed input
      builder_factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
      builder_factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
      builder=builder_factory.newDocumentBuilder();

      TransformerFactory transform_factory=TransformerFactory.newInstance();
      URL style_url=ClassLoader.getSystemResource(XSL_FILE);
      // try-with-resources closes the stylesheet stream once the transformer has been compiled
      // from it.
      try(InputStream style_in=style_url.openStream())
        {
        StreamSource style_source=new StreamSource(style_in);
        transformer=transform_factory.newTransformer(style_source);
        }
      } catch(Exception e)
      {
      e.printStackTrace();
      }
    }

  public static void convert(InputStream in,OutputStream out) throws Exception
    {
    Document document=builder.parse(in);
    DOMSource source=new DOMSource(document);
    // The whole result is buffered in memory and then written to out in a single write; neither in
    // nor out is closed or flushed here, so the caller owns both streams.
    ByteArrayOutputStream byte_out=new ByteArrayOutputStream();
    StreamResult result=new StreamResult(byte_out);
    transformer.transform(source,result);
    out.write(byte_out.toByteArray());
    }
  }
