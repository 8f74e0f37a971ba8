package com.dalvitix.dev10.englishaudiobiblecev;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/** Plain HTTP download of one URL into a file. */
public final class HttpDownloader {
	/** Told the length and the progress of a download; onProgress returns true to stop it. */
	public interface ProgressListener {
		int getBufferSize();
		void setTotalBytes(long contentLength);
		boolean onProgress(long progressBytes);
	}

	private HttpDownloader() { }

	/** Opens an HTTP connection, or returns null when the URL is not an HTTP one. */
	public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
			int connectTimeout, int readTimeout) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		// A non-HTTP scheme such as file: gives another connection type, so callers must handle
		// the null.
		if (!(connection instanceof HttpURLConnection)) {
			return null;
		}
		HttpURLConnection result = (HttpURLConnection) connection;
		result.setConnectTimeout(connectTimeout);
		result.setReadTimeout(readTimeout);
		result.setInstanceFollowRedirects(true);
		if (acceptHeader != null) {
			result.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			result.setRequestProperty("User-Agent", userAgent);
		}
		return result;
	}

	/** True when the response's content type (without parameters) is one of the given types. */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
		String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		int separator = contentType.indexOf(';');
		// Parameters are dropped and case is ignored, so "Text/HTML; charset=utf-8" matches
		// "text/html".
		String mimeType = (separator >= 0 ? contentType.substring(0, separator) : contentType).trim();
		for (String type : unacceptableMimeTypes) {
			if (type.equalsIgnoreCase(mimeType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the response into a part file and renames it to toFile once complete. The listener is
	 * told the progress each time another getBufferSize() bytes arrived, and at the end; when it
	 * asks to stop, or the transfer fails, the part file is deleted. An error status throws.
	 */
	public static void downloadToFile(HttpURLConnection connection, File toFile, ProgressListener listener) throws IOException {
		// Writing to a sibling ".part" file keeps a half-finished download from ever appearing
		// under toFile.
		File partFile = new File(toFile.getPath() + ".part");
		boolean complete = false;
		try {
			int status = connection.getResponseCode();
			if (status >= 400) {
				throw new IOException("HTTP " + status + " " + connection.getURL());
			}
			// This is -1 when the server sends no length, and the listener gets that value as is.
			long totalBytes = connection.getContentLengthLong();
			listener.setTotalBytes(totalBytes);
			int reportEvery = listener.getBufferSize();
			byte[] buffer = new byte[16384];
			long bytesRead = 0;
			long lastReport = 0;
			boolean stop = false;
			InputStream in = connection.getInputStream();
			try {
				OutputStream out = new FileOutputStream(partFile);
				try {
					int count;
					while (!stop && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						bytesRead += count;
						// Reports once at least reportEvery bytes have arrived since the last
						// report. With 65536 and full 16384-byte reads that is every fourth read;
						// zero or less reports on every read.
						if (bytesRead - lastReport >= reportEvery) {
							lastReport = bytesRead;
							stop = listener.onProgress(bytesRead);
						}
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			// The final report always runs unless the listener already stopped. Returning true
			// here still discards the complete data.
			if (!stop && !listener.onProgress(bytesRead)) {
				// An old toFile is deleted first. A failed delete or rename throws, and the part
				// file is removed below.
				if (toFile.exists() && !toFile.delete() || !partFile.renameTo(toFile)) {
					throw new IOException("Unable to write " + toFile);
				}
				complete = true;
			}
		} finally {
			connection.disconnect();
			// Also reached on exceptions and on a stop, so the part file never outlives a failed
			// or stopped download.
			if (!complete) {
				partFile.delete();
			}
		}
	}
}
