/*
 * Provides two static tools for installer definitions, and both report problems through a result
 * object instead of throwing. generateMissingNLSKeys parses one definition and verifies a single
 * target through the builder factory. A private callback captures the defaulted definition and the
 * configuration keys the build consumed. For each requested locale, it then writes an include file
 * listing the global values that locale lacks. normalize reads several installer files into one
 * meta model and writes it back as UTF-8.
 */
package com.privavik.pulse.tools.installer;

import com.privavik.pulse.installer.model.IInstallerMeta;
import com.privavik.pulse.installer.model.MApplicability;
import com.privavik.pulse.installer.model.MConfiguration;
import com.privavik.pulse.installer.model.MImage;
import com.privavik.pulse.installer.model.MImages;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MInstallerInclude;
import com.privavik.pulse.installer.model.MKeyedValue;
import com.privavik.pulse.installer.model.MLocale;
import com.privavik.pulse.installer.model.MText;
import com.privavik.pulse.installer.model.parser.ModelParserException;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;
import com.privavik.pulse.tools.installer.builder.AbstractInstallerBuilder;
import com.privavik.pulse.tools.installer.builder.InstallerBuilderFactory;
import com.privavik.pulse.tools.installer.model.BaseResult;
import com.privavik.pulse.tools.installer.model.MissingNLSResult;
import com.privavik.pulse.tools.installer.model.NormalizeResult;
import com.privavik.pulse.tools.installer.model.VerifyBuildRequest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class InstallerDefinitionServices {

    /**
     * Returns early with an error when the definition file is missing or no target is given;
     * locales and outputFile are dereferenced without checks, so callers must pass non-null
     * values.
     */
    public static MissingNLSResult generateMissingNLSKeys(File definitionFile, String targetID, SortedSet<String> locales,
            boolean includeImages,
            File libraryDirectory,
            Map<String, String> overrideProperties,
            File outputFile,
            IProgressMonitor monitor) {
        // The 110 units split as 1 at start, 99 for verification, 1 after it, 1 before the locale
        // loop and 1 per locale; with 3 locales that uses 105 before the remainder is reset to 1
        // for the write.
        SubMonitor subMonitor = SubMonitor.convert(monitor, "Generating", 110);
        subMonitor.worked(1);
        
        MissingNLSResult result = new MissingNLSResult();

        if (definitionFile == null || !definitionFile.exists()) {
            result.addError("The source file of the installer definition is required");
            return result;
        }

        if (targetID == null || targetID.length() == 0) {
            result.addError("You must specify a target from the installer XML");
            return result;
        }
        
        ValidatedModelMarshaller validatedModelMarshaller = ValidatedModelMarshaller.getInstance();
        MInstallerDefinition baseDefinition = null;
        try {
            baseDefinition = validatedModelMarshaller.unmarshalDefinition(definitionFile);
        } catch (ModelParserException e) {
            result.addError("Error parsing source file", e);
            return result;
        } catch (IOException e) {
            result.addError("Error reading source file", e);
            return result;
        }
        
        // Verification is limited to exactly the one requested target.
        Set<String> validTargetTypes = new HashSet<String>();
        validTargetTypes.add(targetID);
        
        // The operation is handed to verification so that its postVerify callback can store the
        // defaulted definition and consumed keys, which are read back once verifyInstaller
        // returns.
        MissingNLSVerifyInstallerOperation operation = new MissingNLSVerifyInstallerOperation();
        Set<IVerifyInstallerOperation> operations = new HashSet<IVerifyInstallerOperation>();
        operations.add(operation);

        BaseResult verifyResult = new BaseResult();
        InstallerBuilderFactory.getDefault().verifyInstaller(baseDefinition,
                definitionFile.getParentFile(),
                validTargetTypes,
                libraryDirectory,
                overrideProperties, 
                verifyResult,
                operations, 
                subMonitor.newChild(99));
        
        result.setVerifyResult(verifyResult);
        subMonitor.worked(1);
        
        if (result.hasErrors()) {
            return result;
        }
        
        // The defaulted definition captured by the operation is used here, not baseDefinition as
        // parsed.
        MInstallerDefinition normalized = operation.getDefinition();
        
        MConfiguration globalConfiguration = normalized.getGlobalConfiguration();
        if (globalConfiguration == null) {
            result.addError("No global configuration defined; cannot determine missing translations");
            return result;
        }
        
        MInstallerInclude mInstallerInclude = new MInstallerInclude();
        mInstallerInclude.setConfiguration(new TreeSet<MConfiguration>());
        
        subMonitor.worked(1);
        
        // Only keys that verification recorded as consumed are candidates, so global values the
        // target never uses are not reported as missing.
        Set<String> visitedKeys = operation.getConsumedConfigurationKeys();
        for (String localeID : locales) {
            Set<String> keys = new HashSet<String>();
            // A null configuration means the locale defines nothing, so every consumed global key
            // of an allowed type is reported for it.
            MConfiguration configuration = normalized.getConfigurationByLocaleID(localeID);
            if (configuration != null) {
                for (MKeyedValue value : configuration.getValues()) {
                    keys.add(value.getKey());
                }
            }
            
            // A value is included when its type passes the filter, it was consumed and the locale
            // lacks its key. For example, with a consumed text "title", a consumed image "logo"
            // and a locale defining only "title", the locale gets "logo" only when includeImages
            // is true, and nothing otherwise.
            SortedSet<MKeyedValue> includeValues = new TreeSet<MKeyedValue>();
            for (MKeyedValue value : globalConfiguration.getValues()) {
                if (!shouldIncludeValueType(value, includeImages)) {
                    continue;
                }
                
                String key = value.getKey();
                if (visitedKeys.contains(key) && !keys.contains(key)) {
                    includeValues.add(value);
                }
            }
            
            // Every requested locale gets a configuration entry, even when it has no missing
            // values.
            MConfiguration localeConfiguration = createConfiguration(localeID, includeValues);
            mInstallerInclude.getConfiguration().add(localeConfiguration);
            
            subMonitor.worked(1);
        }
        
        subMonitor.setWorkRemaining(1);
        // The parent is null for a bare file name; a failed mkdirs is not checked here and instead
        // surfaces when the stream is opened.
        if (outputFile.getParentFile() != null) {
            outputFile.getParentFile().mkdirs();
        }
        Writer writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8"));
            validatedModelMarshaller.marshalMeta(mInstallerInclude, writer);
            // Closing inside the try lets flush failures be reported as errors; the close in
            // finally covers failures before this point and does nothing on an already closed
            // writer.
            writer.close();
            // The output file is recorded only after a successful write.
            result.setOutputFile(outputFile);
            subMonitor.worked(1);
            
        } catch (Exception e) {
            result.addError("Could not write to "+outputFile.getAbsolutePath(), e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
        
        return result;
    }
    
    /**
     * Text values are always kept, images and image sets only when includeImages is true, and any
     * other value type is skipped.
     */
    private static boolean shouldIncludeValueType(MKeyedValue value, boolean includeImages) {
        if (value instanceof MText) {
            return true;
        }
        
        if (!includeImages) {
            return false;
        }
        
        if (value instanceof MImage || value instanceof MImages) {
            return true;
        }
        
        return false;
    }

    /**
     * The locale ID is split on underscores, so "pt_BR" gives language "pt" and country "BR", "fr"
     * gives only a language, and any part after the second is ignored.
     */
    private static MConfiguration createConfiguration(String localeID, SortedSet<MKeyedValue> values) {
        MLocale mLocale = new MLocale();
        String[] parts = localeID.split("_");
        mLocale.setLanguage(parts[0]);
        if (parts.length>1) {
            mLocale.setCountry(parts[1]);
        }
        MApplicability applicability = new MApplicability();
        applicability.setLocale(mLocale);

        MConfiguration configuration = new MConfiguration();
        configuration.setApplicability(applicability);
        configuration.setValues(values);
        return configuration;
    }

    /**
     * Every file is checked before returning, so all null or missing entries are reported
     * together; the files array itself must not be null.
     */
    public static NormalizeResult normalize(File[] files,
            File outputFile,
            IProgressMonitor monitor) {
        // The 100 units split as 1 at start, 98 for reading all files and the remainder reset to 1
        // for writing.
        SubMonitor subMonitor = SubMonitor.convert(monitor, "Normalizing", 100);
        subMonitor.worked(1);
        
        NormalizeResult result = new NormalizeResult();
        
        for (File file : files) {
            if (file == null) {
                result.addError("A null file was specified");
            } else if (!file.exists()) {
                result.addError(file.getAbsolutePath()+" does not exist");
            }
        }
        
        if (result.hasErrors()) {
            return result;
        }
        
        ValidatedModelMarshaller validatedModelMarshaller = ValidatedModelMarshaller.getInstance();
        IInstallerMeta meta = null;
        try {
            meta = validatedModelMarshaller.unmarshalAll(files, subMonitor.newChild(98));
        } catch (Exception e) {
            result.addError("Unable to read all installer files", e);
            return result;
        }
        
        subMonitor.setWorkRemaining(1);
        if (outputFile.getParentFile() != null) {
            outputFile.getParentFile().mkdirs();
        }
        Writer writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8"));
            validatedModelMarshaller.marshalMeta(meta, writer);
            writer.close();
            subMonitor.worked(1);
            
        } catch (Exception e) {
            result.addError("Could not write to "+outputFile.getAbsolutePath(), e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
        
        // This is recorded even when the write above failed, so callers should check for errors
        // before using the file.
        result.setOutputFile(outputFile);
        
        return result;
    }
    
    /**
     * Verification callback in which only postVerify does work; both fields stay null until
     * postVerify has run.
     */
    private static class MissingNLSVerifyInstallerOperation implements IVerifyInstallerOperation {
        
        private MInstallerDefinition definition;
        private Set<String> consumedConfigurationKeys;

        public MInstallerDefinition getDefinition() {
            return definition;
        }

        public Set<String> getConsumedConfigurationKeys() {
            return consumedConfigurationKeys;
        }

        @Override
        public void preVerify(VerifyBuildRequest request, AbstractInstallerBuilder.CommonContent content) {
        }

        @Override
        public void postVerify(VerifyBuildRequest request, AbstractInstallerBuilder.CommonContent content) {
            this.definition = request.getDefinitionWithDefaults();
            // The consumed-key set is kept by reference from the builder's content object, not
            // copied.
            this.consumedConfigurationKeys = content.consumedConfigurationKeys;
        }

        @Override
        public void preResolve(VerifyBuildRequest request, AbstractInstallerBuilder.CommonContent content) {
        }
        
        @Override
        public void postResolve(VerifyBuildRequest request, AbstractInstallerBuilder.CommonContent content) {
        }
        
    }

}
