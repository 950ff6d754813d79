package com.zallador.cmp.mwsprovider.context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.Random;

/**
 * Builds a multipart/form-data POST on the given connection. The constructor sets all headers,
 * each setParameter call writes one part, and post writes the closing delimiter and reads the
 * response.
 */
public class MWSHttpPostRequest {

	/*
	 * Specifies the base for the string representation of a newly generated boundary string.
	 */
	private static final int RADIX = 18;

	/*
	 * Used as a newline string to print in Http sockets.
	 */
	private static final String NEW_LINE = "\r\n";
	
	/*
	 * The number of bytes to be used as the buffer size while writing the contents of the attachment file to 
	 * http url connection output stream.
	 */
	private static final int BUFFER_SIZE = 500000;
	
	/*
	 * Used as a separator while writing the multipart form data of the http post request.
	 */
	private static final String LINE_SEPARATOR = "--";

	
	/**
	 * the name of the header for setting the content type.
	 */
	public static String CONTENT_TYPE_KEY = "Content-Type";

	private static Random rand = new Random(System.currentTimeMillis());
	private URLConnection urlConnection;
	private OutputStream outputStream;
	/**
	 * The boundary is 27 dashes followed by three random longs in base 18. Each part opens with
	 * "--" plus this text, and post ends the body with "--" plus this text plus "--".
	 */
	private String boundaryText = "---------------------------" + randomString() + randomString() + randomString();

	
	/**
	 * Implements an generic HttpPost request. 
	 * 
	 * @param urlConnection the http connection object created using target url.
	 * @param context the mws monitoring context.
	 * @throws IOException
	 */
	public MWSHttpPostRequest(HttpURLConnection urlConnection, MWSMonitoringContext context) throws IOException {
		urlConnection.setDoOutput(true);
		urlConnection.setDoInput(true);
		// A redirect response is returned to the caller as it is, not followed.
		urlConnection.setInstanceFollowRedirects(false);
		urlConnection.setRequestProperty(CONTENT_TYPE_KEY, "multipart/form-data; boundary=" + boundaryText);
		setCookies(urlConnection, context);
		this.urlConnection = urlConnection;
	}
	
	/**
	 * Sets the Cookie header of the http request being posted from the cookie stored for the instance.
	 * 
	 * @param conn the httpurlconnection used in the request.
	 * @param context the mws monitoring context.
	 * @throws IOException
	 */
	public void setCookies(HttpURLConnection conn, MWSMonitoringContext context) throws IOException {
		// Set the cookie value if it is already set for the corresponding instance
		String domain = context.getInstanceID() ;
		// Cookies are keyed by instance ID, and the header is set only when a cookie was stored
		// for this instance.
		String cookie = MWSMonitoringContext.cookieStore.get(domain);
		if (cookie != null) // check if cookie value is there for the corresponding instance  
			conn.setRequestProperty("Cookie", cookie);
	}
	
	  /**
	   * Method which will write an attachment to the request body.
	   *
	   * @param attachmentName The name of the attachment.
	   * @param attachment The file which should be attached to the request.
	   */
	  public void setParameter(String attachmentName, File attachment) throws IOException {
		    // The filename sent in the part is attachment.getPath(), which is the path exactly as
		    // the File was given.
		    InputStream inputStream = new FileInputStream(attachment);
		    try {
		    	setParameter(attachmentName, attachment.getPath(), inputStream);
		    } finally {
		    	inputStream.close();
		    }
	  }
	  
	  /**
	   * Posts the data supplied to it using the specified http connection.
	   * Closes the http post after writing the form data to it and returns the 
	   * input stream of the response.
	   *
	   * @return the http response input stream. 
	   * @throws IOException
	   */
	  public InputStream post() throws IOException {
		  // Closing the output stream finishes the body before getInputStream sends the request
		  // and waits for the response.
		  boundary();
		  writeln(LINE_SEPARATOR);
		  outputStream.close();
		  return urlConnection.getInputStream();
	  } 
	  
	  /**
	   * Writes a file parameter to the http post request body.
	   *
	   * @param parameterName The name of the parameter which should be written to the post data.
	   * @param filename The file name to post.
	   * @param inputStream The stream supplying the file contents.
	   * @throws IOException
	   */
	  public void setParameter(String parameterName, String filename, InputStream inputStream) throws IOException {
		    // Part layout is boundary, CRLF, Content-Disposition with filename, CRLF, Content-Type
		    // line, blank line, raw bytes, CRLF. The CRLF that ends the boundary line comes from
		    // writeFormData.
		    String parameterValue = MessageFormat.format("; filename=\"{0}\"", filename);
		    boundary();
		    writeFormData(parameterName);
		    write(parameterValue);
		    newline();
		    write("Content-Type: ");
		    String type = URLConnection.guessContentTypeFromName(filename);
		    if (type == null) {
		      type = "application/octet-stream";
		    }
		    writeln(type);
		    newline();
		    copyStream(inputStream, outputStream);
		    newline();
	  }
	  
	  /**
	   * Writes a parameter to the http post request body.
	   *
	   * @param parameterName The name of the parameter which should be written to the post data.
	   * @param parameterValue The parameter value to post.
	   * @throws IOException
	   */
	  public void setParameter(String parameterName, String parameterValue) throws IOException {
	    // A plain field is boundary, CRLF, disposition line, a blank line, then the value followed
	    // by CRLF.
	    boundary();
	    writeFormData(parameterName);
	    newline();
	    newline();
	    writeln(parameterValue);
	  }
	  
	  private void writeFormData(String parameterName) throws IOException {
		    newline();
		    String data = MessageFormat.format("Content-Disposition: form-data; name=\"{0}\"", parameterName);
		    write(data);
		  }
		  
		  /**
		   * The output stream is fetched on the first write, which connects the request. Request
		   * properties such as Cookie must therefore be set before the first setParameter call.
		   */
		  private void ensureConnected() throws IOException {
		    if (outputStream == null) {
		      outputStream = urlConnection.getOutputStream();
		    }
		  }
		  
		  private void write(String data) throws IOException {
		    ensureConnected();
		    outputStream.write(data.getBytes());
		  }
		  
		  private void newline() throws IOException {
		    write("\r\n");
		  }
		  
		  private void writeln(String data) throws IOException {
		    write(data);
		    newline();
		  }
		  
		  private void boundary() throws IOException {
		    write(LINE_SEPARATOR);
		    write(boundaryText);
		  }
		  
		  private static String randomString() {
		    return Long.toString(rand.nextLong(), RADIX);
		  }
		  
		  /**
		   * Copies until read returns -1. A 500000-byte buffer is allocated on every call, and the
		   * output is flushed but not closed so later parts can follow.
		   */
		  private static void copyStream(InputStream in, OutputStream out) throws IOException {
		    byte[] buf = new byte[BUFFER_SIZE];
		    int nread;
		    synchronized (in) {
		      while ((nread = in.read(buf, 0, buf.length)) >= 0) {
		        out.write(buf, 0, nread);
		      }
		    }
		    out.flush();
		    buf = null;
	  }

}
