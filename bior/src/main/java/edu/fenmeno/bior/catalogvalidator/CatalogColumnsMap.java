/*
 * Reads a tab-separated columns metadata file and keeps one CatalogColumn per column name. The
 * constructors check that the file exists and then load it right away, so a map that is built has
 * already been fully validated. The first bad data line throws InvalidDataException and stops
 * construction. Names go both into a TreeMap, for lookup sorted by name, and into a list that
 * keeps file order.
 */
package edu.fenmeno.bior.catalogvalidator;

import edu.fenmeno.cli.InvalidDataException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A data structure that pulls the contents of a catalog columns metadata file into a map.
 * The column is the key and the value is the CatalogColumn object.
 */
public class CatalogColumnsMap
{
	public CatalogColumnsMap (String catalogColumnsTSVFile) throws Exception
	{
		this (new File (catalogColumnsTSVFile));
	}
	public CatalogColumnsMap (File catalogColumnsTSVFile) throws Exception
	{
		// Fails before any reading when the path is missing, so the load never starts on an absent
		// file.
		if (!FileUtils.fileExists (catalogColumnsTSVFile)) {
			throw new FileNotFoundException ("Specified file does not exist: " + catalogColumnsTSVFile);
		}
		
		loadAndValidateContent (catalogColumnsTSVFile);
	}
	
	public CatalogColumn	getColumn (String columnName) { return columnMap.get (columnName); }
	/**
	 * The list comes back live and in file order; a repeated name appears twice here, while the
	 * map keeps only the last line's entry.
	 */
	public List<String> getOrderedColumnNames() { return orderedColumnNameList; }
	
	/************************************* private methods ****************************************/
	
	private void loadAndValidateContent (File catalogColumnsTsvFile) throws InvalidDataException, Exception {
		BufferedReader reader = null;
		try {
			reader = FileUtils.getBufferedReader (catalogColumnsTsvFile.getAbsolutePath());
			String rawLine = null;
			while ((rawLine = reader.readLine()) != null) {
				String line = rawLine.trim();
				// Trimming first means an indented '#' line is also skipped as a comment.
				if (line.length() <= 0)	{			continue;		}
				if (line.startsWith ("#"))	{		continue;		}
				// The line was trimmed, so a missing last field leaves four elements:
				// "a\tString\t1\tdesc\t" becomes "a\tString\t1\tdesc" and is rejected here.
				String[] elems = line.split ("\t");
				if (elems == null || elems.length != 5) {
					reader.close();
					throw new InvalidDataException ("CatalogColumnsMap: line not valid; not 5 columns for line: [" +
						line + "]. Not valid file format for: " + catalogColumnsTsvFile.getAbsolutePath());
				}
				String colNm = null;
				String dataType = null;
				String count = null;
				String description = null;
				String humanReadableName = null;
				
				if (isEmpty (elems[0])) {
					reader.close();
					throw new InvalidDataException ("CatalogColumnsMap: line not valid. Column name is empty. Please correct. Line is: [" +
						line + "]. Not valid file format for: " + catalogColumnsTsvFile.getAbsolutePath());					
				}
				colNm = elems[0].trim();
				
				//Column names must not start with '.'
				if (colNm.startsWith (".")) {
					reader.close();
					throw new InvalidDataException ("CatalogColumnsMap: line not valid. Column name starts with a '.'. Please correct. Line is: [" +
					line + "]. Not valid file format for: " + catalogColumnsTsvFile.getAbsolutePath());					
				}
				// The name is recorded before the other fields are checked; a later failure aborts
				// construction, so a partly filled list is never reachable.
				orderedColumnNameList.add (colNm);
				
				
				if (isEmpty (elems[1]))	{
					reader.close();
					throw new InvalidDataException ("CatalogColumnsMap: line not valid. Data Type value is empty for line: " + line);
				}
				dataType = elems[1].trim();
				
				if (isEmpty (elems[2]))	{
					reader.close();
					throw new InvalidDataException ("CatalogColumnsMap: line not valid. Count value is empty for line: " + line);
				}				
				count = elems[2].trim();
				// A count is accepted only as '.', 'A' or all digits: "12" passes, while "-1" or
				// "1.5" fail.
				Matcher numberMatcher = aNumber.matcher (count);
				if (!count.equals(".") && !count.equals("A") && !numberMatcher.matches()) {
					reader.close();
					throw new InvalidDataException ("CatalogColumnsMap: line not valid; count not an '.', 'A', or a number. Line is: [" +
							line + "]. Not valid file format for: " + catalogColumnsTsvFile.getAbsolutePath());
				}
				
				if (isEmpty (elems[3])) {
					reader.close();
					throw new InvalidDataException ("CatalogColumnsMap: line not valid. Description value is empty for line: " + line);
				}				
				description = elems[3].trim();
				
				if (isEmpty (elems[4])) {
					reader.close();
					throw new InvalidDataException ("CatalogColumnsMap: line not valid. Human readable name is empty for line: " + line);					
				}
				humanReadableName = elems[4].trim();
				
				//If here, the columns metadata are valid, add it to the map
				columnMap.put (colNm, new CatalogColumn (colNm, dataType, count, description, humanReadableName));				
			}//end while each row
		}	
		catch (InvalidDataException inv) {
			// The reader is closed before the exception is rethrown; the finally block closes it
			// again and ignores any error from that.
			reader.close();
			throw inv;
		}
		catch (Exception e) {
			throw e;
		}		
		finally {
			try { if (reader != null) reader.close();	} catch (Exception e) {/*Do nothing*/}
		}	
	}//end loadAndValidateContent()
	
	private	boolean	isEmpty (String str) {
		return (str == null || str.trim().length() == 0);
	}
	
	/**
	 * Being private, this constructor stops callers from creating a map that has not loaded a
	 * file.
	 */
	private CatalogColumnsMap() {}//Not permissable to use no-arg constructor
	private List<String> orderedColumnNameList = new ArrayList<String>();
	private TreeMap<String, CatalogColumn> columnMap = new TreeMap<String, CatalogColumn>();
	
	/**
	 * Used with matches(), so the whole count must be one or more digits.
	 */
	Pattern aNumber = Pattern.compile ("\\d+");
}
