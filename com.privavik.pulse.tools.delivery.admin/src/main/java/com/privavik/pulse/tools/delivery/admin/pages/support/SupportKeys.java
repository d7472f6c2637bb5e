/*
 * Declares the image keys the support pages consume, as a ConsumedKeySet interface whose constants
 * are ImageKey instances. Each constant carries a KeyMeta name that identifies its image. As in
 * any interface, the constants are implicitly public, static and final.
 */
package com.privavik.pulse.tools.delivery.admin.pages.support;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;

public interface SupportKeys extends ConsumedKeySet {

    @KeyMeta(name = "delivery.support.page.image")
    public ImageKey SUPPORT_PAGE_IMAGE = new ImageKey();

    @KeyMeta(name = "delivery.support.download.image")
    public ImageKey SUPPORT_DOWNLOAD_IMAGE = new ImageKey();

    @KeyMeta(name = "delivery.support.delete.image")
    public ImageKey SUPPORT_DELETE_IMAGE = new ImageKey();

    @KeyMeta(name = "delivery.support.close.image")
    public ImageKey SUPPORT_CLOSE_IMAGE = new ImageKey();

    @KeyMeta(name = "delivery.support.selectall.image")
    public ImageKey SUPPORT_SELECT_ALL_IMAGE = new ImageKey();

    @KeyMeta(name = "delivery.support.deselectall.image")
    public ImageKey SUPPORT_DESELECT_ALL_IMAGE = new ImageKey();     
    
    @KeyMeta(name = "delivery.support.admincomment.image")
    public ImageKey SUPPORT_ADMIN_COMMENT_IMAGE = new ImageKey();    
    
    @KeyMeta(name = "delivery.support.alert.image")
    public ImageKey SUPPORT_ALERT_IMAGE = new ImageKey();       
    
    @KeyMeta(name = "delivery.support.unread.image")
    public ImageKey SUPPORT_UNREAD_IMAGE = new ImageKey();     
    
    /**
     * The closed-request filter uses two separate keys, one for each state, so showing and hiding
     * closed requests can carry different images.
     */
    @KeyMeta(name = "delivery.support.filter.show.image")
    public ImageKey SUPPORT_FILTER_SHOW_CLOSED_IMAGE = new ImageKey();  
    
    @KeyMeta(name = "delivery.support.filter.hide.image")
    public ImageKey SUPPORT_FILTER_HIDE_CLOSED_IMAGE = new ImageKey();        
}
