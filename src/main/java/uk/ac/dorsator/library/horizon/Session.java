/*
 * Wraps a session ID string as an immutable value whose equality, hash code and string form all
 * come from that ID alone, so two sessions with the same ID are interchangeable and can be used as
 * map keys.
 */
package uk.ac.dorsator.library.horizon;

import com.google.common.base.Preconditions;

/** Session/authorization token returned from user ID/password validation.
 */
public class Session {
	private final String mSessionId;

	public Session(String sessionId) {
		// A null ID fails here with a NullPointerException naming the argument, so the field is
		// never null afterwards.
		mSessionId = Preconditions.checkNotNull(sessionId, "sessionId");
	}

	/**
	 * @return the sessionId
	 */
	public String getSessionId() {
		return mSessionId;
	}

	@Override
	public String toString() {
		return mSessionId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mSessionId == null) ? 0 : mSessionId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Session other = (Session) obj;
		if (mSessionId == null) {
			if (other.mSessionId != null)
				return false;
		} else if (!mSessionId.equals(other.mSessionId))
			return false;
		return true;
	}
}
