/*
 * Wraps the stream given to writeTo in a counting filter, so the listener hears the running byte
 * total after each write while the multipart body is serialized. A new counter is made for each
 * writeTo, so a retried send reports from zero again.
 */
package org.jalronor.transfers;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart form body that reports to its listener how many bytes have been written so far,
 * after every write, so uploads can show their progress.
 */
public class CustomMultiPartEntity extends MultipartEntity {

	public interface ProgressListener {
		void transferred(long num);
	}

	private final ProgressListener listener;

	public CustomMultiPartEntity(ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(outstream, listener));
	}

	private static class CountingOutputStream extends FilterOutputStream {
		private final ProgressListener listener;
		/**
		 * transferred is a running total, not the size of one write: writes of 1024 and then 500
		 * bytes report 1024 and then 1524.
		 */
		private long transferred = 0;

		CountingOutputStream(OutputStream out, ProgressListener listener) {
			super(out);
			this.listener = listener;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// FilterOutputStream's own array write hands bytes to write(int) one at a time.
			// Forwarding the whole array keeps it to a single write and a single callback.
			out.write(b, off, len);
			transferred += len;
			// The listener runs on the writing thread, after each chunk has been passed on; it
			// must not be null.
			listener.transferred(transferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			listener.transferred(transferred);
		}
	}
}
