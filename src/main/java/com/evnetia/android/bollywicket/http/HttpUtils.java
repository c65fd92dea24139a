/*
 * Wraps the app's HTTP traffic: plain GET requests through HttpURLConnection, multipart POST
 * requests through the Apache HttpClient, and downloads that stream a response body into an
 * app-private file. GET calls go through getConnectionAfterRetrials, which keeps the connection in
 * urlConnection so that getStream, getContentLength and cancelRequest can work on it later. Every
 * POST-based method builds its request with the multipart getConnection overload, which keeps the
 * request in currentHttpRequest so cancelCurrentMultipartPost can abort it. All the download loops
 * share one pattern: read one chunk, check the HttpStopObject flag, and count bytes against the
 * reported content length. A download only counts as complete when the byte count equals that
 * length.
 */
package com.evnetia.android.bollywicket.http;

import android.content.Context;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.util.Decompress;
import com.evnetia.sdk.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpUtils {

	/* http */
	HttpURLConnection urlConnection = null;
	/**
	 * Shared per-instance state: urlConnection is replaced by every GET call, while inputStream is
	 * only set by getStream, so one instance tracks just one GET request at a time.
	 */
	InputStream inputStream = null;
	/**
	 * A value of -1, or any value of 0 or less, makes getConnection fall back to the HDefines
	 * socket timeouts.
	 */
	int connectTimeOut = -1;
	int readTimeOut = -1;

	//******************************multipart *******************************


    private static final int HTTP_CONNECTION_TIMEOUT = 20000; //ms
    /**
     * These fixed timeouts apply only to the multipart POST path; setTimeouts does not change
     * them.
     */
    private static final int HTTP_SOCKET_TIMEOUT = 30 * 1000; //ms

    /**
     * Holds the most recent multipart request so cancelCurrentMultipartPost can abort it; each new
     * POST overwrites it.
     */
    private HttpPost currentHttpRequest = null;

    /**
     * Set from the Date header of the last successful sendMultipartPostRequest; it stays null
     * until then.
     */
    private String multipartResDate = null;
	/**
	 * Returns the InputStream associated with the requested
	 * URL. Invoke this function after the invocation of
	 * getConnectionAfterRetrials.
	 * 
	 * @return InputStream
	 * @throws IOException
	 */
	public InputStream getStream() throws IOException {
		// Reads from the connection left by getConnectionAfterRetrials or sendGetRequest, and
		// returns null when there is none.
		inputStream =  ((urlConnection != null) ? urlConnection.getInputStream() : null);
		return inputStream;
	}
	
	public void cancelRequest() {

		// inputStream is only assigned by getStream, so streams handed out by sendGetRequest are
		// ended only through the disconnect below.
		if(inputStream!=null) {

			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

        if(urlConnection!=null)
	    	  urlConnection.disconnect();
        
	}

	/**
	 * Sets the Read and Conenct timeouts for the HTTP requests.
	 * If not set, sensible defaults are used.
	 *
	 * @param connTimeout connection timeout in ms
	 * @param readTimeout read timeout in ms
	 */
	public void setTimeouts(int connTimeout, int readTimeout) {
		// Values of 0 or less are accepted and mean "use the default" when getConnection runs.
		this.connectTimeOut = connTimeout;
		this.readTimeOut = readTimeout;
	}

	/**
	 * Opens and connects a GET-style connection to url+params. Every exception is caught and
	 * logged, so a failure of any kind comes back as null rather than being thrown.
	 */
	private HttpURLConnection getConnection(String url, String params,
			boolean postReq) throws IOException 
	{
		String eurl;
		URI rawURI;
		URL urlObj;
		HttpURLConnection connection = null;
		try {
			rawURI = new URI(url + params);

			// normalize() folds segments such as "a/../b" into "b". The replace then removes any
			// "../" that normalize left, e.g. leading ones, wherever it occurs in the string.
			eurl = rawURI.normalize().toString().replace("../", "");

			urlObj = new URL(eurl);
			connection = (HttpURLConnection) urlObj.openConnection();
			connection.setUseCaches(false);
			connection.setDoInput(true);
			// Only marks the connection as writable for POST; this method never writes a body.
			connection.setDoOutput(postReq);
			connection.setConnectTimeout(connectTimeOut > 0 ? connectTimeOut
					: HDefines.SOCKET_CONNECTION_TIMEOUT); 
			connection.setReadTimeout(readTimeOut > 0 ? readTimeOut : HDefines.SOCKET_READ_TIMEOUT);
			Logger.log_info("HTTP GET REQUEST : " + eurl);
			// Only the connection itself happens here; the status code is read later by
			// getConnectionAfterRetrials.
			connection.connect();
		} catch (Exception e) {
			Logger.log("-->EXC " + e.getMessage());
			connection = null;
		}

		return connection;
	}

	public HttpURLConnection getConnectionAfterRetrials(String url, String params,
			boolean postReq) throws IOException {
		
		
		// Cleared first so that a failed attempt never leaves the previous request's connection
		// visible to getStream or getContentLength.
		urlConnection = null;	
		
		try {
			urlConnection = getConnection(url, params, postReq);
			// Any status other than 200, including redirects and 304, is treated like a failed
			// connection and leads to the single retry below.
			if (urlConnection == null || urlConnection.getResponseCode() != HttpStatus.SC_OK) {
				Logger.log_error("The URL connection is failed lets retry");
				throw new IOException();
			}

		} catch(SocketException e ) {
			 throw e;
        } catch(SocketTimeoutException e ) {
            throw e;
        } catch(ConnectionClosedException e ) {
            throw e;
        } catch(UnknownHostException e ) {
            throw e;
        } catch(ConnectTimeoutException e ) {
            throw e;
        } catch (IOException e) {
			// The second attempt is returned without checking its status, so it may be null or a
			// non-200 connection; sendGetRequest only guards against null.
			Logger.log_exception(e);
			Logger.log_error("Lets workaround by requesting agian");
			urlConnection = getConnection(url, params, postReq);
		}

		return urlConnection;
	}

	public long getContentLength() {
		// HttpURLConnection reports -1 when the length is unknown; 0 here means no connection has
		// been made.
		return urlConnection != null ? urlConnection.getContentLength() : 0;
	}

    /**
     * Sends every non-null entry of multiPartParams as a text part of a fresh multipart POST,
     * using a new DefaultHttpClient on each call. Any status other than 200 is thrown as
     * HttpResponseException so callers can check for 304.
     */
    private HttpResponse getConnection(
            String url,
            HashMap<String, String> multiPartParams,
            HashMap<String, String> headerParams)
            throws IOException {

        // init 
        HttpResponse httpResponse = null;
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, HTTP_SOCKET_TIMEOUT);

        HttpClient httpClient = new DefaultHttpClient(httpParams);
        currentHttpRequest = new HttpPost(url);
        MultipartEntity reqEntity = new MultipartEntity();
        Logger.log("Sending MUL Post Data " + url);
        String paramVal;
        // loop through provided POST params
        for (Map.Entry<String, String> postParam : multiPartParams.entrySet())
        {
            // get param value
            paramVal = postParam.getValue();
            // A key whose value is null is left out of the request entirely, not sent empty.
            if (paramVal == null ) {
                Logger.log_info("Ignoring null param key,val: " + postParam.getKey() + "," + postParam.getValue());
                continue;
            }

            reqEntity.addPart(postParam.getKey(), new StringBody(paramVal));
        }

        // Set before the custom headers, so a "User-Agent" entry in headerParams replaces it,
        // because setHeader overwrites.
        currentHttpRequest.setHeader("User-Agent", System.getProperty("http.agent"));

        //Adding headers
        if(headerParams != null) {
            for(Map.Entry<String,String> entry : headerParams.entrySet()) {
                paramVal = entry.getValue();
                if(paramVal == null) {
                    Logger.log_info("Ignoring null param key,val: " + entry.getKey() + "," + entry.getValue());
                    continue;
                }

                currentHttpRequest.setHeader(entry.getKey(), entry.getValue());
            }
        }

        currentHttpRequest.setEntity(reqEntity);
        // Blocks until the response headers arrive; calling abort() through
        // cancelCurrentMultipartPost interrupts this call.
        httpResponse = httpClient.execute(currentHttpRequest);
        Logger.log("Err code " + httpResponse.getStatusLine().getStatusCode());
        // Only 200 is accepted. The status code and reason phrase travel in the exception so
        // callers can tell 304 from real errors.
        if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {

            throw new HttpResponseException(httpResponse.getStatusLine().getStatusCode(),
                    httpResponse.getStatusLine().getReasonPhrase());
        }

        return httpResponse;
    }
    
    public String getMultipartResDate() {
        return this.multipartResDate;
    }
    
    public void cancelCurrentMultipartPost() {
        if(currentHttpRequest != null) {
            Logger.log("Aborting conn...");
            currentHttpRequest.abort();
        }
    }
    
    /**
     * Same as the overload below with no extra headers.
     */
    public Object sendMultipartPostRequest(String url, HashMap<String, String> multiPartParams, 
    		HttpStopObject stopObject, boolean bConvertToString) throws IOException 
    {
    	return sendMultipartPostRequest(url, multiPartParams,null,stopObject,bConvertToString);
    }
    
    public Object sendMultipartPostRequest(String url, HashMap<String, String> multiPartParams,HashMap<String, String> headerParams,
    		HttpStopObject stopObject, boolean bConvertToString) throws IOException 
    {       
        HttpResponse httpResponse = null;
        try { 
            httpResponse = getConnection(url, multiPartParams,headerParams);
        } catch(HttpResponseException resp) {
            // 304 maps to a null return, so callers must treat null as "unchanged" rather than as
            // an empty body.
            if(resp.getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
                Logger.log_info("Data not modified...");
                return null;
            }
            
            throw resp;
        }
            

        HttpEntity resEntity = httpResponse.getEntity();
        InputStream respInpStream = resEntity.getContent();
        // Captured before the body is consumed, so getMultipartResDate reflects this response even
        // when the stream is handed back unread.
        this.multipartResDate = httpResponse.getFirstHeader("Date").getValue();
        Object retValue = null;
        // With bConvertToString the body is read fully and the stream closed; otherwise the caller
        // owns the returned open stream and must close it.
        if(bConvertToString){
        	retValue = convertStreamToString(respInpStream, stopObject);
        	respInpStream.close();
        } else {
        	retValue = respInpStream;
        }        
        return retValue;
    }
	

	/**
	 * Performs a GET on url+params and returns either the body as a String or the open
	 * InputStream, depending on bConvertToString.
	 */
	public Object sendGetRequest(String url, String params,HttpStopObject stopObject,
			boolean bConvertToString) throws IOException 
	{	
		
		// IOExceptions are passed on to the caller
		urlConnection = getConnectionAfterRetrials(url, params, false);
		// getConnectionAfterRetrials can still return null after its retry; this turns that case
		// into an exception.
		if (urlConnection == null) {
			throw new IOException("Connection failed");
		}
		
		Object retValue = null;
		if(bConvertToString){
			// convertStreamToString closes the stream itself, even when it stops early.
			retValue = convertStreamToString(urlConnection.getInputStream(),stopObject);
		} else {
			retValue = urlConnection.getInputStream();
		}
		
		return retValue;
	}

	public class NullHostNameVerifier implements HostnameVerifier {
	 
		 @Override
		 public boolean verify(String hostname, SSLSession session) {

		   return true;
		 }

	}
	

	/**
	 * Downloads a file over mutual TLS: the client key comes from the PKCS12 raw resource and
	 * server trust from the rootca raw resource. The body is written to an app-private file, and
	 * true is returned only when the bytes written equal the content length. Every exception is
	 * swallowed, so failures return false, possibly leaving a partial file behind.
	 */
	public boolean downloadHLSKeyFile(String url,Context context, String filename, HttpStopObject stopObject) {
		boolean status = false;
		try {
			
			   //Delete old copy of keyfile
			   context.deleteFile(filename);
			   
			    // Client KeyStore loaded from the raw resource
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				// Each raw-resource stream is closed in a finally block, so a failed load does not
				// leak it.
				InputStream inputStream = new BufferedInputStream(context.getResources().openRawResource(R.raw.client));
				try {
				     keyStore.load(inputStream, "KEYSTORE_PASSWORD".toCharArray());
				} finally {
				     inputStream.close();
				}
				String keyAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
				//create  KeyManager 
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyAlgorithm);
				kmf.init(keyStore, "KEYSTORE_PASSWORD".toCharArray());
				//create  KeyManager ends here
				
			    // Load the root CA from the raw resource
			    CertificateFactory cf = CertificateFactory.getInstance("X.509");
			    InputStream caInput = new BufferedInputStream(context.getResources().openRawResource(R.raw.rootca));
			    Certificate ca;
			    try {
			        ca = cf.generateCertificate(caInput);
			    } finally {
			        caInput.close();
			    }
			

			    // Create a KeyStore containing our trusted CAs
			    String keyStoreType = KeyStore.getDefaultType();
			    KeyStore keyStoreT = KeyStore.getInstance(keyStoreType);
			    // load(null, null) initialises an empty keystore, which must happen before
			    // setCertificateEntry can be called.
			    keyStoreT.load(null, null);
			    keyStoreT.setCertificateEntry("server", ca);
			    // Create a TrustManager that trusts the CAs in our KeyStore
			    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			    // The trust managers accept only chains that lead to the single CA loaded above.
			    tmf.init(keyStoreT);
			    // Create  ssl context for TLS and set certs
			    SSLContext sslContext = SSLContext.getInstance("TLS");
			    // Passing null for the SecureRandom makes SSLContext use its default source.
			    sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			    // Verify the hostname; the certificate is also checked against the CA
			   HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
			   URL downloadUrl = new URL(url);
			   HttpURLConnection downloadConnection = (HttpURLConnection) downloadUrl.openConnection();
			   // The client certificate and CA settings only take effect for https URLs; a plain
			   // http URL connects without them.
			   if (downloadConnection instanceof HttpsURLConnection) {
				   HttpsURLConnection sslClient = (HttpsURLConnection)downloadConnection;
				   sslClient.setSSLSocketFactory( sslContext.getSocketFactory() );
				   sslClient.setHostnameVerifier(hostnameVerifier);
			   }
			   downloadConnection.setRequestMethod("GET");				
			   downloadConnection.setConnectTimeout(5000);
			   downloadConnection.setReadTimeout(20000);
			   downloadConnection.connect();
			
				// If the length is unknown (-1), the do-while reads one chunk and then stops,
				// since totalBytesRead < -1 is false. The byte count then cannot equal -1, so
				// status stays false.
				long totalFileSize = downloadConnection.getContentLength();	
				Logger.log("Key file Content Length "+totalFileSize);
				long totalBytesRead = 0;
				int read = 0;
				int numBufferSize = 1024;
				byte[] buffer = new byte[numBufferSize];
				
				BufferedInputStream bInpStream = new BufferedInputStream(downloadConnection.getInputStream());
				FileOutputStream fos = context.openFileOutput(filename,Context.MODE_PRIVATE);
			    
				 //Reads data        
		        do {
		         	   
		         	   //Check for stop request
		         	   if(stopObject != null) {
		         		   // The stop flag is checked before each chunk; breaking here leaves a
		         		   // partial file and makes the method return false.
		         		   synchronized (stopObject.bStop) { 
		         			  if (stopObject.bStop == true) {
		         				  Logger.log_info("HTTP DOWNLOAD REQUEST: Stop request received.");
		         				  break;
		         			  }
		         		   }
		         	    }
		         	   
		         	   // read may return fewer bytes than the buffer holds; only that many are
		         	   // written and counted.
		         	   read = bInpStream.read(buffer);
		         	   if (read < 0) {
		         		   break;
		         	   }
		     		   totalBytesRead += read;  
		     		   fos.write(buffer,0 , read);
		         
		        } while (totalBytesRead < totalFileSize);
		        
		        if(bInpStream != null) {
		            bInpStream.close();
		         }
		         if(fos != null) {
		            fos.close();
		         }
				
				 // An exact match is required, so a stopped, truncated or over-long download
				 // returns false.
				 if(totalBytesRead == totalFileSize) {
					 status = true;
					 Logger.log_info("Succesfully downloaded key file");
				 }
				
				} catch (Exception e) {
				e.printStackTrace();
				}
		
		
		  
		return status;
			
		
	}
	
	
	/**
	 * POSTs the request and saves the body as filename+".zip". On a complete download it clears
	 * the channel_logos directory and unzips the archive. It returns the response Date header only
	 * when the unzip succeeds, null on 304 or any failure, and rethrows other HTTP errors.
	 */
	public String downloadChannelLogos(String url,  HashMap<String, String> multiPartParams, 
    		HashMap<String, String> headerParams, HttpStopObject stopObject, String filename, Context context) throws IOException 
	{
		String lastModifiedDate = null;
		
		HttpResponse httpResponse = null;
	
		try { 
            httpResponse = getConnection(url, multiPartParams,headerParams);
        } catch(HttpResponseException resp) {
            if(resp.getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
                Logger.log_info("Logos not modified...");
                return null;
            }
            throw resp;
        }
            

        HttpEntity resEntity = httpResponse.getEntity();

		// resEntity reports -1 for an unknown length, which again ends the loop after one chunk
		// and skips extraction.
		long totalFileSize = resEntity.getContentLength();	
		Logger.log("Logos Content Length "+totalFileSize);
		String responseDate = httpResponse.getFirstHeader("Date").getValue();
		long totalBytesRead = 0;
		byte[] buffer;
		int read = 0;
		int numBufferSize = HDefines.DOWNLOAD_FILE_CHUNK_SIZE;
		buffer = new byte[numBufferSize];
		
        
        InputStream respInpStream = resEntity.getContent();
        BufferedInputStream bInpStream = new BufferedInputStream(respInpStream);
        
        //Writes data to the file       
		FileOutputStream fos = context.openFileOutput(filename+".zip",Context.MODE_PRIVATE);
		
		
		 //Reads data        
         do {
         	   
         	   //Check for stop request
         	   if(stopObject != null) {
         		   synchronized (stopObject.bStop) { 
         			  if (stopObject.bStop == true) {
         				  Logger.log_info("HTTP DOWNLOAD REQUEST: Stop request received.");
         				  break;
         			  }
         		   }
         	    }
         	   
         	   read = bInpStream.read(buffer);
         	   if (read < 0) {
         		   break;
         	   }
     		   totalBytesRead += read;  
     		   fos.write(buffer,0 , read);
         
         } while (totalBytesRead < totalFileSize);
         if(bInpStream != null) {
            bInpStream.close();
         }
         if(fos != null) {
            fos.close();
         }
         
         
         // The old logo folder is only removed once a complete archive is on disk, and the removal
         // happens before extraction starts.
         if( totalBytesRead == totalFileSize ) {
        	 
        	 //Delete the old folder
        	 File dirToDelete = context.getDir("channel_logos", Context.MODE_PRIVATE);
			 deleteFolder(dirToDelete);
			 
			 // OK we have downloaded the zip file. Extract it
			 Decompress decompresszip = new Decompress(filename+".zip",filename);
			 boolean unzipped = decompresszip.unzip(context, stopObject);
			 Logger.log_info("Logos extracted status ?? = " +unzipped);
			 
			 if (unzipped) {
				 // Returning the Date header only on success means a caller keeps its previous
				 // value after a failed or partial update.
				 lastModifiedDate = responseDate;
			 }
         }
         
         // The zip is removed whether or not extraction succeeded; an exception thrown earlier
         // skips this cleanup.
         context.deleteFile(filename+".zip");

		return lastModifiedDate;
	}
	
	/**
	 * Unlike downloadChannelLogos there is no 304 branch, so any non-200 status reaches the caller
	 * as HttpResponseException.
	 */
	public boolean downloadShowcard(String url,  HashMap<String, String> multiPartParams, 
			HttpStopObject stopObject, String filename, Context context) throws IOException {

		HttpResponse httpResponse = getConnection(url, multiPartParams, null);

		HttpEntity resEntity = httpResponse.getEntity();

		long totalFileSize = resEntity.getContentLength();
		Logger.log("Showcard Content Length " + totalFileSize);
		long totalBytesRead = 0;
		byte[] buffer;
		int read = 0;
		int numBufferSize = HDefines.DOWNLOAD_FILE_CHUNK_SIZE;
		buffer = new byte[numBufferSize];

		InputStream respInpStream = resEntity.getContent();
		BufferedInputStream bInpStream = new BufferedInputStream(respInpStream);

		// Writes data to the file
		FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);

		// Reads data
		do {

			// Check for stop request
			if (stopObject != null) {
				synchronized (stopObject.bStop) {
					if (stopObject.bStop == true) {
						Logger.log_info("HTTP DOWNLOAD REQUEST: Stop request received.");
						break;
					}
				}
			}

			read = bInpStream.read(buffer);
			if (read < 0) {
				break;
			}
			totalBytesRead += read;
			fos.write(buffer, 0, read);

		} while (totalBytesRead < totalFileSize);

		if (bInpStream != null) {
			bInpStream.close();
		}
		if (fos != null) {
			fos.close();
		}

		// true only when the byte count equals the entity's content length, so an unknown length
		// (-1) or a stop request yields false.
		return (totalBytesRead == totalFileSize);
	}
	
		
	/**
	 * Reads the stream line by line, appending each line with "\n", and checks the stop flag after
	 * each line. A stop or an IOException returns whatever text has been read so far, and the
	 * stream is always closed.
	 */
	private String convertStreamToString(InputStream is,HttpStopObject stopObject) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is),
				4096);
		 
        StringBuilder sb = new StringBuilder();
 
        String line = null;
        try {
            while ((line = reader.readLine()) != null)
            {
                sb.append(line + "\n"); 
                
              //Check for stop request
				if(stopObject != null) {
					synchronized (stopObject.bStop) { 
						if (stopObject.bStop == true) {
							Logger.log_info("HTTP DOWNLOAD REQUEST: Stop request received.");
							break;
						}
					}
             }
            }
        }  catch (IOException e) { 
            e.printStackTrace();
        } finally {
            try {
               is.close();  
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

		// Line endings come out as "\n" and the trailing newline is trimmed, so "a\r\nb\r\n"
		// becomes "a\nb".
		return sb.toString().trim();
		
	}

	/**
	 * Deletes the directory's children depth-first, then the directory itself. listFiles() returns
	 * null for a non-directory or on an I/O error, in which case only the delete of dirToDelete
	 * itself is attempted.
	 */
	static public void deleteFolder(File dirToDelete) {
		   
		   File[] allFiles = dirToDelete.listFiles();
		   	if(allFiles!=null){ 
		   		for(int i=0;i<allFiles.length;i++) {
		                if(allFiles[i].isDirectory()){
		                	deleteFolder(allFiles[i]);
		                }else {
		                	allFiles[i].delete();
		                }            
		        }
		   	}
	        boolean success = dirToDelete.delete();
            // On failure the remaining entries are listed in the log so the leftover files can be
            // identified.
            if(!success){

                Logger.log_error("Attention FIXME ::: Unable to delete logo/xml folder/subfolder with name = "+dirToDelete.getName());
                allFiles = dirToDelete.listFiles();
                for(int j=0;allFiles!=null && j<allFiles.length;j++){
                    Logger.log_warn("Failed to delete file with name = "+allFiles[j].getName());
                }
            }
	}



}
