package com.app.slh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.app.slh.Fragments.LyricFragment;
import com.app.slh.model.Song;
import com.app.slh.utility.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ChordProParserTest {

    private static final String SONG = "{title:Morning Road}\n{subtitle:The Test Band}\n{key:G}\n{tempo:96}\n"
            + "[G]Walking down the [C]morning road\n\n{soc}\n[D]Sing it [G]loud\n{eoc}\n{c:Play it softly}\n"
            + "{sot}\ne|--3--[Am]--|\n{eot}\n";

    private static final String DIRECTIVES = "{title:Night Train}\n{capo:2}\n[Verse 1]\n[Em]Rolling [C/G]on\n"
            + "{c:Intro: 4 bars}\n{sob}\n[Am]Over the hill\n{eob}\n{start_of_bridge}\n[F]Down the line\n{end_of_bridge}\n"
            + "{soc}\n[G]Home again\n{eoc}\n{soh}\nSing out loud\n{eoh}\n{pause:1:30}\n{#band only}\n{document:chart.pdf}\n";

    // The parser as the lyric page builds it, with the print settings from the preferences.
    private static String render(String lyrics, long transpose, boolean pageSections) {
        Song song = new Song(1L, "Morning Road");
        song.setLyrics(lyrics);
        song.setTranspose(transpose);
        ChordProParser parser = new ChordProParser(RuntimeEnvironment.getApplication(), true, true,
                LyricFragment.getPrintSettingsFromPreferences(RuntimeEnvironment.getApplication()), pageSections, false);
        return parser.processLyrics(song, true, true, true, true, true, 480).toString();
    }

    private static List<String> all(String regex, String html) {
        List<String> found = new ArrayList<>();
        for (Matcher m = Pattern.compile(regex).matcher(html); m.find(); ) {
            found.add(m.group(1));
        }
        return found;
    }

    @Test
    public void rendersEachPartOfAChordProSong() {
        String html = render(SONG, 0, false);
        assertTrue(html.contains("class=\"lyricsHeader\""));
        assertTrue(html.contains(">Morning Road</div>"));
        assertTrue(html.contains("class=\"lyricsSubTitle\""));
        assertTrue(html.contains(">The Test Band</div>"));
        // key and tempo box
        assertTrue(html.contains("&nbsp;</span><span class=\"chord\">G</span></div>"));
        assertTrue(html.contains(" 96</div>"));
        // chords over lyrics: a chord row above a lyric row
        assertTrue(html.matches("(?s).*<div class=\"chord\"[^>]*>G</div>.*<div class=\"chord\"[^>]*>C</div>.*Walking down the.*morning road.*"));
        // chorus block with its label, the comment, the tab block with its chord marked
        assertTrue(html.contains("<div class='chorus'"));
        assertTrue(html.matches("(?s).*class=\"songPart\"[^>]*>Chorus</span>.*Sing it.*"));
        assertTrue(html.matches("(?s).*<div class=\"comment\"[^>]*>Play it softly</div>.*"));
        assertTrue(html.matches("(?s).*<pre class=\"tab\"[^>]*>e\\|--3--<span class=\"chord\"[^>]*>Am</span>--\\|<br/></pre>.*"));
        // no transposition asked
        assertTrue(html.contains("convert(\"0\",true);"));
    }

    @Test
    public void transposedSongAsksThePageToMoveEveryChord() {
        String html = render(SONG, 2, false);
        assertTrue(html.contains("onload='convert(\"2\",true);"));
        // chords keep their written value in the HTML: the page's convert() moves every element of class chord
        assertTrue(html.contains("<script>initChords()</script>"));
        assertTrue(html.matches("(?s).*<div class=\"chord\"[^>]*>D</div>.*"));
        assertFalse(html.contains("convert(\"0\""));
    }

    @Test
    public void eachDirectiveRendersAsItsKindAndOnlyChordsAreMovedByTranspose() {
        String html = render(DIRECTIVES, 0, false);
        // transpose moves what has class chord: chords only, never the capo line or other text
        assertEquals(List.of("Em", "C/G", "Am", "F", "G"), all("class=\"chord\"[^>]*>([^<]*)<", html));
        assertTrue(html.matches("(?s).*<div class=\"capo\"[^>]*>Capo 2</div>.*"));
        // a comment keeps the text after its first colon
        assertTrue(html.matches("(?s).*<div class=\"comment\"[^>]*>Intro: 4 bars</div>.*"));
        // a bridge is labelled as a bridge, a chorus as a chorus, [Verse 1] names its part
        assertEquals(List.of("Verse 1", "Bridge", "Bridge", "Chorus"), all("class=\"songPart\"[^>]*>([^<]*)</span>", html));
        assertTrue(html.contains("<span class='highlight' style='background-color:#FFFF00;color:#000000;'>Sing out loud</span>"));
        assertTrue(html.contains("<div class='pause' time='1:30'></div>"));
        assertFalse(html.contains("band only"));
        assertFalse(html.contains("chart.pdf"));
    }

    @Test
    public void aKeyMovesByLetterStepsRoundTheOctaveAndKeepsItsSuffix() {
        assertEquals("B", Utilities.transposeKey("C", -1));
        assertEquals("Bm", Utilities.transposeKey("Am", 1));
        assertNull(Utilities.transposeKey(null, 1));
    }

    @Test
    public void eachSectionIsAnAnchorAndPagingBySectionHidesTheOthers() {
        String html = render(DIRECTIVES, 0, false);
        // title, verse, bridge, bridge, chorus: one anchor each, numbered in order, every one closed
        assertEquals(List.of("1", "2", "3", "4", "5"), all("<div id='anchor(\\d+)' class='anchor'>", html));
        assertEquals(html.split("<div", -1).length, html.split("</div>", -1).length);
        assertFalse(html.contains("hideNonVisibleSections(anchor);"));
        assertTrue(render(DIRECTIVES, 0, true).contains(
                "if (anchor) {        hideNonVisibleSections(anchor);        anchorNum++;"));
    }
}
