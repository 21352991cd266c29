package edu.fenmeno.bior.threadedpipe;

import com.tinkerpop.pipes.AbstractPipe;
import com.tinkerpop.pipes.Pipe;
import com.tinkerpop.pipes.util.PipeHelper;
import com.tinkerpop.pipes.util.iterators.HistoryIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * NOTE: This implements Pipe directly, not AbstractPipe.  Namely, pipe.iterator() returns the output lines of the pipeline!
 *
 * This class moves data from pipeToThread into outputQ, which is read by each call to pipe.iterator().next().
 *
 * TODO: think about how errors are handed.  Where do they occur
 *
 * @param <S>
 * @param <E>
 */
public abstract class ThreadedPipe2<S, E> implements Pipe<S, E>
{
	protected Iterator<S>					starts;				// pipes from previous step
	private E								nextEnd;            // The next object from processNextStart
	protected E								currentEnd;         // The current object pointed to by the pipe

	private boolean							available = false;  // If nextEnd has processNextStart

	protected boolean 						pathEnabled = false;   // Whether or not the pipe is maintaining its path info
	
	protected AbstractPipe					pipeToThread = null;	// input pipe
	/**
	 * A Vector is used so that each add, remove and size call is synchronized between the producer
	 * and the consumer.
	 */
	protected Vector<E>						outputQ	= new Vector<E>();	// NOTE: E is usually History, but this is not restricted.
	protected volatile boolean				isDone = false;
	protected Exception						failure = null;		// what ended the producer, if not the end of input
	protected boolean						isFirstCall = true;
	protected int							maxOutputBufferSize = 1000;
	
	protected ThreadedInput					pipeThread = null;		// processes the input pipe


	public ThreadedPipe2(AbstractPipe pipeToThread, int maxOutputBufferSize)
	{
		// A size of 0 would make the producer's wait condition (size >= 0) always true, so it
		// would wait forever.
		if (maxOutputBufferSize < 1)
			throw new IllegalArgumentException("Buffer size is too small for threaded pipe.  It must be >= 1.");

		this.maxOutputBufferSize = maxOutputBufferSize;
		this.pipeToThread = pipeToThread;
		this.pipeToThread.setStarts(this.starts);        // Make sure the orig pipeToThread receives the correct starts            TODO: isn't it always this way?
	}

	public void setStarts(Iterator<S> starts)
	{
		// Pipes are kept as they are so reset and enablePath reach them. Other iterators are
		// wrapped in a HistoryIterator so getLast can feed getPathToHere.
		if (starts instanceof Pipe)
			this.starts = starts;
		else
			this.starts = new HistoryIterator(starts);                // easiest way to make the iterator save the processed objects as side effects
		this.pipeToThread.setStarts(this.starts);
	}

	public void setStarts(final Iterable<S> starts)
	{
		setStarts(starts.iterator());
	}

	public void setStarts(final Pipe<?, S> starts)
	{
		setStarts(starts.iterator());
	}

	public void reset()
	{
		if (this.starts instanceof Pipe)
			((Pipe) this.starts).reset();
		this.nextEnd = null;
		this.currentEnd = null;
		this.available = false;
	}

	@Override
	public List getCurrentPath()
	{
		if (this.pathEnabled)
		{
			final List pathElements = this.getPathToHere();
			final int size = pathElements.size();
			// Comparing by identity stops currentEnd from being added twice when the path already
			// ends with it.
			if (size == 0 || pathElements.get(size - 1) != this.currentEnd)
				pathElements.add(this.currentEnd);
			return pathElements;
		}
		else
		{
			throw new RuntimeException("Path calculations are not enabled");
		}
	}

	public void remove()
	{
		throw new UnsupportedOperationException();
	}

	public E next()
	{
		// This returns the value prefetched by hasNext, so hasNext followed by next yields one
		// item, not two.
		if (this.available)
		{
			this.available = false;
			return this.currentEnd = this.nextEnd;
		}
		else
		{
			return this.currentEnd = this.processNextStart();
		}
	}

	public boolean hasNext()
	{
		if (this.available)
			return true;
		else
		{
			try
			{
				// hasNext prefetches by calling processNextStart, and turns the end-of-input
				// exception into false.
				this.nextEnd = this.processNextStart();
				this.available = true;
				return true;
			}
			catch (final NoSuchElementException e)
			{
				this.available = false;
				return false;
			}
		}
	}

	public void enablePath(final boolean enable)
	{
		this.pathEnabled = enable;
		if (this.starts instanceof Pipe)
			((Pipe) this.starts).enablePath(enable);
	}

	public Iterator<E> iterator()
	{
		return this;
	}

	public String toString()
	{
		return PipeHelper.makePipeString(this);
	}

	protected List getPathToHere()
	{
		if (this.starts instanceof Pipe)
		{
			return ((Pipe) this.starts).getCurrentPath();
		}
		else if (this.starts instanceof HistoryIterator)
		{
			final List list = new ArrayList();
			list.add(((HistoryIterator) this.starts).getLast());
			return list;
		}
		else
		{
			return new ArrayList();
		}
	}

	protected E processNextStart() throws NoSuchElementException
	{
		boolean isPrevPipeThreaded = starts instanceof ThreadedPipe2;
		if (isFirstCall) {
			isFirstCall = false;
			pipeThread = new ThreadedInput();
			new Thread(pipeThread).start();
		}

		// wait until there is output, THEN return 1 output
		try {
			// Polls every 1 ms until the producer has queued something or is done.
			while (outputQ.size() == 0 && ! isDone) {
				Thread.sleep(1);
			}
		} catch (InterruptedException intExc) {
			System.err.println("Thread interrupted in " + this.getClass().getName() + ": " + intExc);
		}
		// Queued outputs are handed out before the end, or the producer's failure, is reported.
		if (outputQ.size() == 0) {
			if (failure != null)
				throw new RuntimeException(failure);
			throw new NoSuchElementException();
		}

		E output = outputQ.remove(0);
		return output;
	}

	/**
	 * This class processes pipeToThread and writes the output to outputQ
	 */
	private class ThreadedInput implements Runnable
	{
		public void run() {
			try {
				// read input until done
				while (! isDone) {
					// wait if the output buffer is full
					while (outputQ.size() >= maxOutputBufferSize) {
						Thread.sleep(1);
					}
					// add line to this queue or flag isDone
					try {
						if (pipeToThread.hasNext()) {
							outputQ.add((E) pipeToThread.next());
						} else {
							isDone = true;
						}
					} catch (NoSuchElementException noSuchElemExc) {
						// NoSuchElementException from the wrapped pipe marks the end of input.
						isDone = true;
					}
				}
			} catch (Exception exc) {
				// Any other failure also ends production; the consumer rethrows it.
				failure = exc;
				isDone = true;
			}
		}
	}
}
