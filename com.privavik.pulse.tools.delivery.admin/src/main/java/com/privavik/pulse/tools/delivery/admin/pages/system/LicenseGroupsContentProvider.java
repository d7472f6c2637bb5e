/*
 * Builds the rows of a license table by grouping the licenses held by AdminConsoleRoot.
 * getElements walks those licenses and puts each one that carries a license.group parameter into
 * the group for that value. Each license without that parameter gets a group of its own. It
 * ignores its input argument and builds a fresh map on every call. Each LicenseGroup then derives
 * its title, seat totals and expiry from its licenses, and reads usage figures from the global
 * metrics that AdminConsoleRoot returns for it.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntity;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValue;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValueType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class LicenseGroupsContentProvider implements IStructuredContentProvider {

    public static final class LicenseGroup {
        /**
         * A TreeSet keeps licenses in their natural order and drops any license that compares
         * equal to one already held.
         */
        SortedSet<License> licenses = new TreeSet<License>();
        private String groupID;
        private boolean isGroup;

        private LicenseGroup(String groupID, boolean isGroup) {
            // This one group id is stored under another id, which only affects the metrics lookup;
            // getElements still keys its map by the id before the swap.
            if ("MyEclipse Flex".equals(groupID)) {
                this.groupID = "MyEclipse";
            } else {
                this.groupID = groupID;
            }
            this.isGroup = isGroup;
        }

        public String getGroupID() {
            return groupID;
        }

        public void addLicense(License license) {
            licenses.add(license);
        }

        public SortedSet<License> getLicenses() {
            return licenses;
        }

        /**
         * Title of the last license in sort order; last() throws on an empty set, but getElements
         * adds a license to every group it creates.
         */
        public String getTitle() {
            return licenses.last().getTitle();
        }

        /**
         * Returns -1 for a single ungrouped license, else the summed seats of the unexpired
         * licenses; seats 5 on an expired license and 10 on a live one give 10.
         */
        public int getActiveSeats() {
            if (!isGroup) {
                return -1;
            }
            int seats = 0;
            for (License license : licenses) {
                if (license.isExpired()) {
                    continue;
                }
                seats += license.getSeatCount();
            }
            return seats;
        }

        /**
         * True only when every license has expired; one live license makes the whole group count
         * as live.
         */
        public boolean isExpired() {
            for (License license : licenses) {
                if (!license.isExpired()) {
                    return false;
                }
            }
            return true;
        }

        public Date getFirstUsage() {
            GlobalMetricsEntity metrics = getMetrics();
            if (metrics != null) {
                GlobalMetricsEntityValue value = metrics.getValue(GlobalMetricsEntityValueType.USAGE);
                if (value != null) {
                    // A first-use value of zero or less is treated as no recorded usage and yields
                    // null.
                    if (value.getFirst() > 0) {
                        return new Date(value.getFirst());
                    }
                }
            }
            return null;
        }

        public Date getLastUsage() {
            GlobalMetricsEntity metrics = getMetrics();
            if (metrics != null) {
                GlobalMetricsEntityValue value = metrics.getValue(GlobalMetricsEntityValueType.USAGE);
                if (value != null) {
                    if (value.getLast() > 0) {
                        return new Date(value.getLast());
                    }
                }
            }
            return null;
        }

        public int getInUseSeats() {
            GlobalMetricsEntity metrics = getMetrics();
            if (metrics != null) {
                GlobalMetricsEntityValue value = metrics.getValue(GlobalMetricsEntityValueType.USAGE);
                if (value != null) {
                    return value.getCount();
                }
            }
            return 0;
        }

        protected GlobalMetricsEntity getMetrics() {
            // Groups read their own entry by group id, while every ungrouped license reads the
            // same system-wide entry, so they all show one usage figure.
            if (isGroup) {
                return AdminConsoleRoot.getRoot().getMetrics(GlobalMetricsEntityType.LICENSE_GROUP, groupID);
            } else {
                return AdminConsoleRoot.getRoot().getMetrics(GlobalMetricsEntityType.SYSTEM_WIDE, "system");
            }
        }

        public boolean isGroup() {
            return isGroup;
        }

    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    public Object[] getElements(Object inputElement) {
        Map<String, LicenseGroup> groups = new HashMap<String, LicenseGroup>();
        SortedSet<License> licenses = AdminConsoleRoot.getRoot().getLicenses();
        for (License license : licenses) {
            String groupID = license.getParameter("license.group");
            boolean isGroup = groupID != null;
            // grouped flex component licenses are not listed
            if (isGroup && (license.getParameter("flex.component") != null)) {
                continue;
            }
            if (!isGroup) {
                groupID = license.getId();
            }

            // ungrouped licenses get a group of their own, keyed by license id
            LicenseGroup group = groups.get(groupID);
            if (group == null) {
                group = new LicenseGroup(groupID, isGroup);
                groups.put(groupID, group);
            }
            group.addLicense(license);
        }
        return groups.values().toArray();
    }
}
