/*
 * Holds one multipart form field: its name and StringBody value.
 */
package com.quavatia.zipla.utils;

import org.apache.http.entity.mime.content.StringBody;

public class PostValues {

	String Name;
	StringBody Value;
	public PostValues(String name,StringBody value)
	{
		Name=name;
		Value=value;
	}
}
