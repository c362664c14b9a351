/*
 * Imports a video by calling external ffprobe and ffmpeg tools and re-encodes it as a 12 frame per
 * second loop. `importVideo` ensures there is a file on disk, and `probe` reads the stream layout,
 * duration and rotation into an `Mp4Import.Source`. `decode` then streams raw BGR frames from
 * ffmpeg's stdout into a `LoopVideo.Encoder`, while ffmpeg writes optional mono PCM audio to a
 * temporary file. `DecodeProcess` wraps each child process so that stderr is drained, exit codes
 * are checked and the process is killed on close. Temporary files and directories are deleted in
 * `finally` blocks on every path.
 */
package dev.imageblock.display.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.imageblock.display.ImageFiles;
import dev.imageblock.display.LoopVideo;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.jcodec.common.DemuxerTrackMeta;

final class NativeVideoImport {
    private NativeVideoImport() {}

    /**
     * Holder class: PATH is resolved the first time `executable()` is called and is then reused.
     * It is null if no executable ffmpeg appears on the PATH variable.
     */
    private static final class Executable {
        private static final Path PATH = find();

        private static Path find() {
            boolean windows = System.getProperty("os.name").startsWith("Windows");
            String name = windows ? "ffmpeg.exe" : "ffmpeg";
            String path = System.getenv("PATH");
            if (path == null) return null;
            // Entries are split on the platform path separator; quotes are stripped and
            // unparseable entries are skipped, so one bad entry does not stop the search.
            for (String directory : path.split(Pattern.quote(File.pathSeparator))) {
                if (directory.isBlank()) continue;
                try {
                    Path base = Path.of(directory.replace("\"", ""));
                    Path candidate = base.resolve(name).toAbsolutePath();
                    if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) return candidate;
                } catch (InvalidPathException ignored) {
                }
            }
            return null;
        }
    }

    static Path executable() {
        return Executable.PATH;
    }

    /**
     * Exactly one of `file` and `bytes` must be non-null. Bytes are written to a temporary file
     * because ffprobe and ffmpeg are given a path, and that file is deleted even when probing or
     * decoding throws.
     */
    static ImageFiles.Image importVideo(Path executable, Path file, byte[] bytes) throws IOException {
        if (file == null == (bytes == null))
            throw new IllegalArgumentException("Exactly one video source required");
        Path owned = null;
        Path input = file;
        try {
            if (input == null) {
                owned = Files.createTempFile("imageblock-source-", ".video");
                Files.write(owned, bytes);
                input = owned;
            }
            return decode(executable, input, null, probe(executable, input));
        } finally {
            if (owned != null) cleanup(owned);
        }
    }

    /**
     * Requires ffprobe in the same directory as the given ffmpeg executable and asks it for JSON
     * describing streams, format duration, attached-picture flags and rotation metadata.
     */
    private static Mp4Import.Source probe(Path executable, Path file) throws IOException {
        Path ffprobe = executable.resolveSibling(System.getProperty("os.name").startsWith("Windows")
                ? "ffprobe.exe" : "ffprobe");
        if (!Files.isRegularFile(ffprobe))
            throw new IOException("Video codec detection requires ffprobe beside FFmpeg");
        List<String> command = List.of(ffprobe.toString(), "-v", "error",
                "-protocol_whitelist", "file,pipe,crypto", "-show_entries",
                "format=duration:stream=index,codec_type,width,height,duration"
                        + ":stream_disposition=attached_pic:stream_tags=rotate"
                        + ":stream_side_data=rotation",
                "-of", "json", file.toAbsolutePath().toString());
        try (DecodeProcess process = new DecodeProcess(command)) {
            // Stdout is read to the end before `await` waits for the exit, so the child never
            // blocks on a full output pipe.
            String json = new String(
                    process.output().readAllBytes(), StandardCharsets.UTF_8);
            process.await();
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            JsonObject video = null;
            int audio = -1;
            for (JsonElement stream : root.getAsJsonArray("streams")) {
                JsonObject candidate = stream.getAsJsonObject();
                String type = candidate.get("codec_type").getAsString();
                // Records the first audio stream index and the first video stream that is not
                // flagged as an attached picture such as cover art; -1 means no audio.
                if (type.equals("audio") && audio == -1) {
                    audio = candidate.get("index").getAsInt();
                }
                if (video == null && type.equals("video")
                        && (!candidate.has("disposition")
                        || candidate.getAsJsonObject("disposition")
                        .get("attached_pic").getAsInt() == 0)) {
                    video = candidate;
                }
            }
            if (video == null)
                throw new IOException("The selected file contains no video stream");
            // The per-stream duration is preferred; the container duration is the fallback when
            // the stream value is missing, non-numeric or not positive.
            double seconds = number(video, "duration");
            if (!Double.isFinite(seconds) || seconds <= 0.0) {
                seconds = number(root.getAsJsonObject("format"), "duration");
            }
            if (!Double.isFinite(seconds) || seconds <= 0.0) {
                throw new IOException("Video duration could not be determined");
            }
            // A rotate tag is read first, and any side-data rotation then overrides it with its
            // sign flipped. floorMod maps the result onto 0 to 359, e.g. -90 becomes 270; angles
            // other than 90, 180 and 270 count as no rotation.
            int degrees = 0;
            if (video.has("tags")) {
                degrees = (int) Math.round(number(video.getAsJsonObject("tags"), "rotate"));
            }
            if (video.has("side_data_list")) {
                for (JsonElement side : video.getAsJsonArray("side_data_list")) {
                    if (side.getAsJsonObject().has("rotation")) {
                        degrees = -(int) Math.round(number(side.getAsJsonObject(), "rotation"));
                    }
                }
            }
            DemuxerTrackMeta.Orientation orientation = switch (Math.floorMod(degrees, 360)) {
                case 90 -> DemuxerTrackMeta.Orientation.D_90;
                case 180 -> DemuxerTrackMeta.Orientation.D_180;
                case 270 -> DemuxerTrackMeta.Orientation.D_270;
                default -> DemuxerTrackMeta.Orientation.D_0;
            };
            return new Mp4Import.Source(video.get("width").getAsInt(), video.get("height").getAsInt(),
                    Math.max(1, (int) Math.ceil(seconds * 12.0 - 1.0e-6)),
                    orientation, audio != -1, video.get("index").getAsInt(), audio);
        } catch (RuntimeException error) {
            throw new IOException("Invalid video stream metadata", error);
        }
    }

    /**
     * Returns NaN for a null object, a missing key or a non-numeric string, so callers can test
     * with `isFinite`.
     */
    private static double number(JsonObject object, String key) {
        if (object == null || !object.has(key)) return Double.NaN;
        try {
            return object.get(key).getAsDouble();
        } catch (NumberFormatException ignored) {
            return Double.NaN;
        }
    }

    /**
     * Exactly one of `file` and `bytes` must be given; bytes are written into the private
     * temporary directory. The output size comes from `source`, and `source.count()` bounds both
     * the frames requested from ffmpeg and the frames accepted.
     */
    static ImageFiles.Image decode(Path executable, Path file, byte[] bytes,
            Mp4Import.Source source)
            throws IOException {
        if (file == null == (bytes == null))
            throw new IllegalArgumentException("Exactly one MP4 source required");
        Path directory = Files.createTempDirectory("imageblock-video-");
        Path input = file == null ? directory.resolve("input.mp4") : null;
        Path pcm = directory.resolve("audio.pcm");
        try {
            if (input != null) {
                Files.write(input, bytes);
                file = input;
            }
            int width = source.outputWidth();
            int height = source.outputHeight();
            ArrayList<String> command = new ArrayList<>(List.of(executable.toString(),
                    "-hide_banner", "-nostdin", "-v", "error", "-y",
                    "-threads",
                    Integer.toString(Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors() / 2))),
                    "-filter_threads", "1", "-noautorotate",
                    "-protocol_whitelist", "file,pipe,crypto",
                    "-i", file.toAbsolutePath().toString(),
                    "-map", "0:" + source.videoStream(), "-an",
                    "-vf", filter(source),
                    "-frames:v", Integer.toString(source.count()),
                    "-fps_mode", "passthrough",
                    "-pix_fmt", "bgr24", "-f", "rawvideo", "pipe:1"));
            // A second output mapping makes the same ffmpeg run write 22050 Hz mono signed 16-bit
            // little-endian audio to `pcm`, while video still goes to stdout.
            if (source.audio()) {
                command.addAll(List.of("-map", "0:" + source.audioStream(), "-vn",
                        "-ac", "1", "-ar", "22050",
                        "-c:a", "pcm_s16le", "-f", "s16le", pcm.toString()));
            }
            try (DecodeProcess process = new DecodeProcess(command);
                    LoopVideo.Encoder encoder = new LoopVideo.Encoder(width, height, source.count())) {
                BufferedImage pixels = new BufferedImage(
                        width, height, BufferedImage.TYPE_3BYTE_BGR);
                byte[] raster = ((DataBufferByte) pixels.getRaster().getDataBuffer()).getData();
                int frame = 0;
                // Each loop fills the image's backing raster directly, so `pixels` already holds
                // the new frame when it is handed to the encoder. Interruption is checked once per
                // frame.
                while (readFrame(process.output(), raster)) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("Video import cancelled");
                    }
                    if (frame >= source.count())
                        throw new IOException("Native decoder produced an unexpected frame count");
                    encoder.add(frame++, pixels);
                }
                // The audio file is read only after ffmpeg has exited successfully, so it is
                // complete.
                process.await();
                byte[] audio = new byte[0];
                if (source.audio()) {
                    // Byte length of 16-bit mono audio covering exactly the video's length, e.g.
                    // 24 frames give 24 * 22050 / 12 * 2 = 88200 bytes. A shorter file leaves the
                    // remaining bytes at zero.
                    int samples = Math.toIntExact(source.count() * 22050L / 12L * 2L);
                    audio = new byte[samples];
                    try (InputStream stream = Files.newInputStream(pcm)) {
                        for (int read, offset = 0; offset < samples
                                && (read = stream.read(audio, offset, samples - offset)) != -1; offset += read) {
                        }
                    }
                }
                return encoder.finish(audio);
            }
        } finally {
            cleanup(pcm);
            if (input != null) cleanup(input);
            cleanup(directory);
        }
    }

    /**
     * The select expression keeps only the first frame whose timestamp falls in each new 1/12
     * second slot, e.g. frames at t = 0.05 and t = 0.07 both land in slot 0, so the second is
     * dropped. fps=12 then fixes the output rate before rotation and the final bicubic scale.
     */
    private static String filter(Mp4Import.Source source) {
        String filter = "select='gte(t,0)*(isnan(prev_selected_t)+gt("
                + "floor(t*12+0.000001),"
                + "floor(prev_selected_t*12+0.000001)))',"
                + "fps=12:round=down:start_time=0";
        filter += switch (source.rotation()) {
            case 90 -> ",transpose=clock";
            case 180 -> ",hflip,vflip";
            case 270 -> ",transpose=cclock";
            default -> "";
        };
        filter += ",scale=" + source.outputWidth() + ":" + source.outputHeight()
                + ":flags=bicubic+accurate_rnd";
        return filter;
    }

    /**
     * Returns false only on end of stream at a frame boundary, and throws if the stream ends
     * partway through a frame.
     */
    private static boolean readFrame(InputStream input, byte[] target) throws IOException {
        int offset = 0;
        for (int read; offset < target.length
                && (read = input.read(target, offset, target.length - offset)) != -1; offset += read) {
        }
        if (offset == 0) return false;
        if (offset != target.length)
            throw new IOException("Native decoder returned a truncated frame");
        return true;
    }

    private static void cleanup(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException error) {
            System.getLogger(NativeVideoImport.class.getName()).log(
                    System.Logger.Level.DEBUG, "Video temporary file cleanup failed", error);
        }
    }

    /** Runs a native decoder process and keeps its stderr drained for diagnostics. */
    private static final class DecodeProcess implements AutoCloseable {
        /**
         * The child process is owned by this wrapper; `close` guarantees it has ended and its
         * pipes are closed.
         */
        private final Process process;
        private final Thread errors;
        private volatile String diagnostic = "";

        /**
         * Closing stdin right away means the child sees end of input; if even that fails, the
         * process is killed before the error propagates.
         */
        DecodeProcess(List<String> command) throws IOException {
            this.process = new ProcessBuilder(command).start();
            try {
                process.getOutputStream().close();
            } catch (IOException error) {
                process.destroyForcibly();
                throw error;
            }
            // A virtual thread drains stderr so the child cannot stall on a full error pipe;
            // `diagnostic` keeps only the last chunk read, at most 4096 bytes.
            errors = Thread.ofVirtual().name("imageblock-video-stderr").start(() -> {
                try (InputStream input = process.getErrorStream()) {
                    byte[] buffer = new byte[4096];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        diagnostic = new String(buffer, 0, read, StandardCharsets.UTF_8);
                    }
                } catch (IOException ignored) {
                }
            });
        }

        InputStream output() {
            return process.getInputStream();
        }

        /**
         * Joining the stderr thread after the exit makes sure `diagnostic` holds the final output
         * before it goes into the failure message.
         */
        void await() throws IOException {
            try {
                int result = process.waitFor();
                errors.join();
                if (result != 0)
                    throw new IOException("Native video decoder failed: " + diagnostic.strip());
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Video import cancelled");
            }
        }

        /**
         * Kills the process if it is still running, then waits for it uninterruptibly, remembering
         * any interrupt and restoring the flag at the end so callers still see the cancellation.
         */
        @Override
        public void close() {
            if (process.isAlive()) process.destroyForcibly();
            boolean interrupted = false;
            while (true) {
                try {
                    process.waitFor();
                    break;
                } catch (InterruptedException ignored) {
                    interrupted = true;
                }
            }
            try {
                process.getInputStream().close();
            } catch (IOException ignored) {
            }
            try {
                process.getErrorStream().close();
            } catch (IOException ignored) {
            }
            if (interrupted) Thread.currentThread().interrupt();
        }
    }
}
