package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

// Text helpers: splitting at a separator, wrapping to a pixel width, and cutting text into the segments FontUtils draws
public final class StringUtil {

    // "a_b__c" with '_' gives {"a", "b", "", "c"}
    public static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int start = 0;
        int i;
        // A trailing separator yields a trailing empty string, and an empty input yields {""}.
        while ((i = s.indexOf(sep, start)) >= 0) {
            parts.addElement(s.substring(start, i));
            start = i + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // Lines no wider than width in font f; a line breaks at '\n' or before the char that would overflow it
    public static String[] wrap(String s, int width, Font f) {
        Vector lines = new Vector();
        int start = 0;
        int lineWidth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                // The '\n' itself is dropped. A text that ends in '\n' produces a final empty
                // line.
                lines.addElement(s.substring(start, i));
                start = i + 1;
                lineWidth = 0;
                continue;
            }
            int w = f.charWidth(c);
            // The i > start test keeps at least one char per line. A char wider than width still
            // goes on a line of its own, and the loop always advances.
            if (lineWidth + w > width && i > start) {
                lines.addElement(s.substring(start, i));
                start = i;
                lineWidth = 0;
            }
            lineWidth += w;
        }
        lines.addElement(s.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // The wrapped lines as segments in FontUtils' layout ([1] colour, [2] text, [4] frame, [5] outline, [6] underline;
    // null means the default); styled text is also cut before each <i> and after each </i> so a glyph run is one segment
    public static Vector split(String s, int width, Font f, boolean styled) {
        Vector segments = new Vector();
        String[] lines = wrap(s, width, f);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int open;
            while (styled && (open = line.indexOf("<i>")) >= 0) {
                // If an <i> has no later </i>, the rest of the line stays one plain segment.
                int close = line.indexOf("</i>", open);
                if (close < 0)
                    break;
                if (open > 0)
                    segments.addElement(new Object[] { null, null, line.substring(0, open), null, null, null, null });
                // close + 4 includes the four chars of "</i>", so the tags stay inside the
                // segment. "ab<i>c</i>d" gives "ab", "<i>c</i>", "d".
                segments.addElement(new Object[] { null, null, line.substring(open, close + 4), null, null, null, null });
                line = line.substring(close + 4);
            }
            // Styled text drops an empty remainder, including a whole blank line. Unstyled text
            // keeps empty lines.
            if (line.length() > 0 || !styled)
                segments.addElement(new Object[] { null, null, line, null, null, null, null });
        }
        return segments;
    }

    // Pixel width of the widest line in FontUtils.font, or with height set the height of all lines
    public static int measureLines(String[] lines, boolean height) {
        // Every line counts as one font height, with no spacing between lines.
        if (height)
            return lines.length * FontUtils.font.getHeight();
        int max = 0;
        for (int i = 0; i < lines.length; i++)
            max = Math.max(max, FontUtils.font.stringWidth(lines[i]));
        return max;
    }

    // The elements' strings one after another
    public static String join(Vector parts) {
        StringBuffer sb = new StringBuffer();
        // append(Object) uses the element's string form, and a null element adds "null".
        for (int i = 0; i < parts.size(); i++)
            sb.append(parts.elementAt(i));
        return sb.toString();
    }
}
