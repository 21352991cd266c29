/*
 * Wraps each pipe given to the constructor in its own ThreadedPipe and keeps them in a list;
 * processNextStart returns null on every call without reading its starts.
 */
package edu.fenmeno.bior.threadedpipe;

import com.tinkerpop.pipes.AbstractPipe;
import com.tinkerpop.pipes.Pipe;

import edu.fenmeno.pipes.history.History;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class ThreadedPipeline extends AbstractPipe<History, History>
{
	private List<ThreadedPipe>			mPipeList = new ArrayList<ThreadedPipe>();


	public ThreadedPipeline(Pipe<History, History>... pipes)
	{
		for (int i=0; i < pipes.length; i++)
		{
			// Keeps argument order, so mPipeList index i wraps pipes[i]; an empty argument list
			// leaves mPipeList empty.
			mPipeList.add( new ThreadedPipe(pipes[i]) );
		}
	}

	@Override
	protected History processNextStart() throws NoSuchElementException
	{
		
		return null;
	}
}
