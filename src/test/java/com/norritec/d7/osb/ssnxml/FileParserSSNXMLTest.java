/*
 * Tests FileParserSSNXML by driving it the way a FileProcessor would and checking each XML
 * document it hands back. Recorder registers itself as the processor, feeds a UTF-8 string, sets a
 * start position, then pulls streams with getNextStream until null and parses each one into a
 * namespace-aware DOM root. The tests expect one standalone SSNExportDocument per MeterData
 * record, carrying the header attributes and an Origin taken from the processor. Invalid input
 * reaches the tests only through saveInvalidRow. After the streams run out, the tests read the
 * parser's counters and position.
 */
package com.norritec.d7.osb.ssnxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class FileParserSSNXMLTest {
	/**
	 * The input XML declares no namespace, yet the tests expect every output element in this one,
	 * so the parser must add it.
	 */
	private static final String NS = "http://xmlns.oracle.com/SSNXML";
	/**
	 * Opening root tag with DocumentID D1 and ExportID E1, which every emitted document is
	 * expected to copy; each test appends its records and the closing tag.
	 */
	private static final String HEADER = "<SSNExportDocument DocumentID=\"D1\" ExportID=\"E1\">";

	/** Drives the parser as the service does and records what it is told. */
	static class Recorder implements FileProcessor {
		final FileParserSSNXML parser = new FileParserSSNXML();
		final List<String> invalid = new ArrayList<String>();

		/**
		 * Hands the parser's own position back, so the processor and the parser never disagree on
		 * where input stands.
		 */
		public long getCurrentInputPosition() {
			return parser.getPosition();
		}

		/**
		 * Flattened to "record|portion|message"; tests split on '|', which works only because none
		 * of the test XML contains that character.
		 */
		public void saveInvalidRow(long record, byte[] inputPortion, String message) {
			invalid.add(record + "|" + new String(inputPortion, StandardCharsets.UTF_8) + "|" + message);
		}

		public String getOrigin() {
			return "ORIG";
		}

		/**
		 * The setters must all run before the first getNextStream. Each stream is parsed in full,
		 * so a stream that is not well-formed XML fails the test with an exception.
		 */
		List<Element> run(String xml, long startPosition) throws Exception {
			parser.setProcessor(this);
			parser.setInputStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
			parser.setStartPosition(startPosition);
			List<Element> documents = new ArrayList<Element>();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Without namespace awareness, getLocalName gives null and the NS lookups below find
			// nothing.
			factory.setNamespaceAware(true);
			for (InputStream in; (in = parser.getNextStream()) != null;) {
				documents.add(factory.newDocumentBuilder().parse(in).getDocumentElement());
			}
			return documents;
		}
	}

	/**
	 * The only difference from Recorder is FileProcessor2, so the parser's output can be compared
	 * with and without a provider id.
	 */
	static class ProviderRecorder extends Recorder implements FileProcessor2 {
		public String getServiceProviderExternalReferenceId() {
			return "SP-1";
		}
	}

	/**
	 * Searches all descendants, not just direct children; gives null when no element with that
	 * name exists in NS.
	 */
	private static String child(Element root, String name) {
		return root.getElementsByTagNameNS(NS, name).getLength() == 0 ? null
				: root.getElementsByTagNameNS(NS, name).item(0).getTextContent();
	}

	/**
	 * Expects at least one MeterData; getAttribute gives an empty string when the attribute is
	 * absent.
	 */
	private static String meterName(Element root) {
		return ((Element) root.getElementsByTagNameNS(NS, "MeterData").item(0)).getAttribute("MeterName");
	}

	@Test
	public void splitsOneDocumentPerMeterDataRecord() throws Exception {
		Recorder processor = new Recorder();
		List<Element> documents = processor.run(HEADER + "<MeterData MeterName=\"A\"><RegisterData/></MeterData>"
				+ "<MeterData MeterName=\"B\"><IntervalReadData/></MeterData></SSNExportDocument>", 0);

		assertEquals(2, documents.size());
		for (Element root : documents) {
			assertEquals(NS, root.getNamespaceURI());
			assertEquals("SSNExportDocument", root.getLocalName());
			assertEquals("D1", root.getAttribute("DocumentID"));
			assertEquals("E1", root.getAttribute("ExportID"));
			assertEquals("ORIG", child(root, "Origin"));
		}
		assertEquals("A", meterName(documents.get(0)));
		assertEquals(1, documents.get(0).getElementsByTagNameNS(NS, "RegisterData").getLength());
		assertEquals("B", meterName(documents.get(1)));
		assertEquals(1, documents.get(1).getElementsByTagNameNS(NS, "IntervalReadData").getLength());
		// Once exhausted, the parser keeps returning null.
		assertNull(processor.parser.getNextStream());
		assertEquals(2, processor.parser.getTransactionCount(FileProcessor.TransactionType.USAGE));
		assertEquals(FileProcessor.TransactionType.USAGE, processor.parser.getCurrentTransactionType());
		// Position counts records read, here 2; a total expected of -1 means no count is known in
		// advance.
		assertEquals(2, processor.parser.getPosition());
		assertEquals(-1, processor.parser.getTotalExpected());
		assertTrue(processor.invalid.isEmpty());

		// Siblings other than MeterData are dropped: still two documents, and neither contains
		// Summary or Note.
		documents = new Recorder().run(HEADER + "<Summary/><MeterData MeterName=\"A\"/><Note>x</Note>"
				+ "<MeterData MeterName=\"B\"/></SSNExportDocument>", 0);
		assertEquals(2, documents.size());
		for (Element root : documents) {
			assertEquals("D1", root.getAttribute("DocumentID"));
			assertEquals(0, root.getElementsByTagNameNS(NS, "Summary").getLength()
					+ root.getElementsByTagNameNS(NS, "Note").getLength());
		}
	}

	@Test
	public void addsServProvExtRefIdOnlyForFileProcessor2() throws Exception {
		String xml = HEADER + "<MeterData MeterName=\"A\"/></SSNExportDocument>";
		assertEquals("SP-1", child(new ProviderRecorder().run(xml, 0).get(0), "ServProvExtRefId"));
		assertNull(child(new Recorder().run(xml, 0).get(0), "ServProvExtRefId"));
	}

	@Test
	public void takesNoneWithoutExportRoot() throws Exception {
		// With a root other than SSNExportDocument, the record is still emitted, and both header
		// ids fall back to "none".
		List<Element> documents = new Recorder().run("<Export><MeterData MeterName=\"A\"/></Export>", 0);
		assertEquals(1, documents.size());
		assertEquals("none", documents.get(0).getAttribute("DocumentID"));
		assertEquals("none", documents.get(0).getAttribute("ExportID"));
		assertEquals("A", meterName(documents.get(0)));
	}

	@Test
	public void skipsRecordsBeforeStartPosition() throws Exception {
		Recorder processor = new Recorder();
		// Start position 1 skips record A, yet the final position is 3 because skipped records
		// count; the USAGE count is 2 because it counts only emitted records.
		List<Element> documents = processor.run(HEADER + "<MeterData MeterName=\"A\"/><MeterData MeterName=\"B\"/>"
				+ "<MeterData MeterName=\"C\"/></SSNExportDocument>", 1);
		assertEquals(2, documents.size());
		assertEquals("B", meterName(documents.get(0)));
		assertEquals("C", meterName(documents.get(1)));
		assertEquals(3, processor.parser.getPosition());
		assertEquals(2, processor.parser.getTransactionCount(FileProcessor.TransactionType.USAGE));
	}

	@Test
	public void reportsMalformedRecordWithHeaderAndPortion() throws Exception {
		Recorder processor = new Recorder();
		// Record B leaves RegisterData unclosed, so only A becomes a document and B is reported as
		// record 1, counting from 0.
		List<Element> documents = processor.run(HEADER + "<MeterData MeterName=\"A\"/>"
				+ "<MeterData MeterName=\"B\"><RegisterData></MeterData></SSNExportDocument>", 0);
		assertEquals(1, documents.size());
		assertEquals(1, processor.invalid.size());
		String[] row = processor.invalid.get(0).split("\\|");
		assertEquals("1", row[0]);
		assertTrue(row[1], row[1].contains("<SSNExportDocument ") && row[1].contains("DocumentID=\"D1\""));
		// The reported portion holds the header first, then the failing record's text.
		assertTrue(row[1], row[1].indexOf("<MeterData MeterName=\"B\"><RegisterData") > row[1].indexOf("ExportID"));
		assertTrue(row[2], row[2].contains("RegisterData"));
		// After the failure no more documents come, and asking again adds no second invalid row.
		assertNull(processor.parser.getNextStream());
		assertEquals(1, processor.invalid.size());
	}

	@Test
	public void reportsInputWithoutExportRootOrRecord() throws Exception {
		Recorder processor = new Recorder();
		// Neither an export root nor any MeterData: nothing is emitted, and one row at record 0
		// carries ERROR_INVALID_RECORD.
		assertTrue(processor.run("<Export><Other/></Export>", 0).isEmpty());
		assertEquals(1, processor.invalid.size());
		assertTrue(processor.invalid.get(0), processor.invalid.get(0).startsWith("0|")
				&& processor.invalid.get(0).endsWith("|" + FileParserSSNXML.ERROR_INVALID_RECORD));

		processor = new Recorder();
		// A truncated XML declaration also yields no documents and one invalid row at record 0.
		assertTrue(processor.run("<?xml version=\"1.0\" encoding=\"UTF-8\"", 0).isEmpty());
		assertEquals(1, processor.invalid.size());
		assertTrue(processor.invalid.get(0), processor.invalid.get(0).startsWith("0|"));
	}
}
