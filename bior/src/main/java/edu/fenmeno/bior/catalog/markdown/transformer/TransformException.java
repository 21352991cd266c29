/*
 * Checked exception a markdown transform step may throw; it declares no fields or constructors.
 */
package edu.fenmeno.bior.catalog.markdown.transformer;

public class TransformException extends Exception {

}
