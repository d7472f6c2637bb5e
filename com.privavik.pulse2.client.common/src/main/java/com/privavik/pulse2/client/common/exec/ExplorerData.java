/*
 * Holds the values the explorer works with: the model context, the current realm and user, the
 * realms to choose from, an icon cache zip and a blueprint to select. It is a plain mutable bean
 * with no checks. Its only side effect is that setIconCache hands any non-null zip to
 * CommonExecActivator, which closes it when the plug-in stops.
 */
package com.privavik.pulse2.client.common.exec;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.model.Realm;
import com.privavik.pulse2.model.RealmMember;

import java.util.zip.ZipFile;

import org.eclipse.maynstall.model.core.ModelContext;

public class ExplorerData {

    private ModelContext modelContext;
    private Realm realm;
    private RealmMember currentUser;
    private ZipFile iconCache;
    private Realm[] availableRealms;
    private ClientBlueprint blueprintToSelect;

    public Realm getRealm() {
        return realm;
    }

    public void setRealm(Realm realm) {
        this.realm = realm;
    }

    public RealmMember getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(RealmMember currentUser) {
        this.currentUser = currentUser;

    }

    public ZipFile getIconCache() {
        return iconCache;
    }

    public void setIconCache(ZipFile iconCache) {
        this.iconCache = iconCache;
        // A null argument clears the field without registering anything for cleanup.
        if (iconCache != null)
            CommonExecActivator.addZipFileForCleanup(iconCache);
    }

    public Realm[] getAvailableRealms() {
        return availableRealms;
    }

    public void setAvailableRealms(Realm[] availableRealms) {
        this.availableRealms = availableRealms;
    }

    public ModelContext getModelContext() {
        return modelContext;
    }

    public void setModelContext(ModelContext modelContext) {
        this.modelContext = modelContext;
    }

    public void setBlueprintToSelect(ClientBlueprint blueprintToSelect) {
        this.blueprintToSelect = blueprintToSelect;
    }

    public ClientBlueprint getBlueprintToSelect() {
        return blueprintToSelect;
    }

}
