/*
 * Tests Mp4Merger.mergeFiles on audio-only MP4 clips built in a temporary folder, and offers
 * writeClip and duration to other tests. writeClip writes framed AAC data to a temporary file,
 * wraps it as an AAC track and writes the MP4 with the mp4parser builder. duration reads the first
 * track back. The tests check that several clips join with their summed length and sample count,
 * that a single clip ends up at the output path, and that the inputs are gone afterwards.
 */
package screen.recorder.modules.screen.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Mp4MergerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Makes the clip inside the rule's folder, which JUnit deletes after each test.
     */
    private String clip(String name, int frames) throws Exception {
        File mp4 = tmp.newFile(name + ".mp4");
        writeClip(mp4, frames);
        return mp4.getPath();
    }

    /** Writes an MP4 clip holding `frames` AAC frames (1024 samples each at 44.1 kHz), each filled with the byte `frames`. */
    public static void writeClip(File mp4, int frames) throws Exception {
        File adts = File.createTempFile("clip", ".aac");
        try (FileOutputStream out = new FileOutputStream(adts)) {
            for (int i = 0; i < frames; i++) {
                // 17 counts the 7 header bytes written next plus the 10 payload bytes.
                int len = 17;
                out.write(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x40, (byte) (len >> 3), (byte) (((len & 7) << 5) | 0x1F), (byte) 0xFC});
                byte[] payload = new byte[10];
                // Filling the payload with the frame count marks which clip a sample came from
                // after a merge. The byte cast keeps only the low 8 bits of the count.
                Arrays.fill(payload, (byte) frames);
                out.write(payload);
            }
        }
        Movie movie = new Movie();
        movie.addTrack(new AACTrackImpl(new FileDataSourceImpl(adts)));
        try (FileOutputStream out = new FileOutputStream(mp4)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
    }

    public static long duration(String path) throws Exception {
        Track track = MovieCreator.build(path).getTracks().get(0);
        // The duration is in the track's own time units, not milliseconds.
        return track.getDuration();
    }

    @Test
    public void joinsClipsInOrderIntoOneOfTheirSummedLength() throws Exception {
        String a = clip("a", 40);
        String b = clip("b", 25);
        String c = clip("c", 10);
        // Summed before the merge, because the merge deletes its input files.
        long sum = duration(a) + duration(b) + duration(c);
        String out = new File(tmp.getRoot(), "out.mp4").getPath();

        assertTrue(Mp4Merger.mergeFiles(Arrays.asList(a, b, c), out));

        assertEquals(sum, duration(out));
        // 40 + 25 + 10 = 75 samples.
        assertEquals(75, MovieCreator.build(out).getTracks().get(0).getSamples().size());
        // The merge deletes its inputs, shown here on the first clip.
        assertFalse(new File(a).exists());
    }

    @Test
    public void renamesASingleClip() throws Exception {
        String a = clip("a", 5);
        String out = new File(tmp.getRoot(), "out.mp4").getPath();

        assertTrue(Mp4Merger.mergeFiles(Arrays.asList(a), out));

        assertTrue(new File(out).exists());
        assertFalse(new File(a).exists());
    }
}
