/*
 * Rewrites the visible text of a Word OOXML zip package. Every entry is read into memory, and the
 * body, header, footer, comment, footnote and endnote parts are cut by regular expressions into
 * paragraph pieces. The non-blank paragraph texts from all parts are sent to the Python deposit
 * client in a single batch. A new zip is then written in which each planned part has only the
 * contents of its text nodes replaced, and every other entry is copied byte for byte. Replacements
 * are taken in entry order, so the node order sent must match the order of the plans when writing.
 */
package com.zalnetor.ws.servlet.api.anon2.office;

import com.zalnetor.ws.servlet.api.anon2.Anon2ProcessingException;
import com.zalnetor.ws.servlet.api.anon2.Anon2ProcessingOptions;
import com.zalnetor.ws.servlet.api.anon2.Anon2PseudonymizationSession;
import com.zalnetor.ws.servlet.api.anon2.deposit.Anon2PythonDepositClient;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class Anon2OoxmlTextAnonymizer {

  // A paragraph piece runs from a paragraph's start or end tag to the next one, so an empty
  // paragraph stays alone, and the text of a paragraph after a text box's inner paragraphs is
  // still a piece of its own.
  private static final Pattern PARAGRAPH_PATTERN = Pattern.compile("(?s)(?:<w:p\\b|</w:p>)(?:(?!<w:p\\b|</w:p>).)*");
  private static final Pattern TEXT_NODE_PATTERN = Pattern.compile(
    "(?s)(<(?:w:t|w:delText|a:t)\\b[^>]*>)(.*?)(</(?:w:t|w:delText|a:t)>)");
  // A tab stop definition (w:tab with a w:pos) is not a tab character.
  private static final Pattern CONTENT_NODE_PATTERN = Pattern.compile(
    "(?s)(<(?:w:t|w:delText|a:t)\\b[^>]*>)(.*?)(</(?:w:t|w:delText|a:t)>)"
    + "|(<(?:w:br|w:cr)\\b[^>]*/>)"
    + "|(<w:tab\\b(?![^>]*w:pos=)[^>]*/>)");
  /**
   * Uses the same break and tab alternatives as groups 4 and 5 of CONTENT_NODE_PATTERN, so the
   * context window marks exactly the separators that extraction counts.
   */
  private static final Pattern STRUCTURAL_SEPARATOR_PATTERN = Pattern.compile(
    "(?s)<(?:w:br|w:cr)\\b[^>]*/>|<w:tab\\b(?![^>]*w:pos=)[^>]*/>");
  /**
   * The match is non-greedy, so each CDATA section is unwrapped on its own, and group 1 is its raw
   * content.
   */
  private static final Pattern CDATA_PATTERN = Pattern.compile("(?s)<!\\[CDATA\\[(.*?)]]>");

  private Anon2OoxmlTextAnonymizer() {
  }

  /**
   * Delegates without a pseudonymization session.
   */
  public static void anonymize(Path inputFile, Path outputFile, Path sourceFile,
    Anon2PythonDepositClient pythonClient) throws IOException, Anon2ProcessingException {
    anonymize(inputFile, outputFile, sourceFile, pythonClient, null);
  }

  /**
   * Delegates with the default processing options.
   */
  public static void anonymize(Path inputFile, Path outputFile, Path sourceFile,
    Anon2PythonDepositClient pythonClient, Anon2PseudonymizationSession pseudonymizationSession) throws IOException,
    Anon2ProcessingException {
    anonymize(inputFile, outputFile, sourceFile, pythonClient, pseudonymizationSession, Anon2ProcessingOptions.defaults());
  }

  /**
   * Works in two passes with one client call between them: the whole archive is read and planned,
   * then rewritten. The input zip is closed before the client runs, so every entry's bytes stay in
   * memory until output is written.
   */
  public static void anonymize(Path inputFile, Path outputFile, Path sourceFile,
    Anon2PythonDepositClient pythonClient, Anon2PseudonymizationSession pseudonymizationSession,
    Anon2ProcessingOptions processingOptions) throws IOException, Anon2ProcessingException {
    Objects.requireNonNull(inputFile, "inputFile cannot be null!");
    Objects.requireNonNull(outputFile, "outputFile cannot be null!");
    Objects.requireNonNull(sourceFile, "sourceFile cannot be null!");
    Objects.requireNonNull(pythonClient, "pythonClient cannot be null!");
    Anon2ProcessingOptions safeProcessingOptions = Anon2ProcessingOptions.defaultIfNull(processingOptions);

    List<DocxEntry> entries = new ArrayList<>();
    List<Anon2OfficeTextNode> allNodes = new ArrayList<>();

    try (ZipFile zipFile = new ZipFile(inputFile.toFile())) {
      Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
      while (zipEntries.hasMoreElements()) {
        ZipEntry entry = zipEntries.nextElement();
        byte[] data;
        try (InputStream in = zipFile.getInputStream(entry)) {
          data = readAllBytes(in);
        }
        XmlAnonymizationPlan plan = null;
        // A chosen part whose pieces are all blank gets a null plan and is copied unchanged.
        if (shouldProcess(entry.getName())) {
          plan = buildXmlPlan(entry.getName(), data);
          if (plan != null) {
            allNodes.addAll(plan.nodes);
          }
        }
        // Every entry is kept in archive order, planned or not, so the output keeps the input's
        // entry order.
        entries.add(new DocxEntry(entry.getName(), entry.getTime(), data, plan));
      }
    }

    // The client is not called when no text was found. Otherwise it must return at least one
    // replacement per node, in order, or subList throws IndexOutOfBoundsException.
    List<String> replacements = allNodes.isEmpty()
      ? Collections.<String>emptyList()
      : pythonClient.replaceOfficeNodes(sourceFile, allNodes, pseudonymizationSession, safeProcessingOptions);
    // Advances by each plan's node count. For example, with document.xml holding 3 nodes and
    // header1.xml holding 2, the first gets replacements 0 to 3 and the second gets 3 to 5.
    int replacementOffset = 0;

    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outputFile.toFile()))) {
      for (DocxEntry entry : entries) {
        byte[] data = entry.data;
        if (entry.plan != null) {
          int replacementEnd = replacementOffset + entry.plan.nodes.size();
          data = rebuildXml(entry.plan, replacements.subList(replacementOffset, replacementEnd));
          replacementOffset = replacementEnd;
        }
        // The new entry carries only the name and modification time; other entry metadata is not
        // copied.
        ZipEntry outEntry = new ZipEntry(entry.name);
        outEntry.setTime(entry.time);
        out.putNextEntry(outEntry);
        out.write(data);
        out.closeEntry();
      }
    }
  }

  /**
   * "word/header1.xml" and "word/footer2.xml" match by prefix. "word/_rels/header1.xml.rels" fails
   * the suffix check, and "word/styles.xml" matches no rule.
   */
  private static boolean shouldProcess(String entryName) {
    if (!entryName.endsWith(".xml")) {
      return false;
    }
    return entryName.equals("word/document.xml")
      || entryName.startsWith("word/header")
      || entryName.startsWith("word/footer")
      || entryName.equals("word/comments.xml")
      || entryName.equals("word/footnotes.xml")
      || entryName.equals("word/endnotes.xml");
  }

  /**
   * The index counts every piece, blank ones included, so an ID such as
   * "word/document.xml#paragraph-4" stays positional even when earlier pieces are skipped. Blank
   * pieces are neither sent nor rebuilt.
   */
  private static XmlAnonymizationPlan buildXmlPlan(String entryName, byte[] data) {
    String xml = new String(data, StandardCharsets.UTF_8);
    Matcher matcher = PARAGRAPH_PATTERN.matcher(xml);
    List<ParagraphMatch> matches = new ArrayList<>();
    List<Anon2OfficeTextNode> nodes = new ArrayList<>();
    int index = 0;
    while (matcher.find()) {
      String paragraphXml = matcher.group();
      ParagraphText paragraphText = extractParagraphText(paragraphXml);
      if (!paragraphText.text.isBlank()) {
        matches.add(new ParagraphMatch(matcher.start(), matcher.end(), paragraphXml, paragraphText));
        nodes.add(new Anon2OfficeTextNode(
          entryName + "#paragraph-" + index,
          paragraphText.text,
          localContext(entryName, xml, matcher.start(), matcher.end()),
          entryName,
          "docx-xml-paragraph"));
      }
      index++;
    }
    // A null plan means the caller writes the original bytes back.
    if (nodes.isEmpty()) {
      return null;
    }
    return new XmlAnonymizationPlan(xml, matches, nodes);
  }

  /**
   * The XML between matched pieces is copied verbatim. The matches come from one forward find
   * loop, so they are ascending and never overlap. Replacement i belongs to match i because both
   * lists were filled together.
   */
  private static byte[] rebuildXml(XmlAnonymizationPlan plan, List<String> replacements) {
    StringBuilder rebuilt = new StringBuilder(plan.xml.length());
    int cursor = 0;
    for (int i = 0; i < plan.matches.size(); i++) {
      ParagraphMatch match = plan.matches.get(i);
      rebuilt.append(plan.xml, cursor, match.start);
      rebuilt.append(rebuildParagraph(match, replacements.get(i)));
      cursor = match.end;
    }
    rebuilt.append(plan.xml, cursor, plan.xml.length());
    // The part is re-encoded as UTF-8, matching the decoding in buildXmlPlan.
    return rebuilt.toString().getBytes(StandardCharsets.UTF_8);
  }

  /**
   * For `<w:t>A</w:t><w:br/><w:t>B</w:t><w:tab/>`, this yields the text "A\nB\t", two text nodes
   * and the separators ["\n", "\t"].
   */
  private static ParagraphText extractParagraphText(String paragraphXml) {
    Matcher matcher = CONTENT_NODE_PATTERN.matcher(paragraphXml);
    List<TextNodeMatch> textNodes = new ArrayList<>();
    List<String> separatorsAfterTextNodes = new ArrayList<>();
    StringBuilder text = new StringBuilder();
    while (matcher.find()) {
      if (matcher.group(1) != null) {
        // The offsets cover only the inner content, so rebuilding keeps each tag and its
        // attributes.
        textNodes.add(new TextNodeMatch(matcher.start(2), matcher.end(2)));
        separatorsAfterTextNodes.add("");
        text.append(decodeXmlText(matcher.group(2)));
        continue;
      }
      // Line breaks become "\n", tabs become "\t"; they are attached to the preceding text node.
      // One before any text node has none, and is left out of the text.
      String separator = matcher.group(4) != null ? "\n" : "\t";
      // A separator that comes before any text node is dropped, because there is no entry to
      // attach it to.
      if (!separatorsAfterTextNodes.isEmpty()) {
        text.append(separator);
        int last = separatorsAfterTextNodes.size() - 1;
        separatorsAfterTextNodes.set(last, separatorsAfterTextNodes.get(last) + separator);
      }
    }
    return new ParagraphText(text.toString(), textNodes, separatorsAfterTextNodes);
  }

  /**
   * Returns the original piece untouched when the text is unchanged. Otherwise it tries the
   * separator-aware rebuild first and falls back to a single-node rewrite.
   */
  private static String rebuildParagraph(ParagraphMatch match, String replacement) {
    String newText = unwrapCdata(replacement);
    if (newText.equals(match.paragraphText.text) || match.paragraphText.textNodes.isEmpty()) {
      return match.paragraphXml;
    }
    String rebuiltWithSeparators = rebuildParagraphWithStructuralSeparators(match, newText);
    if (rebuiltWithSeparators != null) {
      return rebuiltWithSeparators;
    }
    // Fallback: put the whole replacement into the first text node and empty the others.
    StringBuilder rebuilt = new StringBuilder(match.paragraphXml.length());
    // In the fallback, nodes "Jo" and "hn" with the replacement "Max" become "Max" and "". Every
    // node keeps its tags, and any separators in the replacement land as plain characters inside
    // the first node.
    int cursor = 0;
    for (int i = 0; i < match.paragraphText.textNodes.size(); i++) {
      TextNodeMatch textNode = match.paragraphText.textNodes.get(i);
      rebuilt.append(match.paragraphXml, cursor, textNode.start);
      if (i == 0) {
        rebuilt.append(escapeXml(newText));
      }
      cursor = textNode.end;
    }
    rebuilt.append(match.paragraphXml, cursor, match.paragraphXml.length());
    return rebuilt.toString();
  }

  /**
   * Nodes "Jo", "hn", "Smith" with separators ["", "\n", ""] give the text "John\nSmith". For the
   * replacement "Max\nMuster", the first segment covers nodes 0 to 1 and ends at the "\n" at index
   * 3, so node 0 gets "Max", node 1 gets "" and the cursor moves to 4. The last segment, node 2,
   * takes "Muster".
   */
  private static String rebuildParagraphWithStructuralSeparators(ParagraphMatch match, String newText) {
    ParagraphText paragraphText = match.paragraphText;
    if (!paragraphText.hasStructuralSeparators()) {
      return null;
    }

    // Split the replacement at the same separators the original paragraph had, one segment per run of
    // text nodes up to the next separator; returns null if the separators cannot be matched.
    String[] replacements = new String[paragraphText.textNodes.size()];
    int replacementCursor = 0;
    int nodeIndex = 0;
    while (nodeIndex < paragraphText.textNodes.size()) {
      int segmentFirstNode = nodeIndex;
      int segmentLastNode = nodeIndex;
      String separator = "";
      while (segmentLastNode < paragraphText.textNodes.size()) {
        separator = paragraphText.separatorsAfterTextNodes.get(segmentLastNode);
        if (!separator.isEmpty()) {
          break;
        }
        segmentLastNode++;
      }

      String segmentReplacement;
      // The segment ends in a separator, which may be combined, for example "\n\t". The same
      // string is searched for from the cursor, so separators must appear in their original order.
      if (segmentLastNode < paragraphText.textNodes.size()) {
        int separatorIndex = newText.indexOf(separator, replacementCursor);
        if (separatorIndex < 0) {
          return null;
        }
        segmentReplacement = newText.substring(replacementCursor, separatorIndex);
        replacementCursor = separatorIndex + separator.length();
      } else {
        // The final segment has no trailing separator and takes whatever remains of the
        // replacement.
        segmentLastNode = paragraphText.textNodes.size() - 1;
        segmentReplacement = newText.substring(replacementCursor);
        replacementCursor = newText.length();
      }
      replacements[segmentFirstNode] = segmentReplacement;
      for (int i = segmentFirstNode + 1; i <= segmentLastNode; i++) {
        replacements[i] = "";
      }
      nodeIndex = segmentLastNode + 1;
    }

    // When the last text node is followed by a separator, any replacement text after that
    // separator has no node to hold it. The method then returns null and the single-node fallback
    // is used.
    if (replacementCursor != newText.length()) {
      return null;
    }

    StringBuilder rebuilt = new StringBuilder(match.paragraphXml.length());
    int cursor = 0;
    for (int i = 0; i < paragraphText.textNodes.size(); i++) {
      TextNodeMatch textNode = paragraphText.textNodes.get(i);
      rebuilt.append(match.paragraphXml, cursor, textNode.start);
      rebuilt.append(escapeXml(replacements[i] == null ? "" : replacements[i]));
      cursor = textNode.end;
    }
    rebuilt.append(match.paragraphXml, cursor, match.paragraphXml.length());
    return rebuilt.toString();
  }

  /**
   * Takes a window of up to 2000 characters on each side of the piece. Breaks and tabs become " |
   * ", tags become spaces, entities are decoded and whitespace is collapsed, and the result is
   * prefixed with the part name.
   */
  private static String localContext(String entryName, String xml, int start, int end) {
    int from = Math.max(0, start - 2000);
    int to = Math.min(xml.length(), end + 2000);
    String window = xml.substring(from, to);
    String withSeparators = STRUCTURAL_SEPARATOR_PATTERN.matcher(window).replaceAll(" | ");
    String withoutTags = withSeparators.replaceAll("(?s)<[^>]+>", " ");
    String context = decodeXmlText(withoutTags).replaceAll("\\s+", " ").trim();
    return entryName + " | " + context;
  }

  /**
   * "&amp;" is handled last so that "&amp;lt;" becomes "&lt;" rather than "<". Numeric character
   * references are left as they are.
   */
  private static String unescapeXml(String value) {
    return value
      .replace("&lt;", "<")
      .replace("&gt;", ">")
      .replace("&quot;", "\"")
      .replace("&apos;", "'")
      .replace("&amp;", "&");
  }

  private static String decodeXmlText(String value) {
    return unescapeXml(unwrapCdata(value));
  }

  /**
   * A null value yields "". quoteReplacement stops "$" and "\" in CDATA content from being read as
   * group references.
   */
  private static String unwrapCdata(String value) {
    String text = value == null ? "" : value;
    Matcher matcher = CDATA_PATTERN.matcher(text);
    StringBuffer unwrapped = new StringBuffer();
    while (matcher.find()) {
      matcher.appendReplacement(unwrapped, Matcher.quoteReplacement(matcher.group(1)));
    }
    matcher.appendTail(unwrapped);
    return unwrapped.toString();
  }

  /**
   * "&" is escaped first so the entities added by the later steps are not escaped a second time.
   */
  private static String escapeXml(String value) {
    String text = value == null ? "" : value;
    return text
      .replace("&", "&amp;")
      .replace("<", "&lt;")
      .replace(">", "&gt;")
      .replace("\"", "&quot;")
      .replace("'", "&apos;");
  }

  /**
   * Reads until read returns -1, and a read of 0 bytes just loops again.
   */
  private static byte[] readAllBytes(InputStream inputStream) throws IOException {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int read;
    while ((read = inputStream.read(buffer)) >= 0) {
      outputStream.write(buffer, 0, read);
    }
    return outputStream.toByteArray();
  }

  /**
   * start and end are offsets in the whole part's XML, while the offsets inside paragraphText are
   * relative to paragraphXml.
   */
  private static final class ParagraphMatch {
    private final int start;
    private final int end;
    private final String paragraphXml;
    private final ParagraphText paragraphText;

    private ParagraphMatch(int start, int end, String paragraphXml, ParagraphText paragraphText) {
      this.start = start;
      this.end = end;
      this.paragraphXml = paragraphXml;
      this.paragraphText = paragraphText;
    }
  }

  /**
   * matches and nodes are parallel lists of equal length, and rebuildXml relies on that.
   */
  private static final class XmlAnonymizationPlan {
    private final String xml;
    private final List<ParagraphMatch> matches;
    private final List<Anon2OfficeTextNode> nodes;

    private XmlAnonymizationPlan(String xml, List<ParagraphMatch> matches, List<Anon2OfficeTextNode> nodes) {
      this.xml = xml;
      this.matches = matches;
      this.nodes = nodes;
    }
  }

  /**
   * data holds the original entry bytes; plan is null for entries that are copied unchanged.
   */
  private static final class DocxEntry {
    private final String name;
    private final long time;
    private final byte[] data;
    private final XmlAnonymizationPlan plan;

    private DocxEntry(String name, long time, byte[] data, XmlAnonymizationPlan plan) {
      this.name = name;
      this.time = time;
      this.data = data;
      this.plan = plan;
    }
  }

  /**
   * text is the decoded concatenation of the text nodes and their separators.
   * separatorsAfterTextNodes has one entry per text node, "" where nothing follows it.
   */
  private static final class ParagraphText {
    private final String text;
    private final List<TextNodeMatch> textNodes;
    private final List<String> separatorsAfterTextNodes;

    private ParagraphText(String text, List<TextNodeMatch> textNodes, List<String> separatorsAfterTextNodes) {
      this.text = text;
      this.textNodes = textNodes;
      this.separatorsAfterTextNodes = separatorsAfterTextNodes;
    }

    /**
     * True when at least one break or tab follows a text node, which is the case where the split
     * rebuild is attempted.
     */
    private boolean hasStructuralSeparators() {
      for (String separator : separatorsAfterTextNodes) {
        if (!separator.isEmpty()) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Offsets of one node's inner content within the paragraph piece.
   */
  private static final class TextNodeMatch {
    private final int start;
    private final int end;

    private TextNodeMatch(int start, int end) {
      this.start = start;
      this.end = end;
    }
  }
}
