/*
 * Removes marked spans of text from a docx with POI. Every text node of the body, table cells
 * included, is gathered in document order into one string, with running paragraph end offsets
 * recorded alongside. Each marker pair marks character positions in a shared mask. The mask is
 * then mapped back onto the nodes, and only shortened nodes are rewritten before the document is
 * saved to bytes.
 */
package kd.ai.cvp.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;

/**
 * Word (docx) editing with POI: removes the content between start and end markers before a comparison.
 */
public class PoiWordUtils {
    /**
     * 删除每个起点标记到其终点标记之间的文字（含两个标记，可跨段落与表格），其余内容不变。
     * 无终点标记时删到起点所在段落末尾；找不到终点标记时不删除。
     */
    public static byte[] removeContentWithMarkerPairs(byte[] docBytes, List<MarkerPair> markerPairs) {
        try (XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(docBytes));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            List<CTText> texts = new ArrayList<>();
            List<Integer> paragraphEnds = new ArrayList<>();
            collectTexts(document.getBodyElements(), texts, paragraphEnds);
            // Matching runs on the joined text, so a marker split across runs or paragraphs is
            // still found.
            String full = texts.stream().map(CTText::getStringValue).collect(Collectors.joining());
            // One flag per character. Pairs only ever set flags, so overlapping spans from
            // different pairs merge, and every pair searches the original text rather than text
            // already cut.
            boolean[] removed = new boolean[full.length()];
            for (MarkerPair pair : markerPairs) {
                markRemoved(full, pair, paragraphEnds, removed);
            }
            // offset tracks where each node begins in the joined text, in the same order as
            // collectTexts filled the list.
            int offset = 0;
            for (CTText t : texts) {
                String value = t.getStringValue();
                StringBuilder kept = new StringBuilder();
                for (int i = 0; i < value.length(); i++) {
                    if (!removed[offset + i]) {
                        kept.append(value.charAt(i));
                    }
                }
                offset += value.length();
                // Nodes with nothing removed keep their original value untouched.
                if (kept.length() != value.length()) {
                    t.setStringValue(kept.toString());
                }
            }
            document.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void collectTexts(List<IBodyElement> elements, List<CTText> texts, List<Integer> paragraphEnds) {
        for (IBodyElement element : elements) {
            if (element instanceof XWPFParagraph) {
                // Ends are running offsets: paragraphs "ab" and "cde" give ends 2 and 5.
                int end = paragraphEnds.isEmpty() ? 0 : paragraphEnds.get(paragraphEnds.size() - 1);
                for (XWPFRun run : ((XWPFParagraph) element).getRuns()) {
                    for (CTText t : run.getCTR().getTList()) {
                        texts.add(t);
                        end += t.getStringValue().length();
                    }
                }
                paragraphEnds.add(end);
            } else if (element instanceof XWPFTable) {
                for (XWPFTableRow row : ((XWPFTable) element).getRows()) {
                    for (XWPFTableCell cell : row.getTableCells()) {
                        // Cell paragraphs recurse into the same lists, so table text joins the one
                        // offset sequence. Body elements that are neither paragraph nor table add
                        // nothing.
                        collectTexts(cell.getBodyElements(), texts, paragraphEnds);
                    }
                }
            }
        }
    }

    private static void markRemoved(String full, MarkerPair pair, List<Integer> paragraphEnds, boolean[] removed) {
        String start = pair.getStartMarker();
        String end = pair.getEndMarker();
        int from = 0;
        // Each new search for the start marker begins after the previous removed span, so spans
        // found by the same pair never overlap.
        for (int s = full.indexOf(start, from); s >= 0; s = full.indexOf(start, from)) {
            int e;
            if (end == null || end.isEmpty()) {
                int at = s;
                // With no end marker, the cut runs to the first paragraph end strictly after the
                // start. With ends [2, 5], a start at 3 cuts [3, 5). Past the last end, the cut
                // runs to the end of the text.
                e = paragraphEnds.stream().filter(pe -> pe > at).findFirst().orElse(full.length());
            } else {
                // The end marker is searched only after the start marker, so the start text itself
                // cannot count as the end.
                e = full.indexOf(end, s + start.length());
                if (e < 0) {
                    // Spans this pair already marked stay marked; only later starts are left in
                    // place.
                    return;
                }
                e += end.length();
            }
            // Marks [s, e), which includes both markers.
            Arrays.fill(removed, s, e, true);
            from = e;
        }
    }

    /**
     * A range to ignore: from the start marker to the end marker.
     */
    public static class MarkerPair {
        private String startMarker;
        /**
         * A null or empty end marker means the cut runs to the end of the paragraph.
         */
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
