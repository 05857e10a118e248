package com.norritec.d7.osb.ssnxml;

/**
 * Thrown when the SSN XML input cannot be parsed into export records.
 */
public class ParseExceptionSSN extends Exception {
	private static final long serialVersionUID = 1L;

	public ParseExceptionSSN(String message) {
		super(message);
	}
}
