/*
 * Checks that XmlTools.parseJson and parseXml map the same descriptor to identical UpdateInfo
 * fields. It also pins down how each parser treats missing or empty values. An empty name,
 * version, downurl or savepath makes both parsers return null, and a missing JSON key also gives
 * null. Missing XML tags leave UpdateInfo's defaults in place.
 */
package com.solvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlToolsTest {

	private static final String JSON = "{\"name\":\"demo\",\"version\":\"1.2\",\"downurl\":\"http://127.0.0.1/demo.apk\","
			+ "\"description\":\"修复若干问题\",\"savepath\":\"SDPATH/demo\",\"savefilename\":\"demo-1.2.apk\",\"force\":1}";
	private static final String XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?><update><name>demo</name><version>1.2</version>"
			+ "<downurl>http://127.0.0.1/demo.apk</downurl><description>修复若干问题</description><savepath>SDPATH/demo</savepath>"
			+ "<savefilename>demo-1.2.apk</savefilename><force>1</force></update>";

	private static void assertWhole(UpdateInfo info) {
		assertEquals("demo", info.getName());
		assertEquals("1.2", info.getVersion());
		assertEquals("http://127.0.0.1/demo.apk", info.getDownurl());
		assertEquals("修复若干问题", info.getDescription());
		assertEquals("SDPATH/demo", info.getSavepath());
		assertEquals("demo-1.2.apk", info.getSavefile());
		assertEquals(1, info.getForce());
	}

	@Test
	public void parsesWholeDescriptorFromJsonAndXml() {
		assertWhole(XmlTools.parseJson(JSON));
		assertWhole(XmlTools.parseXml(XML));
	}

	@Test
	public void emptyNeededValueGivesNull() {
		for (String key : new String[] {"name", "version", "downurl", "savepath"}) {
			// The regex empties only the first quoted value for the key, e.g. "version":"1.2"
			// becomes "version":"", so the JSON stays well formed.
			assertNull(key, XmlTools.parseJson(JSON.replaceFirst("\"" + key + "\":\"[^\"]*\"", "\"" + key + "\":\"\"")));
			// Removes the text up to the closing tag, e.g. <version>1.2< becomes <version><,
			// keeping the element present but empty.
			assertNull(key, XmlTools.parseXml(XML.replaceFirst("<" + key + ">[^<]*<", "<" + key + "><")));
		}
	}

	@Test
	public void missingJsonKeyGivesNull() {
		// Removing the trailing comma along with the pair keeps the JSON valid, so the null comes
		// from the missing key rather than from a syntax error.
		assertNull(XmlTools.parseJson(JSON.replace("\"version\":\"1.2\",", "")));
	}

	@Test
	public void absentXmlTagsKeepDefaults() {
		// Dropping both tags must not null the result: savefile stays empty and force stays 0.
		UpdateInfo info = XmlTools.parseXml(XML.replace("<savefilename>demo-1.2.apk</savefilename><force>1</force>", ""));
		assertEquals("demo", info.getName());
		assertEquals("", info.getSavefile());
		assertEquals(0, info.getForce());
	}
}
