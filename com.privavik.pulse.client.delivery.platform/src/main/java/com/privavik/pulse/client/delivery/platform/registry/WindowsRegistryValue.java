package com.privavik.pulse.client.delivery.platform.registry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WindowsRegistryValue {

	/**
	 * Keep all possibilities open, by consolidating all possible data types
	 * as enums collected within our ValueType of data.
	 * 
	 */
	public enum ValueType {
		REG_NONE,  //No type
		REG_SZ,  //Unicode null terminated string
		REG_EXPAND_SZ,   //Unicode null terminated string (with environment variable references)
		REG_BINARY,  //Free format binary
		REG_DWORD,   //32-bit number
		REG_DWORD_BIG_ENDIAN,   //32-bit number, big endian
		REG_DWORD_LITTLE_ENDIAN,  //32-bit number, little endian
		REG_LINK,  //Symbolic Link (unicode)
		REG_MULTI_SZ,  //Multiple Unicode strings
		REG_RESOURCE_LIST,   //Resource list in the resource map
		REG_FULL_RESOURCE_DESCRIPTOR,  //Resource list in the hardware description
		REG_RESOURCE_REQUIREMENTS_LIST,
		REG_QWORD;  //64-bit number
	}

	/**
	 * Current value's name within some unspecified key
	 */
	String m_name;
	
	/**
	 * Current value's type.
	 */
	ValueType m_type;
	
	/**
	 * Data bound to this value, subject to specified data type
	 */
	Object m_data;

	/**
	 * Default constructor, forcing value's name to be the empty string
	 * and type to be a string.
	 */
	public WindowsRegistryValue() {
	    // Every constructor chains here first, so the type starts as REG_SZ and is never null.
	    m_name = "";
	    m_type = ValueType.REG_SZ;
	    m_data = null;
	}

	/**
	 * Data-only constructor, setting up the
	 * value to be unnamed and with a string type.
	 *
	 * @param data data object to be stored within this value
	 *
	 */
	public WindowsRegistryValue( Object data ) {
		this();
		m_data = data;
	}
	
	/**
	 * The -> String constructor, assigning a default data type 
	 * of a String, complemented with specific data.
	 *
	 * @param name name of the registry value within the key
	 * @param data data object to be stored within this value
	 *
	 */
	public WindowsRegistryValue( String name, Object data ) {
		this();
        m_name = name;
		m_data = data;
	}
	
	/**
	 * Constructor with an explicit data type, complemented with specific data.
	 *
	 * @param name item's name within its home key
	 * @param type specific data type 
	 * @param data data value, adhering to the specified type
	 */
	public WindowsRegistryValue( String name, ValueType type, Object data ) {
	    this();
		// The explicit type is checked after the defaults are set, so a null type is rejected
		// instead of falling back to REG_SZ.
		if ( type == null ) throw new NullPointerException( "ValueType cannot be null" );
        m_name = name;
		m_type = type;
		m_data = data;
	}
	
	/**
	 * byte[] [REG_BINARY]
	 * 
	 * @param name item's name within its home key
	 * @param bdata data to be stored
	 */
	public WindowsRegistryValue( String name, byte[] bdata ) {		
		this( name, ValueType.REG_BINARY, bdata );
	}
	
	/**
	 * boolean [REG_DWORD]
	 * 
	 * @param name item's name within its home key
	 * @param bval boolean value
	 */
	public WindowsRegistryValue( String name, boolean bval ) {
		this( name, ValueType.REG_DWORD, new Integer( bval ? 1 : 0 ) );
	}
	
	/**
	 * int8 [REG_BINARY]
	 * 
	 * @param name item's name within its home key
	 * @param data byte data value
	 */
	public WindowsRegistryValue( String name, byte data ) {
		this( name, ValueType.REG_BINARY, new byte[] { data } );
	}
	
	/**
	 * int32 [REG_DWORD]
	 * 
	 * @param name item's name within its home key
	 * @param data int32 value
	 */
	public WindowsRegistryValue( String name, int data ) {
		this( name, ValueType.REG_DWORD, new Integer( data ) );
	}
	
	/**
	 * int64 [REG_QWORD]
	 * 
	 * @param name item's name within its home key
	 * @param data int64 value
	 */
	public WindowsRegistryValue( String name, long data ) {
		this( name, ValueType.REG_QWORD, new Long( data ) );
	}
	
	/**
	 * java.lang.String [REG_SZ]
	 * 
	 * @param name item's name within its home key
	 * @param data string data
	 */
	public WindowsRegistryValue( String name, String data ) {
		this( name, ValueType.REG_SZ, data );
	}
		
	/**
	 * float
	 * 
	 * @param name item's name within its home key
	 * @param data float data value
	 */
	public WindowsRegistryValue( String name, float data ) {
		this( name, ValueType.REG_BINARY, ByteBuffer.allocate( 4 ).order( ByteOrder.LITTLE_ENDIAN ).putFloat( data ).array() );
	}
	
	/**
	 * double
	 * 
	 * @param name item's name within its home key
	 * @param data double data value
	 */
	public WindowsRegistryValue( String name, double data ) {
		this( name, ValueType.REG_BINARY, ByteBuffer.allocate( 8 ).order( ByteOrder.LITTLE_ENDIAN ).putDouble( data ).array() );
	}
	
	/**
	 * Name of this item within its home key
	 * 
	 * @return the name of the registry item
	 */
	public String getName() {
		return m_name;
	}
		
	/**
	 * Set this item's name within the home key
	 * 
	 * @param name name of the current value
	 */
	public void setName( String name ) {
		m_name = name;
	}
		
	/**
	 * Current value's type
	 * 
	 * @return the dictionary data type
	 */
	public ValueType getType() {
		return m_type;
	}
		
	/**
	 * Make sure we assign a legitimate data type to this value.
	 * 
	 * @param type appropriate data type for the nested {@link #m_data data}.
	 */
	public void setType( ValueType type ) {
		if ( type == null ) throw new NullPointerException( "ValueType cannot be a null" ); 
		m_type = type;
	}
		
	/**
	 * @return current value's data
	 */
	public Object getData() {
		return m_data;
	}
		
	/**
	 * Set the corresponding data of the value
	 * 
	 * @param data actual data to store, adhering to the {@link #m_type type of data}
	 * specified before-hand.
	 */
	public void setData( Object data ) {
		m_data = data;
	}
		
	/**
	 * int8
	 * 
	 */
	public void setData( byte data ) {
		setData( new Byte( data ) );
	}
	
	/**
	 * boolean
	 * 
	 */
	public void setData( boolean data ) {
		setData( new Boolean( data ) );
	}
	
	/**
	 * int32
	 * 
	 */
	public void setData( int data ) {
		setData( new Integer( data ) );
	}
	
	/**
	 * int64
	 * 
	 */
	public void setData( long data ) {
		setData( new Long( data ) );
	}
	
	/**
	 * float
	 * 
	 */
	public void setData( float data ) {
		setData( new Float( data ) );
	}
	
	/**
	 * double
	 * 
	 */
	public void setData( double data ) {
		setData( new Double( data ) );
	}
	
	/**
	 * Test if the current instance is equal to the incoming item
	 * 
	 * @param value2system system's representation of the registry value 
	 * @return true if both data type and data are
	 * equal
	 */
	public boolean equals( WindowsRegistryValue value2system ) {
		// This overloads Object.equals rather than overriding it. It runs only when the argument's
		// static type is WindowsRegistryValue, and hashing collections still compare by identity.
		// Values of different types are never equal, whatever their data.
		if ( m_type != value2system.getType() ) return false;
		if ( m_type == ValueType.REG_SZ || m_type == ValueType.REG_EXPAND_SZ ) {
			// String types compare by text, so the data on both sides must be non-null.
			return m_data.toString().equals( value2system.getData().toString() );
		}
		if ( m_type == ValueType.REG_DWORD_LITTLE_ENDIAN || m_type == ValueType.REG_DWORD_BIG_ENDIAN || m_type == ValueType.REG_DWORD || m_type == ValueType.REG_QWORD ) {
			// Numeric types use Object.equals, so an Integer 1 and a Long 1 are not equal.
			return m_data.equals( value2system.getData() );
		}
		if ( m_type == ValueType.REG_MULTI_SZ ) {
			String[] str2check = (String[])m_data;
			String[] str2system = (String[])value2system.getData();
			// Arrays must have the same length and the same strings in the same order.
			if ( str2check.length != str2system.length ) return false;
			for ( int i = 0; i < str2check.length; i ++ ) {
				if ( ! str2check[ i ].equals( str2system[ i ] ) ) return false;
			}
			return true;
		}
		if (    m_type == ValueType.REG_NONE 
			    || m_type == ValueType.REG_BINARY 
			    || m_type == ValueType.REG_LINK 
			    || m_type == ValueType.REG_RESOURCE_LIST
			    || m_type == ValueType.REG_RESOURCE_REQUIREMENTS_LIST
		        || m_type == ValueType.REG_FULL_RESOURCE_DESCRIPTOR ) {
			byte[] bdata2check = (byte[])m_data;
			byte[] bdata2system = (byte[])value2system.getData();
			if ( bdata2check.length != bdata2system.length ) return false;
			for ( int i = 0; i < bdata2check.length; i ++ ) {
				if ( ! ( bdata2check[ i ] == bdata2system[ i ] ) ) return false;
			}
			return true;
		}
		// Every current ValueType constant is handled above. Only a constant missing from all the
		// branches ends up here.
		return false;
	}
		
	/**
	 * Display the underlying data as a String representation
	 * 
	 * @return the appropriate string representation of the embedded data
	 */
	public String getStringValue() {
		// Name and data are both required, even though only the data is rendered. toString fails
		// the same way.
		if ( m_name == null || m_data == null ) throw new NullPointerException( "Neither name nor data may be null" );
		if ( m_type == ValueType.REG_SZ || m_type == ValueType.REG_EXPAND_SZ ) {
			return m_data.toString();
		}
		if ( m_type == ValueType.REG_DWORD_LITTLE_ENDIAN || m_type == ValueType.REG_DWORD_BIG_ENDIAN || m_type == ValueType.REG_DWORD ) {
			// All three DWORD types expect Integer data, and REG_QWORD expects Long.
			return ((Integer)m_data).toString();
		}
		if ( m_type == ValueType.REG_QWORD  ) {
			return ((Long)m_data).toString();
		}
		if ( m_type == ValueType.REG_MULTI_SZ ) {
			String[] ret =( String[] )m_data;
			StringBuffer result = new StringBuffer();
			// Each string gets a leading newline. ["a","b"] gives "\na\nb", and an empty array
			// gives "".
			for ( int i = 0; i < ret.length; i ++ ) 
				result.append( "\n" ).append( ret[ i ] );
			return result.toString();
		}
		if (    m_type == ValueType.REG_NONE 
			    || m_type == ValueType.REG_BINARY 
			    || m_type == ValueType.REG_LINK 
			    || m_type == ValueType.REG_RESOURCE_LIST
			    || m_type == ValueType.REG_RESOURCE_REQUIREMENTS_LIST
		        || m_type == ValueType.REG_FULL_RESOURCE_DESCRIPTOR 
		        ) {
			StringBuffer result = new StringBuffer();
			byte[] bdata = (byte[])m_data;
			for ( int i = 0; i < bdata.length; i ++ )
				result.append( ' ' ).append( Byte.toString( bdata[ i ] ) );
			return result.toString();
		}
		throw new IllegalArgumentException( "Unrecognized data type: " + m_type );
	}
		
	/**
	 * @return a key's name, colon, data type, colon, data stringified.
	 */
	public String toString() {
		// For example, "Version", REG_DWORD, 3 gives "Version:REG_DWORD:3".
		return m_name + ':' + m_type.toString() + ':' + getStringValue();
	}
}
