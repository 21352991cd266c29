/*
 * Runs one CatalogOrderVerifier's verify() on its own thread, keeping the verifier so callers can
 * read its logged results afterward.
 */
package edu.fenmeno.bior.catalog.verification;

public class CatalogOrderVerifierThread extends Thread implements Runnable
{
	private CatalogOrderVerifier	mVerifier;

	public CatalogOrderVerifierThread(CatalogOrderVerifier verifier)
	{
		this.mVerifier = verifier;
	}

	@Override
	public void run()
	{
		// verify() logs catalog-format and I/O problems to the message logger instead of throwing
		// them.
		this.mVerifier.verify();
	}

	public CatalogOrderVerifier getVerifier()
	{
		return mVerifier;
	}
}
