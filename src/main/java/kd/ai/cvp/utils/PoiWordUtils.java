package kd.ai.cvp.utils;

import java.util.List;

/**
 * Word (docx) editing with POI: removes the content between start and end markers before a comparison.
 */
public class PoiWordUtils {
    public static byte[] removeContentWithMarkerPairs(byte[] docBytes, List<MarkerPair> markerPairs) {
        throw new UnsupportedOperationException("issue 5");
    }

    /**
     * A range to ignore: from the start marker to the end marker.
     */
    public static class MarkerPair {
        private String startMarker;
        private String endMarker;

        public MarkerPair() {
        }

        public String getStartMarker() {
            return startMarker;
        }

        public void setStartMarker(String startMarker) {
            this.startMarker = startMarker;
        }

        public String getEndMarker() {
            return endMarker;
        }

        public void setEndMarker(String endMarker) {
            this.endMarker = endMarker;
        }
    }
}
