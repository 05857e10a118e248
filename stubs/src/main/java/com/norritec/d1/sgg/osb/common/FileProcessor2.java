// Stand-in for the file-processing service's FileProcessor2 type: the service is not available here.
package com.norritec.d1.sgg.osb.common;

/**
 * A processor that also knows the service provider's external reference id.
 */
public interface FileProcessor2 extends FileProcessor {
	String getServiceProviderExternalReferenceId();
}
