package edu.fenmeno.bior.util;

/**
 * Turns a drilled value into the text written in an output column.
 */
public interface FieldProcessor {

	String process(String value);
}
