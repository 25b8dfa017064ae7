/*
 * Holds one picture's path and its metadata: location, date, comment, GPS text, URL, debug text
 * and comment placement values. setPathName also derives filename, and getInfo joins the metadata
 * that is present into an HTML snippet for display.
 */
package fr.valbenor.stereoscope;

import java.util.Date;

public class StereoPicture {

	private String pathName;
    public String filename;
    private String url;
    private String comment = null;
    private Date date = null;
    private String location = null;
    private String gps = null;
    private String debugInfo = null;
    
    /**
     * Builds a placeholder without a path, so isValid is false. Its comment is the demo text plus
     * the no-photo message, with "xxxx" replaced by the root folder.
     */
    public StereoPicture(stereoscopeapplication app, int id)
    {
    	pathName = null;
    	comment = app.getString(R.string.demopic)+"\n"+
    			app.getString(R.string.no_photo).replace("xxxx", app.rootfolder) ;
    }
    public StereoPicture(String pathName)
    {
    	setPathName(pathName);
    }
    
    public StereoPicture(String _pathName, String _comment)
    {
    	pathName = _pathName;
    	comment = _comment;
    }
	/**
	 * filename is the part after the last '/' or '\\', whichever comes later: "a/b\\c.jpg" gives
	 * k1 1, k2 3 and "c.jpg". With neither separator, both are -1 and the whole path is kept.
	 */
	public void setPathName(String pathName)
	{
		this.pathName = pathName;
		if (pathName !=null)
		{
			int k1, k2;
			k1 = pathName.lastIndexOf('/');
			k2 = pathName.lastIndexOf('\\');
			this.filename = pathName.substring((k1>k2?k1+1:k2+1));
		}
		else filename = null;
	}
    public String getPathName() {
		return pathName;
	}
    /**
     * Unlike setPathName, this splits on '/' only, and it returns an empty string when there is no
     * path.
     */
    public String getFileName(){
    	
    	String s;
    	if (pathName==null) s = "";
    	else {
    		int k = pathName.lastIndexOf('/');
    		if (k<0) s = pathName;
    		else s = pathName.substring(k+1);
    	}
    	return s;
    }
    
	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public boolean isValid() {
		return pathName != null && pathName.length()>0;
	}
    
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
    
	public boolean hasComment() {
		return comment != null && comment.length()>0;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
    
	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
    
	public boolean hasLocation() {
		return location != null && location.length()>0;
	}
    
	public String getGps() {
		return gps;
	}

	public void setGps(String gps) {
		this.gps = gps;
	}
    
	public boolean hasGPS() {
		return gps != null && gps.length()>0;
	}
	
	public boolean hasInfo() {
		return (hasLocation() || hasComment() || (date !=null) || (debugInfo != null && debugInfo.length()>0));
	}
	
	public String getDebugInfo() {
		return debugInfo;
	}

	public void setDebugInfo(String debugInfo) {
		this.debugInfo = debugInfo;
	}

	public String getDateAsString() {
		
		return date!=null? stereoscopeapplication.dformat.format(date): "";
	}
	
	
	/**
	 * Parts are joined in the order location, date, comment, debug text. The date is preceded by "
	 * - " and the comment and debug text by "<br/>", each separator only when text already
	 * precedes it.
	 */
	public String getInfo() {
		String info ="";
		
		if (hasLocation()) {
			if (!hasGPS()) info = location;
			else {
				// link the location to a map when the GPS value is "lat,lon"
				String[] t = gps.split(",");
				// Only a GPS value of exactly two comma-separated parts, such as "48.8, 2.3",
				// turns the location into a map link using the trimmed values; any other form
				// shows the plain location.
				if (t!=null && t.length==2)
					info = "<a href=\"https://www.google.com/maps/place/"+t[0].trim()+","+t[1].trim()+"/@"+
					t[0].trim()+","+t[1].trim()+",17z/data=!3m1!1e3\">"+
							location+"</a>";
				else info = location;
			}
		}
		
		if (date!=null) {
			if (info.length()>0) info += " - ";
			info += stereoscopeapplication.dformat.format(date);
		}
		
		if (hasComment()) {
			if (info.length()>0) info += "<br/>";
			info += comment;
		}

		if (debugInfo !=null && debugInfo.length()>0) {
			if (info.length()>0) info += "<br/>";
			info += debugInfo;
		}
		
		return info;
	}

	private char commentPos = '\0';
	private int commentZPos = 0;
	
	public char getCommentPos() {
		return commentPos;
	}
	public void setCommentPos(char val) {
		 commentPos = val;
	}
	
	public int getCommentZPos() {
		return commentZPos;
	}
	public void setCommentZPos(int val) {
		commentZPos = val;
	}
}
