package edu.fenmeno.bior.pipeline.Treat;

import edu.fenmeno.pipes.JSON.tabix.TabixReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves cached annotation lines for a region from a tabix-indexed file, and appends cache-miss
 * lines to a separate file.
 */
public class AnnotateCache
{
	private String					mCachePath;
	private String					mCacheMissFilePath;
	private TabixReader				mTabixReader;
	
	private boolean					mIsCacheReadable = false;
	private boolean					mIsMissFileWritable = false;
	
	FileOutputStream				mMissFileOut = null;
	
	
	public AnnotateCache(String cachePathArg, String cacheMissFilePath) throws IOException
	{
		mCachePath = cachePathArg;
		mCacheMissFilePath = cacheMissFilePath;

		// test if cache is readable
		File cacheFile = new File(cachePathArg);
		// If the cache is missing or unreadable, no TabixReader is opened and every lookup returns
		// an empty list.
		mIsCacheReadable = cacheFile.exists() && cacheFile.canRead();

		if (mIsCacheReadable) {
			mTabixReader = new TabixReader(cacheFile.getCanonicalPath());
		}

		// test if cache-miss file is writable
		File cacheMissFile = new File(cacheMissFilePath);
		try {
			// createNewFile runs only when the file is absent, so an existing miss file is never
			// recreated.
			mIsMissFileWritable = (cacheMissFile.exists() || cacheMissFile.createNewFile()) && cacheMissFile.canWrite();
			if (mIsMissFileWritable) {
				mMissFileOut = new FileOutputStream(mCacheMissFilePath, true);			// true means FileOutputStream appends if file exists
			}
		}
		catch (Exception exc) {
			System.err.println("Warning: Could not write to cache-miss file: " + cacheMissFilePath);
			System.err.println(exc.getMessage());
		}
	}

	public List<String> getCacheLines(String chrom, int start, int end) throws IOException
	{
		if (! mIsCacheReadable)
			return new ArrayList<String>();

		// Every "chr" is removed from the name. For example, "chr1", 100, 100 becomes "1:100-100".
		String chrMinMaxQuery = String.format("%s:%d-%d", chrom.replace("chr", ""), start, end);
		String line = null;
		List<String> matches = new ArrayList<String>();

		TabixReader.Iterator records = mTabixReader.query(chrMinMaxQuery);
		while (records != null && ((line = records.next()) != null)) {
			matches.add(line);
		}

		return matches;
	}
	
	/**
	 * This appends lines (if they exist) to a cache-miss file
	 */
	public void appendCacheMiss(String line)
	{
		try {
			// don't write anything if the file isn't writeable, or the line is nada
			if (! mIsMissFileWritable || line == null || line.length() == 0) {
				return;
			}

			String[] fields = line.split("\t");
			// Lines with fewer than five tab-separated fields are dropped without notice.
			if (fields.length >= 5) {
				mMissFileOut.write( getVcfLine5(fields).getBytes() );
			}
			// for some reason, cache miss lines aren't always full lines.  Don't write in that case.
		} catch (Exception exc) { }
	}

	/**
	 * Returns first 5 fields of a VCF line as a string
	 */
	private String getVcfLine5(String[] fields)
	{
		StringBuilder sb = new StringBuilder();
		for(int i=0; i < 5; i++) {
			sb.append(fields[i]).append("\t");
		}
		// The output always has eight columns. For example, fields 1, 100, rs1, A, G become
		// "1\t100\trs1\tA\tG\t.\t.\t.\n".
		sb.append(".\t.\t.\n");
		return sb.toString();
	}

	public void closeMissFileStream()
	{
		try {
			// Any failure is ignored, including a stream that was never opened.
			mMissFileOut.close();
		} catch (Exception exc) { }
	}
}
