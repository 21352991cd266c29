/*
 * Contract for one step that rewrites a markdown string and may fail with TransformException.
 */
package edu.fenmeno.bior.catalog.markdown.transformer;

public interface MarkdownTransformer {

	String transform(String markdown) throws TransformException;
}
