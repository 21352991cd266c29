/* Stand-in for the maker's pipes library (edu.fenmeno.pipes): a small working replacement, see README. */
package edu.fenmeno.pipes;

import java.util.NoSuchElementException;

import com.tinkerpop.pipes.AbstractPipe;

/** Prints each item on System.out and passes it on. */
public class PrintPipe<T> extends AbstractPipe<T, T> {

	@Override
	protected T processNextStart() throws NoSuchElementException {
		T item = starts.next();
		System.out.println(item);
		return item;
	}
}
