/*
 * Rewrites a DOCX, PPTX or XLSX file so that each embedded picture with a recognised content type
 * holds a tiny white placeholder instead of its image. blankImages picks a path from the
 * lower-cased file extension. Each path opens the package with Apache POI, walks its pictures,
 * asks buildBlankForContentType for replacement bytes, overwrites the picture part through
 * overwritePart, and then writes the whole package to the output file. Placeholders are a
 * one-pixel raster encoded by ImageIO, a hand-built WMF, or an EMF drawn through the freehep
 * library found by reflection; a type with no placeholder leaves its picture unchanged.
 */
package com.zalnetor.ws.servlet.api.anon2.office.convert;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.ss.usermodel.PictureData;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFPictureData;
import org.apache.poi.xssf.usermodel.XSSFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;

/**
 * Replaces embedded images in OOXML files with blank placeholders.
 */
public final class OfficeImageBlanker {

    /**
     * The class has only static methods, so it is never instantiated.
     */
    private OfficeImageBlanker() {
    }

    /**
     * Replaces embedded image content in DOCX, PPTX, and XLSX files with blank placeholders.
     *
     * @param inputFile source OOXML file
     * @param outputFile blanked OOXML file
     * @throws Exception if the file cannot be processed
     */
    public static void blankImages(File inputFile, File outputFile) throws Exception {
        Objects.requireNonNull(inputFile, "inputFile cannot be null!");
        Objects.requireNonNull(outputFile, "outputFile cannot be null!");

        // The path is chosen from the name alone, not the content: for example "Report.DOCX" gives
        // "docx" and goes to blankDocx, while a name with no extension gives an empty string and
        // falls through to the exception.
        String ext = FilenameUtils.getExtension(inputFile.getName());
        if (ext != null) {
            ext = ext.toLowerCase(Locale.ROOT);
        }

        if ("docx".equals(ext)) {
            blankDocx(inputFile, outputFile);
        } else if ("pptx".equals(ext)) {
            blankPptx(inputFile, outputFile);
        } else if ("xlsx".equals(ext)) {
            blankXlsx(inputFile, outputFile);
        } else {
            throw new IllegalArgumentException(
                "Unsupported OOXML file for image blanking: " + inputFile
            );
        }
    }

    /**
     * Blanks embedded images inside a DOCX package.
     */
    private static void blankDocx(File inputFile, File outputFile) throws Exception {
        // Missing parent folders are created first; the mkdirs result is not checked, so a folder
        // that cannot be made shows up as the FileOutputStream failure further down.
        File parent = outputFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        try (FileInputStream fis = new FileInputStream(inputFile);
             XWPFDocument doc = new XWPFDocument(fis)) {

            List<XWPFPictureData> pics = doc.getAllPictures();
            if (pics != null) {
                for (XWPFPictureData pic : pics) {
                    if (pic == null) {
                        continue;
                    }
                    // The type comes from the picture's package part; an absent or unrecognised
                    // type yields null below, and that picture keeps its original bytes.
                    String mime = safeLower(pic.getPackagePart().getContentType());
                    byte[] blank = buildBlankForContentType(mime);
                    if (blank != null) {
                        overwritePart(pic, blank);
                    }
                }
            }

            // Writing happens inside the outer try, while the document that holds the overwritten
            // parts is still open.
            try (FileOutputStream out = new FileOutputStream(outputFile)) {
                doc.write(out);
            }
        }
    }

    /**
     * Blanks embedded images inside a PPTX package.
     */
    private static void blankPptx(File inputFile, File outputFile) throws Exception {
        File parent = outputFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        try (FileInputStream fis = new FileInputStream(inputFile);
             XMLSlideShow ppt = new XMLSlideShow(fis)) {

            // The flow is the same as for DOCX: read each picture's part type, build a matching
            // placeholder, and overwrite the part when one exists.
            List<XSLFPictureData> pics = ppt.getPictureData();
            if (pics != null) {
                for (XSLFPictureData pic : pics) {
                    if (pic == null) {
                        continue;
                    }
                    String mime = safeLower(pic.getPackagePart().getContentType());
                    byte[] blank = buildBlankForContentType(mime);
                    if (blank != null) {
                        overwritePart(pic, blank);
                    }
                }
            }

            try (FileOutputStream out = new FileOutputStream(outputFile)) {
                ppt.write(out);
            }
        }
    }

    /**
     * Blanks embedded pictures inside an XLSX package.
     */
    private static void blankXlsx(File inputFile, File outputFile) throws Exception {
        File parent = outputFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        try (FileInputStream fis = new FileInputStream(inputFile);
             Workbook wb = WorkbookFactory.create(fis)) {

            // WorkbookFactory picks the workbook kind from the stream contents. Only XSSF pictures
            // are handled as package parts, so any other picture kind is skipped at the instanceof
            // check even when a placeholder was built.
            List<? extends PictureData> pics = wb.getAllPictures();
            if (pics != null) {
                for (PictureData pic : pics) {
                    if (pic == null) {
                        continue;
                    }

                    // Unlike the DOCX and PPTX paths, the type here comes from
                    // PictureData.getMimeType rather than from the package part.
                    String mime = safeLower(pic.getMimeType());
                    byte[] blank = buildBlankForContentType(mime);
                    if (blank == null) {
                        continue;
                    }

                    if (pic instanceof XSSFPictureData xssfPicture) {
                        overwritePart(xssfPicture, blank);
                    }
                }
            }

            try (FileOutputStream out = new FileOutputStream(outputFile)) {
                wb.write(out);
            }
        }
    }

    /**
     * Overwrites package part bytes in place.
     */
    private static void overwritePart(POIXMLDocumentPart part, byte[] data) throws Exception {
        // The part's output stream replaces its whole content. The placeholder must therefore
        // already be in the format the part's content type declares, which is why callers choose
        // the bytes by that type.
        Objects.requireNonNull(part, "part cannot be null!");
        Objects.requireNonNull(data, "data cannot be null!");

        PackagePart pp = part.getPackagePart();
        try (OutputStream os = pp.getOutputStream()) {
            os.write(data);
        }
    }

    /**
     * Safely normalizes an optional string.
     */
    private static String safeLower(String s) {
        if (s == null) {
            return "";
        }
        // Lower-casing and trimming let a value such as "Image/PNG " match the contains checks in
        // buildBlankForContentType; null becomes "", which matches nothing.
        return s.toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Builds a one-pixel or minimal placeholder matching the content type.
     */
    private static byte[] buildBlankForContentType(String contentTypeLower) throws Exception {
        if (contentTypeLower == null) {
            return null;
        }

        // Matching uses contains, so a type with parameters such as "image/png; q=1" still maps to
        // PNG. The checks run in order and the first hit wins.
        if (contentTypeLower.contains("image/png")) {
            return blankRaster("png");
        }
        // Both spellings of the JPEG type use the same "jpg" ImageIO writer.
        if (contentTypeLower.contains("image/jpeg") || contentTypeLower.contains("image/jpg")) {
            return blankRaster("jpg");
        }
        if (contentTypeLower.contains("image/gif")) {
            return blankRaster("gif");
        }
        if (contentTypeLower.contains("image/bmp")) {
            return blankRaster("bmp");
        }
        if (contentTypeLower.contains("image/x-wmf") || contentTypeLower.contains("image/wmf")) {
            return blankWmfBytes();
        }
        if (contentTypeLower.contains("image/x-emf") || contentTypeLower.contains("image/emf")) {
            // This can return null when the EMF library is absent, and the picture is then left
            // unchanged.
            return tryBlankEmfBytes();
        }
        return null;
    }

    /**
     * Writes a one-pixel raster placeholder.
     */
    private static byte[] blankRaster(String format) throws Exception {
        // One white pixel (0x00FFFFFF is RGB white; TYPE_INT_RGB ignores the top byte) is encoded
        // by whichever ImageIO writer handles the format name.
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 0x00FFFFFF);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        boolean ok = ImageIO.write(img, format, baos);
        // ImageIO.write returns false when it has no writer for the format; null then tells
        // callers to leave the picture as it is.
        if (!ok) {
            return null;
        }
        return baos.toByteArray();
    }

    /**
     * Minimal WMF blank: Aldus placeable header, standard header and an EOF record.
     */
    private static byte[] blankWmfBytes() {
        // The 46 bytes are the 22-byte placeable header, the 18-byte standard header and the
        // 6-byte end record, all little-endian.
        ByteBuffer bb = ByteBuffer.allocate(46).order(ByteOrder.LITTLE_ENDIAN);

        int key = 0x9AC6CDD7; // must be stored as little-endian
        bb.putInt(key);

        bb.putShort((short) 0); // hmf
        bb.putShort((short) 0); // left
        bb.putShort((short) 0); // top
        bb.putShort((short) 1); // right
        bb.putShort((short) 1); // bottom
        bb.putShort((short) 1440); // inch

        bb.putInt(0); // reserved must be 0
        // The checksum is computed once the first 20 bytes are in place and before it is written,
        // since it covers exactly those bytes. Writing it at any other point would shift the
        // standard header that follows.
        short checksum = computePlaceableChecksum(bb.array(), 0);
        bb.putShort(checksum);

        // The standard header starts here. Its metafile size of 12 words counts only the 18-byte
        // header plus the 6-byte end record and leaves out the placeable header.
        bb.putShort((short) 1); // type
        bb.putShort((short) 9); // header size = 9 words => 18 bytes

        bb.putShort((short) 0x0300); // version
        bb.putInt(12); // metafile size = 12 words => 24 bytes
        bb.putShort((short) 0); // number of objects
        bb.putInt(3); // largest record size in words => 6 bytes
        bb.putShort((short) 0); // number of members
        bb.putInt(3); // EOF record size in words => 6 bytes
        bb.putShort((short) 0); // META_EOF

        return bb.array();
    }

    /**
     * Computes the Aldus placeable checksum (XOR of the first 10 header words).
     */
    private static short computePlaceableChecksum(byte[] buf, int offset) {
        int x = 0;
        // Words: key(2), hmf, bbox(4), inch, reserved(2) => 10 words => 20 bytes
        for (int i = 0; i < 20; i += 2) {
            // Each pair of bytes is read as a little-endian word and XORed into x. For example, if
            // the words are 0x0001 and 0x0003 and all the others are zero, the result is 0x0002.
            int lo = buf[offset + i] & 0xFF;
            int hi = buf[offset + i + 1] & 0xFF;
            int w = lo | (hi << 8); // little-endian word
            x ^= w;
        }
        // Every word is below 0x10000, so x fits in 16 bits and the cast keeps its bit pattern.
        return (short) x;
    }

    /**
     * Uses freehep-graphicsio-emf, loaded reflectively, to generate a one-pixel white EMF.
     * Returns null if the library is unavailable.
     */
    private static byte[] tryBlankEmfBytes() throws Exception {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // A missing library throws ClassNotFoundException. That exception, and
            // InvocationTargetException from any invoked method, are both
            // ReflectiveOperationException, so the catch below turns either one into null.
            Class<?> clazz = Class.forName("org.freehep.graphicsio.emf.EMFGraphics2D");
            Object g2 = instantiateEmfGraphics(clazz, baos);
            if (g2 == null) {
                return null;
            }

            // The calls run as start, set colour, fill the single pixel, end, and the bytes are
            // read from baos only after endExport has run.
            clazz.getMethod("startExport").invoke(g2);
            clazz.getMethod("setColor", Color.class).invoke(g2, Color.WHITE);
            clazz.getMethod("fillRect", int.class, int.class, int.class, int.class).invoke(g2, 0, 0, 1, 1);
            clazz.getMethod("endExport").invoke(g2);

            return baos.toByteArray();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * Tries the known EMFGraphics2D constructor shapes, then any (OutputStream, Dimension) constructor.
     */
    private static Object instantiateEmfGraphics(Class<?> clazz, ByteArrayOutputStream baos)
        throws ReflectiveOperationException {
        Dimension size = new Dimension(1, 1);

        // Each exact signature is tried in turn. A NoSuchMethodException moves on to the next one,
        // while any other reflective failure propagates to tryBlankEmfBytes.
        try {
            return clazz.getConstructor(ByteArrayOutputStream.class, Dimension.class).newInstance(baos, size);
        } catch (NoSuchMethodException ignored) {
        }

        try {
            return clazz.getConstructor(OutputStream.class, Dimension.class).newInstance(baos, size);
        } catch (NoSuchMethodException ignored) {
        }

        try {
            return clazz.getConstructor(ByteArrayOutputStream.class, int.class, int.class).newInstance(baos, 1, 1);
        } catch (NoSuchMethodException ignored) {
        }

        try {
            return clazz.getConstructor(OutputStream.class, int.class, int.class).newInstance(baos, 1, 1);
        } catch (NoSuchMethodException ignored) {
        }

        // As a last resort, the method scans public two-argument constructors whose first
        // parameter is OutputStream or a subtype and whose second is Dimension or a subtype.
        Constructor<?>[] ctors = clazz.getConstructors();
        Constructor<?> preferred = null;
        for (Constructor<?> ctor : ctors) {
            Class<?>[] params = ctor.getParameterTypes();
            if (params.length != 2) {
                continue;
            }
            boolean firstIsOutput = OutputStream.class.isAssignableFrom(params[0]);
            boolean secondIsDimension = Dimension.class.isAssignableFrom(params[1]);
            if (!firstIsOutput || !secondIsDimension) {
                continue;
            }
            // An exact (ByteArrayOutputStream, Dimension) signature is used at once.
            if (params[0] == ByteArrayOutputStream.class && params[1] == Dimension.class) {
                return ctor.newInstance(baos, size);
            }
            // Otherwise the first qualifying constructor is kept, and it is replaced by any
            // constructor whose first parameter is exactly OutputStream.
            if (preferred == null || params[0] == OutputStream.class) {
                preferred = ctor;
            }
        }

        if (preferred != null) {
            return preferred.newInstance(baos, size);
        }

        // No usable constructor means no graphics object, so tryBlankEmfBytes returns null and EMF
        // pictures stay untouched.
        return null;
    }
}
