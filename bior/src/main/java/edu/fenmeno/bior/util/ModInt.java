package edu.fenmeno.bior.util;

/**
 * An int a method can set for its caller.
 */
public class ModInt {

	public int value;
}
