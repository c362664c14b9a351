/*
 * Turns video bytes or a video file into a LoopVideo encoding. It uses NativeVideoImport when that
 * reports an executable, and falls back to a pure Java path for H.264 MP4 with optional AAC audio
 * when the native import fails with an ordinary I/O error. The Java path demuxes the bytes and
 * validates the tracks into a Source. It maps each packet's presentation time onto a 12-per-second
 * slot grid and picks the earliest packet in each slot. It then rewinds, decodes, and converts and
 * scales only the picked pictures into a LoopVideo.Encoder, while audio is demuxed again and
 * resampled to 16-bit mono at 22050 Hz. Thread interruption is polled per packet and surfaces as
 * InterruptedIOException.
 */
package dev.imageblock.display.client;

import dev.imageblock.codec.jaad.SampleBuffer;
import dev.imageblock.codec.jaad.aac.Decoder;
import dev.imageblock.display.ImageFiles;
import dev.imageblock.display.LoopVideo;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;

import org.jcodec.api.specific.AVCMP4Adaptor;
import org.jcodec.codecs.aac.ADTSParser;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.SeekableDemuxerTrack;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.boxes.Box;
import org.jcodec.containers.mp4.boxes.NodeBox;
import org.jcodec.containers.mp4.boxes.SampleSizesBox;
import org.jcodec.containers.mp4.boxes.TrakBox;
import org.jcodec.containers.mp4.demuxer.CodecMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.RgbToBgr;

/** MP4/H.264/AAC import provided by jaad and jcodec. */
public final class Mp4Import {
    private Mp4Import() {
    }

    /** Recognizes common video containers by their leading signature. */
    public static boolean container(byte[] bytes) {
        // Fewer than 12 bytes never match, and this guard also keeps the later reads of bytes 8 to
        // 10 in range.
        if (bytes.length < 12) return false;
        // Bytes 4 to 7 are read as an ASCII box type, which is where the first box type sits in an
        // ISO base media file.
        var isoType = new String(bytes, 4, 4, StandardCharsets.US_ASCII);
        if (Set.of("ftyp", "moov", "mdat", "wide").contains(isoType)) return true;
        // Otherwise the first four bytes are read big-endian, ByteBuffer's default, and compared
        // with fixed signatures. The last two cases look for byte 71 repeated at a 188-byte stride
        // from offset 0, or at a 192-byte stride from offset 4.
        int magic = ByteBuffer.wrap(bytes).getInt();
        return magic == 0x1a45dfa3
                || magic == 0x4f676753
                || magic >>> 8 == 0x464c56
                || magic == 0x52494646 && bytes[8] == 65 && bytes[9] == 86 && bytes[10] == 73
                || magic == 0x01ba
                || magic == 0x01b3
                || bytes.length >= 376 && bytes[0] == 71 && bytes[188] == 71
                || bytes.length >= 388 && bytes[4] == 71 && bytes[196] == 71;
    }

    /** Uses the native importer when available before the Java H.264/AAC fallback. */
    public static ImageFiles.Image decode(byte[] bytes) throws Exception {
        // Only this byte-array entry checks the signature; file does not.
        if (!container(bytes)) throw new IOException("Use a supported video file");
        var ffmpeg = NativeVideoImport.executable();
        // InterruptedIOException extends IOException, so its catch must come first, or a
        // cancellation would be logged and fall through to the Java decode. Other IOExceptions
        // fall back to Java, and any non-IO exception from the native importer propagates.
        if (ffmpeg != null) try {
            return NativeVideoImport.importVideo(ffmpeg, null, bytes);
        } catch (InterruptedIOException cancelled) {
            throw cancelled;
        } catch (IOException failure) {
            nativeFailure(failure);
        }
        return decodeJava(bytes);
    }

    /** Imports a video file from disk, preferring the native importer. */
    public static ImageFiles.Image file(Path movie) throws Exception {
        var ffmpeg = NativeVideoImport.executable();
        if (ffmpeg != null) try {
            return NativeVideoImport.importVideo(ffmpeg, movie, null);
        } catch (InterruptedIOException cancelled) {
            throw cancelled;
        } catch (IOException failure) {
            nativeFailure(failure);
        }
        // The fallback reads the whole file into memory because decodeJava works on a byte array
        // that it demuxes twice, once for video and once for audio.
        try (var in = Files.newInputStream(movie)) {
            return decodeJava(ImageFiles.readMedia(in));
        }
    }

    /**
     * Logging at DEBUG keeps a failing native import quiet in normal logs while the Java decoder
     * takes over.
     */
    private static void nativeFailure(IOException error) {
        System.getLogger(Mp4Import.class.getName()).log(System.Logger.Level.DEBUG, "Native video import unavailable; using Java decoder", error);
    }

    /**
     * Any runtime exception while parsing the container is rewrapped as IOException, so it reaches
     * the I/O error handling callers already have.
     */
    private static MP4Demuxer demux(SeekableByteChannel input) throws IOException {
        try {
            return MP4Demuxer.createMP4Demuxer(input);
        } catch (RuntimeException error) {
            throw new IOException("Invalid MP4 container", error);
        }
    }

    /**
     * In the shorter constructor, video is stream 0 and audio is stream 1, or -1 without audio;
     * the compact constructor accepts -1 only because audio is then false.
     */
    record Source(int width, int height, int count, DemuxerTrackMeta.Orientation orientation, boolean audio, int videoStream, int audioStream) {
        Source(int width, int height, int count, DemuxerTrackMeta.Orientation orientation, boolean audio) {
            this(width, height, count, orientation, audio, 0, audio ? 1 : -1);
        }

        Source {
            if (width < 1 || height < 1 || count < 1 || videoStream < 0 || audio && audioStream < 0) {
                throw new IllegalArgumentException("Invalid video source");
            }
        }

        int rotation() {
            return orientation == DemuxerTrackMeta.Orientation.D_90 ? 90
                    : orientation == DemuxerTrackMeta.Orientation.D_180 ? 180
                    : orientation == DemuxerTrackMeta.Orientation.D_270 ? 270 : 0;
        }

        boolean swap() {
            return rotation() == 90 || rotation() == 270;
        }

        int outputWidth() {
            return outputSide(swap() ? height : width);
        }

        int outputHeight() {
            return outputSide(swap() ? width : height);
        }

        /**
         * The factor comes from the unrotated longer side, so both axes share it. For example,
         * 1920x1080 at 90 degrees gives outputWidth round(1080 * 0.2) = 216 and outputHeight 384.
         * Sources at or under 384 keep their size, and max(1, …) stops a thin side from rounding
         * to 0.
         */
        private int outputSide(int side) {
            return Math.max(1, (int) Math.round(side * Math.min(1.0, 384.0 / Math.max(width, height))));
        }
    }

    /**
     * The audio timeline is computed only for its edit-list checks, and its result is discarded;
     * compressedTrack may also replace that track's stsz in this demux. The count rounds duration
     * * 12 up, so 2.5 s gives 30 slots. The epsilon stops floating error just above a whole
     * number, such as 24.0000000001, from adding a slot.
     */
    private static Source source(MP4Demuxer demux, SeekableDemuxerTrack video, SeekableByteChannel input) throws IOException {
        try {
            var videoTrack = demux.getMovie().getVideoTrack();
            if (videoTrack == null || video == null || video.getMeta().getCodec() != Codec.H264) {
                throw new IOException("Use an H.264 MP4 video");
            }
            var meta = video.getMeta();
            var size = meta.getVideoCodecMeta().getSize();
            double duration = timeline(videoTrack, demux.getMovie().getTimescale()).duration();
            if (!Double.isFinite(duration) || duration <= 0 || size.getWidth() < 1 || size.getHeight() < 1) {
                throw new IOException("Invalid video duration or dimensions");
            }
            var audioTrack = Arrays.stream(demux.getMovie().getTracks()).filter(TrakBox::isAudio).findFirst();
            if (audioTrack.isPresent()) {
                timeline(audioTrack.get(), demux.getMovie().getTimescale());
                var audio = compressedTrack(demux, audioTrack.get(), input, (SeekableDemuxerTrack) demux.getAudioTracks().getFirst());
                if (audio.getMeta().getCodec() != Codec.AAC) {
                    throw new IOException("Use AAC audio, or an MP4 without audio");
                }
            }
            return new Source(size.getWidth(), size.getHeight(), Math.max(1, (int) Math.ceil(duration * 12.0 - 1.0E-6)),
                    meta.getOrientation(), audioTrack.isPresent());
        } catch (RuntimeException error) {
            throw new IOException("Invalid MP4 metadata", error);
        }
    }

    static ImageFiles.Image decodeJava(byte[] bytes) throws Exception {
        try (var input = ByteBufferSeekableByteChannel.readFromByteBuffer(ByteBuffer.wrap(bytes))) {
            var demux = demux(input);
            var videoTrack = demux.getMovie().getVideoTrack();
            var video = videoTrack == null ? null : compressedTrack(demux, videoTrack, input, (SeekableDemuxerTrack) demux.getVideoTrack());
            if (video == null || video.getMeta().getCodec() != Codec.H264)
                throw new IOException("Use an H.264 MP4 video");
            var meta = video.getMeta();
            var source = source(demux, video, input);
            int count = source.count();
            // timeline always builds an offset of 0, so slots count from presentation time 0.
            var timing = timeline(videoTrack, demux.getMovie().getTimescale());
            var timestamps = new double[count];
            Arrays.fill(timestamps, Double.POSITIVE_INFINITY);
            var selected = new long[count];
            Arrays.fill(selected, -1);
            // The first pass reads packets without decoding and keeps, for each slot, the packet
            // with the smallest presentation time. For example, pts 0.05 gives 0.6, which is slot
            // 0, and pts 0.1 gives 1.2, which is slot 1. The epsilon lifts a product landing just
            // under a whole number into the next slot. Slots that get no packet keep -1.
            for (Packet packet; (packet = video.nextFrame()) != null; ) {
                cancelled();
                int index = (int) Math.floor((packet.getPtsD() - timing.offset()) * 12.0 + 1.0E-6);
                if (index >= 0 && index < count && !(packet.getPtsD() >= timestamps[index])) {
                    timestamps[index] = packet.getPtsD();
                    selected[index] = packet.getFrameNo();
                }
            }
            // The first pass consumed the track, and decoding must restart at frame 0 so reference
            // pictures are rebuilt in order.
            video.gotoFrame(0);
            var decoder = new AVCMP4Adaptor(meta);
            var buffer = decoder.allocatePicture();
            var pixels = new FramePixels();
            try (var encoder = new LoopVideo.Encoder(source.outputWidth(), source.outputHeight(), count)) {
                // Packets that may be references are decoded even when unselected, because later
                // pictures predict from them. Only selected pictures are converted, scaled and
                // added at their slot.
                for (Packet packet; (packet = video.nextFrame()) != null; ) {
                    cancelled();
                    int index = (int) Math.floor((packet.getPtsD() - timing.offset()) * 12.0 + 1.0E-6);
                    boolean needed = index >= 0 && index < count && selected[index] == packet.getFrameNo();
                    // Unsampled non-reference pictures can be skipped without affecting later frames.
                    if (!needed && nonReference(packet.getData())) continue;
                    Picture decoded = decoder.decodeFrame(packet, buffer);
                    if (needed) encoder.add(index, scale(pixels.convert(decoded), meta.getOrientation()));
                }
                // The encoder is closed by try-with-resources after finish returns or throws.
                return encoder.finish(audio(bytes, count));
            }
        } catch (RuntimeException error) {
            throw new IOException("This video needs FFmpeg; Java fallback supports H.264 MP4 with AAC audio", error);
        }
    }

    /**
     * The interrupt flag is read without being cleared, so callers further up still see the thread
     * as interrupted.
     */
    private static void cancelled() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Video import cancelled");
    }

    /**
     * Scans the H.264 NAL units of a duplicate, so the packet's position stays untouched for the
     * decoder. It returns true only when at least one unit is a non-IDR slice (type 1) with
     * nal_ref_idc 0 and every other unit is SEI (6), an access unit delimiter (9) or filler (12).
     * For example, header 0x01 counts as droppable, while 0x41 has ref bits 0x40 set and returns
     * false; an empty unit also returns false.
     */
    private static boolean nonReference(ByteBuffer packet) {
        var data = packet.duplicate();
        boolean picture = false;
        for (ByteBuffer nal; (nal = H264Utils.nextNALUnit(data)) != null; ) {
            if (!nal.hasRemaining()) return false;
            int header = nal.get() & 0xff;
            int type = header & 0x1f;
            if (type == 1) {
                if ((header & 0x60) != 0) return false;
                picture = true;
            } else if (type != 6 && type != 9 && type != 12) {
                return false;
            }
        }
        return picture;
    }

    /**
     * Reuses one BGR Picture and one BufferedImage across frames, reallocating both when the coded
     * or cropped size changes. The returned image is therefore overwritten by the next call, and
     * decodeJava passes it straight to scale, which draws it into a new image.
     */
    private static final class FramePixels {
        private Picture rgb;
        private BufferedImage image;

        BufferedImage convert(Picture picture) throws IOException {
            var bgr = ColorSpace.BGR;
            if (rgb == null || rgb.getWidth() != picture.getWidth() || rgb.getHeight() != picture.getHeight()
                    || image.getWidth() != picture.getCroppedWidth() || image.getHeight() != picture.getCroppedHeight()) {
                rgb = Picture.createCropped(picture.getWidth(), picture.getHeight(), bgr, picture.getCrop());
                image = new BufferedImage(picture.getCroppedWidth(), picture.getCroppedHeight(), BufferedImage.TYPE_3BYTE_BGR);
            }
            var transformed = picture;
            // BGR input is copied directly and RGB is swapped into the cached picture. Any other
            // format goes to RGB through ColorUtil and is then swapped to BGR in place, and a
            // format with no transform fails as IOException.
            if (picture.getColor() != bgr) {
                if (picture.getColor() == ColorSpace.RGB) {
                    new RgbToBgr().transform(picture, rgb);
                } else {
                    var toRgb = ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB);
                    if (toRgb == null) throw new IOException("Unsupported video color format");
                    toRgb.transform(picture, rgb);
                    new RgbToBgr().transform(rgb, rgb);
                }
                transformed = rgb;
            }
            // Plane 0 holds interleaved 3-byte pixels at the full coded width. Each row therefore
            // starts at ((row + cropY) * codedWidth + cropX) * 3, and only the cropped width is
            // copied. Adding 128 shifts signed samples from -128..127 to 0..255, so -128 becomes 0
            // and 127 wraps to the byte read as 255.
            byte[] from = transformed.getPlaneData(0);
            byte[] to = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
            var crop = picture.getCrop();
            int offsetX = crop == null ? 0 : crop.getX();
            int offsetY = crop == null ? 0 : crop.getY();
            int run = image.getWidth() * 3;
            for (int row = 0; row < image.getHeight(); row++) {
                int sourceOffset = ((row + offsetY) * transformed.getWidth() + offsetX) * 3;
                int target = row * run;
                for (int i = 0; i < run; i++) to[target + i] = (byte) (from[sourceOffset + i] + 128);
            }
            return image;
        }
    }

    /**
     * duration is in seconds, and offset is 0 in every Timeline built here.
     */
    private record Timeline(double duration, double offset) {
    }

    /**
     * When stsz gives one default size for all samples, it is replaced by an explicit list and a
     * new track is built over the altered table. For example, count 100 with size 6 becomes 100
     * entries of 6. The product is taken as a long so it can't overflow before it is compared with
     * the input length. A table that already lists sizes per sample returns the demuxer's own
     * track.
     */
    private static SeekableDemuxerTrack compressedTrack(MP4Demuxer demux, TrakBox track, SeekableByteChannel input, SeekableDemuxerTrack uncompressed) throws IOException {
        var sampleTable = NodeBox.findFirstPath(track, NodeBox.class, Box.path("mdia.minf.stbl"));
        var sampleSizes = sampleTable == null ? null : NodeBox.findFirst(sampleTable, SampleSizesBox.class, "stsz");
        if (sampleSizes == null || sampleSizes.getDefaultSize() == 0) return uncompressed;
        int count = sampleSizes.getCount();
        int size = sampleSizes.getDefaultSize();
        if (count < 1 || size < 1 || (long) count * size > input.size()) throw new IOException("Invalid MP4 sample table");
        var sizes = new int[count];
        Arrays.fill(sizes, size);
        sampleTable.replaceBox(SampleSizesBox.createSampleSizesBox2(sizes));
        return new CodecMP4DemuxerTrack(demux.getMovie(), track, input);
    }

    /**
     * Edits with negative media time are skipped, while more than one remaining edit or any rate
     * other than 1 is rejected. Duration is the track duration over the movie timescale, so 6000
     * at 1000 gives 6 s, or 72 slots. The track's own timescale is only checked to be positive.
     */
    private static Timeline timeline(TrakBox track, int movieScale) throws IOException {
        if (movieScale <= 0 || track.getTimescale() <= 0) throw new IOException("Invalid MP4 time scale");
        var edits = track.getEdits();
        int active = 0;
        if (edits != null) {
            for (var edit : edits) {
                if (edit.getMediaTime() < 0) continue;
                if (++active > 1 || edit.getRate() != 1) {
                    throw new IOException("Export the MP4 as a continuous clip before importing");
                }
            }
        }
        return new Timeline((double) track.getDuration() / movieScale, 0);
    }

    /**
     * Repeats Source's orientation mapping and 384 cap, but measures the cropped decoded image.
     * The scale is applied first, so the translate and rotate calls work in unscaled pixels.
     * Source point (x, y) lands at (ow - y, x) for 90 degrees, (ow - x, oh - y) for 180 and (y, oh
     * - x) for 270, each filling the ow x oh box.
     */
    private static BufferedImage scale(BufferedImage source, DemuxerTrackMeta.Orientation orientation) {
        int rotation = orientation == DemuxerTrackMeta.Orientation.D_90 ? 90
                : orientation == DemuxerTrackMeta.Orientation.D_180 ? 180
                : orientation == DemuxerTrackMeta.Orientation.D_270 ? 270 : 0;
        boolean swap = rotation == 90 || rotation == 270;
        int ow = swap ? source.getHeight() : source.getWidth();
        int oh = swap ? source.getWidth() : source.getHeight();
        double scale = Math.min(1, 384.0 / Math.max(ow, oh));
        var output = new BufferedImage(Math.max(1, (int) Math.round(ow * scale)),
                Math.max(1, (int) Math.round(oh * scale)), BufferedImage.TYPE_INT_RGB);
        var graphics = output.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        graphics.scale((double) output.getWidth() / ow, (double) output.getHeight() / oh);
        if (rotation == 90) {
            graphics.translate(ow, 0);
            graphics.rotate(Math.PI / 2);
        } else if (rotation == 180) {
            graphics.translate(ow, oh);
            graphics.rotate(Math.PI);
        } else if (rotation == 270) {
            graphics.translate(0, oh);
            graphics.rotate(-Math.PI / 2);
        }
        graphics.drawImage(source, 0, 0, null);
        graphics.dispose();
        return output;
    }

    /**
     * Returns an empty array when there is no audio track. Otherwise it returns 16-bit
     * little-endian mono PCM at 22050 Hz, exactly frameCount * 22050 / 12 samples long, so 30
     * frames give 55125 samples or 110250 bytes. Samples no packet covers stay zero, and
     * toIntExact and multiplyExact throw ArithmeticException on overflow.
     */
    private static byte[] audio(byte[] bytes, int frameCount) throws Exception {
        try (var input = ByteBufferSeekableByteChannel.readFromByteBuffer(ByteBuffer.wrap(bytes))) {
            var demux = demux(input);
            var tracks = demux.getAudioTracks();
            if (tracks.isEmpty()) return new byte[0];
            var movieTrack = Arrays.stream(demux.getMovie().getTracks()).filter(TrakBox::isAudio).findFirst().orElseThrow();
            var track = compressedTrack(demux, movieTrack, input, (SeekableDemuxerTrack) tracks.getFirst());
            if (track.getMeta().getCodec() != Codec.AAC) {
                throw new IOException("Use AAC audio, or an MP4 without audio");
            }
            var codec = Decoder.create(NIOUtils.toArray(track.getMeta().getCodecPrivate()));
            var timing = timeline(movieTrack, demux.getMovie().getTimescale());
            int outputSamples = Math.toIntExact(frameCount * 22050L / 12L);
            var result = ByteBuffer.allocate(Math.multiplyExact(outputSamples, 2)).order(ByteOrder.LITTLE_ENDIAN);
            for (Packet packet; (packet = track.nextFrame()) != null; ) {
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedIOException("Audio import cancelled");
                // Decoding stops at the first packet more than one second past the video's end;
                // earlier samples beyond the buffer are dropped below.
                if (packet.getPtsD() > frameCount / 12.0 + 1.0) break;
                var compressed = packet.getData();
                ADTSParser.read(compressed);
                var pcm = new SampleBuffer();
                codec.decodeFrame(NIOUtils.toArray(compressed), pcm);
                int channels = pcm.getChannels(), rate = pcm.getSampleRate();
                // Only 16-bit mono or stereo between 8 and 96 kHz is accepted, so the indexing
                // below can assume 2 bytes per channel sample.
                if (channels < 1 || channels > 2 || pcm.getBitsPerSample() != 16 || rate < 8000 || rate > 96_000) {
                    throw new IOException("Use mono or stereo AAC audio");
                }
                var samples = ByteBuffer.wrap(pcm.getData()).order(pcm.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
                int frames = samples.remaining() / (2 * channels);
                // Resampling takes the nearest earlier sample: output frame k reads source frame
                // floor(k * rate / 22050), clamped to the last frame, and channels are averaged
                // with truncating division. For example, 1024 frames at 44100 Hz give 512 outputs,
                // with k reading frame 2k from round(pts * 22050). Where packets overlap, the
                // later one overwrites.
                int base = (int) Math.round((packet.getPtsD() - timing.offset()) * 22050.0);
                int produced = (int) Math.round(frames * 22050.0 / rate);
                for (int frame = 0; frame < produced; frame++) {
                    int index = base + frame;
                    if (index < 0 || index >= outputSamples) continue;
                    int source = Math.min(frames - 1, (int) ((long) frame * rate / 22050L));
                    int sum = 0;
                    for (int channel = 0; channel < channels; channel++) {
                        sum += samples.getShort((source * channels + channel) * 2);
                    }
                    result.putShort(index * 2, (short) (sum / channels));
                }
            }
            return result.array();
        }
    }
}
