package edu.fenmeno.bior.util;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Orders file names by the numbers in them: runs of digits compare as numbers, the rest as text
 * ignoring case, so "x.chr2.vcf" comes before "x.chr10.vcf".
 */
public class FilenameComparatorByNumericPart implements Comparator<String> {

	@Override
	public int compare(String name1, String name2) {
		String[] parts1 = name1.split("(?<=\\d)(?=\\D)|(?<=\\D)(?=\\d)");
		String[] parts2 = name2.split("(?<=\\d)(?=\\D)|(?<=\\D)(?=\\d)");
		for (int i = 0; i < Math.min(parts1.length, parts2.length); i++) {
			boolean isNum1 = parts1[i].matches("\\d+");
			boolean isNum2 = parts2[i].matches("\\d+");
			int diff = (isNum1 && isNum2)
					? new BigInteger(parts1[i]).compareTo(new BigInteger(parts2[i]))
					: parts1[i].compareToIgnoreCase(parts2[i]);
			if (diff != 0)
				return diff;
		}
		return parts1.length != parts2.length ? parts1.length - parts2.length : name1.compareTo(name2);
	}
}
