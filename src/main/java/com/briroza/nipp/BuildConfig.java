package com.briroza.nipp;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
