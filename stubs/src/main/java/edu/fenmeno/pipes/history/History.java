/* Stand-in for the maker's pipes library (edu.fenmeno.pipes): a small working replacement, see README. */
package edu.fenmeno.pipes.history;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One row of a tab-separated stream: one String per column. All rows read by one HistoryInPipe
 * share its {@link HistoryMetaData}; {@link #clone()} keeps it.
 */
public class History extends ArrayList<String> implements Cloneable {

	private HistoryMetaData metaData;

	public History() {
	}

	/** Splits a line on TAB; an empty line gives one empty column. */
	public History(String tabLine) {
		super(Arrays.asList(tabLine.split("\t", -1)));
	}

	public String getMergedData(String delim) {
		return String.join(delim, this);
	}

	public HistoryMetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(HistoryMetaData metaData) {
		this.metaData = metaData;
	}

	@Override
	public History clone() {
		return (History) super.clone();
	}
}
