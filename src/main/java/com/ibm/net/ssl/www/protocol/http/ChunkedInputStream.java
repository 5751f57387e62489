/*
 * Decodes an HTTP chunked transfer-encoded body read from source. Raw bytes collect in rawBuffer
 * between rawStart and rawEnd. parseChunks runs a state machine over them, moving chunk data into
 * chunkBuffer between chunkStart and chunkEnd, checking the CRLF after each chunk and passing
 * trailer headers to headerSink. The read methods serve bytes from chunkBuffer and call fill,
 * which either blocks on source or reads only what is already available. Once the final empty
 * trailer line is parsed, the connection is given back to handler; a close before that point, or
 * any failure, closes the socket unless the rest can be completed from bytes already available.
 * Public methods are synchronized on the stream.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.io.InputStream;

import com.ibm.net.ssl.www.protocol.https.HeaderSink;

 public class ChunkedInputStream extends InputStream
          implements ConnectionAware
 {
 	private InputStream source;
 	private HeaderSink headerSink;
 	private SslHttpConnection handler;
 
 	/**
 	 * Decoded body bytes waiting for the caller. It grows when one copy does not fit even after
 	 * compaction.
 	 */
 	private byte[] chunkBuffer = new byte[4096];
 	private int chunkStart;
 	private int chunkEnd;
 
 	/**
 	 * Declared length of the current chunk, and how many of its bytes have been consumed so far.
 	 */
 	private int chunkSize;
 	private int chunkRead;
 
 	/**
 	 * Undecoded input. It starts at 32 bytes and is compacted or enlarged by ensureRawCapacity.
 	 */
 	private byte[] rawBuffer = new byte[32];
 	private int rawStart;
 	private int rawEnd;
 
 	private boolean closed;
 	/**
 	 * Set on any read error, early EOF or syntax error. It stops the connection from being
 	 * released for reuse.
 	 */
 	private boolean failed;
 
 	/**
 	 * Normal order is SIZE, DATA, CRLF, back to SIZE; a size of 0 goes to TRAILER, and an empty
 	 * trailer line gives DONE.
 	 */
 	static final int STATE_SIZE = 1;
 	static final int STATE_DATA = 2;
 	static final int STATE_CRLF = 3;
 	static final int STATE_TRAILER = 4;
 	static final int STATE_DONE = 5;
 	private int state;
 
 	private void checkOpen()
 					throws IOException
 	{
 		if (closed)
 		{
 			throw new IOException(xorDecode(""));
 		}
 	}
 
 	/**
 	 * Makes room for needed bytes after rawEnd by moving unread bytes to index 0, or by allocating
 	 * an array of exactly the size required. Example: length 32, rawStart 20, rawEnd 30, needed
 	 * 32. The 10 unread bytes plus 32 exceed 32, so a new 42-byte array is made, with rawStart 0
 	 * and rawEnd 10.
 	 */
 	private void ensureRawCapacity(int needed)
 	{
 
 		if (rawEnd + needed > rawBuffer.length)
 		{
 
 			int available = rawEnd - rawStart;
 
 			if (available + needed > rawBuffer.length)
 			{
 
 				byte[] newBuffer = new byte[available + needed];
 				if (available > 0)
 				{
 					System.arraycopy(rawBuffer, rawStart, newBuffer, 0,
 						available);
 				}
 				rawBuffer = newBuffer;
 			}
 			else if (available > 0)
 			{
 				System.arraycopy(rawBuffer, rawStart, rawBuffer, 0, available);
 			}
 
 			rawEnd = available;
 			rawStart = 0;
 		}
 	}
 
 	/**
 	 * The source null check makes this run at most once. When not DONE, isComplete may decode the
 	 * remaining bytes already available; if that reaches DONE, the nested call releases the
 	 * connection, so the socket is not closed here.
 	 */
 	private void releaseSource()
 					throws IOException
 	{
 		if (source == null)
 			return;
 
 		if (failed || state != STATE_DONE)
 		{
 			if(!isComplete())
 			{
 				handler.closeSocket();
 			}
 		}
 		else
 		{
 			handler.release();
 		}
 
 		source = null;
 	}
 
 	/**
 	 * Reads straight into the caller's buffer, never past the end of the current chunk. Example:
 	 * chunkSize 10, chunkRead 4, length 100 gives request 6. A result of 0 or EOF inside a chunk
 	 * counts as failure.
 	 */
 	private int readRaw(byte[] buffer,
 		int offset,
 		int length)
 		throws IOException
 	{
 		int request = chunkSize - chunkRead;
 
 		if (request > length)
 		{
 			request = length;
 		}
 
 		if (request > 0)
 		{
 			int actual;
 
 			try
 			{
 				actual = source.read(buffer, offset, request);
 			}
 			catch (IOException failure)
 			{
 				failed = true;
 				throw failure;
 			}
 
 			if (actual > 0)
 			{
 
 				chunkRead += actual;
 
 				if (chunkRead >= chunkSize)
 				{
 					state = STATE_CRLF;
 				}
 
 				return actual;
 			}
 
 			failed = true;
 			throw new IOException(xorDecode(""));
 		}
 
 		return 0;
 	}
 
 	/**
 	 * Each case either consumes a complete unit and continues, or returns when the buffered bytes
 	 * cannot finish it. That makes the method safe to call again after more input arrives.
 	 */
 	private void parseChunks()
 	throws IOException
 	{
 		// Advance through STATE_SIZE lines, chunk data, the required
		// CRLF after each chunk body, and trailer lines. Stop immediately
		// when the buffered raw input cannot yet complete the next
		// syntactic unit.
		while(state != STATE_DONE)
		{
			switch(state)
			{
			case STATE_SIZE:
			{
				// The size line ends at '\n'. Only the leading hex digits are parsed, and the rest
				// (extensions, CR) is ignored: "1a;x=y\r\n" gives 26.
				int eol = rawStart;

				while(eol < rawEnd && rawBuffer[eol] != '\n') eol++;

				if (eol >= rawEnd) return;

				String sizeLine = new String(rawBuffer, rawStart, eol - rawStart + 1, xorDecode(""));
				int length = 0;
				while(length < sizeLine.length() && Character.digit(sizeLine.charAt(length), 16) != -1)
					length++;

				try
				{
					// With no digits, parseInt("") throws, and so does a value above 7fffffff,
					// such as 80000000; both become IOExceptions.
					chunkSize = Integer.parseInt(sizeLine.substring(0, length), 16);
				}
				catch(NumberFormatException badSize)
				{
					failed = true;
					throw new IOException(xorDecode(""));
				}

				rawStart = eol + 1;
				chunkRead = 0;
				// A size of 0 marks the last chunk, so trailers follow.
				state = (chunkSize > 0)? STATE_DATA: STATE_TRAILER;
				continue;
			}

			case STATE_DATA:
			{
				if (rawStart >= rawEnd) return;

				// Copies as much of the chunk as the raw bytes hold. When the space after chunkEnd
				// is too small, unread data moves to the front, and the buffer is enlarged only if
				// it still does not fit.
				int copied = Math.min(chunkSize - chunkRead, rawEnd - rawStart);
				if (chunkEnd + copied > chunkBuffer.length)
				{
					int beforeWrap = chunkEnd - chunkStart;
					if (beforeWrap + copied > chunkBuffer.length)
					{
						byte[] newBuffer = new byte[beforeWrap + copied];
						System.arraycopy(chunkBuffer, chunkStart, newBuffer, 0, beforeWrap);
						chunkBuffer = newBuffer;
					}
					else
					{
						System.arraycopy(chunkBuffer, chunkStart, chunkBuffer, 0, beforeWrap);
					}

					chunkStart = 0;
					chunkEnd = beforeWrap;
				}

				System.arraycopy(rawBuffer, rawStart, chunkBuffer, chunkEnd, copied);

				rawStart += copied;
				chunkEnd += copied;
				chunkRead += copied;

				// If the chunk is still unfinished, the raw bytes are used up. A stop in
				// STATE_DATA therefore always leaves rawBuffer empty, and read relies on this when
				// it reads directly.
				if (chunkSize - chunkRead <= 0)
				{
					state = STATE_CRLF;
				}
				else
				{
					return;
				}

				continue;
			}

			case STATE_CRLF:
				// Both the CR and the LF must be buffered before the check, so this waits while
				// fewer than two bytes remain.
				if (rawStart + 1 >= rawEnd) return;

				if (rawBuffer[rawStart] != '\r')
				{
					failed = true;
					throw new IOException(xorDecode(""));
				}
				else if (rawBuffer[rawStart + 1] != '\n')
				{
					failed = true;
					throw new IOException(xorDecode(""));
				}

				rawStart = rawStart + 2;
				state = STATE_SIZE;
				continue;

			// Every trailer line must end in CRLF; a bare '\n' with nothing before it is an error.
			case STATE_TRAILER:
			{
				int i = rawStart;

				while(i < rawEnd && rawBuffer[i] != '\n') i++;

				if (i >= rawEnd) return;

				if (i == rawStart)
				{
					failed = true;
					throw new IOException(xorDecode(""));
				}
				else if (rawBuffer[i - 1] != '\r')
				{
					failed = true;
					throw new IOException(xorDecode(""));
				}

				// A line holding only CRLF ends the body; the connection is released at once.
				if (i == rawStart + 1)
				{
					state = STATE_DONE;
					releaseSource();
					return;
				}

				// Each "name: value" line is trimmed on both sides and passed to headerSink; a
				// line with no colon throws.
				String line = new String(rawBuffer, rawStart, i - rawStart, xorDecode(""));
				int colon = line.indexOf(':');

				if(colon == -1) throw new IOException(xorDecode(""));

				String name = line.substring(0, colon).trim();
				String value = line.substring(colon + 1, line.length()).trim();

				headerSink.add(name, value);

				rawStart = i + 1;
			}
					  
			}
		}
	}

	/**
	 * Non-blocking: it reads only the count source.available() reports, then decodes. It returns
	 * the number of decoded bytes buffered, or -1 on EOF.
	 */
	private int readAvailable()
 		throws IOException
 	{
 		int available = source.available();
 
 		if (available > 0)
 		{
 
 			ensureRawCapacity(available);
 
 			int actual;
 
 			try
 			{
 				actual = source.read(rawBuffer, rawEnd, available);
 			}
 			catch (IOException failure)
 			{
 				failed = true;
 				throw failure;
 			}
 
 			if (actual < 0)
 			{
 				failed = true;
 				return -1;
 			}
 
 			rawEnd += actual;
 		
 			parseChunks();
 		}
 
 		return chunkEnd - chunkStart;
 	}

	private int readBlocking()
		throws IOException
	{
		while(state != STATE_DONE)
		{
			// Guarantees free space after rawEnd, so the read length is at least 1 and cannot
			// return 0 just because the buffer is full.
			ensureRawCapacity(32);

			int actual;
			try
			{
				actual = source.read(rawBuffer, rawEnd, rawBuffer.length - rawEnd);
			}
			catch(IOException e)
			{
				failed = true;
				throw e;
			}
			if (actual < 0)
			{
				failed = true;
				throw new IOException(xorDecode(""));
			}
			else
			{
				rawEnd += actual;
				parseChunks();
				// fill has reset chunkEnd to 0 beforehand, so any positive chunkEnd means fresh
				// data is ready.
				if (chunkEnd > 0) return chunkEnd - chunkStart;
			}
		}

		return -1;
	} 

 	/**
 	 * -1 once DONE. When chunkBuffer is drained, both indices are reset so new data is written
 	 * from index 0.
 	 */
 	private int fill(boolean blocking)
 					throws IOException
 	{
 
 		if (state == STATE_DONE)
 			return -1;
 
 		if (chunkStart >= chunkEnd)
 		{
 			chunkStart = 0;
 			chunkEnd = 0;
 		}
 
 		if (blocking)
 		{
 			return readBlocking();
 		}
 
 		return readAvailable();
 	}

	public ChunkedInputStream(final InputStream source,
		final SslHttpConnection handler,
		final HeaderSink headerSink)
		throws IOException
	{
		this.source = source;
		this.headerSink = headerSink;
		this.handler = handler;

		// Nothing is read yet; the first fill expects a chunk size line.
		state = STATE_SIZE;
	}

	public synchronized int read()
					throws IOException
	{
		checkOpen();

		if (chunkStart >= chunkEnd && fill(true) <= 0)
		{
			return -1;
		}

		// Masks the byte to the range 0 to 255, so it cannot be confused with -1 for end of
		// stream.
		return chunkBuffer[chunkStart++] & 0xFF;
	}

	public synchronized int read(byte[] buffer,
		int offset,
		int length)
		throws IOException
	{
		checkOpen();

		// The last check catches int overflow, for example offset 10 with length
		// Integer.MAX_VALUE.
		if (offset < 0 || offset > buffer.length
										|| length < 0
										|| offset + length > buffer.length
										|| offset + length < 0)
		{
			throw new IndexOutOfBoundsException();
		}
		else if (length == 0)
		{
			return 0;
		}

		int available = chunkEnd - chunkStart;

		if (available <= 0)
		{
			// rawBuffer is empty in this state, so reading straight from source skips one copy
			// without skipping buffered bytes.
			if (state == STATE_DATA)
			{
				return readRaw(buffer, offset, length);
			}

			available = fill(true);

			if (available < 0)
			{
				return -1;
			}
		}

		if (available < length)
		{
			length = available;
		}

		System.arraycopy(chunkBuffer, chunkStart, buffer, offset, length);
		chunkStart += length;

		return length;
	}

	/**
	 * Calling this may consume and decode bytes that are already available; -1 is reported as 0.
	 */
	public synchronized int available()
					throws IOException
	{
		checkOpen();
		int i = fill(false);
		return (i < 0)? 0: i;
	}

	/**
	 * Safe to call repeatedly. The first call gives the connection back or closes the socket, and
	 * only then marks the stream closed.
	 */
	public synchronized void close()
					throws IOException
	{
		if (closed)
		{
			return;
		}

		releaseSource();

		closed = true;
	}

	/**
	 * Returns false when there is no source, after a failure, or when the non-blocking fill
	 * throws. Otherwise it returns true only if DONE is reached.
	 */
	public synchronized boolean isComplete()
	{
		if(source == null || failed) return false;

		try
		{
			fill(false);
		}
		catch(Exception e)
		{
			return false;
		}

		if(failed)
		{
			return false;
		}
		else
		{
			return state == STATE_DONE;
		}
	}

	/**
	 * Same position-cycled XOR as the other files, with its own five values.
	 */
	private static String xorDecode(String in)
	{
		char ca[] = in.toCharArray();
		int i = 0;
		for(; i < ca.length; ++i)
			switch(i % 5)
			{
			case 0: ca[i] ^= 61 & 0xff; break;
			case 1: ca[i] ^= 74 & 0xff; break;
			case 2: ca[i] ^= 8 & 0xff; break;
			case 3: ca[i] ^= 85 & 0xff; break;
			case 4: ca[i] ^= 34 & 0xff; break;
			}
		return new String(ca);
	}
 }
