/*
 * Converts data series to and from two forms: a semicolon-separated text table holding the rows,
 * and XML series elements holding the identifier, name, version, data source, attribute sets,
 * column definitions and calendar. A static registry maps type ids to series classes, so
 * readSeries can create the class named in the type attribute. loadCsv and saveCsv are symmetric:
 * saveCsv escapes line breaks and double quotes in strings, and loadCsv reverses those escapes.
 * Columns must already be set up on a series, as readSeries does from its metadata element, before
 * loadCsv can match header names to them.
 */
package app.dataset.codec;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import app.model.Identifier;
import app.model.IdentifierListIo;
import app.params.ParameterSet;
import app.params.ParameterXml;
import time.Periodicity;
import time.TimeUnit;
import app.xml.XmlWriter;
import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.FinancialsSeries;
import lib.drarivan.datastructure.dataset.series.IdentifierSeries;
import lib.drarivan.datastructure.dataset.series.IntervalSeries;
import lib.drarivan.datastructure.dataset.series.KeyValueSeries;
import lib.drarivan.datastructure.dataset.series.OhlcvSeries;
import lib.drarivan.datastructure.dataset.series.IndexSeries;
import lib.drarivan.datastructure.dataset.series.TimeSeries;
import lib.drarivan.datastructure.dataset.series.XYSeries;
import lib.drarivan.datastructure.dataset.series.XYTimeSeries;
import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.datastructure.dataset.table.ColumnTable;
import lib.drarivan.datastructure.datatype.DataType;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.io.csv.CsvReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SeriesIo
{
	/**
	 * Keys are stored trimmed and upper-cased, so lookups ignore case and surrounding blanks;
	 * registering an id a second time replaces the earlier class.
	 */
	private static Map typeRegistry = new HashMap();
	/**
	 * Parses and writes attribute sets; it is the reason readSeries and writeSeries are instance
	 * methods.
	 */
	private ParameterXml attributeMapper = new ParameterXml();
	
	static {
		registerType("XY-SERIES", XYSeries.class);
		registerType("INTERVAL-SERIES", IntervalSeries.class);
		registerType("XY-TIMESERIES", XYTimeSeries.class);
		registerType("OHLCV-TIMESERIES", OhlcvSeries.class);
		// BOX-SERIES and XY-TIMESERIES resolve to the same class, so both ids create an
		// XYTimeSeries.
		registerType("BOX-SERIES", XYTimeSeries.class);
		registerType("KEY-VALUE-SERIES", KeyValueSeries.class);
		registerType("FINANCIALS-SERIES", FinancialsSeries.class);
		registerType("IDENTIFIER-SERIES", IdentifierSeries.class);
		registerType("TABLE-SERIES", IndexSeries.class);
	}
	
	public SeriesIo()
	{
	}

	/**
	 * The id is normalized as in registerType, so " xy-series " finds XYSeries; an unknown id
	 * raises IllegalArgumentException instead of returning null.
	 */
	public static Class getSeriesClass(String id) {
		Class chartClass = (Class) typeRegistry.get(id.trim().toUpperCase());
		if(chartClass == null) {
			throw new IllegalArgumentException("Series of type '" + id + "' is not supported.");
		}
		return chartClass;
	}
	
	/**
	 * The series write lock is held for the whole read, and the finally block releases it on every
	 * exit, including the early return and any thrown exception. Rows are appended to the series;
	 * existing rows are not cleared.
	 */
	public static void loadCsv(DataSeries series, URI uri, InputStream dataStream) throws IOException {
		try {
			series.getWriteLock().lock();
			char csvSeparator = ';';
			char multilineEscape = '"';
			
			Column[] columns = series.getColumns();
			DataType.StringConverter[] converter = new DataType.StringConverter[columns.length];
			// For each series column, the index of the CSV field that holds its values, or -1 when
			// the file has no header with that name.
			int[] columnIdMapping = new int[columns.length];
			for(int col=0; col<columns.length; col++) {
				converter[col] = columns[col].getDataType().asStringConverter();
				columnIdMapping[col] = -1;
			}
			Pattern replaceNewLines = Pattern.compile("\\\\n"); // Matches the escape sequence \n.
			Pattern replaceQuotes = Pattern.compile("\\\\'"); // Matches the escape sequence \'.
			CsvReader fileReader =
				new CsvReader(new InputStreamReader(dataStream), csvSeparator, multilineEscape);
			long rowIdx = 0;
			int inputColumns = 0;
			// A blank line still advances rowIdx, so the header must be the very first line; after
			// a blank first line the real header would be checked as a data row.
			while(!fileReader.isEndOfInput()) {
				String[] inputRow = fileReader.readRow();
				if(inputRow.length == 0) {
					// EOF
					return;
				}
				if(inputRow.length == 1 && inputRow[0].isEmpty()) {
					// Skip line without content.
					rowIdx++;
					continue;
				}
				// Header names that match no series column are ignored, and if two header fields
				// name the same column the later field wins; a column whose first handle is null
				// stays unmapped.
				if(rowIdx == 0) {
					// Get indices of series columns in CSV file.
					inputColumns = inputRow.length;
					for(int i=0; i<inputRow.length; i++) {
						Column column = series.findColumn(inputRow[i]); // Column of this series.
						if(column == null) continue;
						
						int targetColumn = -1; // Index of selected column.
						ColumnTable.ColumnHandle[] infos = series.getColumnInfos(column);
						
						targetColumn = infos[0]==null ? -1 : infos[0].index;
						
						if(targetColumn >= 0) {
							columnIdMapping[targetColumn] = i;
						}
					}
				} else {
					// Every data row must have as many fields as the header row.
					if(inputRow.length != inputColumns) {
						throw new IllegalArgumentException("Unable to load series '" +
								series.getName() + "' (resource: '" + series.getName() + "'): " +
								"The row at index " + rowIdx + " must have " + inputColumns + " columns.");
					}
					// Unmapped columns leave null in their cell. With series columns A, B, C and
					// header "C;A" the mapping is {1, -1, 0}, so the row "x;y" becomes [y, null,
					// x].
					Object[] cellValues = new Object[columns.length];
					for(int targetCol=0; targetCol<columns.length; targetCol++) {
						int sourceCol = columnIdMapping[targetCol];
						if(sourceCol < 0) continue; // Column not present in the file; the value stays null.
						
						// Parse value.
						cellValues[targetCol] = converter[targetCol].parseValue(inputRow[sourceCol]);
						
						// +++ Unescape. +++
						// Undo the \n and \' escapes written by saveCsv.
						if(cellValues[targetCol] instanceof String) {
							// Only string results are unescaped: a literal backslash-n becomes a
							// real newline and a backslash-apostrophe becomes a double quote.
							cellValues[targetCol] = replaceNewLines.matcher((String) cellValues[targetCol]).replaceAll("\n");
							cellValues[targetCol] = replaceQuotes.matcher((String) cellValues[targetCol]).replaceAll("\"");
						}
					}
					series.addRow(cellValues);
				}
				rowIdx++;
			}
		}
		finally {
			series.getWriteLock().unlock();
		}
	}
	
	public static void registerType(String id, Class chartClass) {
		typeRegistry.put(id.trim().toUpperCase(), chartClass);
	}
	
	/**
	 * Holds the read lock while writing and flushes the buffered writer at the end, but does not
	 * close the stream, which the caller keeps.
	 */
	public static void saveCsv(DataSeries series, URI uri, OutputStream dataStream) throws IOException {
		try {
			series.getReadLock().lock();
			char csvSeparator = ';';

			BufferedWriter fileStream = new BufferedWriter(new OutputStreamWriter(dataStream));
			Column[] columns = series.getColumns();
			DataType.StringConverter[] converter = new DataType.StringConverter[columns.length];

			String csvSeparatorString = String.valueOf(csvSeparator);
			
			// File structure: a header line with the column names, then one line per row,
			// fields separated by semicolons.
			
			// Write header.
			for(int col=0; col<columns.length; col++) {
				converter[col] = columns[col].getDataType().asStringConverter();
				fileStream.append(columns[col].getName());
				fileStream.append(col == columns.length - 1 ? "" : csvSeparatorString);
			}
			fileStream.append("\n");
			
			// Write rows. Newlines and double quotes in strings are escaped as \n and \'.
			Pattern fixNewLines = Pattern.compile("(\\r|\\n|\\r\\n)+"); // Matches runs of '\r' and '\n'.
			Pattern fixSingleQuotes = Pattern.compile("\""); // Matches the char '"'.
			for(int r=0; r<series.size(); r++) {
				for(int col=0; col<columns.length; col++) {
					Object value = series.getValue(columns[col], r); // Value of this cell.
					String cellValue;
					if(value instanceof String) {
						cellValue = fixNewLines.matcher((String) value).replaceAll("\\\\n"); // Replace newlines by '\n' escape.
						cellValue = fixSingleQuotes.matcher(cellValue).replaceAll("\\\\'"); // Replace double quotes by '\'' escape.
						cellValue = '"' + cellValue + '"'; // Must add surrounding quotes in case character-sequence contains the separator char.
					} else {
						// Non-string values are serialized by the column's converter and then
						// quoted as well, so every field, numbers included, is wrapped in double
						// quotes.
						cellValue = converter[col].serializeValue(value);
						cellValue = '"' + cellValue + '"'; // Must add surrounding quotes in case character-sequence contains the separator char.
					}
					fileStream.append(cellValue);
					fileStream.append(col == columns.length - 1 ? "" : csvSeparatorString);
				}
				fileStream.append("\n");
			}
			fileStream.flush();
		}
		finally {
			series.getReadLock().unlock();
		}
	}
	
	
	/**
	 * Returns one entry per series child, in document order. Errors are printed and swallowed for
	 * each element: a failure before instantiation leaves the entry null, and a later failure
	 * leaves the series filled up to the failing step.
	 */
	public DataSeries[] readSeries(Element parent) {
		List<Element> seriesList = XmlWriter.getChildElements(parent, "series");
		DataSeries[] ret = new DataSeries[seriesList.size()];
		
		for(int i=0; i<ret.length; i++) {
			try {
				Element sElement = seriesList.get(i);
				
				// The type attribute picks the class through the registry, and newInstance needs
				// an accessible no-argument constructor.
				Class clazz = SeriesIo.getSeriesClass(sElement.getAttribute("type"));
				ret[i] = (DataSeries) clazz.newInstance();
				ret[i].setIdentifier(IdentifierListIo.readIdentifier(sElement));
				ret[i].setName(sElement.getAttribute("resource-name"));
				ret[i].setVersion(XmlWriter.getLongAttribute(sElement, "last-update", 0L));
				{
					String dataSourceId = sElement.getAttribute("datasource-id");
					String dataSourceGroup = sElement.getAttribute("datasource-group");
					// getAttribute returns an empty string for a missing attribute, so the data
					// source is set only when both id and group are really present.
					if(dataSourceId != null && dataSourceGroup != null && !dataSourceId.isEmpty() && !dataSourceGroup.isEmpty()) {
						ret[i].setDataSource(Identifier.of(dataSourceId, dataSourceGroup));
					}
				}
				{
					// Load attributes.
					ParameterSet[] attributeSet = attributeMapper.parseSets(sElement);
					ret[i].addAttributes(attributeSet);
				}
				{
					// Load column info.
					Element cInfoParent = XmlWriter.getChildElements(sElement, "metadata").get(0);
					List<Element> columnElemList = XmlWriter.getChildElements(cInfoParent, "field");
					// Columns are placed by their column-index attribute rather than by element
					// order, so the indices must run 0..n-1 without gaps or repeats; a gap leaves
					// a null slot and an index of n or more throws.
					Column[] columns = new Column[columnElemList.size()];
					
					for(Element entry : columnElemList) {
						// Name
						String colName = entry.getAttribute("name");
						// Column index
						int colIdx = Integer.parseInt(entry.getAttribute("column-index"));
						// Type
						DataType dType = DataTypes.createDataType(entry.getAttribute("type"));
						
						// Create column.
						columns[colIdx] = new Column(colName, dType, null);
						columns[colIdx].setValueFromString(entry.getAttribute("default"));
						columns[colIdx].setLabel(entry.getAttribute("description"));
					}
					
					ret[i].addColumns(columns);
					
					// Default column.
					ret[i].setDataColumn(ret[i].findColumn(cInfoParent.getAttribute("default-field")));
				}
				{
					// Load calendar info
					if(ret[i] instanceof TimeSeries) {
						// Calendar.
						String calId = sElement.getAttribute("interval");
						String calFreq = sElement.getAttribute("interval-frequency");
						// The calendar is set only for time series and only when both unit and
						// frequency are non-blank; the unit must be a constant name, as
						// writeSeries stores it with name().
						if(calId != null && calFreq != null && !calId.trim().isEmpty()
								&& !calFreq.trim().isEmpty()) {
							Periodicity cal = new Periodicity(TimeUnit.valueOf(calId), Integer.valueOf(calFreq).intValue());
							((TimeSeries) ret[i]).setCalendar(cal);
						}
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	/**
	 * Writes each series under its own read lock into a new series element appended to parent,
	 * using the attribute names that readSeries reads back; row data is not written here.
	 */
	public void writeSeries(Element parent, DataSeries... series) {
		Document doc = parent.getOwnerDocument();
		
		for(DataSeries s : series) {
			try {
				s.getReadLock().lock();
				Element sElement = (Element) parent.appendChild(doc.createElement("series"));
				IdentifierListIo.writeIdentifier(sElement, s.getIdentifier());
				sElement.setAttribute("type", s.getTypeName());
				sElement.setAttribute("resource-name", s.getName());
				sElement.setAttribute("last-update", Long.toString(s.getVersion()));
				if(s.getDataSource() != null) {
					Identifier dataSource = s.getDataSource();
					sElement.setAttribute("datasource-id", dataSource.getId());
					sElement.setAttribute("datasource-group", dataSource.getGroup());
				}
				{
					// Save attributes.
					attributeMapper.writeSets(sElement, s.getSets());
				}
				{
					// Save calendar info.
					if(s instanceof TimeSeries) {
						// Calendar.
						Periodicity cal = ((TimeSeries) s).getCalendar();
						if(cal != null) {
							sElement.setAttribute("interval", cal.getUnit().name());
						}
						if(cal != null) {
							sElement.setAttribute("interval-frequency", Integer.toString(cal.getQuantity()));
						}
					}
				}
				{
					// Save column info.
					Element cInfoParent = (Element) sElement.appendChild(doc.createElement("metadata"));
					Column[] columns = s.getColumns();
					
					for(int i=0; i<columns.length; i++) {
						// key-field and default-field are written only when the series has at
						// least one column; with no data column, default-field is the empty
						// string.
						if(i == 0) {
							// Key column is the first column.
							// Default column.
							Column dataColumn = s.getDataColumn();
							cInfoParent.setAttribute("key-field", columns[i].getName());
							cInfoParent.setAttribute("default-field", dataColumn != null ? dataColumn.getName() : "");
						}
						Element entry = (Element) cInfoParent.appendChild(doc.createElement("field"));
						// The index is written explicitly so readSeries can restore column order
						// regardless of element order.
						entry.setAttribute("column-index", Integer.toString(i));
						entry.setAttribute("name", columns[i].getName());
						entry.setAttribute("type", columns[i].getDataType().typeName());
						entry.setAttribute("default", columns[i].getFormattedValue());
						entry.setAttribute("description", columns[i].getLabel());
					}
				}
				
			} finally {
				s.getReadLock().unlock();
			}
		}
	}
}
