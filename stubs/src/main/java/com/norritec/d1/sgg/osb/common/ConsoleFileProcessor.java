// Console stand-in for the file-processing service: it runs FileParserSSNXML on a file and prints
// each document, the invalid records and the closing counts. The real service is not available here.
package com.norritec.d1.sgg.osb.common;

import com.norritec.d7.osb.ssnxml.FileParserSSNXML;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ConsoleFileProcessor implements FileProcessor {
	protected final FileParser parser = new FileParserSSNXML();
	private final String origin;

	public ConsoleFileProcessor(String origin) {
		this.origin = origin;
	}

	/** A processor that also hands the parser a service provider external reference id. */
	static class WithServiceProvider extends ConsoleFileProcessor implements FileProcessor2 {
		private final String servProvExtRefId;

		WithServiceProvider(String origin, String servProvExtRefId) {
			super(origin);
			this.servProvExtRefId = servProvExtRefId;
		}

		@Override
		public String getServiceProviderExternalReferenceId() {
			return servProvExtRefId;
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: ConsoleFileProcessor <export.xml> <origin> [startPosition [servProvExtRefId]]");
			System.exit(2);
		}
		ConsoleFileProcessor processor = args.length > 3
				? new WithServiceProvider(args[1], args[3]) : new ConsoleFileProcessor(args[1]);
		FileParser parser = processor.parser;
		parser.setProcessor(processor);
		try (InputStream file = new FileInputStream(args[0])) {
			parser.setInputStream(file);
			if (args.length > 2) {
				parser.setStartPosition(Long.parseLong(args[2]));
			}
			InputStream document;
			while ((document = parser.getNextStream()) != null) {
				try (InputStream in = document) {
					System.out.println(new String(readAll(in), StandardCharsets.UTF_8));
				}
			}
		}
		System.out.println("position " + parser.getPosition()
				+ ", USAGE count " + parser.getTransactionCount(TransactionType.USAGE)
				+ ", transaction type " + parser.getCurrentTransactionType()
				+ ", total expected " + parser.getTotalExpected());
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	@Override
	public long getCurrentInputPosition() {
		return parser.getPosition();
	}

	@Override
	public void saveInvalidRow(long record, byte[] inputPortion, String message) {
		System.err.println("invalid record " + record + ": " + message);
		System.err.println(new String(inputPortion, StandardCharsets.UTF_8));
	}

	@Override
	public String getOrigin() {
		return origin;
	}
}
