/*
 * Fetches an XML document over HTTP on a background thread, parses it with CaengalXMLParser, and
 * passes the parser's status, update, client and retailer fields to the AsyncTaskListener on the
 * UI thread. doInBackground calls loadXmlFromNetwork. That method creates the parser before
 * opening the stream, so onPostExecute always has a parser to read from, even when the download
 * fails.
 */
package com.mycompany.caengalretailerlogin;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParserException;

public class DownloadXmlTask extends AsyncTask<String, Void, String> {
    /**
     * Replaced on every load and read only after the background work finishes.
     */
    public CaengalXMLParser caengalparser=null;
	public LogActivity myac=null;
	private AsyncTaskListener listener;  
        public DownloadXmlTask(AsyncTaskListener listener) {  
        this.listener = listener;  
    }  
	
        public void setac(LogActivity ac)
	{
		myac=ac;
	}
    
    @Override
        protected String doInBackground(String... urls) {
            String rval="";
			try {
				loadXmlFromNetwork(urls[0]);
				rval="xml loaded";
				} catch (IOException e) {
                return e.getMessage();
            } catch (XmlPullParserException e) {
                return e.getMessage();
            }			
            return rval;
        }
    
    @Override
    protected void onPostExecute(String result) {
        listener.onTaskComplete(caengalparser.currstatus,caengalparser.currupdate,caengalparser.currclient,caengalparser.currretailer);
    }
    
    // Downloads the XML from the given URL and parses it; parse errors are swallowed.
    private void loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
    	 // Created before the download starts so the field is never null by the time onPostExecute
    	 // reads it.
    	 caengalparser = new CaengalXMLParser();
         
        InputStream stream = null;

        try {
            stream = downloadUrl(urlString);        
            caengalparser.parse(stream);
            
        }catch(Exception ex){
            ex.getMessage();
        }
        
        finally {
            // The stream is null when downloadUrl failed, so there is nothing to close.
            if (stream != null) {
                stream.close();
            } 
        }
        
       
    }
    
    // Given a string representation of a URL, sets up a connection and gets
    // an input stream.
    private  InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Reads time out after 10 seconds and connecting after 15; either failure ends in the
        // catch in loadXmlFromNetwork.
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        return conn.getInputStream();
    }
}
