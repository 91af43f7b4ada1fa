package org.log4j;

/**
 * Stand-in for the old log4j logger the ICQ library uses: info to stdout, error with its
 * exception to stderr.
 */
public class Category {

	String name;

	Category(String name) {
		this.name = name;
	}

	public static Category getInstance(String name) {
		return new Category(name);
	}

	public void info(Object msg) {
		System.out.println("INFO " + name + " - " + msg);
	}

	public void error(Object msg, Throwable t) {
		System.err.println("ERROR " + name + " - " + msg);
		t.printStackTrace();
	}
}
