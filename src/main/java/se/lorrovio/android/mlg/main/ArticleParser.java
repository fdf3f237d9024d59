/*
 * Parses an article feed with SAX into a Vector of Article objects. Start tags and text fill
 * shared fields, and each closing Article tag turns the current field values into one Article. The
 * Articles root gives a URL prefix for thumbnails and a timestamp, and every version element with
 * a minimum raises a running maximum. getArticles sorts the collected list, so it belongs after
 * parsing ends.
 */
package se.lorrovio.android.mlg.main;

import java.util.Collections;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class ArticleParser extends DefaultHandler {

    private String titleText;
    private String bodyText;
    private String rootUrl;
    private String packageId;
    private Vector articles;
    private Vector imageList;
    /**
     * Largest minimum attribute seen in the document, or -1 if none; minimums 3 and 5 give 5.
     */
    private int maxMinimumVersion = -1;
    private long timeStamp;
    private String buyString;
    private String blurbText;

    private String textBuffer;
    private int minimumVersion = -1;
    private int latestVersion;

    public final Vector getArticles(){
        // Sorts the stored Vector in place by Article's natural order before handing it out.
        Collections.sort(articles);

        return articles;
    }

    public final int getMaxMinimumVersion(){
        return maxMinimumVersion;
    }

    public final long getTimeStamp(){
        return timeStamp;
    }
	
	public final void characters(char[] ch, int start, int length){
		String lines = new String(ch, start, length).trim();
		// Each chunk is trimmed and followed by a space, so chunks "a" and "b" become "a b ", and
		// a whitespace-only chunk adds one space.
		textBuffer = textBuffer + lines + " ";
	}
	
	public final void endDocument() throws SAXException{
		super.endDocument();
	}
	
	public final void endElement(String namespaceURI, String localName, String qName) throws SAXException{
		super.endElement(namespaceURI, localName, qName);
		

		if(localName.equalsIgnoreCase("Article")){
			// Built at the closing tag, after the child elements have set the fields. A field that
			// this article does not set keeps the previous article's value, except those that the
			// start tag resets: the body, the images and the minimum version (-1: none).
			Article art = new Article(this.titleText, this.blurbText, this.bodyText, imageList, System.currentTimeMillis(),
                    this.packageId, this.latestVersion, this.minimumVersion, this.rootUrl, this.buyString);
            this.articles.add(art);
		}
		else if(localName.equalsIgnoreCase("Body")){
			this.bodyText = this.textBuffer;
		}
		else if(localName.equalsIgnoreCase("Blurb")){
			this.blurbText = this.textBuffer;
		}
	}
	
	public final void startDocument() throws SAXException{
		super.startDocument();
		this.articles = new Vector();
	}
	
	public final void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException{
		super.startElement(namespaceURI, localName, qName, atts);

		if(localName.equalsIgnoreCase("Articles")){
			this.rootUrl = atts.getValue("root");
            // timeStamp must be present and numeric, or parseLong throws.
            this.timeStamp = Long.parseLong(atts.getValue("timeStamp"));
		}
		else if(localName.equalsIgnoreCase("Article")){
			this.titleText = atts.getValue("title");
		
			/*
			 * Reset the body and the minimum version, and initiate array for imageurls
			 */
			this.bodyText = new String();
			this.minimumVersion = -1;
			this.imageList = new Vector();
		}
		else if(localName.equalsIgnoreCase("Image")){
			// A thumbnail URL is root plus thumb: root "r/" and thumb "a.png" give "r/a.png".
			this.imageList.add(this.rootUrl + atts.getValue("thumb"));
		}
		else if(localName.equalsIgnoreCase("Body") || localName.equalsIgnoreCase("Blurb")){
			// Body and Blurb text start empty here; text read before these start tags is discarded
			// by the reset.
			this.textBuffer = "";
		}else if(localName.equalsIgnoreCase("Buy")){
            this.buyString = atts.getValue("string");
        }else if(localName.equalsIgnoreCase("package")){
            this.packageId = atts.getValue("id");
        }else if(localName.equalsIgnoreCase("version")){
            this.latestVersion = Integer.parseInt(atts.getValue("latest"));

            if(atts.getValue("minimum") != null){
                // minimum is optional; when present it also feeds maxMinimumVersion, while latest
                // is always required.
                this.minimumVersion = Integer.parseInt(atts.getValue("minimum"));
                if(minimumVersion > maxMinimumVersion){
                    maxMinimumVersion = minimumVersion;
                }
            }
        }
	}
}
