package Redundancy;

/**
 * Stand-in for the redundancy library's exception: Redundancy_2's constructor throws it on bad
 * arguments.
 */
public class RedundantException extends Exception {

	public RedundantException(String msg) {
		super(msg);
	}
}
