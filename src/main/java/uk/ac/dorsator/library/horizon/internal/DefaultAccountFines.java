/*
 * Immutable AccountFines holding a non-null total and a copied list of fine blocks. Equality and
 * hashing cover both the total and the blocks, while toString shows only the number of blocks.
 */
package uk.ac.dorsator.library.horizon.internal;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.math.BigDecimal;
import java.util.Collection;

import uk.ac.dorsator.library.horizon.AccountFines;

final class DefaultAccountFines implements AccountFines {
	private final ImmutableList<Block> mBlocks;
	private final BigDecimal mTotalFine;

	public DefaultAccountFines(BigDecimal totalFine, Collection<Block> blocks) {
		// A null total fails fast here; ImmutableList.copyOf below likewise rejects a null
		// collection or any null block.
		Preconditions.checkNotNull(totalFine);
		mTotalFine = totalFine;
		// Block order is kept and matters for equals, since list equality is positional.
		mBlocks = ImmutableList.copyOf(blocks);
	}

	@Override
	public BigDecimal getTotalFine() {
		return mTotalFine;
	}

	@Override
	public String toString() {
		return String.format("DefaultAccountFines[fines: %s, num blocks: %d]", mTotalFine, mBlocks.size());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mBlocks == null) ? 0 : mBlocks.hashCode());
		result = prime * result
				+ ((mTotalFine == null) ? 0 : mTotalFine.hashCode());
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
		DefaultAccountFines other = (DefaultAccountFines) obj;
		if (mBlocks == null) {
			if (other.mBlocks != null)
				return false;
		} else if (!mBlocks.equals(other.mBlocks))
			return false;
		// BigDecimal.equals also compares scale, so totals of 1.5 and 1.50 are unequal.
		if (mTotalFine == null) {
			if (other.mTotalFine != null)
				return false;
		} else if (!mTotalFine.equals(other.mTotalFine))
			return false;
		return true;
	}
}
