package com.elrevio.namaste;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
