package com.quadeno.jcore.common;

/**
 * A unit of work with no arguments and no result, run through execute().
 */
public interface QueueCommand {
	/**
	 * Execute the command
	 */
	public void execute();
}
