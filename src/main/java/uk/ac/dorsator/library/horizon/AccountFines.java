package uk.ac.dorsator.library.horizon;

import java.math.BigDecimal;

/** Fine details for a particular user.
 */
public interface AccountFines {
	/** The total fine value, in Pounds Sterling, to two decimal places.
	 * @return The total fine amount.
	 */
	public BigDecimal getTotalFine();
	/** Individual blocks which comprise the total fine. Payment must be attributed to these blocks. 
	 */
	public static interface Block {
	}
}
