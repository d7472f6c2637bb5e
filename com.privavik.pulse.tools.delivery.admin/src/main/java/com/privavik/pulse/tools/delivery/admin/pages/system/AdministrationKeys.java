/*
 * Declares the localizable text and image keys used by the administration pages: the node label,
 * the license table's column headers, hover help for the license actions, and the titles and
 * messages shown while adding a license or when that fails. Each constant pairs a TextKey or
 * ImageKey instance with the resource name given in its KeyMeta annotation. As interface fields
 * they are implicitly public, static and final, so each key is one shared object.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface AdministrationKeys extends ConsumedKeySet {
    /**
     * Label of the administration node itself; every other key in this set concerns licenses.
     */
    @KeyMeta( name = "administration.node.label" )
    public TextKey NODE_LABEL = new TextKey();
    
    /**
     * Column headers of the license table, in declaration order: count, key, expiration and name.
     */
    @KeyMeta( name = "administration.license.header.count" )
    public TextKey LICENSE_HEADER_COUNT = new TextKey();
    
    @KeyMeta( name = "administration.license.header.key" )
    public TextKey LICENSE_HEADER_KEY = new TextKey();
    
    @KeyMeta( name = "administration.license.header.expiration" )
    public TextKey LICENSE_HEADER_EXPIRATION = new TextKey();
    
    @KeyMeta( name = "administration.license.header.name" )
    public TextKey LICENSE_HEADER_NAME = new TextKey();
    
    @KeyMeta( name = "administration.license.action.add.hover.help" )
    public TextKey LICENSE_ACTION_ADD_HOVER_HELP = new TextKey();
    
    /**
     * Each failure case of adding a license has its own message key; only the read-file and upload
     * cases also define a title.
     */
    @KeyMeta( name = "administration.license.add.error.unable.to.read.file.message" )
    public TextKey LICENSE_ADD_ERROR_UNABLE_TO_READ_FILE_MESSAGE = new TextKey();
    
    @KeyMeta( name = "administration.license.add.error.unable.to.read.file.title" )
    public TextKey LICENSE_ADD_ERROR_UNABLE_TO_READ_FILE_TITLE = new TextKey();
    
    @KeyMeta( name = "administration.license.add.error.unable.to.upload.title" )
    public TextKey LICENSE_ADD_ERROR_UNABLE_TO_UPLOAD_TITLE = new TextKey();
    
    @KeyMeta( name = "administration.license.add.error.unable.to.upload.message" )
    public TextKey LICENSE_ADD_ERROR_UNABLE_TO_UPLOAD_MESSAGE = new TextKey();
        
    /**
     * Text shown while a license is being added, as opposed to the failure messages around it.
     */
    @KeyMeta( name = "administration.license.add.progress.message" )
    public TextKey LICENSE_ADD_PROGRESS_MESSAGE = new TextKey();

    @KeyMeta( name = "administration.license.add.error.mismatched.server.url.message" )
    public TextKey LICENSE_ADD_ERROR_MISMATCHED_SERVER_URL_MESSAGE = new TextKey();

    @KeyMeta( name = "administration.license.add.error.copy.to.server" )
    public TextKey LICENSE_ADD_ERROR_COPY_TO_SERVER = new TextKey();

    @KeyMeta( name = "administration.license.add.error.corrupt.licenses" )
    public TextKey LICENSE_ADD_ERROR_CORRUPT_LICENSES = new TextKey();

    @KeyMeta( name = "administration.license.add.error.no.server.license" )
    public TextKey LICENSE_ADD_ERROR_NO_SERVER_LICENSE = new TextKey();

    @KeyMeta( name = "administration.license.add.error.no.valid.licenses" )
    public TextKey LICENSE_ADD_ERROR_NO_VALID_LICENSES = new TextKey();

    @KeyMeta( name = "administration.license.add.error.invalid.license.message" )
    public TextKey LICENSE_ADD_ERROR_INVALID_LICENSE_MESSAGE = new TextKey();
    
    /**
     * The only ImageKey in the set; the manage action's icon is resolved through it, while its
     * tooltip uses the text key below.
     */
    @KeyMeta( name = "administration.license.action.manage.image")
    public ImageKey LICENSE_ACTION_MANAGE_IMAGE = new ImageKey();
    
    @KeyMeta( name = "administration.license.action.manage.hover.help" )
    public TextKey LICENSE_ACTION_MANAGE_HOVER_HELP = new TextKey();
}
