/* Stand-in for the maker's messaging library (edu.fenmeno.mq): a small working replacement, see README. */
package edu.fenmeno.mq.sender;

/** Where progress and warning messages go. */
public interface Sender {

	void write(String message);
}
