package com.norritec.d7.osb.ssnxml;

import com.norritec.d1.sgg.osb.common.FileParser;
import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * The parser reads an SSN XML export file and splits it into separate output documents,
 * one per MeterData record, each carrying the export attributes and the origin.
 */
public class FileParserSSNXML implements FileParser {
	/* the file processor to invoke save errors callbacks */
	protected FileProcessor fileProcessor = null;

	/* the origin taken from the file processor */
	protected String origin = "";

	/* the number of MeterData records to skip before processing */
	protected long startPosition = 0;
	/**
	 * Set true once the end of the document is read or a stream error occurs. After that,
	 * getNextStream returns null.
	 */
	protected boolean eof = false;
	protected InputStream input;

	/* the output of last portion loaded from the import file */
	protected ByteArrayOutputStream lastPortion = null;

	protected int batchSize = 1;

	/* xml constants */
	private static final String OUTPUT_NAMESPACE = "http://xmlns.oracle.com/SSNXML";
    protected static final String OUTPUT_PREFIX = "";

    private static final String OUTPUT_ELM_ROOT = "SSNExportDocument";
    private static final String OUTPUT_ELM_ORIGIN = "Origin";
    private static final String OUTPUT_ELM_SP_EXT_REF_ID = "ServProvExtRefId";
    private static final String INPUT_ELM_SSNEXPORTDOCUMENT = "SSNExportDocument";
    private static final String INPUT_ELM_METERDATA = "MeterData";
    private static final String INPUT_ELM_REGISTERDATA = "RegisterData";
    private static final String INPUT_ELM_INTERVALREADDATA = "IntervalReadData";
    private static final String INPUT_ELM_EVENTDATA = "EventData";
    private static final String ATTRIBUTE_DOCUMENTID = "DocumentID";
    private static final String ATTRIBUTE_EXPORTID = "ExportID";
    private static final String ATTRIBUTE_VALUE_NONE = "none";
	
	/**
	 * Counts MeterData records both skipped and emitted.
	 */
	private int curPosition = 0;
	private int recordCountUsage = 0;
	private int recordCountEvents = 0;
	private int recordCountMeterData = 0;
	private Set<Map.Entry<String, String>> exportAttributes = null;
	protected XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
	protected XMLEventFactory eventFactory = XMLEventFactory.newInstance();
	protected ByteArrayOutputStream outputStream = null;
	private static final int OUTPUT_MIN_SIZE = 1024;
	protected XmlEventTrackingReader inputReader = null;

	/* error message constants */
	protected static final String ERROR_INVALID_RECORD = "Invalid input record";
	private byte[] currentInputPortion = null; 

	/**
	 * Reads the next MeterData record from the input and stores it as a complete output
	 * document in lastPortion. Invalid input is reported to the file processor.
	 * 
	 * @throws IOException
	 */
	protected void loadNextPortion() throws IOException {
		// The previous record is dropped before a new one is built, so a failed read leaves
		// lastPortion null.
		if (lastPortion != null) {
			lastPortion.close();
			lastPortion = null;
		}
		// Captured before reading, so an error is reported at the position where this record
		// began.
		long record = fileProcessor.getCurrentInputPosition();
		try {
			XMLEventWriter resultWriter = createOutputWriter();
			if (inputReader == null) {
				initInputReader();
			}
			boolean inRecord = false;

			// the previous read may have stopped on a MeterData start element
			XMLEvent curInEvent = inputReader.lastEvent;
			// After the header scan stops on a MeterData start element with no root present, that
			// element is already consumed and must be reused. In every other case, a new event is
			// read.
			if (curInEvent == null || 
					curInEvent.getEventType() != XMLEvent.START_ELEMENT 
					|| !INPUT_ELM_METERDATA.equals(curInEvent.asStartElement().getName().getLocalPart())) {
				curInEvent = inputReader.nextEvent();
				eof = curInEvent.isEndDocument();
			}

			// read the MeterData section
			while (!curInEvent.isEndDocument()) {
				switch (curInEvent.getEventType()) {
				case XMLEvent.START_ELEMENT:
					String startName = curInEvent.asStartElement().getName().getLocalPart();
					// Input namespace declarations are not carried over. Each element is moved
					// into OUTPUT_NAMESPACE with its attributes kept.
					StartElement element = eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE,
									startName,
									curInEvent.asStartElement().getAttributes(), null);
					if (INPUT_ELM_METERDATA.equals(startName)) {
						// startResult sets lastEvent to this start element, so the next read
						// copies it into the tracking portion first.
						inputReader.startResult(curInEvent);
						// initialize result XML before copying the portion
						addExportHeader(resultWriter);
						inRecord = true;
					}
					// start elements of the record are written, moved into the output namespace
					if (inRecord) {
						resultWriter.add(element);
					}
					break;
				case XMLEvent.END_ELEMENT:
					if (inRecord) {	// we're collecting current MeterData record
						String name = curInEvent.asEndElement().getName().getLocalPart();
						if (INPUT_ELM_METERDATA.equals(name)) {
							// finalize the result Writer, add the ended element and flush into output
							resultWriter.add(curInEvent);
							resultWriter.flush();
							// At this point lastEvent is the MeterData end element, which no later
							// read would copy, so passing true writes it before the copy is
							// flushed. Clearing lastEvent also makes the next call read a fresh
							// event instead of reusing this one.
							inputReader.stopCollect(true);		// asked for element added
							completeOutput(resultWriter);
							lastPortion = outputStream;
							curPosition++;
							recordCountMeterData++;
							// Returns before reading past the end element. End of document is
							// therefore detected on the following call, which leaves lastPortion
							// null.
							return;
						} else if (INPUT_ELM_REGISTERDATA.equals(name) || INPUT_ELM_INTERVALREADDATA.equals(name)) {
							recordCountUsage++;
						} else if (INPUT_ELM_EVENTDATA.equals(name)) {
							recordCountEvents++;
						}
						// copy the record portion
						resultWriter.add(curInEvent);
					}
					break;
				default:
					if (inRecord) {
						// copy the record portion
						resultWriter.add(curInEvent);
					}
					break;
				}
				curInEvent = inputReader.nextEvent();
				eof = curInEvent.isEndDocument();
			}

		} catch (XMLStreamException e) {
			// A stream error ends the file, so getNextStream returns null from then on. Other
			// failures keep eof unchanged, so the next call resumes reading.
			fileProcessor.saveInvalidRow(record, getCurrentInputPortion(), e.getMessage());
			eof = true;

		} catch (Exception e) {
			fileProcessor.saveInvalidRow(record, getCurrentInputPortion(), e.getMessage());

		}
	}

	/**
	 * Prepare the result from the output stream
	 *  
	 * @throws XMLStreamException
	 */
	private void completeOutput(XMLEventWriter resultWriter) throws XMLStreamException {
		resultWriter.flush();
		// close the root element and add the end of document
		resultWriter.add(eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ROOT));
		resultWriter.add(eventFactory.createEndDocument());
		resultWriter.flush();
	}

	/**
	 * Create the new XMLEventWriter instance with the default root element
	 *  
	 * @return
	 * @throws XMLStreamException
	 */
	protected XMLEventWriter createOutputWriter() throws XMLStreamException {
		// A new buffer for each record. lastPortion keeps a reference to it once the record is
		// complete.
		outputStream = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
		XMLEventWriter resultWriter =outputFactory.createXMLEventWriter(outputStream, StandardCharsets.UTF_8.name());
		resultWriter.add(eventFactory.createStartDocument());
		resultWriter.add(eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ROOT));
		resultWriter.add(eventFactory.createNamespace(OUTPUT_NAMESPACE));
		
		// Binds the empty prefix to OUTPUT_NAMESPACE, matching the xmlns declared on the root
		// element.
		resultWriter.setDefaultNamespace(OUTPUT_NAMESPACE);
		// leave the root element open
		return resultWriter;
	}

	/**
	 * Writes the export attributes onto the open root element, followed by the Origin element
	 * and, if available, the service provider external reference id element
	 * 
	 * @param resultWriter
	 * @throws XMLStreamException
	 */
	protected void addExportHeader(XMLEventWriter resultWriter) throws XMLStreamException {
		
		// After a successful header scan the attributes are never empty. Attributes must be added
		// while the root start tag is still open, before Origin or any record element.
		if(exportAttributes == null || exportAttributes.size() == 0)
			return;
		
		for(Map.Entry<String, String> entry:exportAttributes)
			resultWriter.add(eventFactory.createAttribute(entry.getKey(), entry.getValue()));
		
        resultWriter.add(eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ORIGIN));
        resultWriter.add(eventFactory.createCharacters(origin));
        resultWriter.add(eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ORIGIN));
        // ServProvExtRefId is written only for processors that implement FileProcessor2.
        if(fileProcessor instanceof FileProcessor2) {
           	String val = ((FileProcessor2)fileProcessor).getServiceProviderExternalReferenceId();
            resultWriter.add(eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_SP_EXT_REF_ID));
            resultWriter.add(eventFactory.createCharacters(val));
            resultWriter.add(eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_SP_EXT_REF_ID));
        }
	}

	/**
	 * Creates the input reader, moves to the start position if necessary
	 * 
	 * @throws XMLStreamException 
	 * @throws FactoryConfigurationError 
	 * @throws ParseExceptionSSN 
	 * @throws IOException 
	 */
	protected void initInputReader() throws XMLStreamException, FactoryConfigurationError, IOException, ParseExceptionSSN {
		if (inputReader == null) {
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// do not resolve DTDs or external entities from the input file
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			// setInputStream must be called before the first portion is requested.
			inputReader = new XmlEventTrackingReader(inputFactory.createXMLEventReader(input, "UTF-8"));
			inputReader.collectHeaderInfo();
			if (startPosition > 0) {
				skipTo(startPosition);
			}
		}
	}

	/**
	 * Moves the input position to a required place
	 * 
	 * @param remaining the record to start processing after
	 * @throws XMLStreamException 
	 */
	protected void skipTo(long remaining) throws XMLStreamException {
		// Zero or a negative value reads nothing.
		if (remaining <= 0) { // there is no need to increment
			return;
		}
		XMLEvent curEvent = inputReader.nextEvent();
		while (!curEvent.isEndDocument()) {
			if (curEvent.getEventType() == XMLEvent.END_ELEMENT) {
				String name = curEvent.asEndElement().getName().getLocalPart();
				if (INPUT_ELM_METERDATA.equals(name)) {
					// Skipped records advance curPosition but not recordCountMeterData. With a
					// start position of 3, one emitted record gives position 4 and a count of 1.
					curPosition++;
					if (--remaining == 0) {
						return;
					}
				} else if (INPUT_ELM_REGISTERDATA.equals(name) || INPUT_ELM_INTERVALREADDATA.equals(name)) {
					recordCountUsage++;
				} else if (INPUT_ELM_EVENTDATA.equals(name)) {
					recordCountEvents++;
				}
			}
			curEvent = inputReader.nextEvent();
		}
	}

	@Override
	public FileProcessor.TransactionType getCurrentTransactionType() {
		return FileProcessor.TransactionType.USAGE;
	}

	/**
	 * Returns the total count of loaded transactions per type. Works for transaction types supported.
	 */
	@Override
	public int getTransactionCount(FileProcessor.TransactionType transactionType) {

		// For USAGE this counts only the MeterData records emitted in this run, not register or
		// interval entries. Every other type gives 0.
		return transactionType.equals(FileProcessor.TransactionType.USAGE) ? recordCountMeterData : 0; 
	}

	@Override
	public byte[] getCurrentInputPortion() {
		// The error portion is cached until the next getNextStream call clears it.
		if (currentInputPortion == null) {
			currentInputPortion = inputReader == null ? new byte[0] : inputReader.getCurrentInputPortion();
		}
		return currentInputPortion;
	}
	
	/**
	 * Provides the next portion of input data to process in the form of the input stream.
	 * The caller is responsible for closing the returned input stream.
	 * 
	 * @return the input stream filled with the data to process or null
	 * 
	 * @throws IOException
	 */
	@Override
	public InputStream getNextStream() throws IOException {
		
		ByteArrayInputStream ret = null;
		// The cached error portion belongs to the previous record.
		currentInputPortion = null;
		
		if(!eof) {
			loadNextPortion();
			// Null when the input ended or the record failed, which tells the caller to stop or
			// skip.
			if(lastPortion != null)
				ret = new ByteArrayInputStream(lastPortion.toByteArray());
		}
		
		return ret;
	}

	/**
	 * Returns the current position in the input
	 * 
	 * @return the number of MeterData records read so far
	 */
	@Override
	public long getPosition() {
		return curPosition;
	}

	/**
	 * The total number of records in the import file is not known in advance
	 * 
	 * @return always -1
	 */
	@Override
	public int getTotalExpected() {
		return -1;
	}

	@Override
	public void setInputStream(InputStream input) {
		this.input = input;
	}

	@Override
	public void setProcessor(FileProcessor processor) {
		fileProcessor = processor;
		// The origin is read once here, so setProcessor must be called before reading starts.
		origin = fileProcessor.getOrigin();
	}

	/**
	 * It's required to set the start position before using the getNextStream to skip the corresponding amount of documents
	 * 
	 * @param startPosition
	 */
	@Override
	public void setStartPosition(long startPosition) {
		this.startPosition = startPosition;
	}

	/**
	 * Wraps an event reader and copies the events read while a result is being collected
	 * into the current result portion
	 *
	 */
	public class XmlEventTrackingReader implements XMLEventReader {
		protected String batchId = null;
		protected String batchIdentity = null;
		protected ByteArrayOutputStream curResultPortion = null;
		protected XMLEventWriter resultWriter = null;
		/**
		 * Input text up to and including the root start tag, or the first MeterData start tag.
		 */
		protected String headerPortion = "";

		private XMLEventReader target = null;
		/**
		 * The latest event returned by nextEvent that has not yet been copied into the tracking
		 * portion.
		 */
		private XMLEvent lastEvent = null;
		private static final String CUR_PORT_END = "</" + FileParserSSNXML.INPUT_ELM_SSNEXPORTDOCUMENT + ">";

		public XmlEventTrackingReader(XMLEventReader reader) throws XMLStreamException {
			target = reader;
		}

		protected void collectHeaderInfo() throws ParseExceptionSSN, XMLStreamException, IOException {
			// convert the start of root element into a portion to add to results
			ByteArrayOutputStream tmpOutputStream = new ByteArrayOutputStream(256);
			XMLEventWriter tmpOutputWriter =outputFactory.createXMLEventWriter(tmpOutputStream, StandardCharsets.UTF_8.name());
			XMLEvent event = nextEvent();
			while (!event.isEndDocument()) {
				tmpOutputWriter.add(event);
				if (event.getEventType() == XMLEvent.START_ELEMENT) {
					String elmName = event.asStartElement().getName().getLocalPart();
					if (INPUT_ELM_SSNEXPORTDOCUMENT.equals(elmName)) {
						// collect the attributes from the root element
						Hashtable<String, String> tmpExpAttributes = new Hashtable<String, String>();
						// copy export attributes
						for (@SuppressWarnings("unchecked")
						Iterator<Attribute> attributes = event.asStartElement().getAttributes(); attributes
								.hasNext();) {
							Attribute attribute = attributes.next();
							tmpExpAttributes.put(attribute.getName().getLocalPart(), attribute.getValue());
						}
						// A root element without attributes leaves exportAttributes null and is
						// rejected below.
						if (tmpExpAttributes.size() > 0) {
							exportAttributes = tmpExpAttributes.entrySet();
						}
						break; // quit once the root was found
					} else if(INPUT_ELM_METERDATA.equals(elmName)){ // take default values
						Hashtable<String, String> tmpExpAttributes = new Hashtable<String, String>();
						tmpExpAttributes.put(ATTRIBUTE_DOCUMENTID, ATTRIBUTE_VALUE_NONE);
						tmpExpAttributes.put(ATTRIBUTE_EXPORTID, ATTRIBUTE_VALUE_NONE);

						exportAttributes = tmpExpAttributes.entrySet();
						break; // quit once the first record was found
					}
				}
				event = nextEvent();
				eof = event.isEndDocument();
			}
			// StAX writers keep a start tag open for possible attributes. This empty text event
			// forces the writer to close the tag, so the header ends in a complete tag.
			tmpOutputWriter.add(eventFactory.createCharacters("")); // add an empty text event as last event
			tmpOutputWriter.flush();
			headerPortion = new String(tmpOutputStream.toByteArray(), StandardCharsets.UTF_8);
			tmpOutputWriter.close();
			tmpOutputStream.close();
			// check if the export tag was found
			if (exportAttributes == null) {
				throw new ParseExceptionSSN(FileParserSSNXML.ERROR_INVALID_RECORD);
			}
		}

		public byte[] getCurrentInputPortion() {
			// The header, plus the raw record read so far, plus a closing root tag, is reported as
			// one document.
			StringBuilder ret = new StringBuilder(headerPortion);
			if (curResultPortion != null) {
				ret.append(new String(curResultPortion.toByteArray(), StandardCharsets.UTF_8));
			}
			ret.append(CUR_PORT_END);
			return ret.toString().getBytes(StandardCharsets.UTF_8);
		}

		public void startResult(XMLEvent startElement) throws XMLStreamException {
			curResultPortion = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
			resultWriter = outputFactory.createXMLEventWriter(curResultPortion, StandardCharsets.UTF_8.name());
			lastEvent = startElement;
		}

		public void stopCollect(boolean isEndCollected) throws XMLStreamException {
			if (resultWriter == null) {
				return;
			}
			if (isEndCollected && lastEvent != null) {
				resultWriter.add(lastEvent);
			}
			resultWriter.flush();
			resultWriter = null;
			lastEvent = null;
		}

		@Override
		public void close() throws XMLStreamException {
			target.close();
		}

		@Override
		public String getElementText() throws XMLStreamException {
			return target.getElementText();
		}

		@Override
		public Object getProperty(String name) throws IllegalArgumentException {
			return target.getProperty(name);
		}

		@Override
		public boolean hasNext() {
			return target.hasNext();
		}

		@Override
		public XMLEvent nextEvent() throws XMLStreamException {
			// The reader copies one event behind. The event returned here is written to the
			// tracking copy only on the next read, so the copy never holds an event the caller has
			// not yet moved past.
			if (lastEvent != null && resultWriter != null) {
				resultWriter.add(lastEvent);
			}
			lastEvent = target.nextEvent();
			return lastEvent;
		}

		@Override
		public XMLEvent nextTag() throws XMLStreamException {
			return target.nextTag();
		}

		@Override
		public XMLEvent peek() throws XMLStreamException {
			return target.peek();
		}

		@Override
		public Object next() {
			return target.next();
		}

		@Override
		public void remove() {
			target.remove();
		}
	}
}
