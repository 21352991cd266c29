package edu.fenmeno.bior.catalogvalidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * This class does not have a constructor. Users are responsible for setting each object attribute.
 */

public class GoldenJsonVariant {
	//Member variables
	private String _landmark_chr = null;
	private String _refAllele = null;
	private	List<String> _altAlleles = new ArrayList<String>();
	private Integer _minBP = null;
	private Integer _maxBP = null;
	private String _strand = null;
	
	/*****************************************************************
	 * <Public methods> 
	/****************************************************************/
	
	/**
	 * Returns true if chromosome, positions and ref allele match, and every alt
	 * of this variant is among the alts of 'otherVariant'.
	 */
	public boolean	equals (GoldenJsonVariant otherVariant)
	{
		// This overloads equals rather than overriding equals(Object), so collections and hashCode
		// ignore it. Chromosome and ref must be non-null on this object. Null positions match only
		// null. Strand is not compared.
		if (!getChr().equals (otherVariant.getChr())) return false;
		if (!Objects.equals (getMinBP(), otherVariant.getMinBP())) return false;
		if (!Objects.equals (getMaxBP(), otherVariant.getMaxBP())) return false;
		// The alt check below is one-sided: alts {G} against {G,T} match, but {G,T} against {G} do
		// not. An empty alt list matches any alts.
		if (!getRefAllele().equals (otherVariant.getRefAllele())) return false;
		
		//Check each alt
		for (String eachAlt: getAltAlleles()) {
			//All alts from this variant need to be in 'otherVariant', but don't
			//check the converse
			if (!otherVariant.getAltAlleles().contains (eachAlt)) return false;
		}
		return true;	
	}

	public String	getChr() { return _landmark_chr; }
	public void	setChr (String landmark_chr) { _landmark_chr = landmark_chr; }
	
	public String	getRefAllele() { return _refAllele; }
	public void	setRefAllele (String refAllele) { _refAllele = refAllele; }
	
	public List<String> getAltAlleles() { return _altAlleles; }
	/**
	 * The list is stored as given, so the duplicate check in addAltAllele covers only later
	 * additions.
	 */
	public void	setAltAlleles (List<String> altAlleles) { _altAlleles = altAlleles; }
	public void	addAltAllele (String altAllele) {
		// Null or empty alts are ignored, and a repeated alt is kept once, in first-added order.
		if (altAllele == null || altAllele.length() <= 0) return;
		if (!_altAlleles.contains (altAllele)) {
			_altAlleles.add (altAllele);
		}
	}
	
	public Integer	getMinBP() { return _minBP; }
	public void	setMinBP (Integer minBP) { _minBP = minBP; }
	
	public Integer	getMaxBP() { return _maxBP; }
	public void	setMaxBP	(Integer maxBP) { _maxBP = maxBP; }
	
	public String	getStrand() { return _strand; }
	public void	setStrand (String strand) { _strand = strand; }
}
