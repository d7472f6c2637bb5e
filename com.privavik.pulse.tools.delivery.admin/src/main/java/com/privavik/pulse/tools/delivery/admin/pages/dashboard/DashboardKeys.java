package com.privavik.pulse.tools.delivery.admin.pages.dashboard;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * @documentation Symbolic keys consumed by Dashboard UI components
 */
public interface DashboardKeys extends ConsumedKeySet {
    
    /**
     * Label text for the dashboard node.
     */
    @KeyMeta(name="dashboard.node.label")
    static final TextKey NODE_LABEL = new TextKey();
    
    /**
     * @documentation Dashboard page title
     */
    @KeyMeta(name="dashboard.page.title")
    static final TextKey PAGE_TITLE = new TextKey();
    /**
     * @documentation Welcome Message for Users that don't have any Packages setup
     */
    @KeyMeta(name="dashboard.page.message.welcome")
    static final TextKey PAGE_MESSAGE_WELCOME = new TextKey();
    /**
     * @documentation Welcome Message for Users that already have Packages setup
     */
    @KeyMeta(name="dashboard.page.message.welcome.back")
    static final TextKey PAGE_MESSAGE_WELCOME_BACK = new TextKey();
    /**
     * @documentation The Dashboard Page Image
     */
    @KeyMeta(name="dashboard.page.image")
    static final ImageKey PAGE_IMAGE = new ImageKey();
    
    /**
     * @documentation Jumpstart License Link Icon
     */
    @KeyMeta(name="dashboard.jumpstart.license.image")
    static final ImageKey JUMPSTART_LICENSE = new ImageKey();
    
    /**
     * @documentation Jumpstart Create Link Icon
     */
    @KeyMeta(name="dashboard.jumpstart.create.image")
    static final ImageKey JUMPSTART_CREATE = new ImageKey();
    
    /**
     * @documentation Jumpstart Test Link Icon
     */
    @KeyMeta(name="dashboard.jumpstart.test.image")
    static final ImageKey JUMPSTART_TEST = new ImageKey();
    
    /**
     * @documentation Jumpstart Commit Link Icon
     */
    @KeyMeta(name="dashboard.jumpstart.commit.image")
    static final ImageKey JUMPSTART_COMMIT = new ImageKey();
    /**
     * @documentation Jumpstart Promote Link Icon
     */
    @KeyMeta(name="dashboard.jumpstart.promote.image")
    static final ImageKey JUMPSTART_PROMOTE = new ImageKey();
    /**
     * @documentation Jumpstart Portal Link Icon
     */
    @KeyMeta(name="dashboard.jumpstart.portal.image")
    static final ImageKey JUMPSTART_PORTAL = new ImageKey();
    
    /**
     * @documentation Icon for popular packages section
     */
    @KeyMeta(name="dashboard.top.packages.popular.image")
    static final ImageKey POPULAR_PACKAGES = new ImageKey();
    
    /**
     * @documentation Jumpstart section title
     */
    @KeyMeta(name="dashboard.jumpstart.group.title")
    static final TextKey JUMPSTART_GROUP_TITLE = new TextKey();
    
    /**
     * @documentation First section step description
     */
    @KeyMeta(name="dashboard.jumpstart.step.one.text")
    static final TextKey JUMPSTART_STEP1_TEXT = new TextKey();
    /**
     * @documentation 'add package' link text
     */
    @KeyMeta(name="dashboard.jumpstart.add.package.text")
    static final TextKey JUMPSTART_ADD_PACKAGE_TEXT = new TextKey();
    /**
     * @documentation Second section step description
     */
    @KeyMeta(name="dashboard.jumpstart.step.two.text")
    static final TextKey JUMPSTART_STEP2_TEXT = new TextKey();
    /**
     * @documentation 'test' link text
     */
    @KeyMeta(name="dashboard.jumpstart.test.text")
    static final TextKey JUMPSTART_TEST_TEXT = new TextKey();
    /**
     * @documentation Third section step description
     */
    @KeyMeta(name="dashboard.jumpstart.step.three.text")
    static final TextKey JUMPSTART_STEP3_TEXT = new TextKey();
    /**
     * @documentation 'review changes' link text
     */
    @KeyMeta(name="dashboard.jumpstart.review.changes.text")
    static final TextKey JUMPSTART_REVIEW_CHANGES_TEXT = new TextKey();
    /**
     * @documentation Fourth section step description
     */
    @KeyMeta(name="dashboard.jumpstart.step.four.text")
    static final TextKey JUMPSTART_STEP4_TEXT = new TextKey();
    /**
     * @documentation Fifth section step description
     */
    @KeyMeta(name="dashboard.jumpstart.step.five.text")
    static final TextKey JUMPSTART_STEP5_TEXT = new TextKey();
    /**
     * @documentation Sixth section step description
     */
    @KeyMeta(name="dashboard.jumpstart.step.six.text")
    static final TextKey JUMPSTART_STEP6_TEXT = new TextKey();
    /**
     * @documentation 'prepare delivery' text
     */
    @KeyMeta(name="dashboard.jumpstart.prepare.delivery.text")
    static final TextKey JUMPSTART_PREPARE_DELIVERY_TEXT = new TextKey();
    /**
     * @documentation 'You can also' section
     */
    @KeyMeta(name="dashboard.jumpstart.can.also.text")
    static final TextKey JUMPSTART_CAN_ALSO_TEXT = new TextKey();
    /**
     * @documentation 'recently changed items' link text
     */
    @KeyMeta(name="dashboard.jumpstart.recently.changed.text")
    static final TextKey JUMPSTART_RECENTLY_CHANGED_TEXT = new TextKey();
    /**
     * @documentation 'Go back to' section
     */
    @KeyMeta(name="dashboard.jumpstart.back.to.text")
    static final TextKey JUMPSTART_BACK_TO_TEXT = new TextKey();
    /**
     * @documentation 'tailor policies' link text
     */
    @KeyMeta(name="dashboard.jumpstart.tailor.policies.text")
    static final TextKey JUMPSTART_TAILOR_POLICIES_TEXT = new TextKey();
    /**
     * @documentation 'go to' link text
     */
    @KeyMeta(name="dashboard.jumpstart.go.to.text")
    static final TextKey JUMPSTART_GO_TO_TEXT = new TextKey();
    
    /**
     * @documentation Top packages section title
     */
    @KeyMeta(name="dashboard.top.packages.group.title")
    static final TextKey TOP_PACKAGES_GROUP_TITLE = new TextKey();
    /**
     * @documentation Top packages info text
     */
    @KeyMeta(name="dashboard.top.packages.info")
    static final TextKey TOP_PACKAGES_INFO = new TextKey();
    /**
     * @documentation Top packages recently used link text
     */
    @KeyMeta(name="dashboard.top.packages.recently.used.text")
    static final TextKey TOP_PACKAGES_RECENTLY_USED_TEXT = new TextKey();
    /**
     * Jumpstart texts for the empty case: creating when there are no packages, and testing,
     * committing, promoting or opening when there are no items.
     */
    @KeyMeta(name="dashboard.jumpstart.create.no.packages.text")
    static final TextKey JUMPSTART_CREATE_NO_PACKAGES_TEXT = new TextKey();
    @KeyMeta(name="dashboard.jumpstart.test.no.items.text")
    static final TextKey JUMPSTART_TEST_NO_ITEMS_TEXT = new TextKey();
    @KeyMeta(name="dashboard.jumpstart.commit.no.items.text")
    static final TextKey JUMPSTART_COMMIT_NO_ITEMS_TEXT = new TextKey();
    @KeyMeta(name="dashboard.jumpstart.promote.no.items.text")
    static final TextKey JUMPSTART_PROMOTE_NO_ITEMS_TEXT = new TextKey();
    @KeyMeta(name="dashboard.jumpstart.open.no.items.text")
    static final TextKey JUMPSTART_OPEN_NO_ITEMS_TEXT = new TextKey();
    
    /**
     * @documentation 'packages' link text
     */
    @KeyMeta(name="dashboard.jumpstart.packs.text")
    static final TextKey JUMPSTART_PACKS_TEXT = new TextKey();
    /**
     * @documentation 'view packs' link text
     */
    @KeyMeta(name="dashboard.jumpstart.packs.view.text")
    static final TextKey JUMPSTART_PACKS_VIEW_TEXT = new TextKey();
    /**
     * @documentation 'share packages' link text
     */
    @KeyMeta(name="dashboard.jumpstart.share.packages.text")
    static final TextKey JUMPSTART_SHARE_PACKAGES_TEXT = new TextKey();
    /**
     * @documentation 'share packages on portal' link text
     */
    @KeyMeta(name="dashboard.jumpstart.share.packages.portal.text")
    static final TextKey JUMPSTART_SHARE_PACKAGES_PORTAL_TEXT = new TextKey();
    /**
     * @documentation 'install packs' link text
     */
    @KeyMeta(name="dashboard.jumpstart.install.packs.text")
    static final TextKey JUMPSTART_INSTALL_PACKS = new TextKey();
    /**
     * @documentation 'view packs' link text
     */
    @KeyMeta(name="dashboard.jumpstart.view.packs.text")
    static final TextKey JUMPSTART_VIEW_PACKS_TEXT = new TextKey();
    /**
     * @documentation Common ' and ' wording for joining links together
     */
    @KeyMeta(name="dashboard.jumpstart.and.suffix.text")
    static final TextKey JUMPSTART_AND_SUFFIX_TEXT = new TextKey();
    
    /**
     * @documentation 'access settings' link text
     */
    @KeyMeta(name="dashboard.jumpstart.open.access.text")
    static final TextKey JUMPSTART_OPEN_ACCESS_TEXT = new TextKey();
    /**
     * @documentation 'security settings' link text
     */
    @KeyMeta(name="dashboard.jumpstart.open.security.text")
    static final TextKey JUMPSTART_OPEN_SECURITY_TEXT = new TextKey();
    /**
     * @documentation 'environmental settings' link text
     */
    @KeyMeta(name="dashboard.jumpstart.open.environmental.text")
    static final TextKey JUMPSTART_OPEN_ENVIRONMENTAL_TEXT = new TextKey();
    
    /**
     * Jumpstart 'open' group text, shown alongside the access, security and environmental settings
     * links above.
     */
    @KeyMeta(name="dashboard.jumpstart.open.group.text")
    static final TextKey JUMPSTART_OPEN_GROUP_TEXT = new TextKey();
    
    
    /**
     * @documentation Alert Section No Alerts found message
     */
    @KeyMeta(name="dashboard.alerts.no.alerts.found.message")
    static final TextKey ALERTS_NO_ALERTS_FOUND_MESSAGE = new TextKey();
    /**
     * @documentation Alerts Section title
     */
    @KeyMeta(name="dashboard.alerts.section.title")
    static final TextKey ALERTS_SECTION_TITLE = new TextKey();
    /**
     * @documentation Alerts Section error message
     */
    @KeyMeta(name="dashboard.alerts.error.message")
    static final TextKey ALERTS_ERROR_MESSAGE = new TextKey();
    
    /**
     * Outgoing to-do and live icons come in pairs, with variants suffixed 22 and 48 in both the
     * key name and the field. Each state must keep both variants so callers can pick either suffix
     * for any state.
     */
    @KeyMeta(name="dashboard.todo.outgoing.commitable.image22")
    static final ImageKey TODO_OUTGOING_COMMITABLE_IMAGE_22 = new ImageKey();
    
    @KeyMeta(name="dashboard.todo.outgoing.promotable.image22")
    static final ImageKey TODO_OUTGOING_PROMOTABLE_IMAGE_22 = new ImageKey();
    
    @KeyMeta(name="dashboard.todo.outgoing.buildable.image22")
    static final ImageKey TODO_OUTGOING_BUILDABLE_IMAGE_22 = new ImageKey();
    
    @KeyMeta(name="dashboard.live.image22")
    static final ImageKey LIVE_IMAGE_22 = new ImageKey();
    
    @KeyMeta(name="dashboard.todo.outgoing.commitable.image48")
    static final ImageKey TODO_OUTGOING_COMMITABLE_IMAGE_48 = new ImageKey();
    
    @KeyMeta(name="dashboard.todo.outgoing.promotable.image48")
    static final ImageKey TODO_OUTGOING_PROMOTABLE_IMAGE_48 = new ImageKey();
    
    @KeyMeta(name="dashboard.todo.outgoing.buildable.image48")
    static final ImageKey TODO_OUTGOING_BUILDABLE_IMAGE_48 = new ImageKey();
    
    /**
     * The working pair is declared 48 first, then 22. Declaration order has no effect on lookup,
     * since each constant is its own key instance.
     */
    @KeyMeta(name="dashboard.todo.outgoing.working.image48")
    static final ImageKey TODO_OUTGOING_WORKING_IMAGE_48 = new ImageKey();
    @KeyMeta(name="dashboard.todo.outgoing.working.image22")
    static final ImageKey TODO_OUTGOING_WORKING_IMAGE_22 = new ImageKey();
    
    @KeyMeta(name="dashboard.live.image48")
    static final ImageKey LIVE_IMAGE_48 = new ImageKey();
    
    
    /**
     * Failure icons follow the same 22/48 pairing as the to-do and live icons.
     */
    @KeyMeta(name="dashboard.failure.image22")
    static final ImageKey FAILURE_IMAGE_22 = new ImageKey();
    @KeyMeta(name="dashboard.failure.image48")
    static final ImageKey FAILURE_IMAGE_48 = new ImageKey();
    /**
     * The license icon pairs 22 with 54 rather than 48. Code that chooses between the 22 and 48
     * variants has no 48 key for the license state.
     */
    @KeyMeta(name="dashboard.todo.license.image22")
    static final ImageKey TODO_LICENSE_IMAGE_22 = new ImageKey();
    
    @KeyMeta(name="dashboard.todo.license.image54")
    static final ImageKey TODO_LICENSE_IMAGE_54 = new ImageKey();
}
