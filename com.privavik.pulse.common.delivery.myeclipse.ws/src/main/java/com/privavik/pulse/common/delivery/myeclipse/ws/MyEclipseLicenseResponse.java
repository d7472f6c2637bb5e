package com.privavik.pulse.common.delivery.myeclipse.ws;

import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Extends the pulse web service response.
 */
@XmlRootElement(name="licenseResponse")
public class MyEclipseLicenseResponse extends BinaryWebServiceResponse{	

	/**
	 * JAXB needs this no-arg constructor to unmarshal.
	 */
	public MyEclipseLicenseResponse(){
		
	}
	
	/**
	 * Maps a simple integer code to our known error situations.
	 * @return The enum that maps to the received code.
	 */
	@XmlTransient()
	public MyEclipseLicenseError getResponseCode(){
		// A response with no status maps to NONE, the same as a status whose code is 0.
		if( getStatus() == null ){
			return MyEclipseLicenseError.NONE;
		}else{
			return MyEclipseLicenseError.fromCode( getStatus().getCode() );
		}		
	}
	
	/**
	 * Provides the error codes information.
	 * @see {@link MyEclipseLicenseError#NONE}	 
	 * @see {@link MyEclipseLicenseError#UNKNOWN}
	 * @see {@link MyEclipseLicenseError#INVALID_SYNCTYPE}
	 * @see {@link MyEclipseLicenseError#ZIP_OUTPUT_ERROR}
	 */
	public static enum MyEclipseLicenseError{
		/**
		 * When no status was set on the response obj.
		 */
		NONE( 0 ),
		UNKNOWN( -1 ), 
		INVALID_SYNCTYPE( 100 ),
		ZIP_OUTPUT_ERROR( 500 );
		
		private int code;
		
		private MyEclipseLicenseError( int codeIn ){
			this.code = codeIn;
		}
		
		public int code(){
			return this.code;
		}
		
		/**
		 * Finds the enum for the given code.
		 * @param codeIn The code to look up.
		 * @return Unknown if nothing found for given code.
		 */
		public static MyEclipseLicenseError fromCode( int codeIn ){
			// Linear scan in declaration order; codes must stay unique, or the first match wins.
			for( MyEclipseLicenseError error : values() ){
				if( error.code() == codeIn ){
					return error;
				}
			}
			// Any unlisted code, such as 42, maps to UNKNOWN instead of throwing.
			return UNKNOWN;
		}
	}
}
