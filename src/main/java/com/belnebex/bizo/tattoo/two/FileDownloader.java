package com.belnebex.bizo.tattoo.two;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads an http(s) Uri into a file of the given directory.
 */
public class FileDownloader {

	private static final int TIMEOUT_MS = 10000;

	/**
	 * The file takes the last path segment of the Uri as its name; an existing file of that name
	 * is not overwritten, a number is put before the name instead.
	 */
	public static File download(Context context, Uri uri, File outDir) throws IOException {
		String name = uri.getLastPathSegment();
		// Without a last path segment the file still gets a name.
		if (name == null || name.length() == 0) {
			name = "download";
		}
		File output = new File(outDir, name);
		// For banner.png the candidates are banner.png, 1_banner.png, 2_banner.png and so on,
		// until a name is free.
		for (int i = 1; output.exists(); i++) {
			output = new File(outDir, i + "_" + name);
		}

		// The text goes through java.net.URL, so a scheme URL doesn't know throws
		// MalformedURLException.
		URLConnection connection = new URL(uri.toString()).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		// Both limits are 10 s; a read that stalls during the copy throws, and the partial file is
		// deleted below.
		connection.setReadTimeout(TIMEOUT_MS);
		InputStream in = connection.getInputStream();
		try {
			OutputStream out = new FileOutputStream(output);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			output.delete();
			throw e;
		} finally {
			// Closed on every path; the file stream is closed first by the inner finally.
			in.close();
		}
		return output;
	}
}
