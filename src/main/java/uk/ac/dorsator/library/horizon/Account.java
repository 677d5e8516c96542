package uk.ac.dorsator.library.horizon;

/** The details of a Horizon account needed to log into an HIP system.
 */
public interface Account {
	/** The username to log into the HIP system using.
	 * @return The username.
	 */
	public String getUsername();
	/** The password corresponding to {@link #getUsername()}, to log into the HIP system using.
	 * <p>Note that this is in a {@link CharSequence} and not a {@link String} to enable users to clear 
	 * the in-memory copy of their password when the user logs out. {@link String}s may be cached in JVMs via string interning.
	 * @return The password.
	 */
	public CharSequence getPassword();
}
