package com.privavik.pulse.server.delivery.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Posts requests to the delivery servlet as the delivery client does, for the tests of its
 * handlers.
 */
final class ServletPost {

	private ServletPost() {
	}

	static byte[] xml(Object request) throws Exception {
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		DeliveryMarshaller.getInstance().marshalToOutputStream(request, xml);
		return xml.toByteArray();
	}

	/**
	 * Posts the request's XML to the full path (e.g. /ws/admin/login), as a zip with the streams
	 * when there are any; the answer must have the expected HTTP status.
	 */
	static byte[] call(DeliveryWebServiceServlet servlet, String path, byte[] xml, Map<String, byte[]> streams, int expected) throws Exception {
		byte[] content = xml;
		if (streams != null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			zip.putNextEntry(new ZipEntry("__requestData"));
			zip.write(xml);
			for (Map.Entry<String, byte[]> stream : streams.entrySet()) {
				zip.putNextEntry(new ZipEntry(stream.getKey()));
				zip.write(stream.getValue());
			}
			zip.close();
			content = bytes.toByteArray();
		}
		ByteArrayInputStream in = new ByteArrayInputStream(content);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int split = path.indexOf('/', path.indexOf('/', 1) + 1);
		Map<String, Object> answers = Map.of("getServletPath", path.substring(0, split), "getPathInfo", path.substring(split), "getContentType",
				streams == null ? "text/xml" : "application/zip", "getInputStream", new ServletInputStream() {
					public int read() {
						return in.read();
					}
					public boolean isFinished() {
						return in.available() == 0;
					}
					public boolean isReady() {
						return true;
					}
					public void setReadListener(ReadListener listener) {
					}
				});
		ServletOutputStream sink = new ServletOutputStream() {
			public void write(int b) {
				out.write(b);
			}
			public boolean isReady() {
				return true;
			}
			public void setWriteListener(WriteListener listener) {
			}
		};
		int[] status = { 200 };
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(ServletPost.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, m, args) -> answers.get(m.getName()));
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(ServletPost.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, m, args) -> {
					if (m.getName().equals("sendError"))
						status[0] = (Integer) args[0];
					return m.getName().equals("getOutputStream") ? sink : null;
				});
		servlet.doPost(req, resp);
		assertEquals(expected, status[0], path);
		return out.toByteArray();
	}
}
