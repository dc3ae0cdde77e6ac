/*
 * Carries what InsertXmlDataToLinearLayout returns about a publisher: the number of ad records in
 * that reply, the name (empty when missing) and the picture path, read through getters.
 */
package com.quavatia.zipla.utils;

/**
 * A publisher as one page of the server's reply tells of it: the ads in that page, the name and the
 * picture path (Global.Picture_Filler when there is none).
 */
public class UserProfile {

	int AdNumber;
	String Name;
	String PicUrl;

	public UserProfile(int adNumber, String name, String picUrl) {
		AdNumber = adNumber;
		Name = name;
		PicUrl = picUrl;
	}

	public int getAdNumber() {
		return AdNumber;
	}

	public String getName() {
		return Name;
	}

	public String getPicUrl() {
		return PicUrl;
	}
}
