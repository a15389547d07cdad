package com.lannotro.murmur.meeting

import com.lannotro.murmur.summary.SummaryPoint
import kotlin.math.max
import app.ui.ActionItem
import app.ui.ActionItemExtractor
import app.ui.Assignee
import app.ui.MeetingNotes

/**
 * Renders a [Meeting] to the formats a user can share. Due dates are formatted by an
 * injected [TimeFormatter].
 */
object MeetingExporter {

  /** Formats an epoch-millisecond time for display; supplied by the platform. */
  fun interface TimeFormatter {
    fun format(epochMs: Long): String
  }

  /** A bullet with an optional completed flag (only action items can be completed). */
  data class Item(val text: String, val done: Boolean? = null)
  data class Section(val heading: String, val items: List<Item>)
  data class Line(val time: String, val speaker: String?, val text: String)

  /** What the platform renders into the PDF and Word documents. */
  data class Document(
    val title: String,
    val meta: String,
    val notes: List<String>,
    val sections: List<Section>,
    val transcript: List<Line>,
  )

  /** Export formats; [document] formats are written by the platform from [document]. */
  enum class ExportFormat(val extension: String, val label: String, val document: Boolean = false) {
    PDF("pdf", "PDF", true),
    WORD("docx", "Word document", true),
    MARKDOWN("md", "Markdown"),
    TEXT("txt", "Plain text"),
    HTML("html", "Web page (HTML)"),
    SUBTITLES("srt", "Subtitles (SRT)"),
    WEBVTT("vtt", "Subtitles (WebVTT)"),
  }

  fun export(
    meeting: Meeting,
    format: ExportFormat,
    author: String,
    notes: MeetingNotes?,
    formatter: TimeFormatter,
  ): String = when (format) {
    ExportFormat.MARKDOWN -> toMarkdown(meeting, author, notes, formatter)
    ExportFormat.TEXT -> toText(meeting, author, notes, formatter)
    ExportFormat.HTML -> toHtml(document(meeting, author, notes, formatter))
    ExportFormat.SUBTITLES -> toSubtitles(meeting)
    ExportFormat.WEBVTT -> toWebVtt(meeting)
    // Document formats throw IllegalStateException here. Callers must check ExportFormat.document
    // and use document() instead.
    ExportFormat.PDF, ExportFormat.WORD ->
      error("${format.label} is a document; the platform writes it from document()")
  }

  /**
   * Suggested save name: the (sanitized) title plus extension. Control characters count
   * as unsafe too.
   */
  fun fileName(meeting: Meeting, format: ExportFormat): String {
    // These characters, and control characters, become "-".
    val unsafe = "/\\:*?\"<>|"
    val clean = meeting.title
      .map { if (it in unsafe || it.isISOControl()) '-' else it }
      .joinToString("")
      .replace(Regex("\\s+"), " ")
      .trim(' ', '.', '-')
      .take(80)
      .ifEmpty { "Meeting" }
    return "$clean.${format.extension}"
  }

  private fun metadataLine(meeting: Meeting, author: String): String =
    listOfNotNull(author, formatDuration(meeting.durationMs), meeting.transcript?.language)
      .joinToString(" · ")

  fun toText(
    meeting: Meeting,
    author: String,
    notes: MeetingNotes?,
    formatter: TimeFormatter,
  ): String = buildString {
    appendLine(meeting.title)
    appendLine(metadataLine(meeting, author))
    meeting.notes.forEach { appendLine("Note: $it") }
    appendLine()

    val summarySections = aiSummarySections(meeting)
    summarySections.forEach { section ->
      appendLine(section.heading)
      // The overview is prose; the other sections are bullet lists.
      section.items.forEach {
        // Overview items are printed as plain paragraphs without a bullet.
        appendLine(if (section.heading == HEADING_OVERVIEW) it.text else "- ${it.text}")
      }
      appendLine()
    }

    // The "Transcript" heading is written only when structured content precedes it. A bare
    // transcript has no heading.
    val hasStructured = notes?.isEmpty == false || summarySections.isNotEmpty()
    if (hasStructured) {
      if (notes?.keyPoints?.isNotEmpty() == true) {
        appendLine("Key points")
        notes.keyPoints.forEach { appendLine("- ${it.text}") }
        appendLine()
      }
      notes?.let {
        groupActionItems(it, meeting.speakerNames).forEach { (title, items) ->
          appendLine(title)
          items.forEach { item -> appendLine("- ${item.text}${dueSuffix(item, formatter)}") }
          appendLine()
        }
      }
      appendLine("Transcript")
    }
    meeting.transcript?.utterances.orEmpty().forEach { utterance ->
      append("[${formatClock(utterance.startMs)}] ")
      // When speakerNameFor returns null, the line has no speaker prefix.
      meeting.speakerNameFor(utterance)?.let { append("$it: ") }
      appendLine(utterance.text)
    }
  }

  fun toMarkdown(
    meeting: Meeting,
    author: String,
    notes: MeetingNotes?,
    formatter: TimeFormatter,
  ): String = buildString {
    appendLine("# ${meeting.title}")
    appendLine()
    appendLine(metadataLine(meeting, author))
    if (meeting.notes.isNotEmpty()) {
      appendLine()
      meeting.notes.forEach { appendLine("> $it") }
    }

    val summarySections = aiSummarySections(meeting)
    summarySections.forEach { section ->
      appendLine()
      if (section.heading == HEADING_OVERVIEW) {
        appendLine("## $HEADING_OVERVIEW")
        // Each overview item gets a blank line before it so it forms its own Markdown paragraph.
        section.items.forEach { appendLine().appendLine(it.text) }
      } else {
        // Subsections render as ### under the overview's ## heading, so the shared "AI summary
        // (beta): " prefix is dropped.
        appendLine("### ${section.heading.removePrefix("$HEADING_OVERVIEW: ")}")
        appendLine()
        section.items.forEach { appendLine("- ${it.text}") }
      }
    }

    val hasStructured = notes?.isEmpty == false || summarySections.isNotEmpty()
    if (hasStructured) {
      if (notes?.keyPoints?.isNotEmpty() == true) {
        appendLine()
        appendLine("## Key points")
        appendLine()
        notes.keyPoints.forEach { appendLine("- ${it.text}") }
      }
      notes?.let {
        groupActionItems(it, meeting.speakerNames).forEach { (title, items) ->
          appendLine()
          appendLine("## $title")
          appendLine()
          items.forEach { item ->
            val done = ActionItemExtractor.keyOf(item) in meeting.doneActionItems
            appendLine("${if (done) "- [x]" else "- [ ]"} ${item.text}${dueSuffix(item, formatter)}")
          }
        }
      }
      appendLine()
      appendLine("## Transcript")
    }
    meeting.transcript?.utterances.orEmpty().forEach { utterance ->
      appendLine()
      append("**${formatClock(utterance.startMs)}")
      meeting.speakerNameFor(utterance)?.let { append(" · $it") }
      appendLine(":** ${utterance.text}")
    }
  }

  fun toSubtitles(meeting: Meeting): String = buildString {
    meeting.transcript?.utterances.orEmpty().forEachIndexed { index, utterance ->
      appendLine(index + 1)
      appendLine(
        "${formatTimestamp(utterance.startMs)} --> " +
          "${formatTimestamp(max(utterance.endMs, utterance.startMs + 1))}",
      )
      meeting.speakerNameFor(utterance)?.let { append("$it: ") }
      appendLine(utterance.text)
      // The blank line ends the cue; SRT parsers need it between cues.
      appendLine()
    }
  }

  /**
   * WebVTT: the same cues as SRT, but with dot-separated milliseconds and `<v speaker>`
   * voice tags. A literal `-->` in a line would split the cue on re-parse, so it's
   * swapped for an arrow glyph; `<` opens a tag in cue text, so it's swapped too.
   */
  fun toWebVtt(meeting: Meeting): String = buildString {
    // The "WEBVTT" signature and the blank line after it must come before the first cue.
    appendLine("WEBVTT")
    appendLine()
    meeting.transcript?.utterances.orEmpty().forEach { utterance ->
      val start = formatTimestamp(utterance.startMs).replace(',', '.')
      // This uses the same one-millisecond floor as SRT. The comma is swapped for the dot WebVTT
      // requires, and each timestamp contains only one comma.
      val end = formatTimestamp(max(utterance.endMs, utterance.startMs + 1)).replace(',', '.')
      appendLine("$start --> $end")
      // Replacing "<" keeps cue text from opening a tag, and replacing "-->" keeps the line from
      // being read as a timing line.
      val text = utterance.text.replace("-->", "→").replace("<", "‹")
      // A ">" in the name would close the <v> tag early, so it is removed.
      val speaker = meeting.speakerNameFor(utterance)?.replace(">", "")
      appendLine(if (speaker != null) "<v $speaker>$text" else text)
      appendLine()
    }
  }

  /** The structured content of the export, for the HTML page and the platform's documents. */
  fun document(
    meeting: Meeting,
    author: String,
    notes: MeetingNotes?,
    formatter: TimeFormatter,
  ): Document {
    val sections = buildList {
      addAll(aiSummarySections(meeting))
      if (notes?.keyPoints?.isNotEmpty() == true) {
        add(Section("Key points", notes.keyPoints.map { Item(it.text) }))
      }
      notes?.let {
        groupActionItems(it, meeting.speakerNames).forEach { (title, items) ->
          add(
            Section(
              title,
              items.map { item ->
                Item(
                  "${item.text}${dueSuffix(item, formatter)}",
                  done = ActionItemExtractor.keyOf(item) in meeting.doneActionItems,
                )
              },
            ),
          )
        }
      }
    }
    val transcript = meeting.transcript?.utterances.orEmpty().map { utterance ->
      Line(formatClock(utterance.startMs), meeting.speakerNameFor(utterance), utterance.text)
    }
    return Document(
      title = meeting.title,
      meta = metadataLine(meeting, author),
      notes = meeting.notes,
      sections = sections,
      transcript = transcript,
    )
  }

  /**
   * A standalone HTML page. Every dynamic string is escaped; RTL transcript lines
   * read correctly (dir="rtl" or dir="auto" per line, <bdi> for speakers) and the
   * stylesheet switches to A4 margins for printing.
   */
  fun toHtml(document: Document): String = buildString {
    appendLine("<!doctype html>")
    appendLine("<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
    appendLine("<title>${escapeHtml(document.title)}</title>")
    appendLine("<style>")
    appendLine("body{font:15px/1.5 -apple-system,'Segoe UI',system-ui,sans-serif;color:#1c1b1a;max-width:760px;margin:40px auto;padding:0 20px}")
    appendLine("h1{font-size:26px;margin:0 0 4px}h2{font-size:17px;margin:28px 0 8px}.meta{color:#6b6660;margin:0 0 16px}")
    appendLine(".note{background:#f3f1ee;border-radius:6px;padding:8px 12px;color:#4a4643}ul{padding-left:22px}li{margin:4px 0}")
    appendLine(".done{color:#8a857f;text-decoration:line-through}.line{display:flex;gap:14px;margin:8px 0}")
    appendLine(".t{font:13px ui-monospace,Menlo,Consolas,monospace;color:#8a857f;min-width:64px;padding-top:2px}.who{font-weight:600}")
    appendLine("@page{size:A4;margin:18mm 16mm}@media print{body{margin:0;max-width:none}h2{break-after:avoid}.line{break-inside:avoid}}")
    appendLine("</style></head><body>")
    appendLine("<h1 dir=\"auto\">${escapeHtml(document.title)}</h1>")
    appendLine("<p class=\"meta\">${escapeHtml(document.meta)}</p>")
    document.notes.forEach { appendLine("<p class=\"note\" dir=\"auto\">${escapeHtml(it)}</p>") }
    document.sections.forEach { section ->
      appendLine("<h2>${escapeHtml(section.heading)}</h2>")
      appendLine("<ul>")
      section.items.forEach { item ->
        val mark = when (item.done) {
          true -> "☑ "
          false -> "☐ "
          null -> ""
        }
        appendLine(
          "<li dir=\"auto\"${if (item.done == true) " class=\"done\"" else ""}>" +
            mark + escapeHtml(item.text) + "</li>",
        )
      }
      appendLine("</ul>")
    }
    if (document.transcript.isNotEmpty()) {
      // As in the text formats, the heading appears only when sections precede it.
      if (document.sections.isNotEmpty()) appendLine("<h2>Transcript</h2>")
      document.transcript.forEach { line ->
        val dir = if (containsRtl(line.text)) "rtl" else "auto"
        appendLine(
          "<div class=\"line\"><span class=\"t\">${escapeHtml(line.time)}</span>" +
            "<p dir=\"$dir\" style=\"margin:0\">" +
            (line.speaker?.let { "<bdi class=\"who\">${escapeHtml(it)}:</bdi> " } ?: "") +
            escapeHtml(line.text) + "</p></div>",
        )
      }
    }
    appendLine("</body></html>")
  }

  /**
   * Action items bucketed into yours, others' (split by recorded owner, unnamed owners
   * last), shared and unassigned. Buckets without items are dropped.
   */
  fun groupActionItems(
    notes: MeetingNotes,
    names: Map<Int, String>,
  ): List<Pair<String, List<ActionItem>>> {
    val byAssignee = notes.actionItems.groupBy { it.assignee }
    val others = byAssignee[Assignee.OTHERS].orEmpty()
    val othersByOwner = others.groupBy { item ->
      item.ownerVoice?.let { speakerLabel(null, it, names) }
    }
    val otherGroups = othersByOwner.entries
      .sortedWith(compareBy { it.key == null })
      .map { (owner, items) ->
        val title = if (owner == null) "Action items for others" else "Action items for $owner"
        title to items
      }
    // Unassigned items are labelled "Other action items" only when some item has an assignee.
    val hasNamedAssignee = byAssignee.keys.any { it != null }
    return buildList {
      add("Action items for you" to byAssignee[Assignee.YOU])
      addAll(otherGroups)
      add("Shared action items" to byAssignee[Assignee.EVERYONE])
      add(
        (if (hasNamedAssignee) "Other action items" else "Action items") to byAssignee[null],
      )
    }.mapNotNull { (title, items) -> items?.takeIf { it.isNotEmpty() }?.let { title to it } }
  }

  private fun dueSuffix(item: ActionItem, formatter: TimeFormatter): String =
    item.dueAtMs?.let { " (due ${formatter.format(it)})" }.orEmpty()

  fun formatTimestamp(millis: Long): String {
    // Negative times clamp to zero. Hours are not wrapped, so 3_723_456 ms gives "01:02:03,456"
    // and 360_000_000 ms gives "100:00:00,000".
    val clamped = millis.coerceAtLeast(0L)
    val hours = clamped / 3_600_000
    val minutes = clamped / 60_000 % 60
    val seconds = clamped / 1_000 % 60
    val ms = clamped % 1_000
    return "${hours.pad(2)}:${minutes.pad(2)}:${seconds.pad(2)},${ms.pad(3)}"
  }

  /** Heading for the AI summary's plain-paragraph overview. */
  private const val HEADING_OVERVIEW = "AI summary (beta)"

  /** One evidence bullet: the claim plus up to three timestamps in parentheses. */
  private fun toSummaryItem(
    utterances: List<Utterance>,
    point: SummaryPoint,
  ): Item {
    // Out-of-range line indices are skipped before take(3). With 10 utterances, lines [2, 99, 5]
    // yield two timestamps.
    val times = point.lines.mapNotNull { utterances.getOrNull(it)?.startMs }
      .take(3).joinToString(", ") { formatClock(it) }
    // If no index resolves, the claim is shown without empty parentheses.
    val text = if (times.isEmpty()) point.text else "${point.text} ($times)"
    return Item(text)
  }

  /**
   * AI summary sections in the export: a labelled overview paragraph, then decisions,
   * action items and open questions, each bullet carrying its timestamps. Empty when
   * no summary has been generated.
   */
  fun aiSummarySections(meeting: Meeting): List<Section> {
    val ai = meeting.aiSummary ?: return emptyList()
    val utterances = meeting.transcript?.utterances.orEmpty()
    return buildList {
      if (ai.overview.isNotBlank()) {
        add(Section(HEADING_OVERVIEW, listOf(Item(ai.overview))))
      }
      listOf(
        "Decisions" to ai.decisions,
        "Action items" to ai.actionItems,
        "Open questions" to ai.openQuestions,
      ).filter { it.second.isNotEmpty() }.forEach { (label, points) ->
        add(Section("$HEADING_OVERVIEW: $label", points.map { toSummaryItem(utterances, it) }))
      }
    }
  }

  /** RTL heuristic: true when characters from right-to-left script ranges outnumber other letters. */
  fun containsRtl(text: String): Boolean {
    var rtl = 0
    var ltr = 0
    for (ch in text) {
      // Code points in the Hebrew/Arabic blocks and the RTL presentation forms count whether or
      // not they are letters. Anything else counts only if it is a letter. Empty text and ties
      // return false.
      when (ch.code) {
        in 0x0590..0x08FF, in 0xFB1D..0xFDFF, in 0xFE70..0xFEFF -> rtl++
        else -> if (ch.isLetter()) ltr++
      }
    }
    return rtl > ltr
  }

  /**
   * "&" must be replaced first. If it ran later, it would re-escape the entities made by the other
   * replacements, turning "<" into "&amp;lt;".
   */
  private fun escapeHtml(value: String): String = value
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")
    .replace("\"", "&quot;")

  /**
   * padStart only adds leading zeros and never truncates, so a value wider than the width is kept
   * whole.
   */
  private fun Long.pad(width: Int): String = toString().padStart(width, '0')
}
