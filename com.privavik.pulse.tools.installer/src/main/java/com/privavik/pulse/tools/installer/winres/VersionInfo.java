/*
 * Parses a Windows version-info resource into a tree of nodes and lets callers change existing
 * string values in place. load reads nodes recursively from the Source's current position, and
 * each string node records the absolute offset and byte size of its value. setStringValue changes
 * only keys that already exist, and only when the new text fits that space. save writes back only
 * the changed strings at their recorded offsets, so the resource keeps its layout and length, and
 * save must be given the same data that was loaded.
 */
package com.privavik.pulse.tools.installer.winres;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class VersionInfo {
	public static final String KEY_COMPANY_NAME = "CompanyName";
	public static final String KEY_FILE_DESCRIPTION = "FileDescription";
	public static final String KEY_FILE_VERSION = "FileVersion";
	public static final String KEY_INTERNAL_NAME = "InternalName";
	public static final String KEY_COPYRIGHT = "LegalCopyright";
	public static final String KEY_ORIGINAL_FILENAME = "OriginalFilename";
	public static final String KEY_PRODUCT_NAME = "ProductName";
	public static final String KEY_PRODUCT_VERSION = "ProductVersion";
	public static final String KEY_PRIVATE_BUILD = "PrivateBuild";

	private final VersionInfoNode rootNode;

	/**
	 * The Source must be positioned at the start of the root node; format problems are added to
	 * errors instead of being thrown.
	 */
	public static VersionInfo load( Source src, Collection<String> errors ) throws IOException {
		return new VersionInfo( readNode( src, 1, errors ) ) ;
	}
	
	/**
	 * Returns the text of the first node with this key in depth-first order, or null when the key
	 * is missing or names a folder or binary node.
	 */
	public String getStringValue( String key ){
		VersionInfoNode sn = rootNode.find( key );
		return sn instanceof VersionInfoStringNode ? ((VersionInfoStringNode)sn).getValue() : null;
	}
	
	public void setStringValue( String key, String value ) throws OutOfPlaceholderSpaceException,
			CannotSetMissingKeyException {
		VersionInfoNode sn = rootNode.find( key );
		if( sn instanceof VersionInfoStringNode )
			((VersionInfoStringNode)sn).setValue( value );
		else
			throw new CannotSetMissingKeyException( key );
	}

	public void save( Source dst ) throws IOException {
		rootNode.save( dst );
	}

	@Override
	public String toString() {
		return rootNode.toString();
	}
	
	private VersionInfo( VersionInfoNode root ){
		this.rootNode = root;
	}
	
	/**
	 * Reads the header (length, value length, type and an aligned key), picks the node kind from
	 * the value length and type, then reads children until the position reaches start plus
	 * wLength.
	 */
	private static VersionInfoNode readNode( Source src, int depth, Collection<String> errors ) throws IOException {
		long start = src.tell();
		int wLength = src.readU2();
		int wValueLength = src.readU2();
		int wType = src.readU2();
		String szKey = src.readStringZ( 1000 ); // yes, we don't know key length, have to read it to get value position
		src.alignDword();

		long end = start + (long)wLength;
		
		// VS_VERSIONINFO [ [wLength] [wValueLength] [wType] [szKey] [Padding1] Value [Padding2] [Children] ]
		
		VersionInfoNode newNode;
		long posAfterValue;
		
		long posValue = src.tell();
		if( wValueLength == 0 ){
			// This is a folder.
			newNode = new VersionInfoFolderNode( szKey );
		} else if( wType == 1 && wValueLength > 0 ){
			// It has an UTF-16 string in the Value field.
			String szValue = src.readStringZ( wValueLength );
			// For text nodes the length counts 16-bit units, so it is doubled to bytes; 10 units
			// become 20 bytes, the space setValue and saveSelf may use.
			wValueLength *= 2;
			newNode = new VersionInfoStringNode( szKey, szValue, posValue, wValueLength );
		} else {
			// It's a binary blob.
			boolean specialCaseVsFixedFileInfo = false; 
			// Only the root gets the fixed-info check: the key must match and the value must be at
			// least 52 bytes, and anything past 52 is reported and skipped.
			if( depth == 1 ){
				if( !"VS_VERSION_INFO".equals( szKey ) )
					errors.add( "Root key expected: \"VS_VERSION_INFO\", got: \""
						+ szKey + "\" -- version numbers will be inaccessible" );
				else if( wValueLength < 52 )
					errors.add( "VS_VERSION_INFO value lengh expected to be 52, got " + wValueLength + " -- version numbers will be inaccessible" );
				else {
					specialCaseVsFixedFileInfo = true;
					if( wValueLength > 52 )
						errors.add( "VS_VERSION_INFO value lengh expected to be exactly 52, got " + wValueLength + " -- ignoring additional data" );
				}
			}
			
			if( specialCaseVsFixedFileInfo ){
				int N = 13; // 4*13 == 52
				int[] data = new int[ N ];
				for( int i = 0; i < data.length; i++ )
					data[ i ] = src.read4();
				// A wrong first word keeps the block as a plain binary node and records an error.
				int dwSignature = data[ 0 ];
				if( dwSignature == 0xFEEF04BD )
					newNode = new VersionInfoStaticVersionInfoNode( szKey, data, posValue );
				else {
					errors.add( "VS_FIXEDFILEINFO.dwSignature expected to be 0xfeef04bd, got " + "0x" + Integer.toHexString( dwSignature ) + " -- version numbers will be inaccessible" );
					newNode = new VersionInfoBinaryNode( szKey );
				}
			} else {
				newNode = new VersionInfoBinaryNode( szKey );
			}
		}
		
		// It seems the padding for DWORD alignment is contained within wValueLength. If value length is 0, padding
		// can be omitted. May need to also consider the case where #xwType == 1# and #Value# is a result of lstrcpy().
		if( (posValue + wValueLength) % 4 == 2 )
			wValueLength += 2;
		
		// Calculate exact offset of the following fields manually, avoids left-over cruft after padding 
		// on certain corrupt executables.
		posAfterValue = posValue + wValueLength;
		// Seeking to the computed position keeps children aligned however much of the value was
		// read; a value at 40 with 10 bytes ends 2 past a multiple of 4, is padded to 12, and
		// children start at 52.
		src.seek( posAfterValue );

		// Read children.
		while( src.tell() < end )
			newNode.addChild( readNode( src, depth + 1, errors ) );
		
		return newNode;
	}
	
	// These nodes perform read, modify, and save operations on the data held in this "tree", irrespective how the
	// underlying "File" is implemented.
	abstract static class VersionInfoNode {
		protected final String key;
		public final List<VersionInfoNode> children = new ArrayList<VersionInfoNode>();
		
		public VersionInfoNode( String key ){
			this.key = key;
		}

		/**
		 * Checks this node before its children, so a key that appears in several tables resolves
		 * to the first one read.
		 */
		public final VersionInfoNode find( String key ) {
			if( this.key.equals( key ) )
				return this;
			for( VersionInfoNode c : children ){
				VersionInfoNode s = c.find( key );
				if( s != null )
					return s;
			}
			return null;
		}
		
		/**
		 * Writes this node and then its children in read order; of the node types here, only
		 * string nodes override saveSelf.
		 */
		public final void save( Source dst ) throws IOException {
			saveSelf( dst );
			for( VersionInfoNode child : children )
				child.save( dst );
		}
		
		public final void addChild( VersionInfoNode child ){
			children.add( child );
		}
		
		public final void toString( StringBuilder sb, String indent, String ind ){
			sb.append( indent ).append( "\"" ).append( key ).append( "\": " ).append( 
				describe() ).append( "\n" );
			for( VersionInfoNode c : children )
				c.toString( sb, indent + ind, ind );
		}
		
		@Override
		public final String toString(){
			StringBuilder sb = new StringBuilder();
			toString( sb, "", "    " );
			return sb.toString();
		}
		
		protected abstract String describe();

		protected void saveSelf( Source dst ) throws IOException {
			// do nothing
		}
	}
	
	static final class VersionInfoFolderNode extends VersionInfoNode {
		public VersionInfoFolderNode( String key ){
			super( key );
		}
		
		@Override
		protected String describe(){
			return "DIR";
		}
	}
	
	static final class VersionInfoBinaryNode extends VersionInfoNode {
		public VersionInfoBinaryNode( String key ){
			super( key );
		}

		@Override
		protected String describe(){
			return "BIN";
		}
	}
	
	static final class VersionInfoStaticVersionInfoNode extends VersionInfoNode {
		public VersionInfoStaticVersionInfoNode( String key, int[] data, long posData ){
			super( key );
		}
		
		@Override
		protected String describe(){
			return "StaticVersionInfo";
		}
	}
	
	static final class VersionInfoStringNode extends VersionInfoNode {
		private final long valueOffset;
		private final int valueSize;
		/**
		 * Set by setValue when the text changes; saveSelf writes only while it is true.
		 */
		private boolean dirty;
		private String value;
		
		public VersionInfoStringNode( String key, String value, long valueOffset, int valueSize ){
			super( key );
			this.value = value;
			this.valueOffset = valueOffset;
			this.valueSize = valueSize;
		}

		public String getValue() {
			return value;
		}
		
		/**
		 * One unit is kept for the terminator, so 20 bytes hold 10 units and at most 9 characters;
		 * an equal value returns early and leaves the node unchanged.
		 */
		public void setValue( String value ) throws OutOfPlaceholderSpaceException {
			if( value.equals( this.value ) )
				return; // shortcut, do nothing
			
			int maxLength = valueSize / 2 - 1; 
			if( value.length() > maxLength )
				throw new OutOfPlaceholderSpaceException( key, maxLength, value );
			
			this.value = value;
			dirty = true;
		}

		/**
		 * Writes the text at the recorded offset and fills the rest with zero units, so no part of
		 * the old value remains; with 20 bytes and a 4-character value, 6 zero units follow.
		 */
		@Override
		protected void saveSelf( Source dst ) throws IOException {
			if( !dirty )
				return;
			dst.seek( valueOffset );
			int valueLength = valueSize / 2; 
			char[] c = value.toCharArray();
			for( int i = 0; i < c.length; i++ )
				dst.writeU2( c[ i ] );
			int nullCount = valueLength - c.length;
			for( int i = 0; i < nullCount; i++ )
				dst.writeU2( 0 );
		}
		
		@Override
		protected String describe() {
			return "\"" + value + "\"" + (dirty ? " [*]" : "");
		}
	}
	
	public static class OutOfPlaceholderSpaceException extends Exception {
		private static final long serialVersionUID = 1L;

		public OutOfPlaceholderSpaceException( String key, int capacity, String value ){
			super( "Out of placeholder space for key " + key + ", only have space for " + capacity
				+ " chars, got " + value.length() + " chars in value \"" + value + "\"" );
		}
	}

	public static class CannotSetMissingKeyException extends Exception {
		private static final long serialVersionUID = 1L;

		public CannotSetMissingKeyException( String key ){
			super( "Cannot set this key because it did not exist in " +
				"the EXE originally: " + key );
		}
	}
}
