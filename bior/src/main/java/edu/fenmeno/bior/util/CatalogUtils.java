/*
 * Reads the metadata that sits beside each compressed catalog data file: a tab-separated columns
 * file describing its fields, and a properties file giving the catalog's names, build, category
 * and source. getTheCategories (driven by a list of catalog paths) and getAllCategories (driven by
 * a directory walk) both pass pairs of these files to parseCategories. That method files each
 * catalog under a Category path, in a list keyed by build, and attaches one Keyword per column.
 * Other helpers classify a catalog by the underscore-prefixed golden attributes its columns
 * declare, report deprecation and check data files. The static catalogFile, set by
 * getAllCategories, is the report that the three-argument validateDataFile appends to.
 */
package edu.fenmeno.bior.util;

import edu.fenmeno.bior.pipeline.SplitFile;
import edu.fenmeno.pipes.iterators.Compressor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Utilities for reading catalog files, their column definitions and data source properties,
 * and organizing them into categories.
 */
public class CatalogUtils
{
	/**
	 * Suffix of the properties file that shares a base path with a catalog, e.g. "/d/X.tsv.bgz"
	 * pairs with "/d/X.datasource.properties".
	 */
	final protected static String	kDatasource	= ".datasource.properties";
	/**
	 * Used to strip the properties suffix from a file name to recover its base name.
	 */
	final protected static int	kDSLen		= kDatasource.length( );
	/**
	 * Suffix of the columns file that shares a base path with a catalog.
	 */
	final protected static String	kColumns	= ".columns.tsv";
	/**
	 * Used to turn a columns file name back into a data file name.
	 */
	final protected static int	kColLen		= kColumns.length( );
	
	/**
	 * Appended to a columns file's base name to locate its data file, e.g. "X.columns.tsv" becomes
	 * "X.tsv.bgz".
	 */
	final protected static String		kData		= ".tsv.bgz";

	/**
	 * Matched case-insensitively against column 0 of a catalog list line; a match skips the line.
	 */
	private final static String	kDeprecated		= "DEPRECATED";
	
	/**
	 * Catalog paths that lack this suffix are rejected, because every sibling file path is built
	 * by removing it.
	 */
	private final static String		kCatFileEnd		= ".tsv.bgz";
	private final static int		kCatFileLen		= kCatFileEnd.length( );

	// Column info, if the tab file defines a list of catalogs
	/** Column 0 is Enabled */
	private final static int	kEnabledCol	= 0;

	/** Column 1 is Path */
	private final static int	kPathCol	= 1;

	/**
	 *  number of columns. Needs to include the kPathCol too. 
	 */
	private final static int	kNumCols	= kPathCol + 1;

	
	// /////////////////////////////////////////////////////////
	// COMMON FIELDS BETWEEN CATALOG COLS, AND DATA FILES
	// /////////////////////////////////////////////////////////
	
	private final static String[] kGoldenTests		= new String[] {"_altAlleles", "_refAllele", "_landmark", "_minBP", "_maxBP", "_type", "_id", "_strand"};
	/**
	 * Lookup form of kGoldenTests; golden-attribute sets are cut down to these names before they
	 * are classified.
	 */
	private final static Set<String> kTestGolden	= populateSet(new HashSet<String>(), kGoldenTests);
	
	// /////////////////////////////////////////////////////////
	// DATA FILE COLUMN SPECIFICATION
	// /////////////////////////////////////////////////////////
	
	/** Column 0 is chrom */
	private final static int kChromCol		= 0;

	/** Column 1 is start */
	private final static int kStartCol		= 1;

	/** Column 2 is end */
	private final static int kEndCol		= 2;

	/** Column 3 is json */
	private final static int kJSONCol		= 3;

	/** number of columns. Needs to include the kJSONCol too. */
	private final static int kNumDataCols	= kJSONCol + 1;

	
	/**
	 * Status returned when a catalog declares landmark, minBP and maxBP but not both allele
	 * attributes.
	 */
	public static final String	kOverlap		= "bior_overlap";
	/**
	 * Status returned when a catalog declares the overlap attributes plus both _altAlleles and
	 * _refAllele.
	 */
	public static final String	kSameVariant	= "bior_same_variant";
	/**
	 * Values to pass as getCatalogKeywords' onlyUniqueHuman argument.
	 */
	public static final boolean kOnlyUnique = true;
	public static final boolean kReturnAllNames = !kOnlyUnique;
	/**
	 * False, so parseCategories calls addKeywords, which reads a blacklist, rather than
	 * addKeywordsMakeBlacklist, which writes one.
	 */
	protected static final boolean	kHonorBlacklist	= false;

	/**
	 * Passed by getCatalogKeywords, so keyword listings for a single catalog include blacklisted
	 * columns.
	 */
	private static final boolean	kIgnoreBlacklist= true;
	
	/** if asked for kinds of names, this is the index into the names array that should have human readable strings */
	public static final int kHumanNameCol	= 0;

	/** if asked for kinds of names, this is the index into the names array that should have machine readable strings */
	public static final int kMachineNameCol	= 1;

	/** if asked for kinds of names, this is the # of columns */
	public static final int kNumNameCols	= 2;

	/**
	 * Report file shared between getAllCategories, which creates it and writes a blank first line,
	 * and the three-argument validateDataFile, which appends one row per catalog; it is null until
	 * getAllCategories has run.
	 */
	private static File catalogFile;	

	/**
	 * Column indexes in a columns file.
	 */
	private static final int kUnique		= 0;
	private static final int kType			= 1;
	private static final int kCount			= 2;
	/**
	 * Rows need more than kDescription columns to produce a Keyword, and column kName, the human
	 * name, is optional.
	 */
	private static final int kDescription	= 3;
	private static final int kName			= 4;
	private static final int kMaxNumCols	= 5;
	
	/**
	 * Returns null when the path is empty, does not end in ".tsv.bgz", has no sibling properties
	 * file, or cannot be loaded.
	 */
	public static final Properties getCatalogProperties( String catalogPath )
	{
		if ( isEmpty( catalogPath ) )
			return null;
				
		if ( !catalogPath.endsWith( kCatFileEnd ) )
			return null;
		
        // Strips the data suffix so the properties suffix can be appended to the same base path.
        String basePath = catalogPath.substring( 0, catalogPath.length( ) - kCatFileLen );
        File dataSourceFile = new File( basePath + kDatasource );
        
        if ( !dataSourceFile.exists( ) )
        	return null;
        
		try
		{
			Properties catProperties = new Properties( );
			InputStream input = new FileInputStream( dataSourceFile );
			// loadProperties closes the stream whether or not loading succeeds.
			if ( loadProperties( input, catProperties ) )
				return catProperties;
		}
		catch ( FileNotFoundException oops )
		{
			return null;
		}		

		return null;
	}

	
	
	/**
	 * Null when no properties can be read; otherwise the Build property cut at its first separator
	 * by getBuild(String).
	 */
	public static final String getCatalogBuild( String catalogPath ) 
	{
		Properties catProperties = getCatalogProperties( catalogPath );
		if ( catProperties == null )
			return null;
		
		return getBuild( catProperties );
	}
	
	
	/**
	 * Get the Build value in the input properties, and return the Build if it
	 * is readable, or NULL otherwise.
	 * 
	 * @param catProperties
	 * @return Null if not readable, or the Build
	 */
	final static String getBuild( Properties catProperties )
	{
		return getBuild( catProperties.getProperty( "Build" ) );
	}
	
	
	final static String getUniqueName( Properties catProperties )
	{
		return catProperties.getProperty( "ShortUniqueName" );
	}

	
	/**
	 * The HumanName property wins; without it the name is looked up in catNames by the catalog's
	 * ShortUniqueName.
	 */
	final static String getHumanName( Properties catProperties, 
			Map<String, String> catNames, String uniqueName )
	{
		String humanName = catProperties.getProperty( "HumanName" );
		if ( humanName == null )
			humanName = catNames.get( uniqueName );
		return humanName;
	}

	
	/**
	 * The Category property wins; without it the colon-separated path is looked up in the
	 * categories map by unique name.
	 */
	private static String getCategory( Properties catProperties, 
			Map<String, String> categories, String uniqueName )
	{
		String category = catProperties.getProperty( "Category" );
		if (  category == null )
			category = categories.get( uniqueName );
		return category;
	}
	
	
	final static String getSource( Properties catProperties )
	{
		return catProperties.getProperty( "Source" );
	}

	
	final static String getDescription( Properties catProperties )
	{
		return catProperties.getProperty( "Description" );
	}
	
	
	final static String getVersion( Properties catProperties )
	{
		return catProperties.getProperty( "Version" );
	}
	
	
	/**
	 * Reads a tab-separated list whose column 0 may mark a catalog deprecated and whose column 1
	 * is its data path. It parses each catalog whose columns and properties files both exist,
	 * grouping them by build. A missing mapping file name yields an empty map, so only the
	 * properties supply categories and names.
	 */
	public static Map<String, List<Category>> getTheCategories( 
			String catalogsFile, String categoriesFile, String namesFile ) 
				throws IOException 
	{
		Map<String, List<Category>> results = new HashMap<String, List<Category>>( );
		Map<String, String> catPaths = getStringToStringMap( categoriesFile );
		Map<String, String> catNames = getStringToStringMap( namesFile );
		
		String line;
		String[] cols;
		BufferedReader dataReader = null;
		
		dataReader = Compressor.readFile( new File( catalogsFile ) );
		while( ( line = dataReader.readLine() ) != null )
		{
			if ( line.startsWith( "#" ) )
				continue;

			// Lines need at least two columns, since the path is column 1.
			cols = SplitFile.mySplit( line, "\t", -1 );
			if ( cols.length < 2 )
				continue;

			if ( cols[ 0 ].equalsIgnoreCase( kDeprecated ) )
				continue;
			
			String path = cols[ 1 ];
			if ( !path.endsWith( kCatFileEnd ) )
			{
				continue;
			}
			
			// good to go, get the subpath and see if it exists
            path = path.substring( 0, path.length( ) - kCatFileLen );
            File columnsFile = new File( path + kColumns );
            File dataSourceFile = new File( path + kDatasource );
            
            // Both files are required, because parseCategories reads the properties for naming and
            // the columns for keywords.
            if ( !columnsFile.exists( ) || !dataSourceFile.exists( ) )
            {
            	System.err.println( "Missing files:" );
            	System.err.println( line );
            	continue;
            }
            
            parseCategories( columnsFile, dataSourceFile, catPaths, catNames, results );
		}
		closeReader( dataReader );
		
		return results;
	}
	
	
	/**
	 * Get the human and machine names of the keywords (columns) of a catalog
	 * 
	 * @param catalogPath
	 * @param onlyUniqueHuman	If true, then ignore any human names that are the 
	 * 							same as the machine name, as these aren't worth showing
	 * @return						List of the two arrays of names. 
	 * 								Item 0 is the human name. Item 1 is the machine name.
	 */
	public static String[][] getCatalogKeywords( String catalogPath, boolean onlyUniqueHuman )
	{
		// Null, and so a null result, when the path is empty, lacks the ".tsv.bgz" suffix, or has
		// no columns file.
		File columnsFile = getColumnsFile( catalogPath );
		if ( columnsFile == null )
			return (String[][]) null;
		
		return getKeywords( columnsFile, onlyUniqueHuman, kIgnoreBlacklist );
	}
	
	
	/**
	 * Walks parsePath recursively for columns and properties file pairs and groups the parsed
	 * catalogs by build. As a side effect, it first creates the catalog_file report in that
	 * directory, or in the working directory if the report cannot be created there.
	 */
	static Map<String, List<Category>> getAllCategories( String parsePath, 
			String categoriesFile, String namesFile )
	{
		Map<String, List<Category>> results = new HashMap<String, List<Category>>( );

		Map<String, String> catPaths = null;
		Map<String, String> catNames = null;
		
		File root = new File( parsePath );
		FilenameFilter filter = getCatalogFilter( );
		Comparator<File> fileSorter = getCatalogComparator( );
		BufferedWriter dataWriter = null;
		
		try
		{
			catPaths = getStringToStringMap( categoriesFile );
			catNames = getStringToStringMap( namesFile );
			
			// Sets the shared report location that later validateDataFile calls append to.
			catalogFile = new File( root, "catalog_file" );
			Compressor comp = new Compressor( null, catalogFile, true );;
			dataWriter = comp.getWriter( );
			// The writer is closed in the finally block right away; only the file's creation and
			// blank first line matter here.
			dataWriter.newLine( );
		}
		catch( IOException oops )
		{
			// Without the categories and names maps no catalog can be filed, so that failure is thrown.
			if ( catNames == null )
				throw new UncheckedIOException( oops );
			// Reached only when both maps loaded but the report could not be created in root.
			catalogFile = new File( "catalog_file" );
		}
		finally
		{
			closeWriter( dataWriter );
		}
		
		// Both maps are non-null here, since a failure before catNames was assigned has already
		// been rethrown.
		parseDirectory( root, filter, fileSorter, catPaths, catNames, results );
		return results;
	}
		
	
	/**
	 * Looks for a marker file beside the catalog, e.g. "/d/X.tsv.bgz" maps to
	 * "/d/X.DEPRECATED.txt". Every occurrence of the suffix is replaced, and a path without it is
	 * tested unchanged.
	 */
	public static boolean isDeprecated( String catalogPath )
	{
		if ( catalogPath == null || catalogPath.length( ) == 0 )
			return false;
		
		File deprecatedFile = new File( catalogPath.replace( ".tsv.bgz", ".DEPRECATED.txt" ) );
		return deprecatedFile.exists( );
	}
	
	
	public static void warnIfDeprecated( String catalogPath )
	{
		if ( isDeprecated( catalogPath ) )
			System.err.println( "Warning: The catalog you are using has been deprecated (" + catalogPath + ").  Please switch to a newer version." );
	}
	
	
	/**
	 * Pairs each properties file with the columns file seen just before it. This relies on
	 * fileSorter putting files in name order ahead of subdirectories: "X.columns.tsv" sorts before
	 * "X.datasource.properties" because 'c' precedes 'd'.
	 */
	private static void parseDirectory( File theDir, FilenameFilter filter, Comparator<File> fileSorter, 
			Map<String, String> catPaths, Map<String, String> catNames, Map<String, List<Category>> results )
	{
		File[] items = theDir.listFiles( filter );
		File columnsFile = null;
		
		// listFiles returns null for a non-directory or on an I/O error, and that case adds
		// nothing.
		if ( items == null )
			return;
		
		Arrays.sort( items, fileSorter );
		
		for ( File theItem : items )
		{
			// Subdirectories sort last, so the columns file seen here still belongs to this
			// directory when the recursion starts.
			if ( theItem.isDirectory( ) )
				parseDirectory( theItem, filter, fileSorter, catPaths, 
						catNames, results );
				
			else
			{
				String name = theItem.getName( );
				if ( name.endsWith( kColumns ) )
					columnsFile = theItem;
				
				else if ( columnsFile != null )
				{
					File dataSourceFile = theItem;
					String baseName = dataSourceFile.getName( );
					// E.g. "X.datasource.properties" becomes "X", which must prefix the pending
					// columns file's name for the two to pair.
					baseName = baseName.substring( 0, baseName.length( ) - kDSLen );
					// This is a prefix test, so "X" also matches a pending "Xa.columns.tsv". A
					// mismatch drops the pending columns file and skips this properties file.
					if ( !columnsFile.getName( ).startsWith( baseName ) )
						columnsFile = null;
					
					else
						parseCategories( columnsFile, dataSourceFile, catPaths, 
								catNames, results );
				}
			}
		}
	}
	

	/**
	 * Loads one catalog's properties, creates its Category under the category path in the build's
	 * list, and adds one Keyword per column. It returns false when the properties cannot be
	 * loaded, the catalog has no human name, or reading fails.
	 */
	private static boolean parseCategories( File columnsFile, 
			File dataSourceFile, Map<String, String> catPaths, Map<String, String> catNames, 
			Map<String, List<Category>> results )
	{
		try
		{
			Properties catProperties = new Properties( );
			InputStream input = new FileInputStream( dataSourceFile );
			if ( !loadProperties( input, catProperties ) )
				return false;
			
			String catSource = getSourceAndDesc( catProperties );
			String uniqueName = getUniqueName( catProperties );
			String catPath = getCategory( catProperties, catPaths, uniqueName );
			String humanName = getHumanName( catProperties, catNames, uniqueName );
			String build = getBuild( catProperties );

			// The list is keyed by the trimmed build, which is null when the Build property is
			// absent; HashMap accepts a null key.
			List<Category> curList = results.get( build );
			if ( curList == null )
			{
				curList = new ArrayList<Category>( );
				results.put( build, curList );
			}
			
			// The list was already registered above, so a build whose catalogs all lack names
			// still maps to an empty list.
			if ( humanName == null )
			{
				return false;
			}

			if ( catPath == null )
			{
				catPath = "Uncategorized";
			}
					
			// May add the path's categories to curList ahead of the catalog. It returns the
			// deepest one, which becomes the catalog's parent.
			Category parent = addPath( catPath, curList );
			Category element = new Category( humanName, uniqueName, catSource, parent );
			
			if ( kHonorBlacklist )
				addKeywordsMakeBlacklist( element, columnsFile );
			else
				addKeywords( element, columnsFile );
			
			curList.add( element );
		}
		catch ( FileNotFoundException oops )
		{
			oops.printStackTrace( );
			return false;
		}			
		catch ( IOException oops )
		{
			oops.printStackTrace( );
			return false;
		}			
		
		return true;
	}
	
	
	/**
	 * Joins Source and Description with " - " when both are non-empty, e.g. "S" and "D" give "S -
	 * D". Otherwise it returns whichever is non-empty, or "" when neither is.
	 */
	private static String getSourceAndDesc( Properties catProperties ) 
	{
		String source = getSource( catProperties );
		String description = getDescription( catProperties );
		
		if ( isEmpty( source ) )
			if ( isEmpty( description ) )
				return "";
			else
				return description;
		
		else if ( isEmpty( description ) )
			return source;
		
		return source + " - " + description;
	}


	/**
	 * Cuts the build at the earliest "." or " " found after position 0, e.g. "GRCh37.p13" gives
	 * "GRCh37" and "hg19 x" gives "hg19". A separator only at position 0, as in ".x", leaves the
	 * string whole.
	 */
	public static String getBuild( String build ) 
	{
		if ( build == null )
			return null;
		
		int len = build.length( );
		int pos = len;

		for ( String separator : kBuildSeparators )
		{
			int test = build.indexOf( separator );
			// indexOf returns only each separator's first occurrence, and test > 0 keeps a
			// separator at index 0 from giving an empty build.
			if ( test > 0 && test < pos )
				pos = test;
		}
		
		if ( pos < len  )
			return build.substring( 0, pos );
		
		return build;
	}


	/**
	 * Finds or creates the categories named by a colon-separated path, e.g. "A:B", and returns the
	 * deepest one, or null for an empty path. Top-level categories are kept in name order at the
	 * front of curList; new children are appended.
	 */
	private static Category addPath( String catPath, List<Category> curList ) 
	{
		if ( isEmpty( catPath ) )
			return null;
		
		String[] elements = SplitFile.mySplit( catPath, ":", -1 );

		Category last = null;	
		String root = elements[ 0 ];
		String name;
		int numCategories = curList.size( );
		int which;
		
		// looking for top-level items that match
		for ( which = 0; which < numCategories; ++which )
		{
			Category test = curList.get( which );
			name = test.getName( );
			
			if ( name.equals( root ) )
			{
				// found a match
				last = test;
				break;
			}
			
			// no match. Stop at the first child category, or once past the root alphabetically
			if ( test.getParent( ) != null )
				break;
			
			if ( name.compareTo( root ) > 0 )
				break;
		}

		if ( last != null )
		{
			int numElements = elements.length;
			
			// matched the top, but did the whole Path?
			for ( int pathPos = 1; pathPos < numElements; ++pathPos )
			{
				name = elements[ pathPos ];
				
				// matched the root, now match the element
				for ( ; which < numCategories; ++which )
				{
					Category test = curList.get( which );
					String testName = test.getName( );
					if ( testName.equals( name ) && test.getParent( ) == last )
					{
						// found a match. Matching this category
						last = test;
						break;
					}
				}
				
				// for ended naturally, didn't find the match for the child. Insert our own category here
				if ( which == numCategories )
				{
					last = addPath( last, elements, pathPos, curList );
					return last;
				}
			}
			
			return last;
		}

		// not found. Add the Category, and then insert the rest of the path under it
		last = new Category( root, root, "", null );
		// Inserting at the index where the scan stopped keeps the top-level names sorted and ahead
		// of the first child category. E.g. with an empty list, "Variants:Clinical" puts Variants
		// at 0 and appends Clinical.
		curList.add( which, last );

		// anything after the root in the path?
		if ( elements.length > 1 )
			last = addPath( last, elements, 1, curList );

		return last;
	}
	
	
	/**
	 * Appends one new Category per path element from index starting onward, each a child of the
	 * previous one. It returns the last one, or parent when nothing is left.
	 */
	private static Category addPath( Category parent, String[] elements, int starting, List<Category> curList ) 
	{
		int numElements = elements.length;
		Category last = parent;
		
		for ( int i = starting; i < numElements; ++i ) 
		{
			String name = elements[ i ];
			last = new Category( name, name, "", last );
			curList.add( last );
		}
		
		return last;
	}

	
	/**
	 * Each of these is replaced by a space when a column's unique name is turned into a display
	 * name.
	 */
	private final static String[] kSpaceStrs = new String[] {".", "_"};
	private final static String[] kBuildSeparators = new String[] {".", " "};
	

	/**
	 * Written at the top of every blacklist file that addKeywordsMakeBlacklist generates.
	 */
	protected final static String[] kBlacklistHeader = new String[]
			{ "### These fields will NOT be showing in BioRWeb.  All others will.",
			  "### If this file is NOT present, then assume that all fields, except for the golden attributes (those beginning with _) should be shown",
			  "### If this file is present, but contains no columns, then assume that all fields should be shown"};
	
	
	
	/**
	 * Adds one Keyword per non-comment columns row that is not blacklisted and has a description.
	 * Each keyword's unique name is the catalog's unique name, a colon, and the column's unique
	 * name, e.g. "Cat1:AF".
	 */
	private static void addKeywords( Category element, File columnsFile ) throws IOException
	{
		Set<String> blacklist = getBlackList( columnsFile );
		Compressor comp = new Compressor( columnsFile, null );;
		BufferedReader dataReader = comp.getReader( );
		String line;
		String[] elements;
		int numElements;
		String uniqueName;
		String catUniqueName = element.getUniqueName( );
		StringBuilder keyUniqueName = new StringBuilder( catUniqueName );

		String name;
		String description;
		
		keyUniqueName.append( ':' );
		// Everything after this length is overwritten for each row, so the catalog prefix is built
		// only once.
		int baseLen = keyUniqueName.length( );
		while ( ( line = dataReader.readLine( ) ) != null )
		{
			if ( line.startsWith( "#" ) )
				continue;

			elements = SplitFile.mySplit( line, "\t", -1, true );
			uniqueName = elements[ kUnique ];

			numElements = elements.length;
			// Column kName is the optional human name. Rows without it fall back to the cleaned
			// unique name.
			if ( numElements > kName )
				name = elements[ kName ];
			else
				name = cleanName( uniqueName );
			
			if ( blacklist.contains( uniqueName ) )
				continue;
			
			keyUniqueName.setLength( baseLen );
			keyUniqueName.append( uniqueName );
			
			// A row needs column kDescription (index 3), so rows with three or fewer fields are
			// reported and skipped.
			if ( numElements <= kDescription )
			{
				System.out.println( "Bad line" );
				continue;
			}

			description = elements[ kDescription ];

			Keyword theKeyword = new Keyword( keyUniqueName.toString( ), name, description );
			element.addKeyword( theKeyword );
		}
	}
	
	
	/**
	 * Builds two parallel arrays from the columns file, indexed by kHumanNameCol and
	 * kMachineNameCol. The human name is column 4, or the cleaned unique name when that column is
	 * missing or empty. It returns null on a read error.
	 */
	private static String[][] getKeywords( File columnsFile, 
			boolean onlyUniqueHuman, boolean ignoreBlacklist )
	{
		try
		{
			Compressor comp = new Compressor( columnsFile, null );;
			BufferedReader dataReader = comp.getReader( );
			String line;
			String[] elements;
			int numElements;
			List<String> humanNames = new ArrayList<String>( );
			List<String> machineNames = new ArrayList<String>( );
			String uniqueName;
			Set<String> blacklist;
			
			if ( ignoreBlacklist )
				blacklist = new HashSet<String>( );
			else
				blacklist = getBlackList( columnsFile );
			
			String name;
			String cleanName;

			while ( ( line = dataReader.readLine( ) ) != null )
			{
				if ( line.startsWith( "#" ) )
					continue;

				elements = SplitFile.mySplit( line, "\t", -1, true );
				uniqueName = elements[ kUnique ];
				
				cleanName = cleanName( uniqueName );
				numElements = elements.length;
				
				if ( blacklist.contains( uniqueName ) )
					continue;
				
				if ( numElements > kName )
				{
					name = elements[ kName ];
					if ( isEmpty( name ) )
						name = cleanName;
					
					// E.g. unique name "AF_EAS" with human name "AF EAS" is dropped, because
					// cleaning the unique name gives the same text.
					if ( onlyUniqueHuman && name.equals( cleanName ) )
						continue;
				}
				
				else
				{
					// Rows without a human-name column have nothing beyond the cleaned name, so
					// they are dropped when only distinct human names are wanted.
					if ( onlyUniqueHuman )
						continue;
					else 
						name = cleanName;
				}

				
				humanNames.add( name );
				machineNames.add( uniqueName );
			}

			// Both lists get one entry per accepted row, so their sizes are equal.
			int numNames = Math.min( humanNames.size( ), machineNames.size( ) );
			String[] hNames = humanNames.toArray( new String[ numNames ] );
			String[] mNames = machineNames.toArray( new String[ numNames ] );
			String[][] results = new String[ kNumNameCols ][ ];
			results[ kHumanNameCol ] = hNames;
			results[ kMachineNameCol ] = mNames;
			
			return results;
		}
		catch ( IOException oops )
		{
			oops.printStackTrace( );
			return (String[][]) null;
		}
	}
	
	
	/**
	 * Like addKeywords, but instead of reading a blacklist it writes "<columns file>.blacklist".
	 * The file holds the header lines followed by the unique name of every column whose human name
	 * is empty.
	 */
	protected static void addKeywordsMakeBlacklist( Category element, File columnsFile )
			throws IOException
	{
		File blacklistFile = new File( columnsFile.getParentFile( ),
				columnsFile.getName( ) + ".blacklist" );
		Compressor comp = new Compressor( columnsFile, blacklistFile );
		
		BufferedReader dataReader = comp.getReader( );
		BufferedWriter blWriter = comp.getWriter( );
		String line;
		String[] elements;
		int numElements;
		String uniqueName;
		String catUniqueName = element.getUniqueName( );
		StringBuilder keyUniqueName = new StringBuilder( catUniqueName );

		String name;
		String description;
		
		for ( String hLine : kBlacklistHeader )
		{
			blWriter.write( hLine );
			blWriter.newLine( );
		}
		
		keyUniqueName.append( ':' );
		int baseLen = keyUniqueName.length( );
		while ( ( line = dataReader.readLine( ) ) != null )
		{
			if ( line.startsWith( "#" ) )
				continue;

			elements = SplitFile.mySplit( line, "\t", -1, true );
			uniqueName = elements[ kUnique ];

			numElements = elements.length;
			if ( numElements > kName )
				name = elements[ kName ];
			else
				name = cleanName( uniqueName );
			
			// Only an explicitly empty column 4 can reach this, since a missing column falls back
			// to the cleaned unique name.
			if ( isEmpty( name ) )
			{
				blWriter.write( uniqueName );
				blWriter.newLine( );
				continue;
			}
			
			keyUniqueName.setLength( baseLen );
			keyUniqueName.append( uniqueName );
			
			if ( numElements <= kDescription )
			{
				System.out.println( "Bad line" );
				continue;
			}

			description = elements[ kDescription ];

			Keyword theKeyword = new Keyword( keyUniqueName.toString( ), name, description );
			element.addKeyword( theKeyword );
		}
		
		blWriter.close( );
	}
	
	
	/**
	 * Reads "<columns file>.blacklist" if it exists, adding every line as-is, header lines
	 * included. Otherwise it collects each underscore-prefixed column name from the columns file.
	 * On a read error it returns whatever was gathered before the error.
	 */
	private static Set<String> getBlackList( File columnsFile )
	{
		Set<String> results = new HashSet<String>( );
		File blacklist = new File( columnsFile.getParentFile( ), 
				columnsFile.getName( ) + ".blacklist" );
		
		boolean makeList = false;
		if ( !blacklist.exists( ) )
		{
			blacklist = columnsFile;
			makeList = true;
		}
		
		try 
		{
			Compressor comp = new Compressor( blacklist, null );
			BufferedReader dataReader = comp.getReader( );
			String line;
			String[] elements;
			String uniqueName;
			
			while ( ( line = dataReader.readLine( ) ) != null )
			{
				if ( makeList )
				{
					if ( line.startsWith( "#" ) )
						continue;

					// No blacklist file, so blacklist the golden attributes from the columns file
					elements = SplitFile.mySplit( line, "\t", -1, true );
					uniqueName = elements[ kUnique ];
					
					if ( uniqueName.startsWith( "_" ) )
						results.add( uniqueName );
				}
				else
					results.add( line );
			}
		}
		catch ( IOException oops )
		{
			oops.printStackTrace( );
		}
		
		return results;
	}
	

	/**
	 * Adds every item of theData to theSet and returns theSet; a null array leaves the set
	 * unchanged, and a null set gives null.
	 */
	private static <T> Set<T> populateSet( Set<T> theSet, T[] theData )
	{
		if ( theSet == null )
			return null;
		
		if ( theData == null )
			return theSet;
		
		for ( T item : theData )
			theSet.add( item );
		
		return theSet;
	}

	
	/**
	 * E.g. {_landmark, _minBP, _maxBP} gives kOverlap and adding both allele names gives
	 * kSameVariant. {_landmark, _minBP} gives "Only has: " followed by the names in the set's
	 * iteration order.
	 */
	private final static String getGoldenStatus( Set<String> golden )
	{
		String goldenStatus;
		if ( golden.isEmpty( ) )
		{
			goldenStatus = "No Golden attributes";
		}
		else if ( golden.contains( "_landmark" ) && golden.contains( "_minBP" ) && golden.contains( "_maxBP" ) )
		{
			if ( golden.contains( "_altAlleles" ) && golden.contains( "_refAllele" ) )
				goldenStatus = kSameVariant;
			else
				goldenStatus = kOverlap;
		}
		else
			goldenStatus = getAsString( "Only has: ", golden, ", " );
		
		return goldenStatus;
	}
	
	
	/**
	 * Appends one row to the shared catalogFile report: unique name, golden status and data file
	 * path, separated by tabs. It depends on getAllCategories having set catalogFile first. The
	 * caller's list is copied, so it is not changed.
	 */
	protected final static void validateDataFile( File columnsFile, List<String> lGolden, String uniqueName )
	{
		Set<String> golden = new HashSet<String>( lGolden );
		Iterator<String> iter = golden.iterator( );
		BufferedWriter dataWriter = null;

		// ignore all but golden values
		while ( iter.hasNext( ) )
			if ( !kTestGolden.contains( iter.next( ) ) )
				iter.remove( );

		try
		{
			Compressor comp = new Compressor( null, catalogFile, true );;
			String goldenStatus = getGoldenStatus( golden );
			String name = columnsFile.getName( );
			
			dataWriter = comp.getWriter( );
			// E.g. "X.columns.tsv" becomes "X.tsv.bgz" in the same directory.
			name = name.substring( 0, name.length( ) - kColLen ) + kData;
			File dataFile = new File( columnsFile.getParentFile( ), name );

			// A missing data file overrides whatever status the golden attributes gave.
			if ( !dataFile.exists( ) )
				goldenStatus = "Missing catalog file";
			
			dataWriter.write( uniqueName );
			dataWriter.write( "\t" );
			dataWriter.write( goldenStatus );
			dataWriter.write( "\t" );
			dataWriter.write( dataFile.getAbsolutePath( ) );
			dataWriter.newLine( );
		}
		catch ( IOException oops )
		{
			oops.printStackTrace( );
			return;
		}			
		finally
		{
			closeWriter( dataWriter );
		}
	}
	
	
	private final static File getColumnsFile( String catalogPath )
	{
		if ( isEmpty( catalogPath ) )
			return null;
		
		if ( !catalogPath.endsWith( kCatFileEnd ) )
			return null;
		
	    String basePath = catalogPath.substring( 0, catalogPath.length( ) - kCatFileLen );
	    File columnsFile = new File( basePath + kColumns );
	    
	    if ( !columnsFile.exists( ) )
	    	return null;
	    
	    return columnsFile;
	}

	
	/**
	 * Returns a message rather than null when no columns file can be found, so the result can
	 * always be printed.
	 */
	final static String getBioRType( String catalogPath )
	{
		File columnsFile = getColumnsFile( catalogPath );
		if ( columnsFile == null )
			return "Could not find columns file";
		
		return getBioRType( columnsFile );
	}
	
	
	/**
	 * Classifies a catalog by the golden attributes named in column 0 of its columns file. It
	 * returns a status string, or an error message when reading fails.
	 */
	private final static String getBioRType( File columnsFile )
	{
		String line;
		String[] elements;
		String uniqueName;
		try
		{
			Compressor comp = new Compressor( columnsFile, null );
			BufferedReader dataReader = comp.getReader( );
			Set<String> golden = new HashSet<String>( );
		
			while ( ( line = dataReader.readLine( ) ) != null )
			{
				if ( line.startsWith( "#" ) )
					continue;

				// Collect the golden attributes named in the columns file
				elements = SplitFile.mySplit( line, "\t", -1 );
				uniqueName = elements[ kUnique ];
				
				if ( uniqueName.startsWith( "_" ) )
					golden.add( uniqueName );
			}
			
			// ignore all but golden values
			Iterator<String> iter = golden.iterator( );
			while ( iter.hasNext( ) )
				if ( !kTestGolden.contains( iter.next( ) ) )
					iter.remove( );

			return getGoldenStatus( golden );
		}
		catch ( IOException oops )
		{
			oops.printStackTrace( );
			return "IO Exception reading file";
		}
	}

	
	/**
	 * Prints each entry as key, tab, value to out, or to System.err when out is null. Nested map
	 * values are printed on following lines, indented by one more tab per level.
	 */
	static <S,T> void dump( String title, Map<S, T> theMap, PrintStream out )
	{
		dump( title, null, theMap, out );
	}
	
	
	@SuppressWarnings("unchecked")
	private static <S,T> void dump( String title, String lineStart, 
			Map<S, T> theMap, PrintStream out )
	{
		S key;
		T value;
		
		if ( out == null )
			out = System.err;
		
		if ( !isEmpty( title ) )
			out.println( title );
		
		boolean first = true;
		for ( Map.Entry<S, T> pair : theMap.entrySet( )	 )
		{
			key = pair.getKey( );
			value = pair.getValue( );
			
			// The first entry of a nested map continues the parent's line after its key and tab,
			// so only later entries get the lineStart indent.
			if ( first )
				first = false;
			else
				if ( lineStart != null )
					out.print( lineStart );
			
			if ( key instanceof Collection )
				out.print( getAsString( null, (Collection<?>) key, ", " ) );
			else
				out.print( key );
			
			out.print( "\t" );
			
			if ( value instanceof Map )
				dump( null, ( lineStart == null ? "\t" : lineStart + "\t" ), (Map<?,?>) value, out );
				
			else if ( value instanceof Collection )
				out.println( getAsString( null, (Collection<?>) value, ", " ) );
			
			else
				out.println( value );
		}
	}
	
	
	/**
	 * E.g. title "Only has: ", items [a, b] and connector ", " give "Only has: a, b". A null
	 * connector becomes a single space.
	 */
	private static <T> String getAsString( String title, Collection<T> items, String connector )
	{
		StringBuilder result = new StringBuilder( 100 );
		
		if ( connector == null )
			connector = " ";

		if ( title != null )
			result.append( title );
		
		boolean first = true;
		for ( T item : items )
		{
			if ( first )
				first = false;
			else
				result.append( connector );
			
			result.append( item );
		}
		
		return result.toString( );
	}

	
	/**
	 * Removes non-golden names from the caller's list, then scans the matching data file's JSON
	 * column. At the first row whose JSON lacks a remaining name as a substring, it prints that
	 * JSON (once per row) and the name, and drops the name. It returns when no names are left.
	 */
	protected static void validateDataFile( File columnsFile, List<String> golden )
	{
		Iterator<String> iter = golden.iterator( );
		BufferedReader dataReader = null;
		
		// ignore all but golden values
		while ( iter.hasNext( ) )
			if ( !kTestGolden.contains( iter.next( ) ) )
				iter.remove( );
		
		// With no golden names there is nothing to check, and the data file is not opened.
		if ( golden.isEmpty( ) )
			return;
		
		String name = columnsFile.getName( );
		name = name.substring( 0, name.length( ) - kColLen ) + kData;
		File dataFile = new File( columnsFile.getParentFile( ), name );
		
		if ( !dataFile.exists( ) )
			return;
		
		System.err.println( dataFile.getAbsolutePath( ) );
		
		try
		{
			Compressor comp = new Compressor( dataFile, null );;
			dataReader = comp.getReader( );
			
			String line;
			String json;
			String[] elements;
			String info;
			boolean printedJSON;
			
			while ( ( line = dataReader.readLine( ) ) != null  )
			{
				elements = SplitFile.mySplit( line, "\t", -1, true );
				// Rows need at least four columns (chrom, start, end, json) to have a JSON field.
				if ( elements.length < kJSONCol + 1 )
					continue;
				
				json = elements[ kJSONCol ];
				printedJSON = false;
				
				iter = golden.iterator( );
				while ( iter.hasNext( ) )
				{
					info = iter.next( );
					if ( json.indexOf( info ) < 0 )
					{
						if ( !printedJSON )
						{
							System.err.println( json );
							printedJSON = true;
						}
						
						System.err.println( info );
						// Each missing attribute is removed from the caller's list, so it is
						// reported at most once, at the first row that lacks it.
						iter.remove( );
						if ( golden.isEmpty( ) )
							return;
					}
				}
			}
		}
		catch ( IOException oops )
		{
			oops.printStackTrace( );
		}			
		finally
		{
			closeReader( dataReader );
		}
	}


	/**
	 * Replaces every "." and then every "_" with a space, e.g. "INFO.AF_EAS" becomes "INFO AF
	 * EAS".
	 */
	private static String cleanName( String name ) 
	{
		StringBuilder replacer = new StringBuilder( name );
		int pos;
		
		for ( String replace : kSpaceStrs )
		{
			while ( ( pos = replacer.indexOf( replace ) ) >= 0 )
				replacer.replace( pos, pos + replace.length( ), " " );
		}
		
		return replacer.toString( );
	}

	
	/**
	 * Lets through only properties files, columns files and subdirectories, which are all that
	 * parseDirectory pairs up or descends into.
	 */
	private static FilenameFilter getCatalogFilter( )
	{
		return new FilenameFilter( )
		{
			@Override
			public boolean accept( File dir, String name )
			{
				return name.endsWith( kDatasource ) 
						|| name.endsWith( kColumns )
						|| new File( dir, name ).isDirectory( );
			}
		};
	}


	/**
	 * Orders plain files by name ahead of directories, which are also ordered by name.
	 * parseDirectory's pairing of columns and properties files depends on this order.
	 */
	private static Comparator<File> getCatalogComparator( )
	{
		return new Comparator<File>( )
		{
			@Override
			public int compare( File first, File second ) 
			{
				boolean firstDir = first.isDirectory( );
				boolean secondDir = second.isDirectory( );
				
				// directories sort after files
				if ( firstDir )
					if ( secondDir )
						return first.getName( ).compareTo( second.getName( ) );
					else
						return 1;
				
				else if ( secondDir )
					return -1;
				
				// neither are directories. Do normal work
				return first.getName( ).compareTo( second.getName( ) );
			}
		};
	}
	
	
	/**
	 * Maps column 0 to column 1 for each line with at least two tab-separated fields, ignoring
	 * extra columns. A later duplicate key overwrites an earlier one, and a null or empty file
	 * name gives an empty map.
	 */
	static final Map<String, String> getStringToStringMap( String mapFile ) throws IOException
	{
		Map<String, String> results = new HashMap<String, String>( );
		if ( isEmpty( mapFile ) )
			return results;

		String line;
		String[] cols;
		BufferedReader dataReader = Compressor.readFile( new File( mapFile ) );
		
		while( ( line = dataReader.readLine( ) ) != null )
		{
			cols = SplitFile.mySplit( line, "\t", -1 );
			if ( cols.length < 2 )
				continue;
			
			String name = cols[ 0 ];
			String path = cols[ 1 ];
			
			results.put( name, path );
		}
		closeReader( dataReader );

		return results;
	}
	
	
	/**
	 * Closes input on both success and failure. It prints any exception's message to standard
	 * output and returns false instead of throwing.
	 */
	static boolean loadProperties( InputStream input, Properties theProperties )
	{
		try
		{
			theProperties.load( input );
			input.close( );
			return true;
		}
		catch( Exception ex )
		{
			System.out.println( ex.getMessage() );
			try
			{
				if ( input != null )
					input.close( );
			}
			catch ( IOException ioexp )
			{
				System.out.println( ioexp.getMessage( ) );
			}
		}
		return false;
	}
	

	public final static boolean isEmpty( String tested )
	{
		return ( tested == null || tested.isEmpty( ) );
	}


	/**
	 * Returns false, after printing a message or stack trace, when the reader is null or cannot be
	 * closed; otherwise it returns true.
	 */
	final public static boolean closeReader( Reader theReader )
	{
		if ( theReader == null )
		{
			System.err.println( "closeReader called w/ null pointer" );
			return false;
		}
			
		try 
		{
			theReader.close( );
		}
		catch ( IOException oops )
		{
			oops.printStackTrace( );
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Returns false, after printing a message or stack trace, when the writer is null or cannot be
	 * closed; otherwise it returns true.
	 */
	final public static boolean closeWriter( Writer theWriter )
	{
		if ( theWriter == null )
		{
			System.err.println( "closeWriter called w/ null pointer" );
			return false;
		}
			
		try 
		{
			theWriter.close( );
		}
		catch ( IOException oops )
		{
			oops.printStackTrace( );
			return false;
		}
		
		return true;
	}
	
}
