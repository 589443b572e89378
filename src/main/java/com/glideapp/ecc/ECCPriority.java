/*
 * The priority of an ECC queue message, stored in its priority field as the rank: 0 interactive,
 * 1 expedited, 2 standard. Each priority has its own worker pool and sender folder.
 */
package com.glideapp.ecc;

import java.util.Comparator;

public enum ECCPriority {
	INTERACTIVE(0, "Interactive"), EXPEDITED(1, "Expedited"), STANDARD(2, "Standard");

	/** The highest rank, the one most messages carry. */
	public static final ECCPriority MAX_RANK = STANDARD;

	public static final Comparator<ECCPriority> RANK_COMPARE = new Comparator<ECCPriority>() {
		@Override
		public int compare(ECCPriority a, ECCPriority b) {
			return Integer.compare(a.fRank, b.fRank);
		}
	};

	private final int fRank;
	private final String fDisplayName;

	ECCPriority(int rank, String displayName) {
		fRank = rank;
		fDisplayName = displayName;
	}

	public int getRank() {
		return fRank;
	}

	public String getDisplayName() {
		return fDisplayName;
	}

	public static ECCPriority getPriority(ECCPriority priority) {
		return priority == null ? STANDARD : priority;
	}

	/** The priority of a rank given as text; standard when the text is no known rank. */
	public static ECCPriority convertRank(String rank) {
		for (ECCPriority p : values())
			if (String.valueOf(p.fRank).equals(rank == null ? null : rank.trim()))
				return p;
		return STANDARD;
	}
}
