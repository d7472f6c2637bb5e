/*
 * Holds what one introduction page needs. The link text key, the image key and the id under which
 * the page's dismissal is recorded are fixed at construction. The close action and the two
 * hyperlink label keys are optional and stay null until their setters run.
 */
package com.privavik.pulse.tools.delivery.admin.pages.introduction;

import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;

/** 
 * An introduction page description 
 */

public class IntroductionPageInfo {

    private TextKey link;
    private ImageKey image;
    private String introductionId;
    /**
     * Queued on the display thread after the page closes; when null, nothing extra runs.
     */
    private Runnable pageCloseRunnable;
    /**
     * When null, the tell-me-more hyperlink keeps its built-in English text instead of a
     * configured label.
     */
    private TextKey linkLabel;
    /**
     * When null, the close hyperlink keeps its built-in English text instead of a configured
     * label.
     */
    private TextKey closeLabel;

    public IntroductionPageInfo(TextKey link, ImageKey image, String introductionId) {
        super();
        this.link = link;
        this.image = image;
        this.introductionId = introductionId;
    }

    public TextKey getLink() {
        return link;
    }

    public ImageKey getImage() {
        return image;
    }
    
    public String getIntroductionId() {
        return introductionId;
    }

    public Runnable getPageCloseRunnable() {
        return pageCloseRunnable;
    }

    public void setPageCloseRunnable( Runnable pageCloseRunnable ) {
        this.pageCloseRunnable = pageCloseRunnable;
    }

    public TextKey getLinkLabel() {
        return linkLabel;
    }

    public void setLinkLabel( TextKey linkLabel ) {
        this.linkLabel = linkLabel;
    }
    
    public TextKey getCloseLabel() {
        return closeLabel;
    }
    
    public void setCloseLabel( TextKey closeLabel ) {
        this.closeLabel = closeLabel;
    }

}
