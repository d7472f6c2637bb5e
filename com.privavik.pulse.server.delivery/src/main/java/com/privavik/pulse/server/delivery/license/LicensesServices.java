/*
 * Loads signed license packages from the server data directory, and keeps a per-group list of
 * revoked machines in an XML file. getAllLicenses reads each file under
 * system-config/private/licenses and removes the byte mask. It then walks the result as a jar
 * through secureRead, where a LicenseListener builds the License from license.xml plus the other
 * entries. Each accepted entry must carry a certificate whose key equals the embedded RSA public
 * key. Methods that consult revocations re-read metrics/revoked-licenses.xml on every call, and
 * revokeMachine and unrevokeMachine write it back, so no revocation state is held in memory
 * between calls.
 */
package com.privavik.pulse.server.delivery.license;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.common.delivery.model.license.LicenseEnablement;
import com.privavik.pulse.common.delivery.model.license.LicenseServerEnablement;
import com.privavik.pulse.common.delivery.model.license.RevokedLicense;
import com.privavik.pulse.common.delivery.model.license.RevokedLicenseMachine;
import com.privavik.pulse.common.delivery.model.license.RevokedLicenses;
import com.privavik.pulse.server.delivery.model.PersistentMetricEntity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;

import org.apache.commons.codec.binary.Hex;

/**
 * Services for accessing licenses
 */
public class LicensesServices {
    /**
     * Created eagerly when the class loads, and the private constructor leaves getInstance as the
     * only way to obtain it; the class holds no other state.
     */
    private static LicensesServices instance = new LicensesServices();
    
    public static LicensesServices getInstance() {
        return instance;
    }
    
    private LicensesServices() {
    }
    
    /**
     * Keeps each license from getAllLicenses whose parameter named param equals value. The
     * comparison is value.equals, so a license lacking the parameter never matches. A null param
     * or value returns an empty set without touching disk.
     */
    public Set<License> getFilteredLicenses(String param, String value) {
        Set<License> filtered = new HashSet<License>();
        if (param == null || value == null)
            return filtered;
        Set<License> licenses = getAllLicenses();
        for(License l : licenses) {
            if (value.equals(l.getParameter(param))) {
                filtered.add(l);
            }
        }
        return filtered;
    }
    
    /**
     * A license counts as a server license as soon as any one of its enablements is a
     * LicenseServerEnablement; the inner loop stops at the first such enablement.
     */
    public Set<License> getServerLicenses() {
        Set<License> server = new HashSet<License>();
        Set<License> licenses = getAllLicenses();
        for(License l : licenses) {
            boolean isServer = false;
            for (LicenseEnablement e : l.getEnablements()) {
                if (e instanceof LicenseServerEnablement) {
                    isServer = true;
                    break;
                }
            }
            if (isServer) {
                server.add(l);
            }
        }
        return server;
    }
    
    /**
     * Reads from disk on every call with no caching. Misconfiguration, a missing directory or an
     * empty one is logged and yields an empty set rather than an exception.
     */
    public Set<License> getAllLicenses() {
        Set<License> licenses = new HashSet<License>();
        
        String userData = System.getProperty("com.privavik.pulse.server.delivery.data.dir");
        if (userData == null) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Server misconfigured; com.privavik.pulse.server.delivery.data.dir must be correctly specified.");
            return licenses;
        }
        // Licenses live under <data dir>/system-config/private/licenses.
        File licenseDir = new File(userData, "system-config/private/licenses");
        if (!licenseDir.exists()) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Private licenses directory ["+licenseDir.getAbsolutePath()+"] does not exist");
            return licenses;
        }

        // Only regular files are taken; subdirectories are ignored and not searched.
        File[] files = licenseDir.listFiles(new FileFilter() {
            public boolean accept(File f) {
                return f.isFile();
            }
        });
        // listFiles returns null when the path is not a directory or cannot be listed, so that
        // case is handled like an empty directory.
        if (files == null || files.length == 0) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "No licenses found in ["+licenseDir.getAbsolutePath()+"]");
            return licenses;            
        }
        
        // Each file is handled on its own: a bad package is logged and skipped, and the loop goes
        // on with the next file.
        for(File license : files) {
            try {
                InputStream licenseStream = new BufferedInputStream(new FileInputStream(license));
                try {
                    // A fresh listener per file, so the license and extra files of one package
                    // never mix with those of another.
                    LicenseListener listener = new LicenseListener();
                    // Throws if any entry fails signature checking, so a license is added only
                    // when reading and verification of the whole package completed.
                    secureRead(licenseStream, listener);
                    licenses.add(listener.getLicense());
                }
                catch (Exception e) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Invalid license ["+license.getAbsolutePath()+"]", e);
                }
                finally {
                    // Closes the file stream whether or not reading succeeded; an IOException from
                    // opening or closing lands in the outer catch.
                    licenseStream.close();
                }
            }
            catch (IOException e) {
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Could not read license ["+license.getAbsolutePath()+"]", e);
            }
        }
        
        return licenses;
    }
        
    /**
     * Hex form of the X.509-encoded RSA public key that every accepted entry must be signed with;
     * it is rebuilt into a PublicKey on each secureRead call.
     */
    private static final String privavikPublicKeyHex = "30820122300d06092a864886f70d01010105000382010f003082010a0282010100b731ce4f1b036e120cd44d61178e7ffb47e6875a0ab007000f8d7502aa0c52982bdb0b588caf434dff38a7d85d4f51bb73d8bd9fbcde11908fb1095d860afa3a681fd0dd6eb39e858dd43c3d2bad5641464fb1fa595b7682ac490b0d88d8ebc11f7569cafef2d817a9fe0cc43b556571adfb6106fd827d2a56179daa223ed7b5f53ebb34111bd52a15d5adafa6ed547d65685a7ed26495a89d8afe4a5c3cfa8961f58aa0994e64048c02ab22ac6a5e53e5895eccc5a9a5c969bce15cee275fcaab1e62be6ba9770c0cf2cfb723e7ff6da3b428e7210cfca19eeba19d4254bf30f13653d328816788ada1c555be469f9c70211943375a576b0841bccb066904790203010001";
        
    /**
     * Removes the byte mask with XORInputStream, opens the result as a verifying jar stream, and
     * hands each non-META-INF file entry to the listener before checking its signer. Any decoding,
     * I/O or SecurityException propagates to the caller. The listener may therefore have seen the
     * data of an entry that then fails verification, so callers must discard its results on an
     * exception.
     */
    public void secureRead(InputStream inStream, IJarEntryListener listener) throws Exception {
        X509EncodedKeySpec encodedKey = new X509EncodedKeySpec(Hex.decodeHex(privavikPublicKeyHex.toCharArray()));
        PublicKey privavikPublicKey = KeyFactory.getInstance("RSA").generatePublic(encodedKey);
        
        // The true flag makes JarInputStream check entry digests against the signed manifest while
        // the entries are read.
        JarInputStream jarInputStream = new JarInputStream(new XORInputStream(inStream), true);
        JarEntry jarEntry = null;
        byte buffer[] = new byte[2048];
        while (null != (jarEntry = jarInputStream.getNextJarEntry())) {
            // META-INF holds the manifest and signature files, and directories have no content, so
            // neither kind is passed to the listener or verified.
            boolean accept = !jarEntry.getName().startsWith("META-INF/") && !jarEntry.isDirectory();
            if (accept) {
                // The wrapper keeps a listener that closes its stream from closing the jar stream,
                // which is still needed for the following entries.
                listener.accept(jarEntry, new NoCloseInputStream(jarInputStream));
            }
            // the entry must be fully read before its certificates are available
            while(jarInputStream.read(buffer) > 0)
                ;
            // Skipped entries are still drained above, so the stream advances to the next entry
            // either way.
            if (accept) {
                verifyMatchesOurCert(jarEntry, privavikPublicKey);
            }
        }
    }
    
    /**
     * Returns normally if any certificate attached to the entry has a public key equal to
     * publicKey, and throws SecurityException otherwise. An unsigned entry has no certificates and
     * fails the first check.
     */
    private static void verifyMatchesOurCert(JarEntry entry, PublicKey publicKey) {
        Certificate[] certs = entry.getCertificates();
        if (certs == null || certs.length == 0) {
            // we need to look somewhere else
            CodeSigner[] signers = entry.getCodeSigners();
            if (signers != null) {
                // Gathers the certificates of every signer's full certificate path, so a matching
                // key anywhere in any chain is enough.
                List<Certificate> list = new ArrayList<Certificate>();
                for(CodeSigner signer : signers) {
                    List<? extends Certificate> certList = signer.getSignerCertPath().getCertificates();
                    if (certList != null) {
                        list.addAll(certList);
                    }
                }
                certs = list.toArray(new Certificate[list.size()]);
            }
        }
        // Also reached when the fallback found no signers or only empty chains.
        if (certs == null || certs.length == 0) {
            throw new SecurityException("Entry ["+entry.getName()+"] must have at least one certificate");
        }
        for(Certificate cert : certs) {
            // Compares keys rather than certificates, so any certificate carrying the same key is
            // accepted.
            if (cert.getPublicKey().equals(publicKey)) {
                return;
            }
        }
        throw new SecurityException("Entry ["+entry.getName()+"] must have a valid certificate");
    }
    
    /**
     * Gives the listener the current entry, with reads going to the jar stream and ending at the
     * entry's end, while close() does nothing.
     */
    public class NoCloseInputStream extends FilterInputStream {
        protected NoCloseInputStream(InputStream in) {
            super(in);
        }

        @Override
        public void close() throws IOException {
        }
    }
    
    /**
     * Collects one package: license.xml becomes the License, and every other entry is kept as raw
     * bytes under its entry name. Errors are stored rather than thrown, so secureRead keeps
     * reading, and getLicense reports them afterwards.
     */
    public class LicenseListener implements IJarEntryListener {
        
        /**
         * Stays null if no entry is named license.xml.
         */
        private License license;
        
        /**
         * This same map object is handed to the license decorator, and entries read after
         * license.xml are still put into it.
         */
        private Map<String, byte[]> extraFiles = new HashMap<String, byte[]>();
        
        /**
         * Holds only the last failure seen; a later error replaces an earlier one.
         */
        private DeliveryException exception;
        
        /**
         * Throws the stored failure if any entry failed, otherwise returns the parsed license,
         * which is null when the package had no license.xml.
         */
        public License getLicense() throws DeliveryException {
            if (this.exception != null) {
                throw this.exception;
            }
            return this.license;
        }

        public void accept(JarEntry jarEntry, InputStream inputStream) {
            // Exact name match, so a license.xml inside a folder is stored as an extra file
            // instead.
            if ("license.xml".equals(jarEntry.getName())) {
                try {
                    // Parsed straight from the entry stream; the extra-files map is then attached
                    // through the LicenseExtraFiles decorator.
                    this.license = (License)DeliveryMarshaller.getInstance().unmarshalFromInputStream(License.class, inputStream, true);
                    ((LicenseExtraFiles)this.license.getDecorator(LicenseExtraFiles.class, null)).setExtraFiles(this.extraFiles);
                }
                catch (DeliverySerializationException e) {
                    this.exception = e;
                }
            }
            else {
                try {
                    // getSize is -1 when the size is unknown. A 5000-byte entry starts with
                    // capacity 5000, and an unknown size starts with 16384. This is only the
                    // starting capacity, and the buffer grows as needed.
                    int size = jarEntry.getSize() > 0 ? (int)jarEntry.getSize() : 16 * 1024;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
                    byte[] buffer = new byte[16 * 1024];
                    int c;
                    // Reads until -1, which marks the end of the current jar entry rather than of
                    // the whole package.
                    while ((c = inputStream.read(buffer)) >= 0) {
                        baos.write(buffer, 0, c);
                    }
                    this.extraFiles.put(jarEntry.getName(), baos.toByteArray());
                }
                catch (Exception e) {
                    this.exception = new DeliveryException(e);
                    this.exception.fillInStackTrace();
                }
            }
        }
    }
    
    /**
     * Loads the revocation file and stops at the first entry for the group, which alone decides
     * the answer. Returns false when the file, the group or the machine is absent.
     */
    public boolean isLicenseRevoked(int machineId, String lincenseGroup) throws DeliverySerializationException {
        RevokedLicenses rl = getRevokedLicenses();
        if (rl == null || !rl.hasRevokedLicenses())
            return false;
        for (RevokedLicense revoke : rl.getRevokedLicenses()) {
            if (revoke.getLicenseGroup().equals(lincenseGroup)) {
                return isMachineRevokedOnLicenseGroup(machineId, revoke);
            }
        }
        return false;
    }
    
    /**
     * The first entry with this machine id decides: no reappeared time means revoked, and any
     * reappeared time means the revocation was lifted.
     */
    private boolean isMachineRevokedOnLicenseGroup(int machineId, RevokedLicense revoke) {
        if (!revoke.hasRevokedMachines())
            return false;
        for (RevokedLicenseMachine machine : revoke.getRevokedMachines()) {
            if (machine.getMachineId() == machineId) {
                if (machine.getReappeared() == null) {// not reappeared means still revoked
                    return true;
                }
                return false;
            }
        }
        return false;
    }
    
    /**
     * Stamps time as the reappeared value on each still-revoked entry for the machine in groups
     * with this name, which makes isLicenseRevoked false again. Entries that already reappeared
     * keep their earlier time. The file is rewritten only if something changed, and nothing
     * happens when no file exists.
     */
    public void unrevokeMachine(String lincenseGroup, int machineId, long time) throws DeliverySerializationException {
        RevokedLicenses rl = getRevokedLicenses();
        if (rl == null || !rl.hasRevokedLicenses())
            return;
        boolean wasModified = false;
        for (RevokedLicense revoke : rl.getRevokedLicenses()) {
            if (revoke.getLicenseGroup().equals(lincenseGroup)) {
                if (!revoke.hasRevokedMachines())
                        return;
                for (RevokedLicenseMachine machine : revoke.getRevokedMachines()) {
                    if (machine.getMachineId() == machineId) {
                        if (machine.getReappeared() == null) {
                            machine.setReappeared(time);
                            wasModified = true;
                        }
                    }
                }
            }
        }
        if (wasModified)
            DeliveryMarshaller.getInstance().marshalToFile(rl, getRevokedMachinesFile());
    }
    
    /**
     * Revokes the machine's licence of the licence group: its entry in the group's revocation list
     * (added when there is none, with the group's list and the file) loses any reappeared time, so
     * that isLicenseRevoked holds until unrevokeMachine.
     */
    public void revokeMachine(String lincenseGroup, int machineId) throws DeliverySerializationException {
        RevokedLicenses rl = getRevokedLicenses();
        // No file yet: start from an empty structure, so the first revocation creates the file.
        if (rl == null)
            rl = new RevokedLicenses();
        if (rl.getRevokedLicenses() == null)
            rl.setRevokedLicenses(new ArrayList<RevokedLicense>());
        RevokedLicense revoke = null;
        for (RevokedLicense r : rl.getRevokedLicenses()) {
            if (r.getLicenseGroup().equals(lincenseGroup)) {
                revoke = r;
                break;
            }
        }
        if (revoke == null) {
            revoke = new RevokedLicense();
            revoke.setLicenseGroup(lincenseGroup);
            rl.getRevokedLicenses().add(revoke);
        }
        if (revoke.getRevokedMachines() == null)
            revoke.setRevokedMachines(new ArrayList<RevokedLicenseMachine>());
        RevokedLicenseMachine machine = null;
        for (RevokedLicenseMachine m : revoke.getRevokedMachines()) {
            if (m.getMachineId() == machineId) {
                machine = m;
                break;
            }
        }
        if (machine == null) {
            machine = new RevokedLicenseMachine();
            machine.setMachineId(machineId);
            revoke.getRevokedMachines().add(machine);
        }
        // Clearing reappeared revokes a new entry and also re-revokes one that unrevokeMachine had
        // stamped.
        machine.setReappeared(null);
        // The metrics directory may not exist yet on a first revocation, and the file write needs
        // it.
        getRevokedMachinesFile().getParentFile().mkdirs();
        DeliveryMarshaller.getInstance().marshalToFile(rl, getRevokedMachinesFile());
    }

    /**
     * Returns null when the file does not exist, which callers treat as nothing revoked; parse
     * errors propagate.
     */
    public RevokedLicenses getRevokedLicenses() throws DeliverySerializationException {
        File revokedMachines = getRevokedMachinesFile();
        if (!revokedMachines.isFile()) {
            return null;
        }
        return (RevokedLicenses)DeliveryMarshaller.getInstance().unmarshalFromFile(RevokedLicenses.class, revokedMachines, true);
    }

    
    /**
     * Same lookup as isLicenseRevoked, but returns the group's own entry, or null when the file,
     * the list or the group is missing.
     */
    public RevokedLicense getRevokedLicenseForGroup(String licenseGroup) throws DeliverySerializationException {
        File revokedMachines = getRevokedMachinesFile();
        if (!revokedMachines.isFile()) {
            return null;
        }
        RevokedLicenses rl =  (RevokedLicenses)DeliveryMarshaller.getInstance().unmarshalFromFile(RevokedLicenses.class, revokedMachines, true);
        if (!rl.hasRevokedLicenses())
            return null;
        for (RevokedLicense revoke : rl.getRevokedLicenses()) {
            if (revoke.getLicenseGroup().equals(licenseGroup)) {
                return revoke;
            }
        }
        return null;
    }

    /**
     * @param emf the entity manager used to look up license group entities
     * @return Map<License group entity id, Set<Revoked machine id>>
     */
    public Map<Integer, Set<Integer>> getRevokedMachinesIdByEntityId(EntityManager emf) {
        Map<Integer, Set<Integer>> revokedMachines = new HashMap<Integer, Set<Integer>>();
        try {
            RevokedLicenses rl = getRevokedLicenses();
            if (rl == null || !rl.hasRevokedLicenses())
                return revokedMachines;
            for (RevokedLicense revoke : rl.getRevokedLicenses()) {
                if (!revoke.hasRevokedMachines())
                    continue;
                String group = revoke.getLicenseGroup();
                // Maps the group name to the METRIC_ENT row of type LICENSE_GROUP whose ENTITY_REF
                // is that name. Groups with no such row are skipped, and only the first row's id
                // is used.
                List<PersistentMetricEntity> resultList = emf
                        .createNativeQuery("SELECT * FROM METRIC_ENT WHERE ENTITY_REF=?1 AND ENTITY_TYPE='LICENSE_GROUP'", PersistentMetricEntity.class)
                        .setParameter(1, group).getResultList();
                if (resultList.isEmpty())
                    continue;
                PersistentMetricEntity entity = resultList.get(0);
                int groupId = entity.getId();
                // Every listed machine id goes in, including those with a reappeared time, so the
                // set holds all machines ever revoked, not only current ones.
                Set<Integer> machineList = new HashSet<Integer>();
                for (RevokedLicenseMachine load: revoke.getRevokedMachines()) {
                    machineList.add(load.getMachineId());
                }
                // put replaces the set of an earlier group that resolved to the same entity id.
                revokedMachines.put(groupId, machineList);
            }
        }
        catch (DeliverySerializationException e) {
            // The file is parsed before anything is added, so a parse failure is logged and an
            // empty map is returned.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE,"Unable to load revoked licenses", e);
        }
        
        return revokedMachines;
    
    }

    /**
     * Reverse of the lookup above: finds the METRIC_ENT row by id and returns its entity name, or
     * null when no row has that id.
     */
    public String getLinceseGroupName(int entityId, EntityManager emf) {
        List<PersistentMetricEntity> resultList = emf
                .createNativeQuery("SELECT * FROM METRIC_ENT WHERE  ID="+entityId, PersistentMetricEntity.class).getResultList();
        if (!resultList.isEmpty()) {
            PersistentMetricEntity entity = resultList.get(0);
            return entity.getEntity();
        }
        else {
            return null;
        }
    }
    
    /**
     * Same group-to-entity lookup as getRevokedMachinesIdByEntityId, but keeps the whole
     * RevokedLicense, so callers also see reappeared times.
     */
    public Map<Integer, RevokedLicense> getRevokedLicensesByEntityId(EntityManager emf) {
        Map<Integer, RevokedLicense> revokedMachines = new HashMap<Integer, RevokedLicense>();
        try {
            RevokedLicenses rl = getRevokedLicenses();
            if (rl == null || !rl.hasRevokedLicenses())
                return revokedMachines;
            for (RevokedLicense revoke : rl.getRevokedLicenses()) {
                if (!revoke.hasRevokedMachines())
                    continue;
                String group = revoke.getLicenseGroup();
                List<PersistentMetricEntity> resultList = emf
                        .createNativeQuery("SELECT * FROM METRIC_ENT WHERE ENTITY_REF=?1 AND ENTITY_TYPE='LICENSE_GROUP'", PersistentMetricEntity.class)
                        .setParameter(1, group).getResultList();
                if (resultList.isEmpty())
                    continue;
                PersistentMetricEntity entity = resultList.get(0);
                int groupId = entity.getId();
                if (revoke.hasRevokedMachines()) {
                    revokedMachines.put(groupId, revoke);
                }
            }
        }
        catch (DeliverySerializationException e) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE,"Unable to load revoked licenses", e);
        }
        
        return revokedMachines;
    
    }

    /**
     * Resolves to <data dir>/metrics/revoked-licenses.xml, rebuilt from the system property on
     * each call; the file itself may not exist.
     */
    public static File getRevokedMachinesFile() {
        String userData = System.getProperty("com.privavik.pulse.server.delivery.data.dir");
        File licenseDir = new File(userData, "metrics/revoked-licenses.xml");
        return licenseDir;
    }
    
}
