package edu.fenmeno.bior.pipeline.Treat;

import com.tinkerpop.pipes.AbstractPipe;

import edu.fenmeno.exec.AbnormalExitException;
import edu.fenmeno.pipes.history.History;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.TimeoutException;

/**
 * Takes VCF input, and outputs annotations for each VCF input line.
 * This is like the standard Treat pipeline, but has extra features:
 *   - first checks input against known indels with tabix.  If there is a hit, outputs that and continues with next input line.
 *   - if there is no hit, then process using regular Treat pipeline
 *     - can use single-thread version of treat pipeline which runs in-process.
 *     - can use multi-thread version of treat pipeline.
 *
 *   @see TreatPipelineMultiCmd
 *   @see TreatPipelineSingleThread
 *   @see AnnotateCache
 */
public class AnnotatePipe extends AbstractPipe<History, History>
{
	/**
	 * Holds outputs not yet returned. One input can yield several outputs, and they are handed out
	 * one per call, in order.
	 */
	private List<History>				mOutputQueue = new ArrayList<History>();
	
	private AnnotateCache				mAnnotateCache = null;
	
	private boolean						mIsMultiProcess = false;
	private TreatPipelineMultiCmd		mTreatPipelineMulti = null;
	private TreatPipelineSingleThread	mTreatPipelineSingle = null;

	/**
	 * The random UUID gives each instance its own miss file, e.g. "<dir>/<uuid>.cache.misses", so
	 * separate instances never append to the same file.
	 */
	private String						mUuid = UUID.randomUUID().toString();
	private String						mCachePath;
	private String						mCacheMissDir;
	private String						mCacheMissPath;
	private String						mConfigFilePropsPath;
	
	// debugging stuff
	private int							mLineNum = 0;


	public AnnotatePipe(String cachePath, String cacheMissDir, String configFilePropsPath) throws IOException
	{
		mCachePath = cachePath;
		mCacheMissDir = cacheMissDir;
		mCacheMissPath = cacheMissDir + "/" + mUuid + ".cache.misses";
		mConfigFilePropsPath = configFilePropsPath;
		
		mAnnotateCache = new AnnotateCache(mCachePath, mCacheMissPath);
	}

	@Override
	protected History processNextStart() throws NoSuchElementException
	{
		try {
			mLineNum++;			// TEMP DEBUG
			
			// Queued outputs are drained before any more input is read.
			if (mOutputQueue.size() > 0) {
				return mOutputQueue.remove(0);
			}
			
			// check if input is done
			if (! starts.hasNext()) {
				mAnnotateCache.closeMissFileStream();
				throw new NoSuchElementException("No more input to AnnotatePipe");			// this will exit out of iteration
			}

			// Iterate through input until an output is found
			while (mOutputQueue.size() == 0)
			{
				// run the pipe
				
				History histIn = starts.next();
				
				// first try getting this line from the cache
				List<History> cacheOutput = getFromCache(histIn);
				if (cacheOutput.size() > 0) {
					addToOutputQueue(cacheOutput);
					continue;
				}
				mAnnotateCache.appendCacheMiss(histIn.getMergedData("\t"));
				
				// if it wasn't in the cache, run the annotate pipeline, then add to output queue
				List<History> annotatePipeOutput = getFromAnnotatePipe(histIn);
				// Reaching the end of input inside this loop makes starts.next() throw
				// NoSuchElementException, which ends iteration.
				addToOutputQueue(annotatePipeOutput);									// NOTE: this adds to queue even if the annotate pipeline outputs 0 lines		
			}
			
			return mOutputQueue.remove(0);
		}
		catch (NoSuchElementException exc) {
			// end of input must reach the caller unchanged
			throw exc;
		}
		catch (Exception exc) {
			exc.printStackTrace();
			// processNextStart may only throw unchecked exceptions, so other failures are wrapped.
			// The stack trace is printed first because only the message is carried over.
			throw new RuntimeException(exc.getMessage());
		}
	}
	
	/**
	 * This adds the input lines to the output queue and prints a warning if needed
	 */
	private void addToOutputQueue(List<History> output)
	{
		// More than one output for a single input is passed through, but flagged with the input
		// line number.
		if (output.size() > 1) {
			System.err.println("WARNING: Input produced " + output.size() + " output lines!  Data line " + mLineNum);
		}
		// copy the output, even in the case of >1 outputs.
		for (History hist : output) {
			mOutputQueue.add(hist);
		}
	}

	/**
	 * Returns the matching output lines from the cache (empty if none were found).
	 */
	private List<History> getFromCache(History histIn) throws IOException
	{
		if (mAnnotateCache == null) {
			return new ArrayList<History>();
		}
		
		String chrom = histIn.get(0);
		// Column 0 holds the chromosome and column 1 the position. Both start and end come from
		// column 1, so the query covers exactly one position.
		int start = Integer.parseInt(histIn.get(1));
		int end = Integer.parseInt(histIn.get(1));
		
		List<String> matchingLines = mAnnotateCache.getCacheLines(chrom, start, end);
		
		List<History> matchingHistoryList = new ArrayList<History>();
		for (String s : matchingLines) {
			matchingHistoryList.add(new History(s));			// turn it into a History
		}
		
		return matchingHistoryList;
	}

	/**
	 * Gets output from the TreatPipeline
	 */
	private List<History> getFromAnnotatePipe(History histIn) throws IOException, InterruptedException, BrokenBarrierException, TimeoutException, AbnormalExitException, URISyntaxException
	{
		// run the annotation pipe and return the results
		History histOut = null;

		if (mIsMultiProcess) {
			// do the single-host multi-process joke
			if (mTreatPipelineMulti == null) {
				// Each pipeline is built on first use and reused for every later input line.
				mTreatPipelineMulti = new TreatPipelineMultiCmd(mConfigFilePropsPath);
			}
			// The starts are reset to a one-element list on each call, so next() returns output
			// for this line only.
			mTreatPipelineMulti.setStarts(Arrays.asList(histIn));
			histOut = mTreatPipelineMulti.next();		// TODO: history CAN BE NULL
		}
		else {
			// single-process works
			if (mTreatPipelineSingle == null) {
				mTreatPipelineSingle = new TreatPipelineSingleThread(mConfigFilePropsPath);
			}
			mTreatPipelineSingle.setStarts(Arrays.asList(histIn));
			histOut = mTreatPipelineSingle.next();		// TODO: history CAN BE NULL
		}
		
		// This always returns a one-element, fixed-size list.
		return Arrays.asList(histOut);
	}
}
