package com.app.slh;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.app.slh.model.PrintSettingsLyricHelper;
import com.app.slh.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChordProParserTest {

    private static final String SONG = "{title:Morning Road}\n{subtitle:The Test Band}\n{key:G}\n{tempo:96}\n"
            + "[G]Walking down the [C]morning road\n\n{soc}\n[D]Sing it [G]loud\n{eoc}\n{c:Play it softly}\n"
            + "{sot}\ne|--3--[Am]--|\n{eot}\n";

    private String render(long transpose) {
        Song song = new Song(1L, "Morning Road");
        song.setLyrics(SONG);
        song.setTranspose(transpose);
        ChordProParser parser = new ChordProParser(RuntimeEnvironment.getApplication(), true, true,
                new PrintSettingsLyricHelper(), false, false);
        return parser.processLyrics(song, true, true, true, true, true, 480).toString();
    }

    @Test
    public void rendersEachPartOfAChordProSong() {
        String html = render(0);
        assertTrue(html.contains("class=\"lyricsHeader\""));
        assertTrue(html.contains(">Morning Road</div>"));
        assertTrue(html.contains("class=\"lyricsSubTitle\""));
        assertTrue(html.contains(">The Test Band</div>"));
        // key and tempo box
        assertTrue(html.contains("<span class=\"chord\">G<span>"));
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
        String html = render(2);
        assertTrue(html.contains("onload='convert(\"2\",true);"));
        // chords keep their written value in the HTML: the page's convert() moves every element of class chord
        assertTrue(html.contains("<script>initChords()</script>"));
        assertTrue(html.matches("(?s).*<div class=\"chord\"[^>]*>D</div>.*"));
        assertFalse(html.contains("convert(\"0\""));
    }
}
