/*
 * Removes or blanks hyperlinks in Office documents that are already loaded through Apache POI.
 * There is one public clean overload each for Word documents, workbooks, OOXML slide shows and
 * legacy slide shows. Each overload walks its model down to where links are stored: Word bodies
 * recurse through tables into paragraphs, workbooks visit each defined cell, and slides recurse
 * through group shapes and tables into text runs. The objects passed in are changed in place and
 * nothing is returned, so the caller must save the document afterwards to keep the edits.
 */
package com.zalnetor.ws.servlet.api.anon2.office;

import org.apache.poi.hslf.usermodel.HSLFGroupShape;
import org.apache.poi.hslf.usermodel.HSLFHyperlink;
import org.apache.poi.hslf.usermodel.HSLFShape;
import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hslf.usermodel.HSLFTextShape;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFGroupShape;
import org.apache.poi.xslf.usermodel.XSLFHyperlink;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableCell;
import org.apache.poi.xslf.usermodel.XSLFTableRow;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xwpf.usermodel.IBody;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextCharacterProperties;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHyperlink;

public final class Anon2OfficeHyperlinkCleaner {

    private Anon2OfficeHyperlinkCleaner() {
    }

    /**
     * Headers and footers are bodies separate from the main text, so each one is walked with the
     * same recursion after the body.
     */
    public static void clean(XWPFDocument document) {
        cleanBody(document);
        for (XWPFHeader header : document.getHeaderList()) {
            cleanBody(header);
        }
        for (XWPFFooter footer : document.getFooterList()) {
            cleanBody(footer);
        }
    }

    public static void clean(Workbook workbook) {
        for (Sheet sheet : workbook) {
            for (Row row : sheet) {
                for (Cell cell : row) {
                    // Cells without a link are skipped; a link is removed only for the XSSF and
                    // HSSF cell types matched below.
                    Hyperlink hyperlink = cell.getHyperlink();
                    if (hyperlink == null) {
                        continue;
                    }
                    if (cell instanceof XSSFCell xssfCell) {
                        xssfCell.removeHyperlink();
                    } else if (cell instanceof HSSFCell hssfCell) {
                        hssfCell.removeHyperlink();
                    }
                }
            }
        }
    }

    public static void clean(XMLSlideShow slideShow) {
        for (XSLFSlide slide : slideShow.getSlides()) {
            for (XSLFShape shape : slide.getShapes()) {
                cleanShape(shape);
            }
        }
    }

    public static void clean(HSLFSlideShow slideShow) {
        for (HSLFSlide slide : slideShow.getSlides()) {
            for (HSLFShape shape : slide.getShapes()) {
                cleanShape(shape);
            }
        }
    }

    /**
     * A table cell is itself a body, so recursing per cell also reaches tables nested inside cells
     * at any depth. Body elements that are neither paragraphs nor tables are passed over.
     */
    private static void cleanBody(IBody body) {
        for (IBodyElement bodyElement : body.getBodyElements()) {
            if (bodyElement instanceof XWPFParagraph paragraph) {
                clean(paragraph);
                continue;
            }

            if (bodyElement instanceof XWPFTable table) {
                for (XWPFTableRow row : table.getRows()) {
                    for (XWPFTableCell cell : row.getTableCells()) {
                        cleanBody(cell);
                    }
                }
            }
        }
    }

    /**
     * Only attributes are unset: the relationship id that points at the target, the tooltip and
     * the target frame. The hyperlink element and its runs stay, so the visible text is kept; the
     * is-set checks avoid unsetting attributes that are absent.
     */
    private static void clean(XWPFParagraph paragraph) {
        for (CTHyperlink hyperlink : paragraph.getCTP().getHyperlinkList()) {
            if (hyperlink.isSetId()) {
                hyperlink.unsetId();
            }
            if (hyperlink.isSetTooltip()) {
                hyperlink.unsetTooltip();
            }
            if (hyperlink.isSetTgtFrame()) {
                hyperlink.unsetTgtFrame();
            }
        }
    }

    /**
     * Group shapes recurse, so groups nested at any depth are reached. The early returns stop a
     * group or table from falling through to the text-shape check after its contents are handled.
     */
    private static void cleanShape(XSLFShape shape) {
        if (shape instanceof XSLFGroupShape groupShape) {
            for (XSLFShape childShape : groupShape.getShapes()) {
                cleanShape(childShape);
            }
            return;
        }

        if (shape instanceof XSLFTable table) {
            for (XSLFTableRow row : table.getRows()) {
                for (XSLFTableCell cell : row.getCells()) {
                    for (XSLFTextParagraph paragraph : cell.getTextParagraphs()) {
                        clean(paragraph);
                    }
                }
            }
            return;
        }

        if (shape instanceof XSLFTextShape textShape) {
            for (XSLFTextParagraph paragraph : textShape.getTextParagraphs()) {
                clean(paragraph);
            }
        }
    }

    private static void clean(XSLFTextParagraph paragraph) {
        for (XSLFTextRun run : paragraph.getTextRuns()) {
            clean(run);
        }
    }

    /**
     * Runs without a link return at once. For linked runs, the properties are requested with the
     * create flag set so a non-null object comes back. Unsetting the click and mouse-over entries
     * drops both actions and keeps the text and its formatting.
     */
    private static void clean(XSLFTextRun run) {
        XSLFHyperlink hyperlink = run.getHyperlink();
        if (hyperlink == null) {
            return;
        }

        // Any runtime failure is printed to standard output and swallowed, so one bad run does not
        // stop the remaining runs and slides from being cleaned.
        try {
            CTTextCharacterProperties runProperties = run.getRPr(true);
            if (runProperties.isSetHlinkClick()) {
                runProperties.unsetHlinkClick();
            }
            if (runProperties.isSetHlinkMouseOver()) {
                runProperties.unsetHlinkMouseOver();
            }
        } catch (RuntimeException exception) {
            System.out.println("Anon2 could not clean PPTX hyperlink run. Continuing without failing the document.");
            exception.printStackTrace(System.out);
        }
    }

    /**
     * Links in legacy slides are overwritten rather than removed: the address and label become
     * empty strings and the link records remain in the shape. Groups recurse as in the XSLF walk.
     */
    private static void cleanShape(HSLFShape shape) {
        if (shape instanceof HSLFGroupShape groupShape) {
            for (HSLFShape childShape : groupShape.getShapes()) {
                cleanShape(childShape);
            }
            return;
        }

        if (shape instanceof HSLFTextShape textShape) {
            for (HSLFHyperlink hyperlink : textShape.getHyperlinks()) {
                hyperlink.setAddress("");
                hyperlink.setLabel("");
            }
        }
    }
}
