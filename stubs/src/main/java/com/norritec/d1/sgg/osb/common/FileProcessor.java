// Stand-in for the file-processing service's FileProcessor type: the service is not available here.
package com.norritec.d1.sgg.osb.common;

/**
 * The service side that drives a parser and takes its invalid input.
 */
public interface FileProcessor {
	enum TransactionType { USAGE }

	long getCurrentInputPosition();

	void saveInvalidRow(long record, byte[] inputPortion, String message);

	String getOrigin();
}
