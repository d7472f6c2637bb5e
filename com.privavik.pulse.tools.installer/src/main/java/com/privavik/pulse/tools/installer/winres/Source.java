/*
 * Gives the Windows resource code one little-endian reader and writer over either a
 * RandomAccessFile or a byte array. Subclasses supply positioning and single-byte and array
 * transfers. The final helpers build 16-, 32- and 64-bit values and zero-terminated UTF-16 strings
 * on top of those. Reads and writes share one position, so a caller that reads a field and then
 * overwrites it must seek back first.
 */
package com.privavik.pulse.tools.installer.winres;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Data source and destination. Can be used for both reading and writing
 * (doesn't have to, is possible, but certain data sources can be tried out
 * to be readable or writable at the same time). Doesn't know where the data
 * is from, just seeking to some position, reading, and writing is supported.
 * <p>
 * Among other things you can use {@link RandomAccessFile}s and byte arrays
 * interchangeably.
 */
public abstract class Source {
	public static Source from( RandomAccessFile file ){
		return new RandomAccessFileSource( file );
	}
	
	public static Source from( byte[] data ){
		return new ByteArraySource( data );
	}
	
	public abstract long tell() throws IOException;
	public abstract void seek( long pos ) throws IOException;
	public abstract int readUnsignedByte() throws IOException;
	public abstract byte readByte() throws IOException;
	public abstract void readFully( byte[] b ) throws IOException;
	public abstract void writeByte( int v ) throws IOException;
	public abstract void write( byte[] buf ) throws IOException;
	public abstract void write( byte[] buf, int off, int len ) throws IOException;

	/**
	 * Assembles the bytes low byte first, and masking with 0xFF stops sign extension: the bytes
	 * 0x78 0x56 0x34 0x12 give 0x12345678.
	 */
	public final int read4() throws IOException {
		int b0 = (int)readByte() & 0xFF;
		int b1 = (int)readByte() & 0xFF;
		int b2 = (int)readByte() & 0xFF;
		int b3 = (int)readByte() & 0xFF;
		return (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
	}

	/**
	 * Always yields 0 to 65535 because both bytes are masked before shifting.
	 */
	public final int readU2() throws IOException {
		int b0 = (int)readByte() & 0xFF;
		int b1 = (int)readByte() & 0xFF;
		return (b1 << 8) | b0;
	}
	
	/**
	 * Each byte is widened to long before shifting, because an int shift by 32 or more would wrap
	 * around.
	 */
	public final long read8() throws IOException {
		long b0 = (long)readByte() & 0xFF;
		long b1 = (long)readByte() & 0xFF;
		long b2 = (long)readByte() & 0xFF;
		long b3 = (long)readByte() & 0xFF;
		long b4 = (long)readByte() & 0xFF;
		long b5 = (long)readByte() & 0xFF;
		long b6 = (long)readByte() & 0xFF;
		long b7 = (long)readByte() & 0xFF;
		return (b7 << 56) | (b6 << 48) | (b5 << 40) | (b4 << 32) | (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;		
	}
	
	/**
	 * Writes the low 16 bits of v, low byte first; any higher bits are dropped.
	 */
	public final void writeU2( int v ) throws IOException {
		int b0 = v & 0xFF;
		int b1 = (v >> 8) & 0xFF;
		writeByte( b0 );
		writeByte( b1 );
	}
	
	public final void write4( int v ) throws IOException {
		int b0 = v & 0xFF;
		int b1 = (v >> 8) & 0xFF;
		int b2 = (v >> 16) & 0xFF;
		int b3 = (v >> 24) & 0xFF;
		writeByte( b0 );
		writeByte( b1 );
		writeByte( b2 );
		writeByte( b3 );
	}
	
	/**
	 * Reads UTF-16 units until a zero unit or maxLength units. The terminator is consumed but left
	 * out of the result, and when no zero appears exactly maxLength units are read.
	 */
	public final String readStringZ( int maxLength ) throws IOException {
		char[] buffer = new char[ maxLength ];
		int i;
		for( i = 0; i < maxLength; i++ ){
			buffer[ i ] = (char)readU2();
			if( buffer[ i ] == 0 )
				break;
		}
		return new String( buffer, 0, i );
	}
	
	/**
	 * Skips one 16-bit unit when the position is 2 past a multiple of 4; an odd position raises
	 * AssertionError.
	 */
	public final void alignDword() throws IOException {
		int md = (int)(tell() % 4);
		if( md != 0 && md != 2 )
			throw new AssertionError( "Misalignment: " + md );
			
		if( md == 2 )
			readU2();
	}
	
	private static final class RandomAccessFileSource extends Source {
		private final RandomAccessFile raf;
		
		public RandomAccessFileSource( RandomAccessFile raf ){
			this.raf = raf;
		}

		@Override
		public void seek( long pos ) throws IOException {
			raf.seek( pos );
		}
		
		@Override
		public long tell() throws IOException {
			return raf.getFilePointer();
		}

		@Override
		public void readFully( byte[] b ) throws IOException {
			raf.readFully( b );
		}
		
		@Override
		public int readUnsignedByte() throws IOException {
			// Returns -1 at end of file, as RandomAccessFile.read does, whereas readByte throws
			// EOFException.
			return raf.read();
		}

		@Override
		public byte readByte() throws IOException {
			return raf.readByte();
		}

		@Override
		public void writeByte( int v ) throws IOException {
			raf.writeByte( v );
		}

		@Override
		public void write( byte[] buf ) throws IOException {
			raf.write( buf );
		}

		@Override
		public void write( byte[] buf, int off, int len ) throws IOException {
			raf.write( buf, off, len );
		}
	}
	
	private static class ByteArraySource extends Source {
		private final ByteBuffer buf;
		
		public ByteArraySource( byte[] data ){
			// Wrapping shares the caller's array, so writes change that array and cannot grow it;
			// a write past its end throws BufferOverflowException.
			buf = ByteBuffer.wrap( data );
		}

		@Override
		public byte readByte() throws IOException {
			return buf.get();
		}

		@Override
		public void readFully( byte[] b ) throws IOException {
			buf.get( b );
		}

		@Override
		public int readUnsignedByte() throws IOException {
			return 0xFF & buf.get();
		}

		@Override
		public void seek( long pos ) throws IOException {
			buf.position( (int)pos );
		}

		@Override
		public long tell() throws IOException {
			return buf.position();
		}

		@Override
		public void write( byte[] b ) throws IOException {
			buf.put( b );
		}

		@Override
		public void write( byte[] b, int off, int len ) throws IOException {
			buf.put( b, off, len );
		}

		@Override
		public void writeByte( int v ) throws IOException {
			buf.put( (byte)v );
		}
	}	
}
