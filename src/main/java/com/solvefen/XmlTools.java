/*
 * Turns a server's update description, given as XML or JSON, into an UpdateInfo. Both parsers
 * collect the same fields and require name, version, downurl and savepath to be non-empty,
 * returning null otherwise. savefilename and force are optional, with force defaulting to 0.
 * Exceptions are caught and printed, and the method then returns whatever info holds.
 */
package com.solvefen;

import java.io.StringReader;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlTools {

	/**
	 * Walks the pull events and, on each start tag with a known name, reads its text with
	 * nextText; unknown tags are ignored and a repeated tag overwrites the earlier value.
	 */
	public static UpdateInfo parseXml(String strXml) {
		String strName = "", strVersion = "";
		String strDownurl = "";
		String strDescription = "";
		String strSavePath = "";
		String strSaveFileName = "";
		String strForce = "0";

		UpdateInfo info = null;
		// 获得pull解析器对象
		XmlPullParser parser;
		try {
			parser = XmlPullParserFactory.newInstance().newPullParser();
			// 指定要解析的字符串
			parser.setInput(new StringReader(strXml)); 

			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT: // 文档开始事件，可以进行xml头标签的解析

					break;
				case XmlPullParser.START_TAG: // 开始元素事件
					if ("name".equals(parser.getName())) {
						strName = parser.nextText();
					} else if ("version".equals(parser.getName())) {
						strVersion = parser.nextText();
					} else if ("downurl".equals(parser.getName())) {
						strDownurl = parser.nextText();
					} else if ("description".equals(parser.getName())) {
						strDescription = parser.nextText();
					} else if ("savepath".equals(parser.getName())) {
						strSavePath = parser.nextText();
					} else if ("savefilename".equals(parser.getName())) {
						strSaveFileName = parser.nextText();
					} else if ("force".equals(parser.getName())) {
						strForce = parser.nextText();
					} 

					break;
				case XmlPullParser.END_TAG: // 结束元素事件
					break;
				default:
					break;
				}
				eventType = parser.next(); // 进入下一个元素并触发相应事件
			}

			// Any required field left empty yields null before an UpdateInfo is built.
			if(strName.equals("") || strDownurl.equals("") || strSavePath.equals("") || strVersion.equals(""))
				return null;

			info = new UpdateInfo();
			info.setName(strName);
			info.setVersion(strVersion);
			info.setDownurl(strDownurl);
			info.setDescription(strDescription);

			info.setSavefile(strSaveFileName);
			info.setSavepath(strSavePath);
			// The force text is read as a decimal integer, so "1" marks a forced update.
			info.setForce(Integer.parseInt(strForce));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return info;

	}

	/**
	 * getString throws when a required key is absent; the exception is caught while info is still
	 * null, so null is returned. optString and optInt supply "" and 0 for the optional keys.
	 */
	public static UpdateInfo parseJson(String strJson) {
		String strName = "", strVersion = "";
		String strDownurl = "";
		String strDescription = "";
		String strSavePath = "";
		String strSaveFileName = "";
		int nForce = 0;


		UpdateInfo info = null;
		try{
			JSONObject jsonObject = new JSONObject(strJson);
			if(jsonObject == null)
				return null;

			strName = jsonObject.getString("name");
			strVersion = jsonObject.getString("version");
			strDownurl = jsonObject.getString("downurl");
			strDescription = jsonObject.getString("description");
			strSavePath = jsonObject.getString("savepath");
			strSaveFileName = jsonObject.optString("savefilename", "");
			nForce = jsonObject.optInt("force", 0);
			
			// A required key that is present but empty also gives null.
			if(strName.equals("") || strDownurl.equals("") || strSavePath.equals("") || strVersion.equals(""))
				return null;
			info = new UpdateInfo();
			info.setName(strName);
			info.setVersion(strVersion);
			info.setDownurl(strDownurl);
			info.setDescription(strDescription);

			info.setSavefile(strSaveFileName);
			info.setSavepath(strSavePath);
			info.setForce(nForce);

		}catch(Exception e) {
			e.printStackTrace();
		}

		return info;
	}


}
