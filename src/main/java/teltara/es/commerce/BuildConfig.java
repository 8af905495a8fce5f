package teltara.es.commerce;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
