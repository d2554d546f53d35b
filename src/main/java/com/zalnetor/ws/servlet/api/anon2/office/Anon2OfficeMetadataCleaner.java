/*
 * Writes a copy of an Office file with author, organisation and custom properties blanked and
 * hyperlink targets stripped. It works on the raw container instead of a loaded document model.
 * clean picks a path by extension. For docx, xlsx and pptx, each ZIP entry is copied in order, and
 * property, relationship and other XML parts are rewritten by regular-expression edits on their
 * UTF-8 text. For doc, xls and ppt, the whole OLE2 tree is copied into a new in-memory file
 * system, and its two property-set streams are rewritten before it is saved. The input is only
 * read; the output path is created or overwritten.
 */
package com.zalnetor.ws.servlet.api.anon2.office;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.PropertySet;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public final class Anon2OfficeMetadataCleaner {

    private Anon2OfficeMetadataCleaner() {
    }

    /**
     * The lower-cased extension decides the route, so "Report.DOCX" becomes "docx" and takes the
     * OOXML path. A name with no dot gives "" and is rejected. A file whose contents do not match
     * its extension fails when the ZIP or OLE2 reader opens it.
     */
    public static void clean(Path inputDocumentPath, Path outputPath) throws Exception {
        String extension = extension(inputDocumentPath);

        if ("docx".equals(extension) || "xlsx".equals(extension) || "pptx".equals(extension)) {
            cleanOoxml(inputDocumentPath, outputPath);
            return;
        }

        if ("doc".equals(extension) || "xls".equals(extension) || "ppt".equals(extension)) {
            cleanOle2(inputDocumentPath, outputPath);
            return;
        }

        throw new IllegalArgumentException("Unsupported Office metadata format: " + extension);
    }

    private static void cleanOoxml(Path inputDocumentPath, Path outputPath) throws Exception {
        try (ZipFile zipFile = new ZipFile(inputDocumentPath.toFile());
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outputPath.toFile()))) {

            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                byte[] data;

                try (InputStream in = zipFile.getInputStream(entry)) {
                    data = readAllBytes(in);
                }

                // Exact part names are tested first, so the three property parts get only their
                // own cleaning and not the general XML pass. Entries that match no test, such as
                // images, are copied byte for byte.
                if ("docProps/core.xml".equals(entry.getName())) {
                    data = cleanCoreXml(data);
                } else if ("docProps/app.xml".equals(entry.getName())) {
                    data = cleanAppXml(data);
                } else if ("docProps/custom.xml".equals(entry.getName())) {
                    data = cleanCustomXml(data);
                } else if (entry.getName().endsWith(".rels")) {
                    data = cleanRelationshipsXml(data);
                } else if (entry.getName().endsWith(".xml")) {
                    data = cleanHyperlinkAttributes(data);
                }

                // A fresh entry carries over only the name and time. A reused source entry would
                // also bring the old sizes and CRC, which no longer match the rewritten data and
                // would make the stream reject the entry.
                ZipEntry outputEntry = new ZipEntry(entry.getName());
                outputEntry.setTime(entry.getTime());
                out.putNextEntry(outputEntry);
                out.write(data);
                out.closeEntry();
            }
        }
    }

    /**
     * Each listed core property keeps its tags but loses its text, for example <dc:title>Q3
     * plan</dc:title> becomes <dc:title></dc:title>. The revision is set to "0" instead of being
     * emptied.
     */
    private static byte[] cleanCoreXml(byte[] xmlBytes) {
        String xml = new String(xmlBytes, StandardCharsets.UTF_8);
        xml = replaceTagText(xml, "creator", "");
        xml = replaceTagText(xml, "lastModifiedBy", "");
        xml = replaceTagText(xml, "title", "");
        xml = replaceTagText(xml, "subject", "");
        xml = replaceTagText(xml, "description", "");
        xml = replaceTagText(xml, "keywords", "");
        xml = replaceTagText(xml, "category", "");
        xml = replaceTagText(xml, "contentStatus", "");
        xml = replaceTagText(xml, "identifier", "");
        xml = replaceTagText(xml, "revision", "0");
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Only Company and Manager are emptied; other extended properties in this part are left as
     * they were.
     */
    private static byte[] cleanAppXml(byte[] xmlBytes) {
        String xml = new String(xmlBytes, StandardCharsets.UTF_8);
        xml = replaceTagText(xml, "Company", "");
        xml = replaceTagText(xml, "Manager", "");
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] cleanCustomXml(byte[] xmlBytes) {
        String xml = new String(xmlBytes, StandardCharsets.UTF_8);
        // Removes each custom property element whole, and (?s) lets the lazy body span line
        // breaks. The lazy match stops at the first closing tag, so adjacent properties are
        // removed one by one, and the enclosing Properties element is left empty.
        xml = Pattern.compile("(?s)<property\\b[^>]*>.*?</property>")
                .matcher(xml)
                .replaceAll("");
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] cleanRelationshipsXml(byte[] xmlBytes) {
        String xml = new String(xmlBytes, StandardCharsets.UTF_8);
        // Deletes self-closing Relationship elements whose Type ends in /hyperlink. The lookahead
        // checks the type without consuming it, so the rest of the tag up to "/>" is removed as
        // well.
        xml = Pattern.compile("(?is)<Relationship\\b(?=[^>]*\\bType=\"[^\"]*/hyperlink\")[^>]*/>")
                .matcher(xml)
                .replaceAll("");
        // Other relationships to a web or mail address, such as a linked image or an attached
        // template, are still referenced by their parts, so only their address is emptied.
        xml = Pattern.compile("(?is)(<Relationship\\b[^>]*\\bTarget=\")(?:mailto:|https?://|www\\.)[^\"]*(\")")
                .matcher(xml)
                .replaceAll("$1$2");
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Used for every other XML part. Hyperlink start tags lose their id, tooltip and target-frame
     * attributes, and DrawingML click and mouse-over link elements are dropped whole. This leaves
     * no r:id pointing at a relationship deleted from a .rels part.
     */
    private static byte[] cleanHyperlinkAttributes(byte[] xmlBytes) {
        String xml = new String(xmlBytes, StandardCharsets.UTF_8);
        xml = cleanHyperlinkStartTags(xml);
        xml = Pattern.compile("(?is)<[A-Za-z0-9]+:hlink(?:Click|MouseOver)\\b[^>]*/>")
                .matcher(xml)
                .replaceAll("");
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    private static String cleanHyperlinkStartTags(String xml) {
        // Matches prefixed or bare hyperlink start tags in any case. The \b keeps the plural
        // wrapper "hyperlinks" from matching, while a self-closing sheet tag such as <hyperlink
        // ref="A1" r:id="rId1"/> still matches.
        Matcher matcher = Pattern.compile("(?is)<(?:[A-Za-z0-9]+:)?hyperlink\\b[^>]*>").matcher(xml);
        StringBuffer cleaned = new StringBuffer();
        while (matcher.find()) {
            String tag = matcher.group();
            // Each attribute needs a namespace prefix to match, so <w:hyperlink r:id="rId5"
            // w:history="1"> becomes <w:hyperlink w:history="1">.
            tag = Pattern.compile("\\s+[A-Za-z0-9]+:id=\"[^\"]*\"").matcher(tag).replaceAll("");
            tag = Pattern.compile("\\s+[A-Za-z0-9]+:tooltip=\"[^\"]*\"").matcher(tag).replaceAll("");
            tag = Pattern.compile("\\s+[A-Za-z0-9]+:tgtFrame=\"[^\"]*\"").matcher(tag).replaceAll("");
            // The tag is quoted because a "$" or "\" in attribute text would otherwise be read as
            // a group reference.
            matcher.appendReplacement(cleaned, Matcher.quoteReplacement(tag));
        }
        matcher.appendTail(cleaned);
        return cleaned.toString();
    }

    /**
     * Two passes run. The first handles prefixed tags, where \2 makes the closing prefix equal the
     * opening one; the second handles bare tags. For example, "<cp:revision>7</cp:revision>" with
     * "0" gives "<cp:revision>0</cp:revision>".
     */
    private static String replaceTagText(String xml, String localName, String newText) {
        // Quoting keeps newText literal when it is spliced between the group references.
        String replacement = Matcher.quoteReplacement(newText);
        String prefixed = "(?s)(<([A-Za-z0-9_]+):" + Pattern.quote(localName) + "\\b[^>]*>)(.*?)(</\\2:" + Pattern.quote(localName) + ">)";
        xml = Pattern.compile(prefixed).matcher(xml).replaceAll("$1" + replacement + "$4");

        String plain = "(?s)(<" + Pattern.quote(localName) + "\\b[^>]*>)(.*?)(</" + Pattern.quote(localName) + ">)";
        return Pattern.compile(plain).matcher(xml).replaceAll("$1" + replacement + "$3");
    }

    /**
     * The source is copied into a new file system, and the copy is edited, so the input file is
     * never written.
     */
    private static void cleanOle2(Path inputDocumentPath, Path outputPath) throws Exception {
        try (POIFSFileSystem inputFs = new POIFSFileSystem(new FileInputStream(inputDocumentPath.toFile()));
                POIFSFileSystem outputFs = new POIFSFileSystem()) {
            copyDirectory(inputFs.getRoot(), outputFs.getRoot());

            // The property streams are read from the copy. Either stream may be absent, in which
            // case its step is skipped and the copy keeps whatever it had.
            SummaryInformation summaryInformation = getSummaryInformation(outputFs);
            if (summaryInformation != null) {
                summaryInformation.setAuthor("");
                summaryInformation.setLastAuthor("");
                summaryInformation.setTitle("");
                summaryInformation.setSubject("");
                summaryInformation.setKeywords("");
                summaryInformation.setComments("");
                summaryInformation.write(outputFs.getRoot(), SummaryInformation.DEFAULT_STREAM_NAME);
            }

            DocumentSummaryInformation documentSummaryInformation = getDocumentSummaryInformation(outputFs);
            if (documentSummaryInformation != null) {
                documentSummaryInformation.setCompany("");
                documentSummaryInformation.setManager("");
                // Besides blanking company and manager, this drops the user-defined property
                // section.
                documentSummaryInformation.removeCustomProperties();
                documentSummaryInformation.write(outputFs.getRoot(), DocumentSummaryInformation.DEFAULT_STREAM_NAME);
            }

            try (FileOutputStream outputStream = new FileOutputStream(outputPath.toFile())) {
                outputFs.writeFilesystem(outputStream);
            }
        }
    }

    /**
     * The hasEntry check lets a missing stream give null instead of an exception. The cast assumes
     * the stream entry is a document and not a directory.
     */
    private static SummaryInformation getSummaryInformation(POIFSFileSystem fileSystem) throws Exception {
        if (!fileSystem.getRoot().hasEntry(SummaryInformation.DEFAULT_STREAM_NAME)) {
            return null;
        }

        try (DocumentInputStream in = new DocumentInputStream((DocumentEntry) fileSystem.getRoot().getEntry(SummaryInformation.DEFAULT_STREAM_NAME))) {
            PropertySet propertySet = PropertySetFactory.create(in);
            return new SummaryInformation(propertySet);
        }
    }

    private static DocumentSummaryInformation getDocumentSummaryInformation(POIFSFileSystem fileSystem) throws Exception {
        if (!fileSystem.getRoot().hasEntry(DocumentSummaryInformation.DEFAULT_STREAM_NAME)) {
            return null;
        }

        try (DocumentInputStream in = new DocumentInputStream((DocumentEntry) fileSystem.getRoot().getEntry(DocumentSummaryInformation.DEFAULT_STREAM_NAME))) {
            PropertySet propertySet = PropertySetFactory.create(in);
            return new DocumentSummaryInformation(propertySet);
        }
    }

    /**
     * Copies depth first: each directory is created under the same name before its children, and
     * each stream is read fully into memory and recreated under its own name.
     */
    private static void copyDirectory(DirectoryEntry source, DirectoryEntry target) throws IOException {
        for (Entry entry : source) {
            if (entry.isDirectoryEntry()) {
                DirectoryEntry targetDirectory = target.createDirectory(entry.getName());
                copyDirectory((DirectoryEntry) entry, targetDirectory);
            } else {
                DocumentEntry sourceDocument = (DocumentEntry) entry;
                try (DocumentInputStream in = new DocumentInputStream(sourceDocument)) {
                    target.createDocument(sourceDocument.getName(), new ByteArrayInputStream(readAllBytes(in)));
                }
            }
        }
    }

    /**
     * The last dot is used, so "a.b.docx" gives "docx", ".docx" gives "docx", and "report" gives
     * "".
     */
    private static String extension(Path path) {
        String fileName = path.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Reads in 8192-byte chunks until read returns -1; a read of zero bytes just loops again.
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
}
