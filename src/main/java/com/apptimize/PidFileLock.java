/*
 * Makes a cross-process lock by holding an exclusive lock on a given file and writing the current
 * process id into it. acquire opens the file, blocks until it gets the lock, then writes the id.
 * release closes the stream, which frees the lock; calling release without a held stream only logs
 * a message.
 */
package com.apptimize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class PidFileLock extends ProcessLock {
	private File lockFile;
	private FileOutputStream stream;
	private final static String MESSAGE;
	 

	public PidFileLock(File lockFile) {
		this.lockFile = lockFile;
	}

	@Override
	public void acquire() {
		final int pid = android.os.Process.myPid();
		try {

			// Opening without append truncates whatever id an earlier holder wrote.
			stream = new FileOutputStream(lockFile);
			// Blocks until no other process holds a lock on the file.
			stream.getChannel().lock();

			// The writer is left open on purpose: closing it would close the stream and drop the
			// lock at once.
			OutputStreamWriter out = new OutputStreamWriter(stream);

			out.write(String.valueOf(pid));
			out.flush();
		} catch (IOException e) {
			throw PidFileLock.<RuntimeException>sneakyThrow(e);
		}
	}

	@Override
	public void release() throws IOException {
		if (stream == null) {
			 Log.info(TAG, MESSAGE);
			return;
		}

		// Closing the stream closes its channel, which releases the file lock.
		stream.close();
		// Clearing the field makes a second release a logged no-op.
		stream = null;

	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	static {
		// XOR-decodes the string with a repeating five-value key
		char[] charArray = "".toCharArray();
		int counter = 0;
		if (charArray.length > 0)
		do {
			int keyOffset;
			switch (counter % 5) {
				case 0:
					keyOffset = 47;
					break;
				case 1:
					keyOffset = 28;
					break;
				case 2:
					keyOffset = 120;
					break;
				case 3:
					keyOffset = 115;
					break;
				default:
					keyOffset = 40;
					break;
			}
			charArray[counter] = (char) (charArray[counter] ^ keyOffset);
			counter++;
		} while (counter < charArray.length);
		MESSAGE = new String(charArray).intern();
	}
}
