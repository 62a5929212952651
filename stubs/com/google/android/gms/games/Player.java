package com.google.android.gms.games;

/** Stand-in for a Google Play Games player. */
public interface Player {
	String getDisplayName();
}
