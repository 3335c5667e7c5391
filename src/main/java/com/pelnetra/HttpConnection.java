package com.pelnetra;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * Helpers for HTTP GET downloads of images, text and XML.
 */
public class HttpConnection {

    // function to download an image from the provided URL
    public Bitmap DownloadImage(String URL) throws OutOfMemoryError, UnknownHostException, Exception, SecurityException{
        // The stream is null when the server answers anything but 200, and the bitmap is then null.
        // opening url connection
        InputStream in = OpenHttpConnection(URL);
        // decoding stream data back into image bitmap that android understands
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        if (in != null)
            in.close();

        return bitmap;
    }



    // function to open new url connection
    public InputStream OpenHttpConnection(String urlString) throws IOException, SecurityException, Exception
    {
        InputStream in = null;
        int response = -1;

        // open url connection
        URL url = new URL(urlString);
        // open url connection
        HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
        // disables HTTP caching
        httpConn.setUseCaches(false);
        // enables input stream; no output, so the request stays a GET
        httpConn.setDoInput(true);
        httpConn.setDoOutput(false);
        // sets the method for request across HTTP
        httpConn.setRequestMethod("GET");
        // connection to the remote resource
        httpConn.connect();
        // code returned by connection
        response = httpConn.getResponseCode();
        // Only 200 yields a stream. Every other status, redirects included, closes the connection
        // and returns null without an exception.
        if (response == HttpURLConnection.HTTP_OK)
        {
            // retrieves input stream from url connection for reading from server
            in = httpConn.getInputStream();
        }
        else
            httpConn.disconnect();
        return in;
    }

    /**
     * Reads the whole stream as UTF-8 in 1024-char chunks and closes it even if reading fails. A
     * null or empty stream gives an empty string.
     */
    public String convertStreamToString(InputStream is) throws IOException {
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                    System.out.println("Response is " + writer.toString());
                }
            } finally {
                is.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }

    // function to download and parse an XML document from the provided URL
    public Document DownloadXML(String URL) throws IOException, SecurityException, Exception
    {
        Document doc = null; 
        // This stream is null for non-200 responses, as in OpenHttpConnection.
        InputStream in = OpenHttpConnection(URL);
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // keep external entities out of the parsed document where the parser supports it
        try {
            // Parsers that do not know a feature throw ParserConfigurationException. It is ignored
            // so parsing goes on with their defaults.
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
        }
        // document builder created
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

        try {
            doc = docBuilder.parse(in);
        } finally {
            if (in != null)
                in.close();
        }
        // Merges adjacent text nodes so each element's text reads as a single node.
        doc.getDocumentElement().normalize();

        return doc;
    }



    /**
     * Draws two bitmaps onto a new bitmap of the given size,
     * placed according to the swipe direction and the index i.
     * @param c background image
     * @param s foreground image
     * @param i placement index
     * @param r for "t2b", selects the top row when 1
     * @param swipeType one of "b2t", "r2l", "l2r", "t2b"
     * @param width width of the resulting bitmap
     * @param height height of the resulting bitmap
     */
    public static Bitmap combineImages(Bitmap c, Bitmap s,int i,int r,String swipeType,int width, int height) 
    {

            // The new bitmap starts fully transparent. Any swipeType or i without a branch below
            // returns it blank.
            Bitmap cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Canvas comboImage = new Canvas(cs);

            // c is always drawn before s, so s covers c where they overlap. Offsets use integer
            // halves: for 480x800 the splits fall at x 240 and y 400.
            if(swipeType.equals("b2t"))
            {
                    // b2t and r2l handle i from 1 to 3. Only l2r and t2b have a branch for i 0.
                    if(i==1){
                    comboImage.drawBitmap(c, 0f, 0f, null);
                    // s is placed at c's width, not at width/2, so its column follows the
                    // background's size.
                    comboImage.drawBitmap(s, c.getWidth(), 0f, null);
                    }

                    else if(i==2){
                    comboImage.drawBitmap(c, 0f, 0f, null);
                    comboImage.drawBitmap(s, 0f,height/2, null);
                    }

                    else if(i==3){
                    comboImage.drawBitmap(c, 0f, 0f, null);
                    comboImage.drawBitmap(s, width/2, height/2, null);
                    }

            }
            else if(swipeType.equals("r2l"))
            {
                    if(i==1){
                    comboImage.drawBitmap(c, 0f, 0f, null);
                    // s is placed at c's height, not at height/2, so its row follows the
                    // background's size.
                    comboImage.drawBitmap(s, 0f,c.getHeight(), null);
                    }

                    if(i==2){
                    comboImage.drawBitmap(c, 0f, 0f, null);
                    comboImage.drawBitmap(s, width/2,0f, null);
                    }
                    if(i==3){
                    comboImage.drawBitmap(c, 0f, 0f, null);
                    comboImage.drawBitmap(s, width/2,height/2, null);
                    }

            }
            else if(swipeType.equals("l2r"))
            {
                    if(i==0){
                    comboImage.drawBitmap(c, width/2, 0f, null);
                    comboImage.drawBitmap(s,width/2,0f, null);

                    }
                    if(i==1){
                    comboImage.drawBitmap(c, width/2, 0f, null);
                    comboImage.drawBitmap(s,width/2,height/2, null);

                    }

                    if(i==2){
                    comboImage.drawBitmap(c, 0f, 0f, null);
                    comboImage.drawBitmap(s,0f,0f, null);


                    }

                    if(i==3){
                    comboImage.drawBitmap(c, 0f, 0f, null);
                    comboImage.drawBitmap(s,0f,height/2, null);

                    }

            }
            else if(swipeType.equals("t2b"))
            {
                    if(i==0){
                    		// r matters only here: 1 puts both images in the top row, and any
                    		// other value puts them in the bottom half.
                    		if(r==1){
                    		 	comboImage.drawBitmap(c, 0f, 0f, null);
                                comboImage.drawBitmap(s, 0f,0f, null);
                    		}
                    		else{
                    comboImage.drawBitmap(c, 0f, height/2, null);
                    comboImage.drawBitmap(s, 0f,height/2, null);
                    		}
                    }
                    if(i==1){
                    		if(r==1){
                    		 	comboImage.drawBitmap(c, 0f, 0f, null);
                                comboImage.drawBitmap(s, width/2,0f, null);
                    		}
                    		else{
                            comboImage.drawBitmap(c, 0f, height/2, null);
                            comboImage.drawBitmap(s, width/2,height/2, null);
                    		}
                    }


                    if(i==2){
                    comboImage.drawBitmap(c, 0f, height/2, null);
                    comboImage.drawBitmap(s, 0f,0f, null);
                    }
                    if(i==3){
                    comboImage.drawBitmap(c, 0f, 0f, null);
                    comboImage.drawBitmap(s, width/2,0f, null);
                    }
            }


            return cs;
            
    }

  }
