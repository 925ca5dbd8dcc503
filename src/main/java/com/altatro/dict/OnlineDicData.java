/*
 * Plain mutable holder for one online lookup; sectionId prefixes the absolute libId, so libId -7
 * gives "ID7".
 */
package com.altatro.dict;

public class OnlineDicData {
	
	public String url;//要查询的URL数据
	public String exp;//结果
	public String word;//目标单词
	public int libId;
	public String uuid;
	public boolean fullPage;
	public String sectionName;
	public boolean tapToLoad;
	public boolean hideSection;
	public String referer;
	public String javascript;
	public String baseHtml;
	
	public String sectionId() {
		return "ID"+Math.abs(libId);
	}
}
