/*
 * Turns one song's ChordPro-style lyric text into a complete HTML page, with its styles and
 * scripts inline. processLyrics writes the head: a viewport tag, bundled font faces and JavaScript
 * for restyling, chord transposition, pause detection and section paging. It then asks
 * LyricsFormated for the body and adds fixed tap strips for paging. LyricsFormated splits the
 * lyric into lines and classifies each with TestForSongPart, then sends it to a helper that
 * renders headings, comment divs, tab blocks or two-row chord tables. The line loop shares
 * mAnchorCount, inTab and inHighlight through instance fields, so they carry state from one line
 * to the next. Each chord is written with class "chord", which the page's initChords and convert
 * scripts use to transpose chords in the browser when the page loads.
 */
package com.app.slh;

import android.content.Context;
import android.text.TextUtils;

import com.app.slh.model.ChoproEnum;
import com.app.slh.model.PrintSettings;
import com.app.slh.model.PrintSettingsLyricHelper;
import com.app.slh.model.Song;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ChordProParser {

    /**
     * Picks the colour scheme: true keeps the page's default colours, false gives a black
     * background with white text. It also sets the colour of the chorus left border.
     */
    private boolean mIsLight;
    /**
     * Sent to the page's convert script as its isSharp argument. That argument decides whether
     * transposed black-key roots are named with sharps (C#, F#) or with flats (Db, Gb).
     */
    private boolean mTransposeToSharp;
    /**
     * Per-element style settings (title, subtitle, chords, lyric text, song parts, comments,
     * tablature, highlights) that processLyrics passes down to LyricsFormated.
     */
    private PrintSettingsLyricHelper mPrintSettings;
    /**
     * When true, the paging scripts show only the section being navigated to and hide every other
     * anchor div; when false, paging just scrolls.
     */
    private boolean mPageSections;
    /**
     * When true, the page uses a fixed viewport tag and skips the onload changeViewScale call;
     * otherwise the song's lyrics scale sets the viewport zoom.
     */
    private boolean mUseLegacyZoom;
    /**
     * Number used for the next anchor div id ("anchor1", "anchor2", ...). Any value above 1 means
     * an anchor div is still open and must be closed before the next one opens or at the end.
     */
    private int mAnchorCount = 1;
    private Context mContext;
    private int _popupDetailsIdCtr = 1;
    /**
     * True between a start-of-tab and an end-of-tab line. While it is set, lines are written raw
     * inside the <pre> block and song-part markers open no new anchor div.
     */
    boolean inTab = false;
    /**
     * Set when a lyric segment contains "{soh" and cleared at "{eoh". Lyric cells and segments
     * read it to apply highlight colours. It lives on the instance, so a highlight can carry over
     * across lines.
     */
    boolean inHighlight = false;

    /**
     * Public list that the constructor creates empty.
     */
    public ArrayList<PopupDetails> PopupList;

    /**
     * Only stores the rendering options; no HTML is built until processLyrics is called.
     */
    public ChordProParser(Context context, boolean isLight, boolean transposeToSharp, PrintSettingsLyricHelper printSettings, boolean pageSections,
                          boolean useLegacyZoom) {
        this.mContext = context;
        mIsLight = isLight;
        mPrintSettings = printSettings;
        mPageSections = pageSections;
        mTransposeToSharp = transposeToSharp;
        mUseLegacyZoom = useLegacyZoom;

        PopupList = new ArrayList<>();

    }

    /**
     * Builds the whole page in one pass: reset the anchor counter, build the onload script, write
     * the head, add the top tap strip, add the formatted lyrics, run initChords, then add the
     * bottom tap strip and close the document. The show flags are forwarded to LyricsFormated
     * unchanged. deviceWidth is used only in the onload changeViewScale call.
     */
    public StringBuilder processLyrics(Song currentSong, Boolean showTitles, Boolean showLyrics, Boolean showChords, Boolean showKey,
                                       Boolean showTempo, int deviceWidth) {
        // Numbering restarts at 1 on every call, so the first section is always "anchor1". The
        // page's script also starts its anchorNum at 1.
        this.mAnchorCount = 1;
        StringBuilder sb = new StringBuilder();

        // The song's stored transpose step in semitones. It is applied in the browser, not here,
        // so the HTML keeps the original chord names.
        long transposeValue = currentSong.getTranspose();
        String isSharpJs = mTransposeToSharp ? "true" : "false";
        // Locale.ENGLISH keeps the digits ASCII so that parseInt in the page can read them. For
        // example, a transpose of -2 with flats chosen gives convert("-2",false);. onload fires
        // after the inline initChords script has filled the chords array, so convert finds every
        // chord.
        String onBodyLoadString = "convert(\"" + String.format(Locale.ENGLISH, "%d", transposeValue) + "\"," + isSharpJs + ");";

        // Adds a call that rescales the viewport after load. For example, lyrics scale 9 on a
        // 720-pixel-wide device adds changeViewScale("1.2",720);.
        if (mUseLegacyZoom == false) {
            onBodyLoadString += "changeViewScale(" + "\"" + getZoomValueFrom((int) currentSong.getLyricsScale()) + "\",";
            onBodyLoadString += deviceWidth + ")" + ";";
        }
        // The body's onScroll handler runs scrollWindow on every scroll, so pause markers are
        // checked as the view moves. The #container div opened here is closed by the last append
        // in this method.
        String bodyString = mIsLight ? "<body onScroll='scrollWindow()' onload='" + onBodyLoadString + "'><div id=\"container\">" :
                "<body onScroll='scrollWindow()' onload='" + onBodyLoadString + "' bgcolor=\"#000000\" text=\"white\" ><div id=\"container\">";

        // The three snippets fill the three %s slots of jsSectionMover in order: going forward,
        // going back to an anchor above 1, and going back to anchor 1. With paging on, going back
        // to anchor 1 passes null, which shows every section again. With paging off, all three are
        // empty strings.
        String anchorJS = mPageSections ? "hideNonVisibleSections(anchor);" : "";
        String anchorJS2 = mPageSections == false ? "" : "hideNonVisibleSections(anchor);";
        String anchorJS3 = mPageSections ? "hideNonVisibleSections(null);" : "";

        // Run through String.format, so any literal percent sign added to this script must be
        // written as %%. goToAnchor scrolls to anchor anchorNum+1 only if that element exists.
        // goBackAnchor moves down one anchor while the target is above 1, and on reaching 1
        // scrolls there and restores all sections. recalculateWidth copies the window width onto
        // the body every 500 ms.
        String jsSectionMover = String
                .format("var anchorNum = 1;function hideNonVisibleSections(anchorToShow) {    var elements = document.getElementsByClassName('anchor');    for (var i = 0; i < elements.length; i++) {        if (anchorToShow === null || elements[i].id === anchorToShow.id) {            elements[i].style.display = 'block';        } else {            elements[i].style.display = 'none';        }    }}" +
                                "function recalculateWidth() { " +
                                "\t\tvar innerWidth = 0;" +
                                "\t\tvar text_reflow = function () {" +
                                "\t\t\tif (window.innerWidth != innerWidth) {" +
                                "\t\t\t\tinnerWidth = window.innerWidth; " +
                                "\t\t\t\tdocument.getElementsByTagName('body')[0].style.width = innerWidth+'px';" +
                                "\t\t\t}" +
                                "\t\t};" +
                                "\t\ttext_reflow();" +
                                "\t\tsetInterval(text_reflow, 500);" +
                                "}" +
                                "function goToAnchor() {    var anchor = document.getElementById('anchor' + (anchorNum + 1));    if (anchor) {        %s        anchorNum++;        anchor.scrollIntoView();    }}function goBackAnchor() {    var anchor = document.getElementById('anchor' + (anchorNum - 1));    if ((anchorNum - 1) > 1) {        if (anchor) {            %s            anchorNum--;            anchor.scrollIntoView();        }    }    else if ((anchorNum - 1) === 1) {        anchorNum--;        anchor.scrollIntoView();        %s    } }",
                        anchorJS, anchorJS2, anchorJS3);

        // The viewport tag for the non-legacy mode. The initial scale comes from the same step
        // table as the onload call, so a lyrics scale of 5 gives initial-scale=0.8.
        String viewPortTagContent = "<meta content=\"width=device-width,user-scalable=no,initial-scale="
                + this.getZoomValueFrom((int) currentSong.getLyricsScale()) + "\" name=\"viewport\" />";

        // The head turns off text selection and loads fonts bundled with the app under family
        // names. The chord script transposes each class-"chord" element. For example, "F#m7" moved
        // up 2 with flats: root F# is 6, bound(8) is "Ab", so the result is "Abm7". "D/F#" moved
        // down 1 with sharps gives "C#/F". A root letter outside A–H gives -999, and the chord
        // stays unchanged.
        sb.append("<html><head><title>Mobile Website</title>"
                + (this.mUseLegacyZoom ? "<meta content=\"width=device-width,initial-scale=1.0,maximum-scale=5,minimum-scale=0\" name=\"viewport\" />" : viewPortTagContent) +
                "<style>" +
                "* {   -webkit-user-select: none;" +
                "}" +
                "@font-face {    font-family: \"Lucida Console\";    src: url('file:///android_asset/fonts/LUCON.TTF');}" +

                "@font-face {    font-family: Arial;    src: url('file:///android_asset/fonts/ARIAL.TTF');}@font-face {    font-family: Arial;    src: url('file:///android_asset/fonts/ARIALBD.TTF');    font-weight: bold;}@font-face {    font-family: Arial;    src: url('file:///android_asset/fonts/ARIALI.TTF');    font-style: italic;}@font-face {    font-family: Arial;    src: url('file:///android_asset/fonts/ARIALBI.TTF');    font-weight: bold;    font-style: italic;}" +
                "@font-face {    font-family: Times New Roman;    src: url('file:///android_asset/fonts/TIMES.TTF');}@font-face {    font-family: Times New Roman;    src: url('file:///android_asset/fonts/TIMESBD.TTF');    font-weight: bold;}@font-face {    font-family: Times New Roman;    src: url('file:///android_asset/fonts/TIMESI.TTF');    font-style: italic;}@font-face {    font-family: Times New Roman;    src: url('file:///android_asset/fonts/TIMESBI.TTF');    font-weight: bold;    font-style: italic;}" +
                "@font-face {    font-family: Verdana;    src: url('file:///android_asset/fonts/VERDANA.TTF');}@font-face {    font-family: Verdana;    src: url('file:///android_asset/fonts/VERDANAB.TTF');    font-weight: bold;}@font-face {    font-family: Verdana;    src: url('file:///android_asset/fonts/VERDANAI.TTF');    font-style: italic;}@font-face {    font-family: Verdana;    src: url('file:///android_asset/fonts/VERDANAZ.TTF');    font-weight: bold;    font-style: italic;}" +
                "#container{width:100%;overflow: auto;}" +
                "td { padding-top:2px;  padding-bottom:2px;}" +
                "</style>" +
                "<script>" +
                "function changeColorOfElements(className, color) {" +
                "\tvar elements = document.getElementsByClassName(className);" +
                "\tfor (var i = 0; i < elements.length; i++) {" +
                "\t\telements[i].style.color=color; " +
                "\t}" +
                "\t}" +

                "function changeFontName(className, fontName) {" +
                "\tvar elements = document.getElementsByClassName(className);" +
                "\tfor (var i = 0; i < elements.length; i++) {" +
                "\t\telements[i].style.fontFamily=fontName; " +
                "\t}" +
                "\t}" +

                "function changeBackGroundColorOfElements(className, color) {" +
                "\tvar elements = document.getElementsByClassName(className);" +
                "\tfor (var i = 0; i < elements.length; i++) {" +
                "\t\telements[i].style.backgroundColor=color; " +
                "\t}" +
                "\t}" +

                "function changeFontSize(className, size) {" +
                "\tvar elements = document.getElementsByClassName(className);" +
                "\tfor (var i = 0; i < elements.length; i++) {" +
                "\t\telements[i].style.fontSize=size; " +
                "\t}" +
                "\t}" +

                "function changeFontWeight(className,isBold,isItalic) {" +
                "\tvar elements = document.getElementsByClassName" +
                "\t(className);" +
                "\tfor (var i = 0; i < elements.length; i++) {" +
                "\t\telements[i].style.fontWeight='normal'; " +
                "\t\t\telements[i].style.fontStyle='normal'; " +
                "\t\t}" +
                "\t " +
                "\tif(isBold != true && isItalic != true)" +
                "\t\treturn;" +
                "\tfor (var i = 0; i < elements.length; i++) {" +
                "\t\tif(isBold == true)" +
                "\t\t\telements[i].style.fontWeight='bold';" +
                "\t\tif(isItalic == true)" +
                "\t\t\telements[i].style.fontStyle='italic';" +
                "\t\t}" +
                "}" +

                "function changeViewScale(scale, deviceWidth) {" +
                "\tdocument.querySelector('meta[name=viewport]').setAttribute(        " +
                "  'content',           " +
                "'width=200px, initial-scale='+ scale +', user-scalable=no');" +
                "}" +

                "function chord(c, element){" +
                "\tthis.v = null;" +
                "\tthis.originalValue = c.replace(/&nbsp;/g,' ');" +
                "\tthis.element = element;" +
                "\tthis.bound = function bound(i){" +
                "\t\tif (i==null)" +
                "\t\t\ti = 0;" +
                "\t\twhile(i>11)" +
                "\t\t\ti-=12;" +
                "\t\twhile(i<0)" +
                "\t\t\ti+=12;" +
                "\t\treturn i;" +
                "\t};" +
                "\tthis.getValue = function(i, g){" +
                "\t\tvar o = null;" +
                "\t\tswitch(i.charAt(0)){" +
                "\t\t\tcase 'C':" +
                "\t\t\t\to = 0; break;" +
                "\t\t\tcase 'D':" +
                "\t\t\t\to = 2; break;" +
                "\t\t\tcase 'E':" +
                "\t\t\t\to = 4; break;" +
                "\t\t\tcase 'F':" +
                "\t\t\t\to = 5; break;" +
                "\t\t\tcase 'G':" +
                "\t\t\t\to = 7; break;" +
                "\t\t\tcase 'A':" +
                "\t\t\t\to = 9; break;" +
                "\t\t\tcase 'H':" +
                "\t\t\t\to = 11;" +
                "\t\t\t\tbreak;" +
                "\t\t\tcase 'B':" +
                "\t\t\t\to = 11;" +
                "\t\t\t\tbreak;" +
                "         default:" +
                "             o = -999;" +
                "             break;" +
                "\t\t}" +
                "\t\tswitch(i.charAt(1)){" +
                "\t\t\tcase '#':" +
                "\t\t\t\to+=1; break;" +
                "\t\t\tcase 'b':" +
                "\t\t\t\to-=1; break;" +
                "\t\t}" +
                "\t\treturn o;" +
                "\t};" +
                "\tthis.getChordRoot = function(i,isSharp){" +
                "\t\tvar o = 'err';" +
                "\t\tswitch(i){" +
                "\t\t\tcase 0:" +
                "\t\t\t\to = 'C'; break;" +
                "\t\t\tcase 1:" +
                "\t\t\t\tif(isSharp)" +
                "\t\t\t\t\to = 'C#';" +
                "\t\t\t\telse" +
                "\t\t\t\t\to = 'Db';" +
                "\t\t\t\tbreak;" +
                "\t\t\tcase 2:" +
                "\t\t\t\to = 'D'; break;" +
                "\t\t\tcase 3:" +
                "\t\t\t\tif(isSharp)" +
                "\t\t\t\t\to = 'D#';" +
                "\t\t\t\telse" +
                "\t\t\t\t\to = 'Eb';" +
                "\t\t\t\tbreak;" +
                "\t\t\tcase 4:" +
                "\t\t\t\to = 'E'; break;" +
                "\t\t\tcase 5:" +
                "\t\t\t\to = 'F'; break;" +
                "\t\t\tcase 6:" +
                "\t\t\t\tif(isSharp)" +
                "\t\t\t\t\to = 'F#'; " +
                "\t\t\t\telse" +
                "\t\t\t\t\to = 'Gb';" +
                "\t\t\t\tbreak;" +
                "\t\t\tcase 7:" +
                "\t\t\t\to = 'G'; break;" +
                "\t\t\tcase 8:" +
                "\t\t\t\tif(isSharp)" +
                "\t\t\t\t\to = 'G#'; " +
                "\t\t\t\telse" +
                "\t\t\t\t\to = 'Ab';" +
                "\t\t\t\tbreak;" +
                "\t\t\tcase 9:" +
                "\t\t\t\to = 'A'; break;" +
                "\t\t\tcase 10:" +
                "\t\t\t\tif(isSharp)" +
                "\t\t\t\t\to = 'A#'; " +
                "\t\t\t\telse" +
                "\t\t\t\t\to = 'Bb';" +
                "\t\t\t\tbreak;" +
                "\t\t\tcase 11:" +
                "\t\t\t\to = 'B';" +
                "\t\t\t\tbreak;" +
                "\t\t}" +
                "\t\treturn o;" +
                "\t}; " +
                "this.prepareChordForTranspose = function(chordValue){ var originalValue = chordValue.trim(); var newChord = originalValue.trim(); var spanForSpace = ''; var spanLocationIndex = originalValue.indexOf('<span'); if(spanLocationIndex > -1){ newChord = originalValue.substring(0, spanLocationIndex); spanForSpace = chordValue.substring(spanLocationIndex); } return [newChord, spanForSpace]; };" +
                "this.trans = function (p, isSharp) {" +
                "var sharpPos = 0;" +
                "var newChord = this.originalValue;" +
                "if (p === 0) { newChord = this.originalValue; }" +
                "else {" +
                "var slash = this.originalValue.indexOf('/');" +
                "if (slash != -1) {" +
                "var chrdParts = this.originalValue.split('/');" +
                "if (chrdParts[0].substr(1, 1) == '#' | chrdParts[0].substr(1, 1) == 'b') {" +
                "sharpPos = 1;" +
                "}" +
                "var baseChord = chrdParts[0].substr(0, sharpPos + 1);" +
                "var chordFlavour = chrdParts[0].substr(sharpPos + 1);" +
                "var rootVal = this.getValue(baseChord);" +
                "if (rootVal > -1) {" +
                "var part1 = this.getChordRoot(this.bound(rootVal + p), isSharp) + chordFlavour;" +
                "var part2 = this.originalValue.substr(slash + 1);" +
                "var overVal = this.getValue(part2);" +
                "\tif (overVal > -1) {" +
                "part2 = this.getChordRoot(this.bound(overVal + p), isSharp);" +
                "\t}" +
                "newChord = part1 + '/' + part2;" +
                "}" +
                "}" +
                "else {" +
                "if (this.originalValue.substr(1, 1) == '#' | this.originalValue.substr(1, 1) == 'b') {" +
                "sharpPos = 1;" +
                "}" +
                "var baseChord = this.originalValue.substr(0, sharpPos + 1);" +
                "var chordFlavour = this.originalValue.substr(sharpPos + 1);" +
                "var origVal = this.getValue(baseChord);" +
                "if (origVal > -1) {" +
                "newChord = this.getChordRoot(this.bound(origVal + this.bound(p)), isSharp) + chordFlavour;" +
                "}" +
                "}" +
                "}" +
                "return newChord;" +
                "};" +
                "}" /* end of chord */ +

                "var chords = new Array();" +
                "function initChords(){" +
                "\tvar elements = document.getElementsByClassName('chord');" +
                "\tfor (var i = 0; i < elements.length; i++) {" +
                "\t\tvar chordvalue = elements[i].innerHTML;" +
                "\t\tobjChord = new chord(chordvalue,elements[i]);" +
                "\t\tchords.push(objChord);" +
                "\t}" +
                "}" +

                "function convert(transposeValue,isSharp){" +
                "     var elements = document.getElementsByClassName('chord'); " +
                "\t    for (var i = 0; i < chords.length; i++) {" +
                "\t\t    objChord = chords[i];" +
                "\t\t    var newChord = objChord.trans(parseInt(transposeValue), isSharp);" +
                "\t\t    objChord.element.innerHTML = newChord;" +
                "\t    }" +
                "}" +

                "function getOffset( el ) {" +
                "    var _x = 0;" +
                "    var _y = 0;" +
                "    while( el && !isNaN( el.offsetLeft ) && !isNaN( el.offsetTop ) ) {" +
                "        _x += el.offsetLeft - el.scrollLeft;" +
                "        _y += el.offsetTop - el.scrollTop;" +
                "        el = el.offsetParent;" +
                "    }" +
                "    return { top: _y, left: _x };" +
                "}" +

                // pauses auto-scrolling when a pause marker reaches the top of the view
                "function scrollWindow(){" +
                "\tvar elements = document.getElementsByClassName('pause');" +
                "    for (var i = 0; i < elements.length; i++) {" +
                "    \tif(elements[i].getBoundingClientRect().top === 0){" +
                "    \t\tvar time = elements[i].getAttribute('time');" +
                "    \t\tvar displayText = 'Time to pause is: ' + time; " +
                "        javascript:window.SCROLLMANAGER.pauseScrolling(time);" +
                "    \t}" +
                "    }" +
                "}" +
                jsSectionMover +
                "</script>" +
                "</head>" + bodyString);

        // A transparent fixed strip over the top 10% of the viewport: tapping it calls
        // goBackAnchor. The plain <div> opened after it wraps the lyrics and is closed in the
        // final append.
        sb.append("<div " + "onclick=\"goBackAnchor();\" " +
                "id=\"page_up\" " +
                "style=\"height:10%;" +
                "width: 100%;" +
                "\tpadding-top: 20px;" +
                "padding-right: 10px;" +
                "position: fixed;" +
                "top: 0;\"></div>" + "<div>");

        // The lyrics are styled with the settings given to the constructor, not settings passed
        // per call.
        sb.append(this.LyricsFormated(currentSong.getName(), currentSong.getLyrics(), showTitles, showLyrics, showChords, showKey, showTempo,
                mPrintSettings));

        // The trailing line breaks let the last lines scroll clear of the bottom tap strip.
        // initChords must come after all the lyric markup so that every chord element already
        // exists when it runs. The page_down strip mirrors page_up at the bottom and calls
        // goToAnchor.
        sb.append("<br/><br/><br/><br/><br/></div>" + "<script>initChords()</script>" + "<div " + "onclick=\"goToAnchor();\" " +
                "id=\"page_down\" " +
                "style=\"height:10%;" +
                "width: 100%;" +
                "\tpadding-top: 20px;" +
                "padding-right: 10px;" +
                "position: fixed;" +
                "bottom: 0;\"></div>" + "</div></body></html>");

        // The builder is returned as is, so the caller can append more content or convert it to a
        // string.
        return sb;
    }

    /**
     * Sorts one already HTML-encoded line into a ChoproEnum value by checking prefixes only. The
     * first matching test wins, so the order of the checks matters. Lines that start with neither
     * "[" nor "{" are always none. Examples: "{soc}" and "{start_of_bridge}" give startofchorus,
     * "[Verse 2]" gives songpart, "{c: Softly}" gives comment and "{tempo: 90}" gives tempo.
     */
    private ChoproEnum TestForSongPart(String lyricLine) {
        // Trimming first lets leading whitespace before a directive still be recognised.
        lyricLine = lyricLine.trim();
        Boolean isBracketed = StringUtils.startsWith(lyricLine, "[");
        Boolean isBraced = StringUtils.startsWith(lyricLine, "{");

        if (!isBracketed && !isBraced)
            return ChoproEnum.none;

        // One leading "{" is removed and then one leading "["; all later checks ignore case. "t:"
        // needs a colon as its second character, so "tempo:" does not match it and falls through
        // to its own check further down.
        lyricLine = StringUtils.removeStart(lyricLine, "{");
        lyricLine = StringUtils.removeStart(lyricLine, "[");
        if (StringUtils.startsWithIgnoreCase(lyricLine, "soc"))
            return ChoproEnum.startofchorus;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "sob"))
            return ChoproEnum.startofchorus;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "eoc"))
            return ChoproEnum.endofchorus;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "eob"))
            return ChoproEnum.endofchorus;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "start_of_chorus"))
            return ChoproEnum.startofchorus;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "end_of_chorus"))
            return ChoproEnum.endofchorus;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "start_of_bridge"))
            return ChoproEnum.startofchorus;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "end_of_bridge"))
            return ChoproEnum.endofchorus;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "soh"))
            return ChoproEnum.startofhighlight;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "eoh"))
            return ChoproEnum.endofhighlight;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "start_of_highlight"))
            return ChoproEnum.startofhighlight;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "end_of_highlight"))
            return ChoproEnum.endofhighlight;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "capo"))
            return ChoproEnum.capo;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "document"))
            return ChoproEnum.noprintcomment;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "audio"))
            return ChoproEnum.noprintcomment;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "#"))
            return ChoproEnum.noprintcomment;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "t:"))
            return ChoproEnum.title;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "title:"))
            return ChoproEnum.title;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "subtitle:"))
            return ChoproEnum.subtitle;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "su:"))
            return ChoproEnum.subtitle;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "define:"))
            return ChoproEnum.chordgrid;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "st:"))
            return ChoproEnum.subtitle;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "sot"))
            return ChoproEnum.startoftab;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "eot"))
            return ChoproEnum.endoftab;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "start_of_tab"))
            return ChoproEnum.startoftab;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "end_of_tab"))
            return ChoproEnum.endoftab;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "c:"))
            return ChoproEnum.comment;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "comment:"))
            return ChoproEnum.comment;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "key:"))
            return ChoproEnum.key;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "tempo:"))
            return ChoproEnum.tempo;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "chorus"))
            return ChoproEnum.songpart;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "outro"))
            return ChoproEnum.songpart;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "note"))
            return ChoproEnum.note;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "prechorus"))
            return ChoproEnum.songpart;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "verse"))
            return ChoproEnum.songpart;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "repeat"))
            return ChoproEnum.songpart;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "refrain"))
            return ChoproEnum.songpart;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "pre-chorus"))
            return ChoproEnum.songpart;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "bridge"))
            return ChoproEnum.songpart;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "climb"))
            return ChoproEnum.songpart;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "coda"))
            return ChoproEnum.songpart;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "solo"))
            return ChoproEnum.songpart;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "keyboard"))
            return ChoproEnum.songpart;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "guitar"))
            return ChoproEnum.songpart;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "bass"))
            return ChoproEnum.songpart;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "drum"))
            return ChoproEnum.songpart;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "horn"))
            return ChoproEnum.songpart;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "Instrumental"))
            return ChoproEnum.songpart;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "Interlude"))
            return ChoproEnum.songpart;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "intro"))
            return ChoproEnum.songpart;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "pause"))
            return ChoproEnum.pause;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "steel"))
            return ChoproEnum.songpart;
        else if (StringUtils.startsWithIgnoreCase(lyricLine, "ending"))
            return ChoproEnum.songpart;

        // An unmatched bracketed line becomes none and renders as a lyric, as in "[G]Amazing
        // grace". An unmatched braced directive is treated as a no-print comment and dropped.
        if (isBracketed) {
            return ChoproEnum.none;
        }

        return ChoproEnum.noprintcomment;
    }

    /**
     * Renders the lyric body line by line and returns it as one HTML string. Each song part, title
     * or chorus opens a numbered anchor div that the paging scripts move between. Key and tempo
     * values found along the way are collected and written last, in a block fixed to the top
     * right. The show flags switch elements between shown and display:none rather than leaving
     * them out, except for titles, key and tempo, which are left out.
     */
    private String LyricsFormated(String songName, String lyric, Boolean showTitles, Boolean showLyrics, Boolean showChords, Boolean showKey,
                                  Boolean showTempo, PrintSettingsLyricHelper printSettings) {
        String tempo = "";
        String key = "";
        String rawLine;

        StringBuilder newLyric = new StringBuilder();

        // The pattern splits on both LF and CRLF line endings, so lyrics from either source
        // produce the same lines.
        String[] lineArray = lyric.split("\\r?\\n");

        // Splitting an empty string still yields one empty line, so emptiness is tested on the
        // whole lyric. The early return writes a placeholder and skips the key/tempo block and the
        // anchors.
        if (lyric.length() == 0) {
            return newLyric.append("<div>").append("<span>No Lyrics</span>").append("</div>").append("</div>").toString();
        }

        for (int i = 0; i < lineArray.length; i++) {

            // Each line is HTML-encoded before classification. Braces and square brackets are not
            // encoded, so directives and chords are still found, while angle brackets, quotes and
            // ampersands in lyrics cannot become markup.
            rawLine = TextUtils.htmlEncode(lineArray[i]);

            switch (this.TestForSongPart(rawLine)) {
                // A song-part heading starts a new section. The previous anchor div is closed only
                // if one was opened earlier. For example, "[Verse]" opens anchor1, and a later
                // "[Chorus]" writes "</div>" and then opens anchor2. Inside a tab, only the
                // heading is written.
                case songpart: // divs around lines
                    if (!inTab) {
                        if (mAnchorCount > 1) {
                            newLyric.append("</div>");
                        }
                        newLyric.append(String.format("<div id='anchor%d' class='anchor'>", this.mAnchorCount++));
                    }
                    newLyric.append(this.GetSongPartLyricLine(rawLine, printSettings, inHighlight));
                    break;

                // Styled with the chord settings. "{capo: 3}" renders as "Capo  3", because the
                // text after the first colon keeps its leading space. "{capo}" has no colon and
                // renders nothing.
                case capo:
                    newLyric.append(this.GeDivLyricLine(rawLine, "capo", "Capo ", printSettings.songchords));
                    break;
                case title:
                    // The closing brace is removed first and then a lowercase "{title:" or "{t:"
                    // prefix. For "{title: Amazing Grace}" this leaves " Amazing Grace".
                    String _songTitle = StringUtils.trim(rawLine);
                    _songTitle = StringUtils.removeEnd(_songTitle, "}");
                    _songTitle = StringUtils.removeStart(_songTitle, "{title:");
                    _songTitle = StringUtils.removeStart(_songTitle, "{t:");
                    if (!_songTitle.isEmpty() && showTitles) {

                        // Outside a tab, a shown title starts its own numbered anchor section.
                        if (!inTab) {
                            newLyric.append(String.format(Locale.ENGLISH, "<div id='anchor%d' class='anchor'>", this.mAnchorCount++));
                        }

                        // Empty colour, background and font-name settings leave their CSS property
                        // out entirely instead of writing an empty value.
                        String _titleDisplay = printSettings.songtitle.Show ? "block" : "none";
                        String _titleFontSize = printSettings.songtitle.FontSize;
                        String _titleFontWeight = printSettings.songtitle.IsBold ? "bold" : "normal";
                        String _titleFontStyle = printSettings.songtitle.IsItalic ? "italic" : "normal";
                        String _titleFontWeightUnderline = printSettings.songtitle.IsUnderlined ? "text-decoration:underline;" : "";
                        String _titleFontBackgroundColor = printSettings.songtitle.fontBackgroundColor.isEmpty() ? "" : String.format(
                                "background-color:%s;", printSettings.songtitle.fontBackgroundColor);
                        String _titleFontColor = printSettings.songtitle.fontColor.isEmpty() ? "" : String.format("color:%s;",
                                printSettings.songtitle.fontColor);
                        String _titleFontName = printSettings.songtitle.FontName.isEmpty() ? "" : String.format("font-family:%s;",
                                printSettings.songtitle.FontName);
                        newLyric.append(
                                String.format(
                                        "<div class=\"lyricsHeader\" id=\'anchor1\' class=\'anchor\' style=\"display:%s;font-size:%s;font-weight:%s;font-style:%s;%s%s%s%s\">%s</div>",
                                        _titleDisplay, _titleFontSize, _titleFontWeight, _titleFontStyle, _titleFontWeightUnderline,
                                        _titleFontBackgroundColor, _titleFontColor, _titleFontName, _songTitle));

                    }
                    break;
                case subtitle:
                    // The same removal as for titles, with three prefix spellings. Subtitles open
                    // no anchor section.
                    String _songSubTitle = StringUtils.trim(rawLine);
                    _songSubTitle = StringUtils.removeEnd(_songSubTitle, "}");
                    _songSubTitle = StringUtils.removeStart(_songSubTitle, "{subtitle:");
                    _songSubTitle = StringUtils.removeStart(_songSubTitle, "{su:");
                    _songSubTitle = StringUtils.removeStart(_songSubTitle, "{st:");
                    if (!_songSubTitle.isEmpty() && showTitles) {
                        String _songSubTitleDisplay = printSettings.songSubTitle.Show ? "block" : "none";
                        String _songSubTitleFontSize = printSettings.songSubTitle.FontSize;
                        String _songSubTitleFontWeight = printSettings.songSubTitle.IsBold ? "bold" : "normal";
                        String _songSubTitleFontStyle = printSettings.songSubTitle.IsItalic ? "italic" : "normal";
                        String _songSubTitleFontWeightUnderline = printSettings.songSubTitle.IsUnderlined ? "underline" : "";
                        String _songSubTitleFontBackgroundColor = printSettings.songSubTitle.fontBackgroundColor.isEmpty() ? "" : String.format(
                                "background-color:%s;", printSettings.songSubTitle.fontBackgroundColor);
                        String _songSubTitleFontColor = printSettings.songSubTitle.fontColor.isEmpty() ? "" : String.format("color:%s;",
                                printSettings.songSubTitle.fontColor);
                        String _songSubTitleFontName = printSettings.songSubTitle.FontName.isEmpty() ? "" : String.format("font-family:%s;",
                                printSettings.songSubTitle.FontName);

                        newLyric.append(String.format(
                                "<div class=\"lyricsSubTitle\" style=\"display:%s;font-size:%s;font-weight:%s;font-style:%s;text-decoration:%s;%s%s%s\">%s</div>",
                                _songSubTitleDisplay, _songSubTitleFontSize, _songSubTitleFontWeight, _songSubTitleFontStyle,
                                _songSubTitleFontWeightUnderline, _songSubTitleFontBackgroundColor, _songSubTitleFontColor, _songSubTitleFontName,
                                _songSubTitle));
                    }

                    break;
                case key:
                    // The last non-empty key directive wins. It is only stored here and written in
                    // the top-right block after the loop.
                    String _key = rawLine;

                    _key = StringUtils.trim(_key);
                    _key = StringUtils.removeEnd(_key, "}");
                    _key = StringUtils.removeStart(_key, "{key:");
                    if (!_key.isEmpty()) {
                        key = _key;

                    }

                    break;
                case tempo:

                    // The text is formatted only when tempo display is on, with the localized
                    // tempo label before it. The last tempo line wins.
                    String _tempo = rawLine;

                    _tempo = StringUtils.trim(_tempo);
                    _tempo = StringUtils.removeEnd(_tempo, "}");
                    _tempo = StringUtils.removeStart(_tempo, "{tempo:");
                    if (showTempo) {
                        tempo = String.format("%s %s", this.mContext.getString(R.string.tempo), _tempo);
                    }
                    break;
                case note:
                    break;
                case comment:
                    // "{c: Play softly}" becomes a "comment" div holding " Play softly". A comment
                    // with nothing after the colon renders nothing.
                    newLyric.append(this.GeDivLyricLine(rawLine, "comment", printSettings.comments));
                    break;
                case pause:
                    // "{pause: 8}" becomes an empty div with time='8'. scrollWindow reads that
                    // attribute when the div reaches the top of the view.
                    String _newPauseLyric = rawLine;
                    _newPauseLyric = StringUtils.trim(_newPauseLyric);
                    _newPauseLyric = StringUtils.removeEnd(_newPauseLyric, "}");
                    _newPauseLyric = StringUtils.trim(_newPauseLyric);
                    _newPauseLyric = StringUtils.removeStart(_newPauseLyric, "{pause:");
                    _newPauseLyric = StringUtils.trim(_newPauseLyric);
                    newLyric.append(String.format("<div class='pause' time='%s'></div>", _newPauseLyric));
                    break;
                case chordgrid:
                    break;
                case noprintcomment:
                    break;
                // Opens a section exactly as a song-part line does, then opens a bordered chorus
                // div that the end-of-chorus case closes.
                case startofchorus:
                    if (!inTab) {
                        if (mAnchorCount > 1) {
                            newLyric.append("</div>");
                        }
                        newLyric.append(String.format("<div id='anchor%d' class='anchor'>", this.mAnchorCount++));
                    }
                    if (mIsLight) {
                        newLyric.append("<div class='chorus' style=\'padding:5px; margin: 15px;border-left: black 1px solid;\'>");
                    } else {
                        newLyric.append("<div class='chorus' style=\'padding:5px; margin: 15px;border-left: white 1px solid;\'>");
                    }
                    // The heading reads "Bridge" when the directive, after leading "{" and "[" are
                    // stripped and it is lowercased, starts with "sob" or "start_of_bridge".
                    // Otherwise it reads "Chorus", so "{soc}" shows "Chorus".
                    newLyric.append(this.GetSongPartLyricLine(StringUtils.startsWithAny(StringUtils.stripStart(rawLine.trim(), "{[").toLowerCase(), "sob", "start_of_bridge") ? "Bridge" : "Chorus", printSettings, inHighlight));
                    break;
                case endofchorus:
                    newLyric.append("</div>");
                    break;
                case startoftab:
                    // The <pre> keeps the spacing of tab lines, so columns line up. Its style
                    // comes from the tablature settings.
                    newLyric.append(
                            String.format("<pre class=\"tab\" style=\"display:%s;font-size:%s;font-weight:%s;font-style:%s;text-decoration:%s;%s%s%s\">",
                                    printSettings.tablatureText.Show ? "block" : "none", printSettings.tablatureText.FontSize,
                                    printSettings.tablatureText.IsBold ? "bold" : "normal", printSettings.tablatureText.IsItalic ? "italic" : "normal",
                                    printSettings.tablatureText.IsUnderlined ? "underline" : "",
                                    printSettings.tablatureText.fontBackgroundColor.isEmpty() ? "" : String.format("background-color:%s;",
                                            printSettings.tablatureText.fontBackgroundColor),
                                    printSettings.tablatureText.fontColor.isEmpty() ? "" : String.format("color:%s;",
                                            printSettings.tablatureText.fontColor),
                                    printSettings.tablatureText.FontName.isEmpty() ? "" : String.format("font-family:%s;",
                                            printSettings.tablatureText.FontName)

                            ));
                    // Sending later lines to the raw branch of the default case depends on this
                    // flag.
                    inTab = true;
                    break;
                case endoftab:
                    // Closes the <pre> opened by the start-of-tab case and goes back to normal
                    // lyric rendering.
                    newLyric.append("</pre>");
                    inTab = false;
                    // an end-of-tab line is also rendered like a comment line
                    newLyric.append(this.GeDivLyricLine(rawLine, "comment", printSettings.comments));
                    break;
                // Also handles none and the start/end-of-highlight values, which have no case of
                // their own. A lone "{soh}" line therefore goes through GetActualLyric, where it
                // turns highlighting on.
                default: // plain lyric lines, and raw lines inside a tab block
                    if (!inTab) {
                        // A blank line becomes a single line break, not an empty chord table.
                        if (rawLine.length() != 0) {
                            newLyric.append(this.GetActualLyric(rawLine, showChords, showLyrics, printSettings));
                        } else {
                            newLyric.append("<br/>");
                        }
                    } else {
                        // Inside a tab, each "[" becomes an opening inline chord span and each "]"
                        // closes it. For example, "[Am]--0--" keeps its place in the <pre> line
                        // while "Am" can still be transposed.
                        String newLyricsLine = StringUtils.replace(rawLine, "[",
                                String.format("<span class=\"chord\" style=\"display:%s;font-size:%s;font-weight:%s;font-style:%s;text-decoration:%s;%s%s%s\">",
                                        showChords ? "inline" : "none", printSettings.songchords.FontSize,
                                        printSettings.songchords.IsBold ? "bold" : "normal",
                                        printSettings.songchords.IsItalic ? "italic" : "normal",
                                        printSettings.songchords.IsUnderlined ? "underline" : "",
                                        printSettings.songchords.fontBackgroundColor.isEmpty() ? "" : String.format("background-color:%s;",
                                                printSettings.songchords.fontBackgroundColor),
                                        printSettings.songchords.fontColor.isEmpty() ? "" : String.format("color:%s;",
                                                printSettings.songchords.fontColor),
                                        printSettings.songchords.FontName.isEmpty() ? "" : String.format("font-family:%s;",
                                                printSettings.songchords.FontName)));

                        newLyricsLine = StringUtils.replace(newLyricsLine, "]", "</span>");
                        newLyric.append(newLyricsLine);
                        newLyric.append("<br/>");
                    }

                    break;
            }
        }

        // Positioned absolutely at the top right of the page. It is appended even when it holds
        // nothing.
        StringBuilder keyDiv = new StringBuilder("<div style='position:absolute;top:0;right:0'>");
        if (!key.isEmpty() && showKey) {
            // The key value carries class "chord", so the onload transposition also rewrites the
            // displayed key.
            keyDiv.append(String.format("<div style='font-weight:bold'><span>%s&nbsp;</span><span class=\"chord\">%s</span></div>",
                    this.mContext.getString(R.string.keyof), key));
        }
        if (!tempo.isEmpty() && showTempo) {
            keyDiv.append("<div style='font-weight:bold'>" + tempo + "</div>");
        }

        newLyric.append(keyDiv.append("</div>"));

        if (newLyric.length() == 0) {
            newLyric.append(this.GetLyricSegment(TextUtils.htmlEncode(lyric), "", showChords, showLyrics, printSettings));
        }

        // Closes the last open anchor section, if any was opened.
        if (mAnchorCount > 1) {
            newLyric.append("</div>");
        }
        return newLyric.toString();
    }

    /**
     * Wraps one lyric string, and an optional chord above it, in a "lyricSegment" div styled from
     * the chord and lyric-text settings. LyricsFormated calls it with no chord and the whole
     * encoded lyric.
     */
    private String GetLyricSegment(String lyric, String chord, Boolean showChords, Boolean showLyrics, PrintSettingsLyricHelper printSettings) {
        StringBuilder newLyric = new StringBuilder("<div class=\"lyricSegment\">");

        if (chord.length() != 0) {
            newLyric.append(
                    String.format("<div class=\"chord\" style=\"display:%s;font-size:%s;font-weight:%s;font-style:%s;text-decoration:%s;%s%s%s\">%s</div>",
                            showChords ? "block" : "none", printSettings.songchords.FontSize, printSettings.songchords.IsBold ? "bold" : "normal",
                            printSettings.songchords.IsItalic ? "italic" : "normal", printSettings.songchords.IsUnderlined ? "underline" : "",
                            printSettings.songchords.fontBackgroundColor.isEmpty() ? "" : String.format("background-color:%s;",
                                    printSettings.songchords.fontBackgroundColor),
                            printSettings.songchords.fontColor.isEmpty() ? "" : String.format("color:%s;", printSettings.songchords.fontColor),
                            printSettings.songchords.FontName.isEmpty() ? "" : String.format("font-family:%s;", printSettings.songchords.FontName),
                            chord));
        }

        // Highlight colours replace the lyric-text colour and background while inHighlight is set.
        // The background property is written only when a lyric-text background colour is
        // configured.
        newLyric.append(
                String.format(
                        "<div class=\"lyricText %s\" style=\"display:%s;font-size:%s;font-weight:%s;font-style:%s;text-decoration:%s;%s%s%s\">%s</div>",
                        inHighlight ? "highlight" : "", showLyrics ? "block" : "none", printSettings.lyrictext.FontSize,
                        printSettings.lyrictext.IsBold ? "bold" : "normal", printSettings.lyrictext.IsItalic ? "italic" : "normal",
                        printSettings.lyrictext.IsUnderlined ? "underline" : "",
                        printSettings.lyrictext.fontBackgroundColor.isEmpty() ? "" : String.format("background-color:%s;",
                                inHighlight ? printSettings.highlights.fontBackgroundColor : printSettings.lyrictext.fontBackgroundColor),
                        printSettings.lyrictext.fontColor.isEmpty() && inHighlight == false ? "" : String.format("color:%s;",
                                inHighlight ? printSettings.highlights.fontColor : printSettings.lyrictext.fontColor),
                        printSettings.lyrictext.FontName.isEmpty() == false ? String.format("font-family:%s;", printSettings.lyrictext.FontName) : "",
                        lyric));
        newLyric.append("</div>");

        return newLyric.toString();
    }

    /**
     * Lays out one lyric line as a table with a chord row above a lyric row, one cell per
     * bracketed segment, so each chord sits over the text that follows it. For example,
     * "[G]Amazing [D]grace" gives two columns: G over "Amazing" and D over "grace". Text before
     * the first bracket forms a column with an empty chord cell. Highlight markers in the text
     * update inHighlight as the cells are built.
     */
    private String GetActualLyric(String lyric, Boolean showChords, Boolean showLyrics, PrintSettingsLyricHelper printSettings) {
        StringBuilder newLyric = new StringBuilder("<table cellspacing='0' cellpadding='0'>");
        StringBuilder lyricOnly = new StringBuilder("");

        // Only reached with an empty string; it produces a single non-breaking-space segment.
        if (lyric.length() == 0) {
            newLyric.append(this.GetLyricSegment("&nbsp;", "", showChords, showLyrics, printSettings));
        } else {
            // StringUtils.split drops empty tokens, so a leading "[" gives no empty first piece.
            // "Hello [C]world" splits into "Hello " and "C]world".
            String[] segmentsFound = StringUtils.split(lyric, '[');

            String spacesPrepend;
            String spaceAppend;

            StringBuilder segmentChord = new StringBuilder("<tr>");
            StringBuilder segmentLyric = new StringBuilder("<tr>");

            String segment;
            String seg_parts_chord;
            String seg_parts_lyric;
            int seg_end_pos;

            for (int i = 0; i < segmentsFound.length; i++) {
                segment = segmentsFound[i];
                if (segment.length() == 0)
                    continue;
                spacesPrepend = "";
                spaceAppend = "";

                // get the chord part
                seg_end_pos = segment.indexOf("]");
                // With no "]", the index -1 becomes 0 after the increment below, so the whole
                // segment becomes lyric text with no chord. With "G]Amazing", the index is 1, the
                // chord is "G" and the lyric starts at 2.
                if (seg_end_pos != -1) {
                    seg_parts_chord = segment.substring(0, seg_end_pos);
                } else {
                    seg_parts_chord = "";
                }
                seg_end_pos += 1;

                // get the lyric part
                seg_parts_lyric = segment.substring(seg_end_pos);

                // add lyrics to the raw text for the new line check
                lyricOnly.append(seg_parts_lyric);

                // Chord padding is worked out from the trailing spaces of the whole segment. It is
                // used when the lyric is no longer than the chord or is all spaces (an empty lyric
                // counts). For example, "D]  " gives two hidden dashes after D, so the cell keeps
                // its width.
                if ((seg_parts_chord.length() > 0 && seg_parts_lyric.length() <= seg_parts_chord.length()) || isLyricAllSpaces(seg_parts_lyric)) {
                    spaceAppend = this.getSpacesToAppend(segment);
                }

                // build chords table cell
                segmentChord.append("<td>");
                if (seg_parts_chord.length() != 0) {
                    // get the chords span to align chord
                    if (spaceAppend.length() > 0) {
                        // The hidden dashes go after the trimmed chord name and widen the cell
                        // without showing.
                        seg_parts_chord = String.format("%s<span style=\"visibility: visible;\">%s</span>", seg_parts_chord.trim(), spaceAppend);
                    }

                    segmentChord.append(String.format(
                            "<div class=\"chord\" style=\"display:%s;font-size:%s;font-weight:%s;font-style:%s;text-decoration:%s;%s%s%s\">%s</div>",
                            showChords ? "block" : "none", printSettings.songchords.FontSize, printSettings.songchords.IsBold ? "bold" : "normal",
                            printSettings.songchords.IsItalic ? "italic" : "normal", printSettings.songchords.IsUnderlined ? "underline" : "",
                            printSettings.songchords.fontBackgroundColor.isEmpty() ? "" : String.format("background-color:%s;",
                                    printSettings.songchords.fontBackgroundColor),
                            printSettings.songchords.fontColor.isEmpty() ? "" : String.format("color:%s;", printSettings.songchords.fontColor),
                            printSettings.songchords.FontName.isEmpty() ? "" : String.format("font-family:%s;", printSettings.songchords.FontName),
                            seg_parts_chord));
                }
                segmentChord.append("</td>");

                // The lyric is trimmed when written, and HTML collapses spaces, so its leading and
                // trailing spaces are kept as hidden dashes on each side. "Amazing " gets one
                // hidden dash after it. All-space lyrics get no padding.
                if (!this.isLyricAllSpaces(seg_parts_lyric)) {
                    spacesPrepend = this.getSpacesToPrepend(seg_parts_lyric);
                    spaceAppend = this.getSpacesToAppend(seg_parts_lyric);
                } else {
                    spaceAppend = "";
                }

                // Set options for [soh] and [eoh]
                if (inHighlight) {
                    if (this.mIsLight) {
                        seg_parts_lyric = String.format("<span class='highlight' style='background-color:%s;color:%s;'>%s",
                                printSettings.highlights.fontBackgroundColor, printSettings.highlights.fontColor, seg_parts_lyric);
                    } else {
                        seg_parts_lyric = String.format("<span class='highlight' style='background-color:%s;color:%s;'>%s",
                                printSettings.highlights.fontBackgroundColor, printSettings.highlights.fontColor, seg_parts_lyric);
                    }
                }

                // This check runs after the carry-over check above, so the segment that starts a
                // highlight gets only the span that replaces "{soh}". The state stays set for
                // later segments and lines.
                if (StringUtils.contains(seg_parts_lyric, "{soh")) {
                    inHighlight = true;

                    if (mIsLight == false) {
                        seg_parts_lyric = StringUtils.replace(seg_parts_lyric, "{soh}",
                                String.format("<span class='highlight' style='background-color:%s;color:%s;'>", printSettings.highlights.fontBackgroundColor,
                                        printSettings.highlights.fontColor));
                    } else {
                        seg_parts_lyric = StringUtils.replace(seg_parts_lyric, "{soh}",
                                String.format("<span class='highlight' style='background-color:%s;color:%s;'>", printSettings.highlights.fontBackgroundColor,
                                        printSettings.highlights.fontColor));
                    }
                }

                // "{eoh}" closes the span and clears the state. While a highlight is still open,
                // each cell closes its span here and the next cell reopens one.
                if (StringUtils.contains(seg_parts_lyric, "{eoh")) {
                    inHighlight = false;
                    seg_parts_lyric = StringUtils.replace(seg_parts_lyric, "{eoh}", "</span>");
                } else {
                    if (inHighlight) {
                        seg_parts_lyric += "</span>";
                    }
                }

                // add lyric to line
                segmentLyric.append(String.format(
                        "<td><div class=\"lyricText %s\" style=\"display:%s;font-size:%s;font-weight:%s;font-style:%s;text-decoration:%s;%s%s%s\">%s%s%s</div></td>",
                        inHighlight ? "highlight" : "", showLyrics ? "block" : "none", printSettings.lyrictext.FontSize,
                        printSettings.lyrictext.IsBold ? "bold" : "normal", printSettings.lyrictext.IsItalic ? "italic" : "normal",
                        printSettings.lyrictext.IsUnderlined ? "underline" : "",
                        printSettings.lyrictext.fontBackgroundColor.isEmpty() && inHighlight == false ? "" : String.format("background-color:%s;",
                                inHighlight ? printSettings.highlights.fontBackgroundColor : printSettings.lyrictext.fontBackgroundColor),
                        printSettings.lyrictext.fontColor.isEmpty() && inHighlight == false ? "" : String.format("color:%s;",
                                inHighlight ? printSettings.highlights.fontColor : printSettings.lyrictext.fontColor),
                        (printSettings.lyrictext.FontName.isEmpty() ? "" : String.format("font-family:%s;", printSettings.lyrictext.FontName)),
                        spacesPrepend, seg_parts_lyric.trim(), spaceAppend));
            }

            segmentChord.append("</tr>");
            segmentLyric.append("</tr>");

            // The chord row is always written. The lyric row is left out when the line's lyric
            // text is empty or all spaces, so "[G] [C]" renders only chords.
            newLyric = newLyric.append(segmentChord);
            if (lyricOnly.toString().length() > 0) {
                if (!isLyricAllSpaces(lyricOnly.toString())) {
                    newLyric.append(segmentLyric);
                }
            }
        }
        newLyric.append("</table>");
        return newLyric.toString();
    }

    /**
     * Only the space character counts as blank; tabs and non-breaking spaces do not. An empty
     * string returns true.
     */
    Boolean isLyricAllSpaces(String lyric) {
        for (int i = 0; i < lyric.length(); i++) {
            if (lyric.charAt(i) != ' ')
                return false;
        }
        return true;
    }

    /**
     * Counts leading spaces and returns the same number of dashes in an invisible span, keeping
     * that gap after trimming. "  la" gives two hidden dashes; no leading spaces gives "".
     */
    String getSpacesToPrepend(String lyric) {
        StringBuilder dashes = new StringBuilder("");
        int i = 0;
        while (i < lyric.length() && lyric.charAt(i) == ' ') {
            dashes.append("-");
            i++;
        }
        if (dashes.length() > 0) {
            return String.format("<span style='visibility: hidden;'>%s</span>", dashes.toString());
        }

        return "";
    }

    /**
     * Counts trailing spaces from the end but never checks index 0. "a  " gives two dashes, and "
     * " also gives two, not three.
     */
    String getSpacesToAppend(String lyric) {
        StringBuilder dashes = new StringBuilder();
        int i = lyric.length() - 1;
        while (i > 0 && lyric.charAt(i) == ' ') {
            dashes.append("-");
            i--;
        }
        if (dashes.length() > 0) {
            return String.format("<span style='visibility: hidden;'>%s</span>", dashes.toString());
        }

        return "";
    }

    /**
     * Renders a song-part heading as a span styled from the songpart settings. Whitespace, any
     * leading backslash, "[" or "{" characters, and any trailing "]" or "}" characters are
     * stripped, so "[Chorus 2]" shows "Chorus 2".
     */
    private String GetSongPartLyricLine(String lyricLine, PrintSettingsLyricHelper printSettings, Boolean inHighlight) {

        StringBuilder newLyricLine = new StringBuilder();

        lyricLine = StringUtils.strip(lyricLine);
        lyricLine = StringUtils.stripStart(lyricLine, "\\[{");
        lyricLine = StringUtils.stripEnd(lyricLine, "]}");

        newLyricLine.append(String.format(
                "<span class=\"songPart\" style=\"display:%s;font-size:%s;font-weight:%s;font-style:%s;text-decoration:%s;%s%s%s\">%s</span>",
                printSettings.songpart.Show ? "block" : "none", printSettings.songpart.FontSize, printSettings.songpart.IsBold ? "bold" : "normal",
                printSettings.songpart.IsItalic ? "italic" : "normal", printSettings.songpart.IsUnderlined ? "underline" : "",
                printSettings.songpart.fontBackgroundColor.isEmpty() ? "" : String.format("background-color:%s;",
                        printSettings.songpart.fontBackgroundColor),
                printSettings.songpart.fontColor.isEmpty() ? "" : String.format("color:%s;", printSettings.songpart.fontColor),
                printSettings.songpart.FontName.isEmpty() ? "" : String.format("font-family:%s;", printSettings.songpart.FontName), lyricLine));

        return newLyricLine.toString();
    }

    /**
     * Same as the four-argument form, with no text put before the value.
     */
    private String GeDivLyricLine(String rawLine, String cssClass, PrintSettings printsetting) {
        return GeDivLyricLine(rawLine, cssClass, "", printsetting);
    }

    /**
     * Renders the value after the first colon of a directive as a div with the given CSS class,
     * with leadIn in front of it. Brackets and braces are stripped first, so "{c: Softly}" splits
     * into "c" and " Softly". A line with no colon, or with nothing after it, returns an empty
     * string.
     */
    private String GeDivLyricLine(String rawLine, String cssClass, String leadIn, PrintSettings printsetting) {
        StringBuilder newLyricLine = new StringBuilder();

        rawLine = StringUtils.strip(rawLine);
        rawLine = StringUtils.stripStart(rawLine, "\\[{");
        rawLine = StringUtils.stripEnd(rawLine, "]}");

        String[] splits = StringUtils.split(rawLine, ":", 2);

        if (splits.length < 2) {
            return "";
        }
        leadIn = String.format("%s%s", leadIn, splits[1]);

        newLyricLine.append(String.format(
                "<div class=\"" + cssClass + "\" style=\"display:%s;font-size:%s;font-weight:%s;font-style:%s;text-decoration:%s;%s%s%s\">%s</div>",
                printsetting.Show ? "block" : "none", printsetting.FontSize, printsetting.IsBold ? "bold" : "normal",
                printsetting.IsItalic ? "italic" : "normal", printsetting.IsUnderlined ? "underline" : "",
                printsetting.fontBackgroundColor.isEmpty() ? "" : String.format("background-color:%s;", printsetting.fontBackgroundColor),
                printsetting.fontColor.isEmpty() ? "" : String.format("color:%s;", printsetting.fontColor),
                printsetting.FontName.isEmpty() ? "" : String.format("font-family:%s;", printsetting.FontName), leadIn));

        return newLyricLine.toString();
    }

    /**
     * Maps a zoom step to a percentage label in 10% steps: steps 1–6 give 40%–90% and steps 8–27
     * give 110%–300%, so step n gives (n+3)×10%. Step 7 and any value outside 1–27 give 100%.
     */
    public static String getZoomPercentageValueFrom(int currentPercentage) {
        String zoomPercentageValue = "100%";
        switch (currentPercentage) {
            case 1:
                zoomPercentageValue = "40%";
                break;
            case 2:
                zoomPercentageValue = "50%";
                break;
            case 3:
                zoomPercentageValue = "60%";
                break;
            case 4:
                zoomPercentageValue = "70%";
                break;
            case 5:
                zoomPercentageValue = "80%";
                break;
            case 6:
                zoomPercentageValue = "90%";
                break;
            case 8:
                zoomPercentageValue = "110%";
                break;
            case 9:
                zoomPercentageValue = "120%";
                break;
            case 10:
                zoomPercentageValue = "130%";
                break;
            case 11:
                zoomPercentageValue = "140%";
                break;
            case 12:
                zoomPercentageValue = "150%";
                break;
            case 13:
                zoomPercentageValue = "160%";
                break;
            case 14:
                zoomPercentageValue = "170%";
                break;
            case 15:
                zoomPercentageValue = "180%";
                break;
            case 16:
                zoomPercentageValue = "190%";
                break;
            case 17:
                zoomPercentageValue = "200%";
                break;
            case 18:
                zoomPercentageValue = "210%";
                break;
            case 19:
                zoomPercentageValue = "220%";
                break;
            case 20:
                zoomPercentageValue = "230%";
                break;
            case 21:
                zoomPercentageValue = "240%";
                break;
            case 22:
                zoomPercentageValue = "250%";
                break;
            case 23:
                zoomPercentageValue = "260%";
                break;
            case 24:
                zoomPercentageValue = "270%";
                break;
            case 25:
                zoomPercentageValue = "280%";
                break;
            case 26:
                zoomPercentageValue = "290%";
                break;
            case 27:
                zoomPercentageValue = "300%";
                break;
        }

        return zoomPercentageValue;
    }

    /**
     * The same step table as a viewport scale factor, n/10 + 0.3: step 9 gives "1.2" and step 27
     * gives "3.0". Step 7 and out-of-range steps give "1.0". processLyrics casts the song's lyrics
     * scale to int before calling, so any fraction is dropped.
     */
    public static String getZoomValueFrom(int currentPercentage) {
        String zoomPercentageValue = "1.0";
        switch (currentPercentage) {
            case 1:
                zoomPercentageValue = "0.4";
                break;
            case 2:
                zoomPercentageValue = "0.5";
                break;
            case 3:
                zoomPercentageValue = "0.6";
                break;
            case 4:
                zoomPercentageValue = "0.7";
                break;
            case 5:
                zoomPercentageValue = "0.8";
                break;
            case 6:
                zoomPercentageValue = "0.9";
                break;
            case 8:
                zoomPercentageValue = "1.1";
                break;
            case 9:
                zoomPercentageValue = "1.2";
                break;
            case 10:
                zoomPercentageValue = "1.3";
                break;
            case 11:
                zoomPercentageValue = "1.4";
                break;
            case 12:
                zoomPercentageValue = "1.5";
                break;
            case 13:
                zoomPercentageValue = "1.6";
                break;
            case 14:
                zoomPercentageValue = "1.7";
                break;
            case 15:
                zoomPercentageValue = "1.8";
                break;
            case 16:
                zoomPercentageValue = "1.9";
                break;
            case 17:
                zoomPercentageValue = "2.0";
                break;
            case 18:
                zoomPercentageValue = "2.1";
                break;
            case 19:
                zoomPercentageValue = "2.2";
                break;
            case 20:
                zoomPercentageValue = "2.3";
                break;
            case 21:
                zoomPercentageValue = "2.4";
                break;
            case 22:
                zoomPercentageValue = "2.5";
                break;
            case 23:
                zoomPercentageValue = "2.6";
                break;
            case 24:
                zoomPercentageValue = "2.7";
                break;
            case 25:
                zoomPercentageValue = "2.8";
                break;
            case 26:
                zoomPercentageValue = "2.9";
                break;
            case 27:
                zoomPercentageValue = "3.0";
                break;
        }

        return zoomPercentageValue;
    }
}
