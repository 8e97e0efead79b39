/*
 * Holds five strings describing one navigation entry, all set by the constructor; only the label
 * can change afterwards, through setLabel.
 */
package com.melvovio.app.utils;

public class NavItem {

	private String title;
	private String subtitle;
	private String url;
	private String label;
	private String iconUrl;
	
	/**
	 * Stores each argument exactly as given, nulls included, with no checks.
	 */
	public NavItem(String title, String subtitle, String url, String label,
			String iconUrl) {
		super();
		this.title = title;
		this.subtitle = subtitle;
		this.url = url;
		this.label = label;
		this.iconUrl = iconUrl;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getUrl(){
		return url;
	}
	
	public String getSubtitle() {
		return subtitle;
	}
	
	public String getIconUrl() {
		return iconUrl;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
}
