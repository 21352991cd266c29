package edu.fenmeno.bior.catalog.markdown;

/**
 * Frequently asked questions
 */
public class FAQ {
	/**
	 * Plain holder for one question and its answer; nothing is validated.
	 */
	public String question;
	public String answer;
}
