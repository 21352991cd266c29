/*
 * Holds the inputs and outputs for generating a catalog's markdown description as plain public
 * fields; the citation and FAQ lists start empty, while every other field stays null until a
 * caller sets it.
 */
package edu.fenmeno.bior.catalog.markdown;

import edu.fenmeno.bior.catalog.CatalogDataSource;
import edu.fenmeno.pipes.history.ColumnMetaData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MarkdownInfo {

	public String title;
	public String purpose;
	public List<String> citationList = new ArrayList<String>();
	public String whatIsNew;
	public String whatIsImportant;
	public CatalogDataSource datasourceProperties;

	public List<ColumnMetaData> columns;
	public List<FAQ> frequentlyAskedQuestions = new ArrayList<FAQ>();

	public File refdataSourceDir;
	public File catalogTsvBgzFile;
	public String deprecationNotes;
	public String license;
	public String markdownOutputStr;
	public File markdownOutputFile;

}
