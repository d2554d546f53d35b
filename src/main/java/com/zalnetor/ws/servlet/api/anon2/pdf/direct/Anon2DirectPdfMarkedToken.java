package com.zalnetor.ws.servlet.api.anon2.pdf.direct;

import java.util.List;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

public final class Anon2DirectPdfMarkedToken {

    /**
     * Standard marked-content tag used to identify PDF pseudonym tokens.
     */
    public static final COSName MARKED_CONTENT_NAME = COSName.getPDFName("Span");

    /**
     * Dictionary key holding the anonymization tag.
     */
    public static final COSName ANON2_TAG_KEY = COSName.getPDFName("Anon2Tag");

    private Anon2DirectPdfMarkedToken() {
    }

    /**
     * @param tag semantic anonymization tag.
     * @return marked-content property dictionary carrying the normalized tag.
     */
    public static COSDictionary dictionary(String tag) {
        final COSDictionary dictionary = new COSDictionary();
        // The tag is normalized on write, just as tagFromProperties normalizes it on read, so both
        // sides compare the same form.
        dictionary.setString(ANON2_TAG_KEY, Anon2DirectPdfPseudonymTokens.normalizeTag(tag));
        return dictionary;
    }

    /**
     * Extracts an anonymization tag from a marked-content property dictionary.
     *
     * @param properties COS marked-content properties operand.
     * @return normalized tag, or an empty string when the properties are not a dictionary.
     */
    public static String tagFromProperties(COSBase properties) {
        if (!(properties instanceof COSDictionary dictionary)) {
            return "";
        }
        // A missing key yields null, which is passed to normalizeTag as it is.
        final String tag = dictionary.getString(ANON2_TAG_KEY);
        return Anon2DirectPdfPseudonymTokens.normalizeTag(tag);
    }

    /**
     * Writes what a next-line text show does before its text, for a tagged show whose text is
     * replaced or dropped: ' moves to the next line (T*), and " first sets the word and character
     * spacing from its two numbers. Tj and TJ write nothing.
     */
    static void appendNextLineMove(List<Object> target, List<Object> operands, String operatorName) {
        if ("\"".equals(operatorName) && operands.size() >= 3) {
            target.add(operands.get(0));
            target.add(Operator.getOperator("Tw"));
            target.add(operands.get(1));
            target.add(Operator.getOperator("Tc"));
        }
        if ("'".equals(operatorName) || "\"".equals(operatorName)) {
            target.add(Operator.getOperator("T*"));
        }
    }
}
