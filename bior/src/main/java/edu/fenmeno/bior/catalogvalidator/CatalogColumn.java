package edu.fenmeno.bior.catalogvalidator;

/**
 * Catalog column for the columns metadata file.
 */
public class CatalogColumn
{
	public CatalogColumn (String columnName, String dataType,
			String count, String description,
			String humanReadableName) {
		super();
		setColumnName (columnName);
		setDataType (dataType);
		setCount (count);
		setDescription (description);
		setHumanReadableName (humanReadableName);
	}
	
	/**
	 * Returns true if this column represents an embedded attribute of a json column.
	 * @return
	 */
	public boolean	isEmbeddedJsonColumn() {
		// Any dot in the name marks an embedded attribute, e.g. "INFO.AF" gives true and "INFO"
		// gives false. A null name throws NullPointerException.
		if (getColumnName().contains(".")) { return true; }
		return false;
	}

	public String getColumnName() {
		return mColumnName;
	}

	public void setColumnName(String columnName) {
		this.mColumnName = columnName;
	}

	public String getDataType() {
		return mDataType;
	}

	public void setDataType(String dataType) {
		this.mDataType = dataType;
	}
	
	public String getCount() {
		return mCount;
	}

	public void setCount(String count) {
		this.mCount = count;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

	public String getHumanReadableName() {
		return mHumanReadableNm;
	}

	public void setHumanReadableName(String humanReadableName) {
		this.mHumanReadableNm = humanReadableName;
	}

	/**
	 * Get / set number of entries in the catalog which contain this column.
	 * This value is the number of json rows for json columns.
	 * @return
	 */
	public int	getNumberObservedInCatalog() { return mNumCatalogRowsWithCol;	}
	/**
	 * Starts at 0 and is incremented once per catalog row that holds this column.
	 */
	public void	incrementNumberObservedInCatalog() { mNumCatalogRowsWithCol++; }
	
	/**
	 * If it is a json column, then returns the maximum size of the column among all catalog entries. 
	 * @return
	 */
	public int getMaximumNumElementsInColumn() { return mMaxNumElementsInCol; }
	public void setMaximumNumElementsInColumn (int numElementsInCatCol) {
		// Keeps a running maximum, e.g. calls with 3, 7 and 5 leave 7. The value never decreases,
		// and zero or negative input leaves it at 0.
		if (numElementsInCatCol > mMaxNumElementsInCol) {
			mMaxNumElementsInCol = numElementsInCatCol;
		}		
	}

	private String mColumnName = null;
	private String mDataType = null;
	private String mCount = null;
	private String mDescription = null;
	private String mHumanReadableNm = null;
	
	/**
	 * Some metadata about the catalog file for this column
	 */	private int mNumCatalogRowsWithCol = 0;
	private int mMaxNumElementsInCol = 0;
}
