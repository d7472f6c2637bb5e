/*
 * Returns the packages found by a search as a sorted set of MatchingPackage entries, each written
 * as a package element with title, guid and match-id attributes. Set order, and which entries
 * collapse as duplicates, come from MatchingPackage.compareTo.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "find-packages-response")
public class APIFindPackagesResponse extends AbstractDeliveryWebServiceResponse {

    public APIFindPackagesResponse() {
    }

    /**
     * Null until setPackages is called; a null set produces no package elements.
     */
    private SortedSet<MatchingPackage> packages = null;

    public void setPackages(SortedSet<MatchingPackage> packages) {
        this.packages = packages;
    }

    @XmlElement(name = "package")
    public SortedSet<MatchingPackage> getPackages() {
        return packages;
    }

    public static class MatchingPackage implements Comparable<MatchingPackage> {

        private String title;
        private String guid;
        private String matchId;

        @XmlAttribute(name = "title")
        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        @XmlAttribute(name = "guid")
        public String getGuid() {
            return guid;
        }

        public void setGuid(String guid) {
            this.guid = guid;
        }

        @XmlAttribute(name = "match-id")
        public String getMatchId() {
            // Built lazily on first read and then kept, so one entry keeps one id: guid g1 read at
            // clock 1234 ms gives g1::1234, a null guid gives null::1234.
            if (matchId == null) {
                matchId = new StringBuilder(String.valueOf(guid)).append("::")
                        .append(System.currentTimeMillis()).toString();
            }
            return matchId;
        }

        public void setMatchId(String matchId) {
            this.matchId = matchId;
        }

        @Override
        public int compareTo(MatchingPackage mp) {
            // Orders by title ignoring case, then by guid with case: titles Alpha and alpha tie
            // and the guids decide. Both fields must be non-null on each side, or a
            // NullPointerException is thrown.
            int compareToIgnoreCase = title.compareToIgnoreCase(mp.title);
            if (compareToIgnoreCase != 0) {
                return compareToIgnoreCase;
            }
            return guid.compareTo(mp.guid);
        }

        @Override
        public String toString() {
            return new StringBuilder(String.valueOf(title)).append(" (").append(guid)
                    .append(")").toString();
        }

    }

}
