package com.quavatia.zipla.utils;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Flattens the server XML. Top-level leaf elements become name-to-text entries, and each AD
 * becomes its own HashMap<String,String> record.
 */
public class Parser {


	/**
	 * A Parser class that parse the XML file from the network
	 *  XmlValues - a HashMap that include POST info of the phone and array of all ads 
	 */
	
	public HashMap<String,String> Record;
	
	public HashMap<String,Object> XmlValues;

	/**
	 * Only counted and logged, never used to decide anything.
	 */
	int Deep=0;
	
	public Parser()
	{
		
	}
	
	/**
	 * This method parse the XML to the XmlValues Dictionary
	 * @param XML The XML to Parse
	 * @return The value of the HashMap that contain the parsed XML
	 */
	public  HashMap<String, Object> ParseData(String XML)
	{
		// Null input gives null. Otherwise a map is always returned, possibly partial, because
		// parse errors are only logged.
		if (XML==null)
			return null;
		
		 XmlValues=new HashMap<String, Object>();
		InputStream is = new ByteArrayInputStream(XML.getBytes());
		
		   try {
			   parse(is);
		   } catch (XmlPullParserException e) {
			   
			   e.printStackTrace();
		   } catch (IOException e) {
			
			   e.printStackTrace();
		   }
			
		   return XmlValues;

	}

	/**
	 * A method that parse the XML with an XmlPullParser
	 * @param in InputStream represent the xml
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public  void parse(InputStream in) throws XmlPullParserException, IOException {
		   try {
		       XmlPullParser parser = Xml.newPullParser();
		       parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		       parser.setInput(in, null);
		       // Moves to the root start tag. readFeed then counts it and steps inside.
		       parser.nextTag();
		
		       readFeed(parser);
		   } catch (Exception ex)
		   {
			   ex.printStackTrace();
		   }
		   
		   
		   finally {
		       in.close();
		   }
		}
	
	/**
	 * Building a printable string of the parsed values
	 * @param XmlValues
	 */
private String PrintXmlValues(HashMap<String,Object> XmlValues)
{
	
	String Result="";
	
	// Nested values are the Record maps, so a single level of recursion covers them. Other value
	// types are skipped.
	for (String Key:XmlValues.keySet())
	{
		
		Object obj =XmlValues.get(Key);
		if (obj instanceof String)
			{
			
			Result+="key="+Key+" Value="+obj.toString()+" ";
			}
		if ((obj instanceof HashMap<?, ?>))
		{
			
				Result+="key:"+Key+" "+ PrintXmlValues((HashMap<String, Object>) obj)+" \n";
		
		}
	}
	
	
	return Result;
}
	
	/**
	 * Reading the xml into XmlValues
	 * @param parser parser of the current xml
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	
	private  void readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {

	    while (true) {
	    	
	     	int type=parser.getEventType();
	    	
	    	// A start tag here is the root or one already handled, such as AD: it is only counted,
	    	// and the next() below moves to what follows it, which may be a child's start tag.
	    	if (type==XmlPullParser.START_TAG)
	    	{
	    		Deep++;
	    	}
	    	
	    	
	    	int next = parser.next();
	    
	    	if (next==XmlPullParser.END_TAG)
	    	{
	    		
	    		Deep--;
	    	
	    		// Any end tag reached here closes the open record. The key uses the size before
	    		// insertion: with 3 entries already, the record becomes "Item 3".
	    		if (Record!=null)
	    			XmlValues.put("Item "+XmlValues.size(), Record);
	    	Record=null;
	    		
	    		// Depth 1 is the root's end tag, so parsing stops there.
	    		if (parser.getDepth()==1)
	    		{
	    			
	    		Log.d("Parser_Deep",	"Deep = "+Deep+" parser.getDepth() =  "+parser.getDepth()+PrintXmlValues(XmlValues));
	    		return;
	    		}
	    		continue;
	    	}

	        String name = parser.getName();
	        // Text events have no name, for example whitespace between tags.
	        if (name == null) {
	              // Ignore this tag
	        	continue;
	        }
	        

	        String text=null;
	        // PUBLISHER itself stores nothing. Its children are read in later iterations.
	        if (name.equals("PUBLISHER")) {
	        } else if (name.equals("AD")) {
	        	
	        	// A new AD while a record is still open stores the open one first, so it is not
	        	// lost.
	        	if (Record!=null)
        			XmlValues.put("AD "+XmlValues.size(), Record);
	        	
	        	Record=new HashMap<String, String>();
	        	continue;
	        	
	        } else if (name.equals("UID")) {
	        	
	        	// Ad fields are kept only inside an AD and are dropped outside it. Any other name
	        	// is read everywhere.
	        	if (Record!=null)
	        	   text = readText(parser);
	        } else if (name.equals("TITLE")) {
	        	if (Record!=null)
	        	   text = readText(parser);
	        } else if (name.equals("DESCRIPTION")) {
	        	if (Record!=null)
	            text = readText(parser);
	        } else if (name.equals("PIC_FILENAM")) {
	        	if (Record!=null)
	            text = readText(parser);
	        } else if (name.equals("PUBLISHER_NAME")) {
	        	if (Record!=null)
	            text = readText(parser);
	        } else if (name.equals("PUBLISHER_PHONE")) {
	        	if (Record!=null)
	            text = readText(parser);
	        } else if (name.equals("PRICE")) {
	        	if (Record!=null)
	            text = readText(parser);
	        } else if (name.equals("CATEGORY")) {
	        	if (Record!=null)
	            text = readText(parser);
	        } else {
	            text = readText(parser);
	        }

	        if (text!=null)
	        {
	        	// ITEM text is never stored.
	        	if (!name.equals("ITEM"))
	        	{
	        		if (Record!=null)
	        		Record.put(name, text);
	        		else
	            	XmlValues.put(name,text);
	        	}	
	        }
	    }
	}

	/**
	 * Reading the text of the current tag
	 * @param parser
	 * @return The text, or an empty string if there is none
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private  String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
	    String result = "";
	    // With text, the parser ends on the element's end tag. For an empty element it returns ""
	    // and is left on that end tag.
	    if (parser.next() == XmlPullParser.TEXT) {
	        result = parser.getText();
	        parser.nextTag();
	    }
	    return result;
	}
	
	
}
