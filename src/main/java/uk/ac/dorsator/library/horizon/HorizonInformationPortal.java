package uk.ac.dorsator.library.horizon;

import java.io.IOException;
import java.util.Collection;

/** A Horizon Information Portal (HIP) is used to search for items in the library catalogue, and perform 
 * operations on a library users account (loans, fines, reservations, etc.)
 * <p>
 * Sessions are established through a {@link Account} which represents the user's account details. These same
 * account details should be used for other library computing resources (PCs, Wifi, resource check out, etc.)
 */
public interface HorizonInformationPortal {
	/**
	 * The returned Session is the token that getFines, getLoans and renewByHoldingKeys require.
	 */
	public Session newSession(Account account) throws HorizonException, IOException;
	
	public SearchResponse search(String query, SearchNarrowing narrowing, int page, int resultsPerPage) throws IOException,  HorizonException;
	
	public Item getItem(String id) throws IOException,  HorizonException;
	
	/**
	 * Declares only auth and response failures, a narrower set than newSession and getLoans.
	 */
	public AccountFines getFines(Session authz) throws IOException, HorizonAuthException, HorizonResponseException;
	
	public AccountLoans getLoans(Session authz) throws HorizonException, IOException;
	
	/**
	 * The result may carry per-loan errors through RenewedLoan.getRenewError.
	 */
	public RenewedAccountLoans renewByHoldingKeys(Session authz,  Collection<String> holdingKeys) throws HorizonResponseException, HorizonAuthException, IOException;
}
