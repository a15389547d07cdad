/*
 * Flattens a meeting document once into a list of sized blocks, then renders that list as Word
 * paragraphs or as wrapped lines on PDF pages, so both formats share their text and order. The PDF
 * path keeps one open content stream and a vertical cursor, and starts a new page whenever the
 * next line would fall below the bottom margin. Before measuring and wrapping, any character the
 * embedded font cannot encode is replaced.
 */
package com.lannotro.murmur

import com.lannotro.murmur.meeting.MeetingExporter
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.poi.xwpf.usermodel.XWPFDocument

/**
 * Writes a [MeetingExporter.Document] as a PDF (Apache PDFBox) or a Word document (Apache POI),
 * in the order of the HTML export: title, meta line, notes, sections, then the transcript.
 */
internal object DocumentWriter {

    /** One paragraph: its text, its size in points and whether it is a heading. */
    private class Block(val text: String, val size: Float, val heading: Boolean = false)

    private fun blocks(document: MeetingExporter.Document): List<Block> = buildList {
        add(Block(document.title, 20f, heading = true))
        add(Block(document.meta, 10f))
        document.notes.forEach { add(Block(it, 11f)) }
        document.sections.forEach { section ->
            add(Block(section.heading, 14f, heading = true))
            section.items.forEach { item ->
                val mark = when (item.done) {
                    true -> "[x] "
                    false -> "[ ] "
                    // true gives a checked box, false an empty one, and null a plain bullet, so
                    // items without a done state read as a list.
                    null -> "- "
                }
                add(Block(mark + item.text, 11f))
            }
        }
        // As in the HTML page, the heading appears only when sections precede the transcript.
        if (document.transcript.isNotEmpty() && document.sections.isNotEmpty()) add(Block("Transcript", 14f, heading = true))
        document.transcript.forEach { line ->
            add(Block("${line.time}   ${line.speaker?.let { "$it: " }.orEmpty()}${line.text}", 11f))
        }
    }

    /** Writes [document] to [out] as [format], PDF or Word. */
    fun write(format: MeetingExporter.ExportFormat, document: MeetingExporter.Document, out: OutputStream) {
        // Any format other than PDF is written as Word.
        if (format == MeetingExporter.ExportFormat.PDF) pdf(document, out) else word(document, out)
    }

    /**
     * use closes the Word document after writing. out itself is not closed here; the caller's save
     * closes it.
     */
    private fun word(document: MeetingExporter.Document, out: OutputStream) = XWPFDocument().use { doc ->
        blocks(document).forEach { block ->
            doc.createParagraph().createRun().apply {
                setText(block.text)
                isBold = block.heading
                setFontSize(block.size.toDouble())
            }
        }
        doc.write(out)
    }

    /** A4 pages in the app's own font; characters it has no glyph for print as "?". */
    private fun pdf(document: MeetingExporter.Document, out: OutputStream) = PDDocument().use { pdf ->
        val font = DocumentWriter::class.java.getResourceAsStream("/composeResources/com.lannotro.murmur.resources/font/instrument_sans.ttf")!!
            .use { PDType0Font.load(pdf, it) }
        // A 56-point margin on each side leaves about 483 points of A4's roughly 595-point width
        // for text.
        val margin = 56f
        val width = PDRectangle.A4.width - 2 * margin
        // The stream stays null until the first line forces the first page to be opened.
        var stream: PDPageContentStream? = null
        var y = 0f
        blocks(document).forEach { block ->
            val leading = block.size * 1.4f
            // Space before each block: a heading gets its own size, so 14 points before a section
            // heading, and other blocks get 4 points. Each line then takes 1.4 times the size, so
            // 15.4 points for 11-point text.
            y -= if (block.heading) block.size else 4f
            // lines() splits on line breaks first, so each break starts a new line and only the
            // pieces between breaks are wrapped.
            block.text.lines().flatMap { wrap(printable(it, font), font, block.size, width) }.forEach { line ->
                if (stream == null || y - leading < margin) {
                    // The previous page's stream is closed before the next one opens; PDFBox needs
                    // every content stream closed before save.
                    stream?.close()
                    val page = PDPage(PDRectangle.A4).also(pdf::addPage)
                    stream = PDPageContentStream(pdf, page)
                    // Moves the cursor back to the top margin, about 786 points up on an A4 page.
                    y = page.mediaBox.height - margin
                }
                // The baseline moves down by the full leading before the line is drawn, so the
                // first line sits one leading below the margin.
                y -= leading
                stream.apply {
                    beginText()
                    setFont(font, block.size)
                    // Inside a beginText block this places the text at (margin, y), measured from
                    // the page's bottom-left corner.
                    newLineAtOffset(margin, y)
                    showText(line)
                    endText()
                }
            }
        }
        // Closes the last page's stream before the document is saved.
        stream?.close()
        pdf.save(out)
    }

    /**
     * encode throws for a character the font has no glyph for, and runCatching turns that
     * character into '?'.
     */
    private fun printable(text: String, font: PDFont): String =
        text.map { c -> if (runCatching { font.encode(c.toString()) }.isSuccess) c else '?' }.joinToString("")

    /** Breaks [text] between words into lines no wider than [width] (a longer word gets a line of its own). */
    private fun wrap(text: String, font: PDFont, size: Float, width: Float): List<String> = buildList {
        var line = ""
        text.split(' ').forEach { word ->
            val longer = if (line.isEmpty()) word else "$line $word"
            // getStringWidth measures in thousandths of the font size, so a width of 5000 at 11
            // points is 55 points. The isNotEmpty check lets a word that is too wide start a line
            // on its own.
            if (line.isNotEmpty() && font.getStringWidth(longer) / 1000 * size > width) {
                add(line)
                line = word
            } else {
                line = longer
            }
        }
        // Always adds the last line, so empty text still gives one empty line and blank lines keep
        // their space.
        add(line)
    }
}
