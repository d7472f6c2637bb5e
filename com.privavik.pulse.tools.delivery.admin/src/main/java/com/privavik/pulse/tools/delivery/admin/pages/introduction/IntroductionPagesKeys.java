/*
 * Declares the keys for three introduction pages. Each page has a plain string id, an annotated
 * link text key and an annotated image key. Only the last page also declares label keys for its
 * two hyperlinks. The key objects carry no data of their own; the `@KeyMeta` name next to each is
 * the only thing that tells them apart here.
 */
package com.privavik.pulse.tools.delivery.admin.pages.introduction;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/** 
 * Information pages keys 
 */

public interface IntroductionPagesKeys extends ConsumedKeySet {

    
    // ///////////////////////////////////////////////////////////
    // --- INTRODUCTION PAGE FOR TEAMS SECTION  ---
    // ///////////////////////////////////////////////////////////

    public static final String TEAM_DELEGATION_ID = "introduction.pages.team.delegation";
    
    /**
     * The link key's configured value may be an absolute URL or a path; `MasterIntroductionPage`
     * resolves anything without a scheme through `DeliveryURLService`.
     */
    @KeyMeta( name = "introduction.pages.team.delegation.link" )
    public static final TextKey TEAM_DELEGATION_LINK = new TextKey();
    
    @KeyMeta( name = "introduction.pages.team.delegation.image" )
    public static final ImageKey TEAM_DELEGATION_IMAGE = new ImageKey();
    
    // ///////////////////////////////////////////////////////////
    // --- INTRODUCTION PAGE FOR DELEGATION POLICY SECTION  ---
    // ///////////////////////////////////////////////////////////

    public static final String DELEGATION_POLICY_ID = "introduction.pages.delegation.policy";
    
    @KeyMeta( name = "introduction.pages.delegation.policy.link" )
    public static final TextKey DELEGATION_POLICY_LINK = new TextKey();
    
    @KeyMeta( name = "introduction.pages.delegation.policy.image" )
    public static final ImageKey DELEGATION_POLICY_IMAGE = new ImageKey();
    
    // ///////////////////////////////////////////////////////////
    // --- INTRODUCTION PAGE FOR JETBRAINS IDES SECTION  ---
    // ///////////////////////////////////////////////////////////

    public static final String JETBRAINS_IDES_ID = "introduction.pages.jetbrains.ides";
    
    @KeyMeta( name = "introduction.pages.jetbrains.ides.link" )
    public static final TextKey JETBRAINS_IDES_LINK = new TextKey();
    
    @KeyMeta( name = "introduction.pages.jetbrains.ides.image" )
    public static final ImageKey JETBRAINS_IDES_IMAGE = new ImageKey();
    
    /**
     * Label keys exist only for this page. An `IntroductionPageInfo` whose label keys are left
     * null makes `MasterIntroductionPage` show its fixed texts "Tell me more" and "Ok, got it".
     */
    @KeyMeta( name = "introduction.pages.jetbrains.ides.link.label" )
    public static final TextKey JETBRAINS_IDES_LINK_LABEL = new TextKey();
    
    @KeyMeta( name = "introduction.pages.jetbrains.ides.close.label" )
    public static final TextKey JETBRAINS_IDES_CLOSE_LABEL = new TextKey();

}
