package edu.fenmeno.bior.catalog;

/**
 * The "golden" JSON keys that place a catalog row on the genome.
 */
public enum GoldenAttribute {
	_landmark,
	_minBP,
	_maxBP,
	_refAllele,
	_strand,
	_altAlleles
}
