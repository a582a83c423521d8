package com.briroza.nipp.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
	private final FileUtils fileUtils = FileUtils.getInstance();

	@Test
	public void fileNameAndMimeTypeComeFromTheLink() {
		assertEquals("报告.docx", fileUtils.getFileName("http://localhost:8089/files/2013/报告.docx"));
		assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", fileUtils.getMIMEType("http://localhost:8089/files/报告.docx"));
		assertEquals("application/vnd.ms-excel", fileUtils.getMIMEType("REPORT.XLS"));
		// The dot in the directory a.b is ignored because the extension is taken only from the
		// name after the last slash.
		assertEquals("application/pdf", fileUtils.getMIMEType("a.b/report.pdf"));
		assertEquals("*/*", fileUtils.getMIMEType("http://localhost:8089/files/archive.zip"));
		assertEquals("*/*", fileUtils.getMIMEType("http://localhost:8089/files/readme"));
	}
}
