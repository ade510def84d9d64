/*
 * Mutable tempo and time-signature triple, defaulting to 120 and four-four.
 */
package com.app.slh.model;

public class MetronomeValues {
	public Long tempo = (long)120;
	public Long beats = (long)4;
	public Long noteValue = (long)4;
}
