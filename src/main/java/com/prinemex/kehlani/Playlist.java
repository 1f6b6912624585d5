package com.prinemex.kehlani;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. Built by a Builder, filled with tracks by a
 * PlaylistExpander, and kept in a file as one JSON object by a PlaylistIo.
 */
public class Playlist {
    public final String id, title, creator, annotation, info, image;
    public final List<AudioItem> tracks;

    private Playlist(Builder builder) {
        id = builder.id;
        title = builder.title;
        creator = builder.creator;
        annotation = builder.annotation;
        info = builder.info;
        image = builder.image;
        tracks = new ArrayList<>(builder.tracks);
    }

    public static class Builder {
        public final String id, title;
        public String creator, annotation, info, image;
        final List<AudioItem> tracks = new ArrayList<>();

        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * Makes the tracks of a playlist from the entries of four arrays. cancel() may be called from
     * another thread while setTracks runs; a cancelled expander builds nothing.
     */
    public static class PlaylistExpander extends Builder {
        private volatile boolean started, running, cancelled;

        public PlaylistExpander(String id, String title) {
            super(id, title);
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++)
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            running = false;
            return this;
        }

        @Override public Playlist build() {
            return cancelled ? null : super.build();
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Reads and writes a playlist file: a plain name is taken from the app's files folder, anything
     * else as a path. The file's last modified time is the playlist's timestamp. Setting cancelMode
     * from another thread stops a read or write in progress.
     */
    public static class PlaylistIo {
        public enum CancelMode { NONE, CANCELLED }

        public volatile CancelMode cancelMode = CancelMode.NONE;
        public long timestamp;
        private Playlist playlist;
        private boolean failed;
        private volatile boolean reading, writing;

        public PlaylistIo() {
        }

        public PlaylistIo(Playlist playlist) {
            this.playlist = playlist;
        }

        private static File getFile(Context context, String filename) {
            return filename.contains(File.separator) ? new File(filename) : new File(context.getFilesDir(), filename);
        }

        /**
         * Reads the file and its timestamp. Content that is no playlist leaves hasFailed() true.
         *
         * @throws java.io.FileNotFoundException when the file is missing
         */
        public void open(Context context, String filename) throws IOException {
            final File file = getFile(context, filename);
            reading = true;
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                timestamp = file.lastModified();
                final byte[] bytes = new byte[(int) file.length()];
                in.readFully(bytes);
                final JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
                final JSONArray jsonTracks = json.getJSONArray("tracks");
                final Builder builder = new Builder(json.getString("id"), json.optString("title", null));
                builder.creator = json.optString("creator", null);
                builder.annotation = json.optString("annotation", null);
                builder.info = json.optString("info", null);
                builder.image = json.optString("image", null);
                for (int i = 0; i < jsonTracks.length() && !isCancelled(); i++) {
                    final JSONObject track = jsonTracks.getJSONObject(i);
                    builder.tracks.add(new AudioItem(track.optString("url", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                playlist = builder.build();
            } catch (JSONException e) {
                failed = true;
            } finally {
                reading = false;
            }
        }

        public Playlist read(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist, or nothing when cancelled before the file is written.
         *
         * @throws InterruptedIOException when cancelled
         */
        public void write(Context context, String filename) throws IOException {
            writing = true;
            try {
                final JSONArray jsonTracks = new JSONArray();
                for (AudioItem item : playlist.tracks)
                    jsonTracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                final JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("creator", playlist.creator).put("annotation", playlist.annotation)
                        .put("info", playlist.info).put("image", playlist.image).put("tracks", jsonTracks);
                if (isCancelled())
                    throw new InterruptedIOException("Playlist write cancelled");
                try (FileOutputStream out = new FileOutputStream(getFile(context, filename))) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                writing = false;
            }
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isWriting() {
            return writing;
        }
    }
}
