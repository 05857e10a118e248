// Stand-in for the file-processing service's FileParser type: the service is not available here.
package com.norritec.d1.sgg.osb.common;

import java.io.IOException;
import java.io.InputStream;

/**
 * A parser plug-in: the service hands it a processor and an input stream, then pulls
 * documents with getNextStream until it returns null.
 */
public interface FileParser {
	FileProcessor.TransactionType getCurrentTransactionType();

	int getTransactionCount(FileProcessor.TransactionType transactionType);

	byte[] getCurrentInputPortion();

	InputStream getNextStream() throws IOException;

	long getPosition();

	int getTotalExpected();

	void setInputStream(InputStream input);

	void setProcessor(FileProcessor processor);

	void setStartPosition(long startPosition);
}
