package edu.fenmeno.bior.threadedpipe;

import com.tinkerpop.pipes.AbstractPipe;
import com.tinkerpop.pipes.Pipe;

import edu.fenmeno.pipes.history.History;

import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
 * Wraps a single pipe, kept in mPipe, for threaded processing. The neighbouring ThreadedPipe is
 * held in mPipeBefore.
 */
public class ThreadedPipe extends AbstractPipe<History, History>
{
	private Pipe					mPipe;
	private ThreadedPipe			mPipeBefore;
	private ArrayList<History>		mOutputBuffer = new ArrayList<History>();
	
	private boolean				mIsDone = false;

	
	
	public ThreadedPipe(Pipe pipeToThread)
	{
		mPipe = pipeToThread;
	}

	// TODO: I probably want to make this pipe a Producer, not a Pipe.  which means no starts, no extends Pipe...
	@Override
	protected History processNextStart() throws NoSuchElementException
	{
		while (starts.hasNext())
		{
			
		}
		return null;
	}

	public boolean isNextAvailable()
	{
		// This does not block. It returns true only while at least one output is buffered.
		return mOutputBuffer.size() > 0;
	}
}
