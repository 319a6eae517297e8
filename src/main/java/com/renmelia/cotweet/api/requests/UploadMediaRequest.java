package com.renmelia.cotweet.api.requests;

import android.os.Handler;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;

/**
 * The Request used to post a photo to the CoTweet server.
 */
public class UploadMediaRequest extends Request {
	private Handler _handler;

	/**
	 * The byte contents of the image to upload.
	 */
	private byte[] bytes = null;
	/**
	 * The file to upload.
	 */
	private File file = null;
	/**
	 * The mime type of the file.
	 */
	private String mimetype = null;

	public UploadMediaRequest(EngineListener listener) {
		super(listener);
	}
	public UploadMediaRequest(EngineListener listener, Context context) {
		super(listener, context);
	}

	/**
	 * Get the bytes of the image to upload.
	 * NOTE:  if no bytes were set but a file was, the file is read into bytes.
	 * @return	The byte contents of the image to upload, or null if not applicable.
	 */
	public byte[] getBytes() {
		// The file is read only once and the result is kept in bytes. If the read fails, bytes
		// stays null and the next call tries again.
		if (bytes==null && file!=null) {
			bytes = toByteArray(file);
		}
		return bytes;
	}
	/**
	 * Set the byte contents of the image to upload.
	 * @param value	The byte contents of the image to upload.
	 */
	public void setBytes(byte[] value) {
		bytes = value;
	}
	/**
	 * Get the file to upload.
	 * @return		The file to upload.
	 */
	public File getFile() {
		return file;
	}
	/**
	 * Set the file to upload.
	 * NOTE:  specifying file will undo bytes specification.
	 * @param value	The file to upload.
	 */
	public void setFile(File value) {
		// Clearing bytes makes the next getBytes read from the new file instead of returning the
		// old contents.
		bytes = null; // can't have both..
		file = value;
	}

	/**
	 * Get or detect the mime type of what is being uploaded.
	 * NOTE:  Will return null if neither a mime type nor a file is specified.
	 * @return	The mime type of file, or null if not known.
	 */
	public String getFileMimeType() {
		// Detection runs only when no type has been set, and its result is kept. A name without a
		// dot gets "application/octet-stream". An extension that MimeTypeMap doesn't know gives
		// null.
		if (mimetype==null && getFile()!=null) {
			File f = getFile();
			// lastIndexOf takes the last dot, so "photo.large.png" yields "png".
			int index = f.getName().lastIndexOf(".");
			if (index >=0) {
				String ext = f.getName().substring(index+1);
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				mimetype = mime.getMimeTypeFromExtension(ext);
			} else {
				mimetype = "application/octet-stream";
			}
		}
		return mimetype;
	}
	/**
	 * Get the name of the file, or a name derived from the mime type if no file is set.
	 * @return	the name of the file.
	 */
	public String getFileName() {
		// With no file, the name comes from the mime type, e.g. "image/png" becomes "image.png".
		return getFile()!=null ? getFile().getName() : getFileMimeType().replaceAll("/", ".");
	}
	/**
	 * Set the mime type of what is being uploaded.
	 * @param value		The mime type to use.
	 */
	public void setFileMimeType(String value) {
		mimetype = value;
	}

	@Override
	public HttpUriRequest getRequest(String url) {
		String pre = "--";
		String crlf = "\r\n";
		// arbitrary multipart boundary
		String boundary = "----WebKitFormBoundaryryk47KFPyzF4bLwA";

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream outputStream = new DataOutputStream(body);
		try {
			// Each part opens with "--" + boundary + CRLF, and the body ends with "--" + boundary
			// + "--". The boundary must not occur inside the uploaded bytes.
			outputStream.writeBytes(pre+boundary+crlf);
			// The sent filename is always "androidMedia.jpg", whatever the file or mime type.
			outputStream.writeBytes("Content-Disposition: form-data; name=\"media\"; filename=\"androidMedia.jpg\""+crlf);
			// The empty line made by the second CRLF separates the part headers from the part
			// body.
			outputStream.writeBytes("Content-Type: "+getFileMimeType()+crlf+crlf);
			// A file that can't be read leaves the media part empty, for the server to refuse.
			byte[] media = getBytes();
			if (media != null) {
				outputStream.write(media);
			}
			outputStream.writeBytes(crlf);
			outputStream.writeBytes(pre+boundary+crlf);

			outputStream.writeBytes("Content-Disposition: form-data; name=\"context\""+crlf+crlf);
			try {
				// If the context can't be read, this part is sent with an empty body.
				outputStream.writeBytes(Context.getCurrentContext().getUserContext().getJSONObject("context").toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			outputStream.writeBytes(crlf);

			// close multipart form data
			outputStream.writeBytes(pre+boundary+pre);

			// Flush output buffer
			outputStream.flush();

			// Close streams
			outputStream.close();

		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		// This post carries the body built above.
		HttpPost post = new HttpPost(url);
		ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
		// The boundary in this header must match the one written into the body, or the server
		// can't split the parts.
		entity.setContentType("multipart/form-data; boundary="+boundary);
		post.setEntity(entity);
		
		return post;

	}

	@Override
	public String getPath() {
		return "api/2/upload";
	}

	/**
	 * Create a byte array from a file.
	 * Very simplistic method for reading pictures, and is not efficient for large files.
	 * @param file		The file to read into a byte array.
	 * @return			A byte array, or null if the file could not be read.
	 */
	private byte[] toByteArray(File file) {
		byte[] bytes = null;

		// The buffer is sized from the file length, cast to int, and filled by a single read call.
		bytes = new byte[(int) file.length()];
		try {
			FileInputStream is = new FileInputStream(file);
			try {
				is.read(bytes);
			} finally {
				is.close();
			}
			return bytes;
		} catch (FileNotFoundException ex) {
			Log.d(TAG, "File not found: "+ex);
			ex.printStackTrace();
		} catch (IOException ex) {
			Log.d(TAG, "Error reading file: "+ex);
			ex.printStackTrace();
		}

		// A missing or unreadable file gives null, so getBytes leaves bytes unset.
		return null;
	}
}
