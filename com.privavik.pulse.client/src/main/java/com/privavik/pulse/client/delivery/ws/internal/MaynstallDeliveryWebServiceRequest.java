/*
 * Adapts a DeliveryWebServiceRequest to the Maynstall HTTP client: it supplies the relative and
 * absolute URL, names the response class and writes the request body. toWire marshals the wrapped
 * request to UTF-8 XML, then sends it either as a zip archive, when the request also carries
 * binary streams, or as plain XML that is gzipped above 4096 bytes. The absolute URI comes from
 * the URI provider of the DeliveryWebServiceClient attached to the Maynstall client, or from the
 * default provider.
 */
package com.privavik.pulse.client.delivery.ws.internal;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.delivery.ws.IDeliveryURIProvider;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.IBinaryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.LazyFileBackedBitBucket;
import com.privavik.pulse.common.delivery.ws.WSPath;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.maynstall.client.core.IHttpConnectionRequest;
import org.eclipse.maynstall.client.core.IMaynstallRequestWithURI;
import org.eclipse.maynstall.client.core.MaynstallClient;

public class MaynstallDeliveryWebServiceRequest<E extends IDeliveryWebServiceResponse> implements IMaynstallRequestWithURI
{
    // Fields ========================================================================================================
    private static final int NETWORK_WRITE_BUFFER_SIZE_DEFAULT = 1024*1024;
    private static final String NETWORK_WRITE_BUFFER_SIZE_PROPERTY = "com.privavik.secure.network.write.buffer.size";
    
    private DeliveryWebServiceRequest<E> request;

    // Constructors ==================================================================================================

    public MaynstallDeliveryWebServiceRequest(DeliveryWebServiceRequest<E> request)
    {
        this.request = request;
    }

    // Methods =======================================================================================================

    public WSPath getAction()
    {
        return this.request.getWSRelativePath();
    }

    public String getRelativeURL()
    {
        return this.request.getWSRelativePath().getFullURL();
    }

    public Class<?> getResponseClass()
    {
        return MaynstallDeliveryWebServiceResponse.class;
    }

    public void toWire(IHttpConnectionRequest request) throws IOException
    {
        // A timeout of 0 or less leaves the connection's read timeout unchanged.
        if(this.request.getTimeout()>0)
            request.setReadTimeout(this.request.getTimeout());
        
        if (this.request instanceof IBinaryWebServiceRequest)
            zipContent(request);
        else
            onlyXml(request);
    }

    /**
     * Builds the whole zip in a LazyFileBackedBitBucket first, so Content-Length can be set before
     * anything is written to the connection. The first entry, __requestData, holds the marshalled
     * XML, and each provider stream follows as its own entry under its stream name.
     */
    private void zipContent(IHttpConnectionRequest request) throws UnsupportedEncodingException, IOException
    {
        // this data will be un-marshalled at the other end
        ByteArrayOutputStream rawRequestData = new ByteArrayOutputStream();
        marshallRequest(rawRequestData);

        request.setRequestProperty("Content-Type", "application/zip"); //$NON-NLS-1$ //$NON-NLS-2$
        
        LazyFileBackedBitBucket requestData = new LazyFileBackedBitBucket();
        
        ZipOutputStream zos = new ZipOutputStream(requestData);
        
        ZipEntry entry = new ZipEntry("__requestData");
        zos.putNextEntry(entry);
        zos.write(rawRequestData.toByteArray());
        zos.closeEntry();

        // One buffer serves both copying streams into the zip and copying the finished zip to the
        // connection.
        byte[] buffer = new byte[getNetworkWriteBufferSize()];
        
        IBinaryStreamProvider streamProvider = ((IBinaryWebServiceRequest) this.request).getStreamProvider();

        for (String streamID : streamProvider.getStreamNames())
        {
            entry = new ZipEntry(streamID);
            zos.putNextEntry(entry);
            int nQty;
            InputStream stream = streamProvider.getStreamByName(streamID);
            try
            {
                while ((nQty = stream.read(buffer)) >= 0)
                {
                    zos.write(buffer, 0, nQty);
                }
                zos.closeEntry();
            }
            finally
            {
                // Each stream is closed even if reading or zipping it fails; the failure still
                // propagates and aborts the whole request.
                stream.close();
            }
        }

        // The zip must be closed before its length is read, because closing writes the archive's
        // central directory.
        zos.close();
        request.setRequestProperty("Content-Length", String.valueOf(requestData.getLength()));
        InputStream input = requestData.getInputStream();
        try
        {
            int nQty;
            OutputStream out = request.getOutputStream();
            while ((nQty = input.read(buffer)) >= 0)
            {
                out.write(buffer, 0, nQty);
            }
            out.flush();
        }
        finally
        {
            input.close();
        }
    }

    /**
     * Reads the property on every call. Example: unset gives 1048576; "65536" gives 65536; "0" or
     * "-5" logs a warning and gives the default; "abc" logs a warning and gives the default.
     */
    protected int getNetworkWriteBufferSize()
    {
        String strValue = System.getProperty(NETWORK_WRITE_BUFFER_SIZE_PROPERTY);
        int result = NETWORK_WRITE_BUFFER_SIZE_DEFAULT;
        if (strValue == null)
        {
            return result;
        }
        else
        {
            try
            {
                result = Integer.parseInt(strValue);   
                if(result <= 0)
                {
                    DeliveryLog.io().log(Level.WARNING, "Specified value [" + result + "] for " + NETWORK_WRITE_BUFFER_SIZE_PROPERTY + " was 0 or less, using default value [" + NETWORK_WRITE_BUFFER_SIZE_DEFAULT + "]", new IllegalArgumentException());
                    result = NETWORK_WRITE_BUFFER_SIZE_DEFAULT;
                }
            }
            catch (NumberFormatException e)
            {
                DeliveryLog.io().log(Level.WARNING, "Specified value ["  + strValue + "] for " + NETWORK_WRITE_BUFFER_SIZE_PROPERTY + " could not be interpretted as a number", e);
                return result;
            }
        }
        return result;
               
    }

    /**
     * XML over 4096 bytes is gzipped and flagged with the GZIP-Compressed header; e.g. 5000 bytes
     * are compressed, while 4096 are sent as they are.
     */
    private void onlyXml(IHttpConnectionRequest request) throws UnsupportedEncodingException, IOException {
		// this data will be un-marshalled at the other end
        ByteArrayOutputStream rawRequestData = new ByteArrayOutputStream();
        marshallRequest(rawRequestData);
        byte[] requestData = rawRequestData.toByteArray();
        
        int length = requestData.length;

        request.setRequestProperty("Content-Type", "text/xml"); //$NON-NLS-1$ //$NON-NLS-2$

        if(length > 4096) {
	        // gzip data so we can send less data over the wire
	        request.setRequestProperty("GZIP-Compressed", "true"); //$NON-NLS-1$ //$NON-NLS-2$
	        ByteArrayOutputStream compressedRawData = new ByteArrayOutputStream();
	        GZIPOutputStream out = new GZIPOutputStream(compressedRawData);
	        out.write(requestData);
	        // Closing the gzip stream writes its trailer, so the compressed bytes are complete
	        // only after this.
	        out.close();
	        requestData = compressedRawData.toByteArray();
        }
        
        // When the connection takes a byte array the data is handed over whole and no
        // Content-Length is set here; otherwise the length is set and the bytes go to the output
        // stream.
        if (request.acceptsByteArray()) {
            request.setData(requestData);
        } else {
	        request.setRequestProperty("Content-Length", String.valueOf(requestData.length));
	        OutputStream out = request.getOutputStream();
	        out.write(requestData);
	        out.flush();
        }
	}

	/**
	 * Writes the wrapped request as UTF-8 XML into outputStream; closing the writer flushes its
	 * buffered characters, and a marshalling error is rethrown as an IOException with the original
	 * as its cause.
	 */
	private void marshallRequest(ByteArrayOutputStream outputStream) throws UnsupportedEncodingException, IOException
    {
        OutputStreamWriter xmlWriter = new OutputStreamWriter(outputStream, "UTF-8");
        try
        {
            DeliveryMarshaller.getInstance().marshalToUTF8Writer(this.request, xmlWriter);
        }
        catch (DeliverySerializationException e)
        {
            IOException ioException = new IOException("Marshalling exception sending " + this.request.getClass().getSimpleName());
            ioException.initCause(e);
            throw ioException;
        }
        xmlWriter.close();
    }

    public String toString()
    {
        return this.request.toString();
    }

    @Override
    public void setAttemptRetry(boolean retry)
    {
        // nothing to do here
    }

    /**
     * Uses the URI provider of the DeliveryWebServiceClient stored as the client's data when there
     * is one, else the default provider; returns null if neither is available.
     */
    @Override
    public String getAbsoluteURI(MaynstallClient client)
    {
        WSPath relPath = this.request.getWSRelativePath();
        
        IDeliveryURIProvider uriProvider = null;
        if(client.getData()!=null && client.getData() instanceof DeliveryWebServiceClient)
            uriProvider = ((DeliveryWebServiceClient) client.getData()).getURIProvider();
        
        if(uriProvider==null)
            uriProvider = DeliveryWebServiceClient.getDefaultURIProvider();

        if(uriProvider!=null)
            return uriProvider.getURLTo(relPath.getType(), relPath.getPath());
        return null;
    }
}
