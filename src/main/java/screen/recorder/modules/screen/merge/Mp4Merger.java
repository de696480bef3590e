/*
 * Joins several MP4 segments end to end into one file with mp4parser. The audio tracks of every
 * input are appended into one track and the video tracks into another, in list order. A single
 * path is only renamed; two or more are parsed, built and written to the target, and the inputs
 * are then deleted. The result is true on success and false on bad arguments or any exception.
 */
package screen.recorder.modules.screen.merge;

import android.text.TextUtils;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import screen.recorder.storage.FileUtils;

public class Mp4Merger {
    /**
     * 合并录制的音频和视频文件
     */
    public static boolean mergeFiles(List<String> strPathList, String strTargetPath) {
        // A null or empty list or a blank target returns false without touching any file.
        if (strPathList == null || strPathList.size() <= 0 || TextUtils.isEmpty(strTargetPath)) {
            return false;
        }
        // One segment needs no parsing, so it is moved to the target and renameFile's result is
        // returned.
        if (strPathList.size() == 1) {
            String videoPath = strPathList.get(0);
            File sourceFile = new File(videoPath);
            return FileUtils.renameFile(sourceFile, strTargetPath);
        }
        try {
            List<Movie> movies = new ArrayList<>();
            for (String strMedia : strPathList) {
                File file = new File(strMedia);
                // Missing paths are skipped; for example, with three paths and the middle one
                // missing, the first and third are joined.
                if (file.exists()) {
                    movies.add(MovieCreator.build(strMedia));
                }
            }

            List<Track> audioTracks = new LinkedList<>();
            List<Track> videoTracks = new LinkedList<>();

            for (Movie m : movies) {
                for (Track t : m.getTracks()) {
                    // "soun" and "vide" are the MP4 handler types for audio and video, so tracks
                    // of any other handler type are dropped.
                    if ("soun".equals(t.getHandler())) {
                        audioTracks.add(t);
                    }
                    if ("vide".equals(t.getHandler())) {
                        videoTracks.add(t);
                    }
                }
            }

            Movie result = new Movie();

            // Empty lists are skipped, so inputs without sound give a video-only file.
            if (!audioTracks.isEmpty()) {
                result.addTrack(new AppendTrack(
                        audioTracks.toArray(new Track[audioTracks.size()])
                ));
            }
            if (!videoTracks.isEmpty()) {
                result.addTrack(new AppendTrack(
                        videoTracks.toArray(new Track[videoTracks.size()])
                ));
            }

            Container out = new DefaultMp4Builder().build(result);
            FileChannel channel = new RandomAccessFile(String.format(strTargetPath), "rw").getChannel();
            // The finally block closes the channel even if writing the container throws.
            try {
                out.writeContainer(channel);
            } finally {
                channel.close();
            }

            //delete temp files
            for (String strMedia : strPathList) {
                // Inputs are deleted only after the write returns, so an earlier exception leaves
                // every segment on disk; delete's result is ignored.
                File file = new File(strMedia);
                if (file.exists()) {
                    file.delete();
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
