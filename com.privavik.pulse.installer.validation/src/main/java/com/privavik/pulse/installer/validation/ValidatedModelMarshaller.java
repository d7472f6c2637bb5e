/*
 * Loads the Castor mapping and the XML schema once, into a lazily created singleton, and then
 * reads each document in two passes over its URL: schema validation, then Castor unmarshalling.
 * After reading, the keyed values of the configuration are bound to a provider that resolves
 * resources relative to the document's location. Definitions and instances that have includes are
 * rebuilt by merging the includes first and the document itself last. Writing sends Castor's SAX
 * events through a JAXP transformer with two-space indentation.
 */
package com.privavik.pulse.installer.validation;

import com.privavik.pulse.installer.model.IInstallerMeta;
import com.privavik.pulse.installer.model.IKeyedValueProvider;
import com.privavik.pulse.installer.model.MConfiguration;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MInstallerInclude;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MKeyedValue;
import com.privavik.pulse.installer.model.parser.ModelParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.SortedSet;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.XMLContext;
import org.exolab.castor.xml.location.FileLocation;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Reads and writes installer definitions, includes and instances. Every document read is first
 * checked against installer.xsd; a document that fails gives a ModelParserException whose cause
 * is a Castor MarshalException that holds the file location.
 */
public class ValidatedModelMarshaller {

	/**
	 * Created by the first getInstance call and guarded by the class lock of that synchronized
	 * method.
	 */
	private static ValidatedModelMarshaller instance;

	/**
	 * Shared by every read and write; each call creates its own marshaller or unmarshaller from
	 * it.
	 */
	private final XMLContext context;
	/**
	 * A Schema is thread-safe and reusable, while a Validator is not, so each validation builds a
	 * new Validator from it.
	 */
	private final Schema schema;

	private ValidatedModelMarshaller() throws Exception {
		context = new XMLContext();
		// the model classes are found through this class's loader (a bundle's in a framework)
		context.setClassLoader(getClass().getClassLoader());
		// The mapping uses the same loader, so the class names it lists resolve the same way as in
		// the context.
		Mapping mapping = new Mapping(getClass().getClassLoader());
		// Mapping and schema are looked up as resources relative to this class's package.
		mapping.loadMapping(new InputSource(getClass().getResourceAsStream("installer-mapping.xml")));
		context.addMapping(mapping);
		schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new StreamSource(getClass().getResourceAsStream("installer.xsd")));
	}

	/**
	 * A construction failure is wrapped in IllegalStateException; instance stays null, so the next
	 * call tries to construct again.
	 */
	public static synchronized ValidatedModelMarshaller getInstance() {
		if (instance == null) {
			try {
				instance = new ValidatedModelMarshaller();
			} catch (Exception e) {
				throw new IllegalStateException("Cannot load the installer model mapping", e);
			}
		}
		return instance;
	}

	public MInstallerDefinition unmarshalDefinition(File file) throws ModelParserException, IOException {
		return unmarshalDefinition(file.toURI());
	}

	/**
	 * Reads a definition with the includes it names, which are found relative to it. What the
	 * definition itself holds wins over its includes, and a later include over an earlier one.
	 */
	public MInstallerDefinition unmarshalDefinition(URI uri) throws ModelParserException, IOException {
		// The definition's provider resolves its own keyed-value resources against the
		// definition's URI.
		MInstallerDefinition definition = read(MInstallerDefinition.class, uri.toURL(), new RelativeProvider(uri));
		// Without includes, the definition is returned exactly as read.
		if (definition.getIncludes() == null || definition.getIncludes().isEmpty()) {
			return definition;
		}
		// Includes are merged into an empty definition in list order, and the read definition
		// last; an include without src is skipped.
		MInstallerDefinition result = new MInstallerDefinition();
		for (MInstallerInclude include : definition.getIncludes()) {
			if (include.getSrc() != null) {
				// src may use backslashes; resolve turns them into slashes and resolves against
				// the definition's URI, e.g. base file:/a/def.xml with src inc\x.xml gives
				// file:/a/inc/x.xml.
				URI includeURI = resolve(uri, include.getSrc());
				// Each include gets a provider based on its own URI, so its relative resources
				// resolve next to the include, not next to the definition.
				result.mergeWith(read(MInstallerInclude.class, includeURI.toURL(), new RelativeProvider(includeURI)));
			}
		}
		result.mergeWith(definition);
		return result;
	}

	/**
	 * Reads definitions and includes and merges them in the order given, so that a later file
	 * wins. The result is a definition if any file is one, else an include.
	 */
	public IInstallerMeta unmarshalAll(File[] files, IProgressMonitor monitor) throws ModelParserException, IOException {
		// One unit of progress per file read.
		SubMonitor progress = SubMonitor.convert(monitor, files.length);
		IInstallerMeta[] metas = new IInstallerMeta[files.length];
		boolean definition = false;
		for (int i = 0; i < files.length; i++) {
			// All files are read before any merge, because whether the result is a definition
			// depends on every file.
			metas[i] = unmarshalMeta(files[i].toURI().toURL(), new RelativeProvider(files[i].toURI()));
			// Set once any file is a definition and never cleared.
			definition |= metas[i] instanceof MInstallerDefinition;
			progress.worked(1);
		}
		// Only one accumulator receives merges; e.g. for files include, definition, include, all
		// three merge into resultDefinition in that order, so the last include wins.
		MInstallerDefinition resultDefinition = new MInstallerDefinition();
		MInstallerInclude resultInclude = new MInstallerInclude();
		for (IInstallerMeta meta : metas) {
			if (definition) {
				resultDefinition.mergeWith(meta);
			} else {
				resultInclude.mergeWith(meta);
			}
		}
		return definition ? resultDefinition : resultInclude;
	}

	/**
	 * Reads a definition or an include; its keyed values get the given provider.
	 */
	public IInstallerMeta unmarshalMeta(URL url, IKeyedValueProvider provider) throws ModelParserException, IOException {
		// Castor picks the document class from the root element through the mapping; read then
		// checks only that it implements IInstallerMeta.
		return read(IInstallerMeta.class, url, provider);
	}

	/**
	 * Reads an instance with the includes it names, found relative to it; what the instance
	 * itself holds wins over its includes, as in a definition.
	 */
	public MInstallerInstance unmarshalInstance(File file) throws ModelParserException, IOException {
		// Unlike unmarshalDefinition, the read instance object itself is kept, and only its
		// configuration and sequences are replaced by merged ones.
		MInstallerInstance instance = read(MInstallerInstance.class, file.toURI().toURL(), new RelativeProvider(file.toURI()));
		// An empty include list still rebuilds the configuration and sequences through the merge.
		if (instance.getIncludes() != null) {
			MInstallerInclude result = new MInstallerInclude();
			for (MInstallerInclude include : instance.getIncludes()) {
				if (include.getSrc() != null) {
					URI includeURI = resolve(file.toURI(), include.getSrc());
					result.mergeWith(read(MInstallerInclude.class, includeURI.toURL(), new RelativeProvider(includeURI)));
				}
			}
			// The instance's own configuration and sequences are wrapped in an include so they are
			// merged last and win over the includes.
			MInstallerInclude own = new MInstallerInclude();
			own.setConfiguration(instance.getConfiguration());
			own.setSequences(instance.getSequences());
			result.mergeWith(own);
			// Other instance fields, such as the start sequence ids, stay as read.
			instance.setConfiguration(result.getConfiguration());
			instance.setSequences(result.getSequences());
		}
		return instance;
	}

	public void marshalMeta(IInstallerMeta meta, Writer writer) throws ModelParserException {
		write(meta, writer);
	}

	public void marshalInclude(MInstallerInclude include, Writer writer) throws ModelParserException {
		write(include, writer);
	}

	public void marshalInstance(MInstallerInstance instance, Writer writer) throws ModelParserException {
		write(instance, writer);
	}

	/**
	 * Every failure, including an I/O failure on the writer, is wrapped in ModelParserException;
	 * the writer is neither flushed nor closed here, so the caller owns it.
	 */
	private void write(Object object, Writer writer) throws ModelParserException {
		try {
			// Castor's own serializer needs JDK internals, so a JAXP transformer writes the events.
			TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
			handler.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
			// A namespaced output property, so a transformer that does not recognise it ignores it
			// instead of failing.
			handler.getTransformer().setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			handler.setResult(new StreamResult(writer));
			// A new marshaller per call, so separate writes share no marshaller state.
			Marshaller marshaller = context.createMarshaller();
			marshaller.setContentHandler(handler);
			marshaller.marshal(object);
		} catch (Exception e) {
			throw new ModelParserException("Cannot write the installer model", e);
		}
	}

	/**
	 * Opens the URL twice: one stream for schema validation, then a fresh one for Castor, since
	 * the first is consumed and closed after validation.
	 */
	private <T> T read(Class<T> type, URL url, IKeyedValueProvider provider) throws ModelParserException, IOException {
		InputStream in = url.openStream();
		try {
			// The system id lets the validator resolve relative references and name the document
			// in its errors.
			schema.newValidator().validate(new StreamSource(in, url.toString()));
		} catch (SAXParseException e) {
			// A schema error is wrapped as a Castor MarshalException that carries the URL, line
			// and column of the problem.
			MarshalException error = new MarshalException(e.getMessage(), e);
			error.setLocation(new FileLocation(url.toString(), e.getLineNumber(), e.getColumnNumber()));
			throw new ModelParserException("Invalid installer model document " + url, error);
		} catch (org.xml.sax.SAXException e) {
			throw new ModelParserException("Invalid installer model document " + url, e);
		} finally {
			in.close();
		}
		Object result;
		in = url.openStream();
		try {
			InputSource source = new InputSource(in);
			source.setSystemId(url.toString());
			// The result's type is known only after unmarshalling, since the mapping chooses it
			// from the root element.
			result = context.createUnmarshaller().unmarshal(source);
		} catch (Exception e) {
			throw new ModelParserException("Cannot read the installer model document " + url, e);
		} finally {
			in.close();
		}
		// For example, a valid instance file passed to unmarshalDefinition is read without error
		// but fails here, with its actual class name as the cause's message.
		if (!type.isInstance(result)) {
			throw new ModelParserException("Unexpected document " + url, new ClassCastException(result.getClass().getName()));
		}
		// Keyed values are bound to the provider only after the type check, for meta documents and
		// instances alike.
		if (result instanceof IInstallerMeta) {
			initProvider(((IInstallerMeta) result).getConfiguration(), provider);
		} else if (result instanceof MInstallerInstance) {
			initProvider(((MInstallerInstance) result).getConfiguration(), provider);
		}
		return type.cast(result);
	}

	private static URI resolve(URI base, String path) throws IOException {
		try {
			// The three-argument URI constructor quotes characters that are illegal in a path,
			// e.g. a space becomes %20, before the path is resolved against base.
			return base.resolve(new URI(null, path.replace('\\', '/'), null));
		} catch (URISyntaxException e) {
			// A malformed path surfaces as IOException, which the callers already declare.
			throw new IOException("Bad path " + path, e);
		}
	}

	/**
	 * A null configuration or null value set is skipped; every keyed value gets the same provider.
	 */
	private static void initProvider(SortedSet<MConfiguration> configuration, IKeyedValueProvider provider) {
		if (configuration != null) {
			for (MConfiguration c : configuration) {
				if (c.getValues() != null) {
					for (MKeyedValue value : c.getValues()) {
						value.init(provider);
					}
				}
			}
		}
	}

	/**
	 * Resources named relative to the document that names them.
	 */
	private static final class RelativeProvider implements IKeyedValueProvider {

		/**
		 * URI of the document whose keyed values use this provider.
		 */
		private final URI base;

		RelativeProvider(URI base) {
			this.base = base;
		}

		@Override
		public InputStream getResourceInputStream(String path) throws IOException {
			// Absolute paths open directly from the file system, while relative ones resolve
			// against base, e.g. base file:/a/def.xml with path img/x.png opens file:/a/img/x.png.
			File file = new File(path);
			return file.isAbsolute() ? new FileInputStream(file) : resolve(base, path).toURL().openStream();
		}

		@Override
		public boolean isDefault() {
			return false;
		}
	}
}
