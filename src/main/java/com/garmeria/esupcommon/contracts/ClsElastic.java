/*
 * Gson shape of search results: each hit has a title, a WKT geometry text and a point P with lat
 * and lon.
 */
package com.garmeria.esupcommon.contracts;

import java.util.List;

/**
 * The search service's answer: its hits.
 */
public class ClsElastic {
    /**
     * Null when the answer has no hits field.
     */
    private List<ClsA> hits;

    public List<ClsA> getHits() {
        return hits;
    }

    public static class ClsA {
        private String title;
        private String WKT;
        private P p;

        public String getTitle() {
            return title;
        }

        public String getWKT() {
            return WKT;
        }

        public P getP() {
            return p;
        }
    }

    public static class P {
        private double lat;
        private double lon;

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }
    }
}
