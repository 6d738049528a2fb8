/*
 * Reads and writes a datasource as an XML document, and keeps a small side file of per-datasource
 * settings next to it. Two static registries map trimmed, upper-cased type keys to classes.
 * readEntity uses them to create the datasource from the root "type" attribute and each resource
 * from its own "type", then fills in parameter sets, attributes, value mappings and provider
 * records before adding each resource. writeDatasource writes the same structure back and also
 * rewrites the side file, while readEntity merges that side file's attributes and enabled flag
 * over the values read from the main document. readHeader reads only the root attributes, without
 * building a datasource.
 */
package app.datasource.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import app.config.ConfigGroup;
import app.model.BlockXmlCodec;
import app.model.Identifiable;
import app.model.Identifier;
import app.model.IdentifierListIo;
import app.model.KeyValueMap;
import app.params.ParameterSet;
import app.params.ParameterXml;
import app.xml.XmlWriter;

import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.datastructure.datasource.provider.CryptoCompareProvider;
import lib.drarivan.datastructure.datasource.provider.CryptoCompareStreamProvider;
import lib.drarivan.datastructure.datasource.provider.IexProvider;
import lib.drarivan.datastructure.datasource.provider.SimulationProvider;
import lib.drarivan.datastructure.datasource.provider.StooqProvider;
import lib.drarivan.datastructure.datasource.provider.YahooProvider;
import lib.drarivan.datastructure.datasource.resource.AutocompleteSource;
import lib.drarivan.datastructure.datasource.resource.Bookmarks;
import lib.drarivan.datastructure.datasource.resource.KeyValueSeriesJsonArrayResource;
import lib.drarivan.datastructure.datasource.resource.KeyValueSeriesJsonResource;
import lib.drarivan.datastructure.datasource.resource.RestResource;
import lib.drarivan.datastructure.datasource.resource.RssResource;
import lib.drarivan.datastructure.datasource.resource.SeriesResource;
import lib.drarivan.datastructure.datasource.resource.TimeSeriesResource;
import lib.drarivan.datastructure.datasource.resource.ValueFormat;
import lib.drarivan.datastructure.datatype.DataType;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.io.file.FileSerializer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Datasource file handler.
 * 
 *
 */
public class DatasourceFileHandler implements FileSerializer
{

   /**
    * Maps upper-cased resource type keys to resource classes. It is filled by the static block and
    * by registerResource, and read by getResourceClass.
    */
   private static Map resourceTypes = new HashMap();

   /**
    * Maps upper-cased datasource type keys to datasource classes. It is filled by the static block
    * and by registerDatasource, and read by getDatasourceClass.
    */
   private static Map datasourceTypes = new HashMap();

   /**
    * Codec for "input-variables" blocks. Both the main document and the side file use it, so
    * attributes have the same XML shape in both places.
    */
   private BlockXmlCodec inputVariables = new BlockXmlCodec("input-variables");

   /**
    * Converts parameter sets to and from the "configuration" and "data-parameters" elements, for
    * the datasource and for each resource.
    */
   private ParameterXml variableMapper = new ParameterXml();

   /**
    * Registrations run once, when the class loads. Keys are upper-cased on registration, so
    * "Yahoo" and "YAHOO" in a file resolve to the same class, and registering a key again replaces
    * the earlier class.
    */
   static
   {
      registerDatasource("SERIES", Datasource.SeriesDatasource.class);
      registerDatasource("FINANCIAL", Datasource.FinancialDatasource.class);
      registerDatasource("IEX", IexProvider.class);
      registerDatasource("CRYPTOCOMPARE", CryptoCompareStreamProvider.class);
      registerDatasource("STOOQ", StooqProvider.class);
      registerDatasource("Yahoo", YahooProvider.class);
      registerDatasource("Simulation", SimulationProvider.class);

      registerResource("SERIES-CSV", SeriesResource.CsvSeriesResource.class);
      registerResource("SERIES-JSONArray", SeriesResource.JsonArraySeriesResource.class);
      registerResource("SERIES-JSON-VALUE-ARRAY", SeriesResource.JsonValueArraySeriesResource.class);

      registerResource("KEY-VALUE-SERIES-JSON", KeyValueSeriesJsonResource.class);
      registerResource("KEY-VALUE-SERIES-JSON-ARRAY", KeyValueSeriesJsonArrayResource.class);

      registerResource("TIME-SERIES-CSV", TimeSeriesResource.TimeSeriesCsvResource.class);
      registerResource("TIME-SERIES-JSONArray", TimeSeriesResource.TimeSeriesJsonResource.class);
      registerResource("LIVEDATA-JSON-ARRAY", RestResource.RestCall.class);
      registerResource("CC-LIVEDATA", CryptoCompareProvider.class);
      registerResource("AUTOCOMPLETE-FILE", AutocompleteSource.FileAutocomplete.class);
      registerResource("AUTOCOMPLETE-JSON", AutocompleteSource.JsonAutocomplete.class);
      registerResource("WEBPAGE", Bookmarks.class);
      registerResource("RSS", RssResource.class);

      registerResource("Yahoo-Historical-Series", YahooProvider.YahooHistoricalSeries.class);
      registerResource("Yahoo-Intraday-Series", YahooProvider.YahooIntradaySeries.class);
      registerResource("AUTOCOMPLETE-CRYPTO-COMPARE", CryptoCompareProvider.CryptoCompareSearch.class);

      registerResource("Autocomplete-STOOQ", StooqProvider.StooqAutocomplete.class);
      registerResource("IEX-Intraday-Series", IexProvider.IexIntradaySeries.class);
   }

   public DatasourceFileHandler()
   {
   }

   /**
    * Builds the side-file path in the canonical directory of the datasource file: for identifier
    * id "abc" the file is abc.datasource.cfg beside it. The URI must be a file URI, since new
    * File(uri) rejects any other scheme.
    */
   private static File getConfigFile(final URI uri, final Identifier identity) throws IOException
   {
      final File dfile = new File(uri);
      final File file = new File(
              new StringBuilder(String.valueOf(dfile.getParentFile().getCanonicalPath())).append(File.separator)
                      .append(identity.getId()).append(".datasource.cfg").toString());
      return file;
   }

   /**
    * Reads the first "resource-mapping" child into a ValueFormat. Each "field" child becomes a
    * Column mapped to its provider field name in the format's column map. Element 0 is taken
    * without a check, so the mapping element must be present.
    */
   public static ValueFormat readResourceMapping(final Element xml)
           throws IllegalAccessException, InstantiationException
   {
      final Element format = (Element) XmlWriter.getChildElements(xml, "resource-mapping").get(0);
      final ValueFormat valueFormat = new ValueFormat(format.getAttribute("resource-type"),
              format.getAttribute("date-format"), format.getAttribute("number-decimal-separator"),
              format.getAttribute("number-group-separator"));

      final Map columnFormats = valueFormat.getColumnFormats();
      final Iterator fieldIterator = XmlWriter.getChildElements(format, "field").iterator();

      while (fieldIterator.hasNext())
      {
         final Element field = (Element) fieldIterator.next();
         // The "type" attribute picks the data type by name, and the default value is parsed
         // through that type. The column must therefore carry its type before setValueFromString
         // runs.
         final DataType dt = DataTypes.createDataType(field.getAttribute("type"));
         final Column column = new Column(field.getAttribute("name"), dt, null);
         column.setValueFromString(field.getAttribute("default-value"));
         column.setLabel(field.getAttribute("description"));
         // The Column object is the key, so the map leads from the application column to the
         // provider's field name.
         columnFormats.put(column, field.getAttribute("provider-field-name"));
      }

      return valueFormat;
   }

   /**
    * Normalising with trim and upper-case here, and again in getDatasourceClass, makes datasource
    * type lookups ignore case and surrounding spaces.
    */
   public static void registerDatasource(final String key, final Class datasourceType)
   {
      datasourceTypes.put(key.trim().toUpperCase(), datasourceType);
   }

   /**
    * Uses the same normalisation as getResourceClass, so resource type keys match regardless of
    * case or surrounding spaces.
    */
   public static void registerResource(final String key, final Class typeHandler)
   {
      resourceTypes.put(key.trim().toUpperCase(), typeHandler);
   }

   /**
    * Does the reverse of readResourceMapping, using the same attribute names, so a mapping written
    * here can be read back. Fields appear in the column map's key iteration order.
    */
   public static void writeResourceMapping(final ValueFormat valueFormat, final Document doc, final Element xml)
   {
      final Map columnFormats = valueFormat.getColumnFormats();
      final Element format = (Element) xml.appendChild(doc.createElement("resource-mapping"));
      format.setAttribute("resource-type", valueFormat.getName());
      format.setAttribute("date-format", valueFormat.getDateFormat());
      format.setAttribute("number-decimal-separator", valueFormat.getDecimalSeparator());
      format.setAttribute("number-group-separator", valueFormat.getGroupingSeparator());
      final Iterator columnIterator = columnFormats.keySet().iterator();

      while (columnIterator.hasNext())
      {
         final Column column = (Column) columnIterator.next();
         final Element field = (Element) format.appendChild(doc.createElement("field"));
         field.setAttribute("name", column.getName());
         field.setAttribute("type", column.getDataType().typeName());
         field.setAttribute("default-value", column.getFormattedValue());
         field.setAttribute("description", column.getLabel());
         field.setAttribute("provider-field-name", (String) columnFormats.get(column));
      }

   }

   /**
    * Builds a light header from the root attributes only. An absent "enabled" attribute falls back
    * to "true". authorization-required is true only for the text "true" (ignoring case), because
    * Boolean.valueOf gives false for anything else, null included.
    */
   @Override
   public synchronized FileHeader readHeader(final URI uri, final InputStream source)
   {
      final DefaultFileHeader base = IdentifierListIo.parseStream(uri, source, "datasource");
      final KeyValueMap attrs = base.getBase();
      final DatasourceHeader header = new DatasourceHeader(base.getIdentifier(), attrs.getValue("type"));
      header.authorizationRequired = Boolean.valueOf(attrs.getValue("authorization-required"));
      header.authorizationNotice = attrs.getValue("authorization-notice");
      header.enabled = Boolean.valueOf(attrs.getValueOrDefault("enabled", "true"));
      return header;
   }

   /**
    * Casts to Datasource, so passing any other Identifiable raises ClassCastException.
    */
   @Override
   public void writeEntity(final Identifiable entity, final URI uri, final OutputStream destination)
           throws IOException, ParserConfigurationException
   {
      this.writeDatasource((Datasource) entity, uri, destination);
   }

   /**
    * Returns null for a null type and throws IllegalArgumentException, naming the normalised key,
    * for an unregistered one. For example, " financial " normalises to "FINANCIAL" and resolves to
    * FinancialDatasource.
    */
   public Class getDatasourceClass(final String datasourceType)
   {
      if (datasourceType == null)
      {
         return null;
      }
      else
      {
         final String n = datasourceType.trim().toUpperCase();
         if (!datasourceTypes.containsKey(n))
         {
            throw new IllegalArgumentException("Datasource of type '" + n + "' is not supported.");
         }
         else
         {
            return (Class) datasourceTypes.get(n);
         }
      }
   }

   /**
    * Same contract as getDatasourceClass, applied to the resource registry: null gives null, and
    * an unknown key throws with the normalised name.
    */
   public Class getResourceClass(final String resourceType)
   {
      if (resourceType == null)
      {
         return null;
      }
      else
      {
         final String n = resourceType.trim().toUpperCase();
         if (!resourceTypes.containsKey(n))
         {
            throw new IllegalArgumentException("Resource of type '" + n + "' is not supported.");
         }
         else
         {
            return (Class) resourceTypes.get(n);
         }
      }
   }

   /**
    * The order of steps matters. The identifier is set before loadConfiguration, because the
    * side-file name comes from it, and before resources are added, because addResource and
    * initialize both use it. Side-file attributes are merged before the resources are initialised,
    * so every resource sees the merged attribute map.
    */
   @Override
   public synchronized Datasource readEntity(final URI uri, final InputStream source)
           throws IOException, IllegalAccessException, InstantiationException, InterruptedException,
           ExecutionException, ParserConfigurationException, SAXException
   {
      final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
      final DocumentBuilder builder = builderFactory.newDocumentBuilder();
      // external entities and DTDs are read as empty, so a file cannot pull in other files
      builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
      final InputSource inputSource = new InputSource(source);
      final Document doc = builder.parse(inputSource);
      final Element xml = doc.getDocumentElement();
      final String type = xml.getAttribute("type");
      // The registered class is created through its no-argument constructor, so every registered
      // datasource type needs one.
      final Datasource datasource = (Datasource) this.getDatasourceClass(type).newInstance();
      datasource.setIdentifier(IdentifierListIo.readIdentifier(xml));
      datasource.setEnabled(DomUtil.getBooleanAttribute(xml, "enabled", true));
      datasource.setPrimary(DomUtil.getBooleanAttribute(xml, "primary", false));
      // DOM getAttribute returns an empty string for an absent attribute. Boolean.valueOf turns
      // that into false, and the notice then becomes the empty string.
      datasource.setAuthorization(Boolean.valueOf(xml.getAttribute("authorization-required")),
              xml.getAttribute("authorization-notice"));
      // The "configuration" element is required, because element 0 is taken without a check.
      final Element datasourceConfiguration = (Element) XmlWriter
              .getChildElements(xml, "configuration").get(0);
      datasource.setParameters(this.variableMapper.parseSets(datasourceConfiguration));
      // Only the first input-variables block becomes the attribute map. With no block, the
      // datasource keeps the empty map from its field initializer.
      final KeyValueMap[] inputData = this.inputVariables.readBlocks(xml);
      if (inputData.length != 0)
      {
         datasource.setAttributes(inputData[0]);
      }
      // Merges side-file attributes into the map set above and replaces the enabled flag just read
      // with the side file's value.
      this.loadConfiguration(datasource, uri);
      final Element resources = (Element) XmlWriter.getChildElements(xml, "resources").get(0);
      final Iterator resourceIterator = XmlWriter.getChildElements(resources, "resource").iterator();

      while (resourceIterator.hasNext())
      {
         final Element resourceElement = (Element) resourceIterator.next();
         final String resourceType = resourceElement.getAttribute("type");
         final String resourceName = resourceElement.getAttribute("name");
         if (this.getResourceClass(resourceType) == null)
         {
            (new IllegalArgumentException("Resource of type '" + resourceType + "' is not supported."))
                    .printStackTrace();
         }
         else
         {
            // Creates the resource through its no-argument constructor, then sets the name first
            // so later setup steps can rely on it.
            final AbstractDatasource resource =
                    (AbstractDatasource) this.getResourceClass(resourceType).newInstance();
            resource.setResourceName(resourceName);
            final Element resourceConfiguration = (Element) XmlWriter
                    .getChildElements(resourceElement, "configuration").get(0);
            final ParameterSet[] resourceParameters = this.variableMapper.parseSets(resourceConfiguration);
            // Parameter sets from the resource's "configuration" element go to setColumns, while
            // "data-parameters" are added to the data config. writeDatasource writes getSets() and
            // getDataConfig().getSets() back into these same two elements.
            resource.setColumns(resourceParameters);
            final Element dataConfiguration = (Element) XmlWriter
                    .getChildElements(resourceElement, "data-parameters").get(0);
            resource.getDataConfig().addSets(this.variableMapper.parseSets(dataConfiguration));
            if (resource instanceof ValueFormat.FormatHolder)
            {
               ((ValueFormat.FormatHolder) resource).setFormat(readResourceMapping(resourceElement));
            }

            // Resources with a callback read extra settings from the resource element through
            // their own schema. A null record leaves the resource as it was.
            if (resource instanceof AbstractDatasource.DatasourceCallback)
            {
               final AbstractDatasource.DatasourceCallback ProviderCallback =
                       (AbstractDatasource.DatasourceCallback) resource;
               final ConfigGroup record = ProviderCallback.getSchema().readObjectGroup(resourceElement);
               if (record != null)
               {
                  ProviderCallback.applyRecord(record);
               }
            }

            // initialize runs after all configuration is applied. addResource then stamps the
            // identifier, validates and stores the resource under its trimmed, upper-cased name,
            // so a later resource with the same name replaces an earlier one.
            resource.initialize(resourceName, datasource.getIdentifier(), datasource.getAttributes());
            datasource.addResource(resource);
         }
      }

      return datasource;
   }

   /**
    * If no side file exists, returns with the datasource unchanged. Any exception while reading is
    * printed, not thrown, so a broken side file does not stop readEntity, and merges done before
    * the failure remain.
    */
   public void loadConfiguration(final Datasource datasource, final URI uri)
   {
      try
      {
         final File configFile = getConfigFile(uri, datasource.getIdentifier());
         if (!configFile.exists())
         {
            return;
         }

         try (final FileInputStream source = new FileInputStream(configFile))
         {
         final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
         final DocumentBuilder builder = builderFactory.newDocumentBuilder();
         final Document doc = builder.parse(source);
         final Element xml = doc.getDocumentElement();

         final KeyValueMap attrs = datasource.getAttributes();
         final KeyValueMap[] inputData = this.inputVariables.readBlocks(xml);
         // When the datasource has no attribute map, the blocks are skipped, but the enabled flag
         // below is still applied.
         if (attrs != null)
         {
            final int count = inputData.length;

            for (int i = 0; i < count; ++i)
            {
               // Each block is merged into the same map in file order.
               attrs.mergeAll(inputData[i]);
            }
         }

         datasource.setEnabled(DomUtil.getBooleanAttribute(xml, "enabled", true));
         }
      }
      catch (final Exception ex)
      {
         ex.printStackTrace();
      }

   }

   /**
    * Resource names are written from the map keys, which addResource upper-cased. A name read as
    * "prices" therefore comes back as "PRICES" after a save.
    */
   public synchronized void writeDatasource(final Datasource datasource, final URI uri, final OutputStream destination)
           throws IOException, ParserConfigurationException
   {
      final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
      final DocumentBuilder builder = builderFactory.newDocumentBuilder();
      final Document doc = builder.newDocument();
      final Element xml = (Element) doc.appendChild(doc.createElement("datasource"));
      IdentifierListIo.writeIdentifier(xml, datasource.getIdentifier());
      xml.setAttribute("type", datasource.getTypeName());
      xml.setAttribute("version", "1");
      xml.setAttribute("authorization-required", Boolean.toString(datasource.isAuthorizationRequired()));
      xml.setAttribute("authorization-notice", datasource.getAuthorizationNotice());
      xml.setAttribute("enabled", Boolean.toString(datasource.isEnabled()));
      xml.setAttribute("primary", Boolean.toString(datasource.isPrimary()));
      final Element datasourceConfiguration = (Element) xml.appendChild(doc.createElement("configuration"));
      this.variableMapper.writeSets(datasourceConfiguration, datasource.getSets());
      this.inputVariables.writeBlocks(xml, datasource.getAttributes());
      // Rewrites the side file on every save, before the resources are written. Failures there are
      // printed and do not stop the main document.
      this.writeConfiguration(datasource, uri);
      final Element resources = (Element) xml.appendChild(doc.createElement("resources"));
      final Iterator keyIterator = datasource.getResources().keySet().iterator();

      while (keyIterator.hasNext())
      {
         final String key = (String) keyIterator.next();
         final AbstractDatasource resource = (AbstractDatasource) datasource.getResources().get(key);
         final Element resourceElement = (Element) resources.appendChild(doc.createElement("resource"));
         // The "type" attribute comes from resource.getName(). readEntity can load the resource
         // back only if that value is a key registered in resourceTypes.
         resourceElement.setAttribute("type", resource.getName());
         resourceElement.setAttribute("name", key);
         final Element resourceConfiguration = (Element) resourceElement.appendChild(doc.createElement("configuration"));
         this.variableMapper.writeSets(resourceConfiguration, resource.getSets());
         final Element dataConfiguration = (Element) resourceElement.appendChild(doc.createElement("data-parameters"));
         this.variableMapper.writeSets(dataConfiguration, resource.getDataConfig().getSets());
         if (resource instanceof ValueFormat.FormatHolder)
         {
            writeResourceMapping(((ValueFormat.FormatHolder) resource).getFormat(), doc, resourceElement);
         }

         if (resource instanceof AbstractDatasource.DatasourceCallback)
         {
            final AbstractDatasource.DatasourceCallback ProviderCallback =
                    (AbstractDatasource.DatasourceCallback) resource;
            // Writes the callback's current record through its schema into the resource element,
            // where readEntity's readObjectGroup looks for it.
            ProviderCallback.getSchema().appendNode(ProviderCallback.getRecord(), doc, resourceElement);
         }
      }

      XmlWriter.write(doc, destination, "UTF-8", null);
   }

   /**
    * Creates or overwrites the side file with a "datasource-configuration" root that holds the
    * attributes and the enabled flag, the two things loadConfiguration reads back. Exceptions are
    * printed, not thrown.
    */
   public void writeConfiguration(final Datasource datasource, final URI uri)
   {
      try
      {
         final File configFile = getConfigFile(uri, datasource.getIdentifier());
         try (final FileOutputStream output = new FileOutputStream(configFile))
         {
         final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
         final DocumentBuilder builder = builderFactory.newDocumentBuilder();
         final Document doc = builder.newDocument();
         final Element xml = (Element) doc.appendChild(doc.createElement("datasource-configuration"));
         this.inputVariables.writeBlocks(xml, datasource.getAttributes());
         xml.setAttribute("enabled", Boolean.toString(datasource.isEnabled()));
         XmlWriter.write(doc, output, "UTF-8", null);
         }
      }
      catch (final Exception ex)
      {
         ex.printStackTrace();
      }

   }

   /**
    * Header returned by readHeader. Its public flags are assigned directly after construction and
    * keep their defaults until then.
    */
   public static class DatasourceHeader extends DefaultFileHeader
   {
      public boolean authorizationRequired = false;
      public String authorizationNotice = null;
      public boolean enabled = true;
      private String datasourceType;

      public DatasourceHeader(final Identifier identifier, final String type)
      {
         super(identifier);
         this.datasourceType = type;
      }

      public boolean isAuthorizationRequired()
      {
         return this.authorizationRequired;
      }
   }
}
