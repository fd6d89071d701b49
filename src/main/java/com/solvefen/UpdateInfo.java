/*
 * Holds one parsed update descriptor as plain mutable fields with getters and setters. All six
 * strings start empty and force starts at 0, so a parser that never calls a setter leaves those
 * defaults in place, as XmlToolsTest checks for absent XML tags.
 */
package com.solvefen;

/**
 * 更新描述信息
 */
public class UpdateInfo {

	private String name = "";        // 软件名称
	private String version = "";     // 版本号
	private String downurl = "";     // 软件包下载地址
	private String description = ""; // 更新内容说明
	private String savepath = "";    // 保存路径, SDPATH 代表SD卡路径
	/**
	 * Filled from the descriptor key savefilename, not savefile, in both the JSON and XML forms
	 * the tests use.
	 */
	private String savefile = "";    // 保存的文件名
	private int force = 0;           // 1 为强制更新

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDownurl() {
		return downurl;
	}

	public void setDownurl(String downurl) {
		this.downurl = downurl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSavepath() {
		return savepath;
	}

	public void setSavepath(String savepath) {
		this.savepath = savepath;
	}

	public String getSavefile() {
		return savefile;
	}

	public void setSavefile(String savefile) {
		this.savefile = savefile;
	}

	public int getForce() {
		return force;
	}

	public void setForce(int force) {
		this.force = force;
	}
}
