/*
 * Measures the playing time of prepared audio clips, repairs or trims WAVE files in place, and
 * scores how fast a text was spoken over a clip. durationMillis first walks the RIFF chunk list
 * itself, using readWaveFormat to validate the fmt chunk. It falls back to the platform metadata
 * retriever only when the file does not start as RIFF/WAVE. fixWaveSizes and trimWaveSilence
 * rewrite header size fields and sample data through the same little-endian helpers. Every entry
 * point swallows I/O and runtime failures, either returning 0 or returning quietly.
 */
package cn.norradex.live;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Audio duration lookup and small WAVE repairs. */
final class PreparedAudioTiming {
  /**
   * Upper bound applied by validMillis to both the WAVE path and the metadata path; any longer
   * result reads as 0.
   */
  private static final long MAX_CLIP_MILLIS = 600_000L;
  /**
   * Chunk tags are read with readInt, which is big-endian, so these constants compare with the raw
   * tag bytes without byte swapping.
   */
  private static final int RIFF = 0x52494646;
  private static final int WAVE = 0x57415645;
  private static final int FMT = 0x666d7420;
  private static final int DATA = 0x64617461;
  /**
   * Format codes accepted from the fmt chunk, or from the subtype field of an extensible format.
   */
  private static final int PCM = 1;
  private static final int FLOAT = 3;
  private static final int EXTENSIBLE = 0xfffe;
  /**
   * Caps the chunk walk so a file made of many tiny chunks cannot keep the loop running for long.
   */
  private static final int MAX_WAVE_CHUNKS = 256;
  /**
   * Sentinel that sends durationMillis to the metadata retriever; a 0 instead means a WAVE that
   * cannot be used, and it ends the lookup.
   */
  private static final long NOT_WAVE = -1;

  private PreparedAudioTiming() {}

  /**
   * Returns 0 for missing files, read errors, malformed WAVE data and out-of-range durations, so
   * callers can treat 0 as unknown.
   */
  static long durationMillis(File file) {
    if (file == null || !file.isFile()) return 0;
    try (RandomAccessFile reader = new RandomAccessFile(file, "r")) {
      long wave = waveMillis(reader);
      // Only NOT_WAVE falls through to metadataMillis; a broken WAVE returns its 0 here without a
      // second attempt.
      if (wave != NOT_WAVE) return wave;
    } catch (IOException | RuntimeException e) {
      return 0;
    }
    return metadataMillis(file);
  }

  /**
   * Walks the chunks from offset 12 to the data chunk, which must come after exactly one valid fmt
   * chunk; the duration is whole frames of data divided by the sample rate.
   */
  private static long waveMillis(RandomAccessFile reader) throws IOException {
    long length = reader.length();
    if (length < 4 || reader.readInt() != RIFF) return NOT_WAVE;
    // A file with the RIFF tag that is too short to hold the size and form tag counts as a damaged
    // WAVE, so it gives 0 rather than NOT_WAVE.
    if (length < 12) return 0;
    long riffSize = uint32(reader);
    if (reader.readInt() != WAVE) return NOT_WAVE;
    // The declared RIFF size counts the bytes after the first 8, so the end is size + 8, clamped
    // to the real length when the size is a placeholder or the file is truncated.
    long riffEnd = Math.min(length, riffSize + 8);
    WaveFormat format = null;
    for (int chunk = 0; chunk < MAX_WAVE_CHUNKS && riffEnd - reader.getFilePointer() >= 8; chunk++) {
      int id = reader.readInt();
      long size = uint32(reader);
      long start = reader.getFilePointer();
      long available = riffEnd - start;
      if (id == DATA) {
        if (format == null) return 0;
        // The data size is clamped to what remains before riffEnd, so a header still holding an
        // oversized length measures only the bytes that are present.
        long dataSize = Math.min(size, available);
        // Frames are counted before scaling, with integer truncation: 176400 bytes at 4 bytes per
        // frame give 44100 frames, and 44100 * 1000 / 44100 Hz = 1000 ms.
        long millis = dataSize / format.frameBytes * 1000L / format.sampleRate;
        return validMillis(millis);
      }
      // Unlike the data chunk, any other chunk that overruns the RIFF range is treated as
      // corruption.
      if (size > available) return 0;
      if (id == FMT) {
        // A second fmt chunk is rejected as ambiguous.
        if (format != null) return 0;
        format = readWaveFormat(reader, size);
        if (format == null) return 0;
      }
      // Chunks are padded to an even length, so an odd size skips one extra byte (size 15 advances
      // 16); the seek also discards whatever readWaveFormat left unread.
      reader.seek(start + size + (size & 1));
    }
    return 0;
  }

  /**
   * Reads the fmt payload from the current position and returns null when a value is out of range
   * or inconsistent; callers must seek past the chunk afterwards.
   */
  private static WaveFormat readWaveFormat(RandomAccessFile reader, long size)
      throws IOException {
    if (size < 16) return null;
    int encoding = uint16(reader);
    int channels = uint16(reader);
    long sampleRate = uint32(reader);
    long bytesPerSecond = uint32(reader);
    int frameBytes = uint16(reader);
    int bits = uint16(reader);
    // Frame size and byte rate must agree with the bit depth: 16-bit stereo at 44100 Hz needs
    // frameBytes = 2 * 2 = 4 and bytesPerSecond = 4 * 44100 = 176400.
    if (channels < 1 || channels > 32 || sampleRate < 1_000 || sampleRate > 384_000
        || bits < 1 || bits > 64 || frameBytes != ((bits + 7) / 8) * channels
        || bytesPerSecond != (long) frameBytes * sampleRate) {
      return null;
    }
    if (encoding == EXTENSIBLE) {
      // The extensible layout needs 40 bytes: the 16-byte base, a 2-byte extension length and a
      // 22-byte extension.
      if (size < 40) return null;
      int extension = uint16(reader);
      int validBits = uint16(reader);
      if (extension < 22 || extension + 18L > size || validBits < 1 || validBits > bits) {
        return null;
      }
      // Skips the channel mask, which timing does not use.
      reader.readInt();
      long subtype = uint32(reader);
      // The rest of the subformat GUID must equal these fixed fields; only its first field, read
      // as subtype, may vary.
      if (uint16(reader) != 0 || uint16(reader) != 0x0010
          || reader.readLong() != 0x800000AA00389B71L) {
        return null;
      }
      if (subtype != PCM && subtype != FLOAT) return null;
      // From here on, an extensible format is handled as the plain code named by its subtype.
      encoding = (int) subtype;
    }
    // Integer PCM is accepted at any validated depth, but floating point only at 32 or 64 bits.
    if (encoding != PCM && (encoding != FLOAT || (bits != 32 && bits != 64))) {
      return null;
    }
    return new WaveFormat(encoding, channels, bits, sampleRate, frameBytes);
  }

  /**
   * RandomAccessFile reads big-endian, so the bytes are reversed to get the little-endian unsigned
   * value that WAVE stores.
   */
  private static int uint16(RandomAccessFile reader) throws IOException {
    return Short.toUnsignedInt(Short.reverseBytes(reader.readShort()));
  }

  private static long uint32(RandomAccessFile reader) throws IOException {
    return Integer.toUnsignedLong(Integer.reverseBytes(reader.readInt()));
  }

  /**
   * Fallback for files that are not WAVE; a missing or unparsable duration gives 0, because
   * NumberFormatException is a RuntimeException.
   */
  private static long metadataMillis(File file) {
    MediaMetadataRetriever retriever = null;
    try {
      retriever = new MediaMetadataRetriever();
      retriever.setDataSource(file.getAbsolutePath());
      String value = retriever.extractMetadata(
          MediaMetadataRetriever.METADATA_KEY_DURATION);
      return value == null ? 0 : validMillis(Long.parseLong(value.trim()));
    } catch (RuntimeException ignored) {
      return 0;
    } finally {
      // The retriever is released on every path, and failures while releasing are ignored so they
      // cannot replace the returned value.
      if (retriever != null) {
        try {
          retriever.release();
        } catch (IOException | RuntimeException ignored) {
        }
      }
    }
  }

  private static long validMillis(long millis) {
    // Accepts the range (0, MAX_CLIP_MILLIS]; for example, 600001 becomes 0.
    return millis > 0 && millis <= MAX_CLIP_MILLIS ? millis : 0;
  }

  /** Rewrites the RIFF and data chunk sizes to match the file length. */
  static void fixWaveSizes(File file) {
    if (file == null || !file.isFile()) return;
    try (RandomAccessFile writer = new RandomAccessFile(file, "rw")) {
      long length = writer.length();
      if (length < 44 || writer.readInt() != RIFF) return;
      long declaredRiff = uint32(writer);
      if (writer.readInt() != WAVE) return;
      // Searches only the first 256 bytes, byte by byte, for the first data tag after the 12-byte
      // RIFF header; a file whose data chunk starts later is left alone.
      int scanLength = (int) Math.min(256, length);
      byte[] header = new byte[scanLength];
      writer.seek(0);
      writer.readFully(header);
      int dataOffset = -1;
      for (int index = 12; index + 8 <= header.length; index++) {
        if (header[index] == 'd' && header[index + 1] == 'a'
            && header[index + 2] == 't' && header[index + 3] == 'a') {
          dataOffset = index;
          break;
        }
      }
      // Requires the data header plus at least one payload byte inside the file.
      if (dataOffset < 12 || length <= dataOffset + 8L) return;
      writer.seek(dataOffset + 4L);
      long declaredData = uint32(writer);
      // Both sizes come from the file length: for a 1044-byte file with data at offset 36, the
      // RIFF size is 1036 and the data size is 1044 - 44 = 1000.
      long expectedRiff = length - 8L;
      long expectedData = length - (dataOffset + 8L);
      // Each field is written only when it differs, so a correct header is left untouched.
      if (declaredRiff == 0xffff_ffffL || declaredRiff != expectedRiff) {
        writer.seek(4);
        writeUint32(writer, expectedRiff);
      }
      if (declaredData == 0xffff_ffffL || declaredData != expectedData) {
        writer.seek(dataOffset + 4L);
        writeUint32(writer, expectedData);
      }
    } catch (IOException | RuntimeException ignored) {
    }
  }

  /**
   * Trims leading/trailing silence from ordinary 16-bit PCM WAVE files.
   * Ambiguous, too-short, or malformed audio is left untouched.
   */
  static void trimWaveSilence(File file) {
    if (file == null || !file.isFile()) return;
    long fileLength = file.length();
    // The whole data payload is loaded into memory, so files over 16 MiB are skipped.
    if (fileLength < 44 || fileLength > 16 * 1024 * 1024) return;
    try (RandomAccessFile reader = new RandomAccessFile(file, "rw")) {
      if (reader.readInt() != RIFF) return;
      // The declared RIFF size is read only to advance; it is recomputed when the file is written.
      uint32(reader);
      if (reader.readInt() != WAVE) return;
      WaveFormat format = null;
      int dataOffset = -1;
      long dataSize = 0;
      for (int chunks = 0; chunks < MAX_WAVE_CHUNKS
          && fileLength - reader.getFilePointer() >= 8; chunks++) {
        int id = reader.readInt();
        long size = uint32(reader);
        long payload = reader.getFilePointer();
        if (id == FMT) {
          if (format != null || size > fileLength - payload) return;
          format = readWaveFormat(reader, size);
          if (format == null) return;
        } else if (id == DATA) {
          // Records the offset of the chunk header; the payload starts 8 bytes later, as payload()
          // computes.
          dataOffset = (int) (payload - 8);
          dataSize = size;
          break;
        } else if (size > fileLength - payload) {
          return;
        }
        reader.seek(payload + size + (size & 1));
      }
      if (format == null || dataOffset < 12 || payload(dataOffset) >= fileLength) return;
      // Only 16-bit PCM mono or stereo between 8 and 96 kHz is trimmed, because framePeakAbs and
      // applyLinearFade assume two bytes per sample.
      if (format.encoding != PCM || format.bits != 16
          || (format.channels != 1 && format.channels != 2)
          || format.sampleRate < 8_000 || format.sampleRate > 96_000
          || format.frameBytes != format.channels * 2) {
        return;
      }

      // Uses the smaller of the declared and the present data length, and drops a trailing partial
      // frame.
      int available = (int) Math.min(dataSize, fileLength - payload(dataOffset));
      int totalFrames = available / format.frameBytes;
      int trimmedBytes = available - totalFrames * format.frameBytes;
      if (totalFrames < 1) return;
      byte[] pcm = new byte[available - trimmedBytes];
      reader.seek(payload(dataOffset));
      reader.readFully(pcm);

      // The leading edge uses a higher peak threshold than the trailing edge.
      int keptStart = -1;
      int keptEnd = -1;
      for (int frame = 0; frame < totalFrames; frame++) {
        // A frame counts as sound when the absolute sample of any channel reaches the threshold.
        if (framePeakAbs(pcm, frame, format.channels) >= 220) {
          keptStart = frame;
          break;
        }
      }
      // Audio that is quiet throughout is left untouched.
      if (keptStart < 0) return;
      for (int frame = totalFrames - 1; frame >= keptStart; frame--) {
        if (framePeakAbs(pcm, frame, format.channels) >= 180) {
          keptEnd = frame;
          break;
        }
      }
      // A single sounding frame leaves the file unchanged.
      if (keptEnd <= keptStart) return;
      // At 16000 Hz, the kept range reaches 320 frames (20 ms) before the first sound and 1200
      // frames (75 ms) after the last, clamped to the data.
      int prerollFrames = (int) (format.sampleRate * 0.02);
      int postrollFrames = (int) (format.sampleRate * 0.075);
      int start = Math.max(0, keptStart - prerollFrames);
      int end = Math.min(totalFrames, keptEnd + 1 + postrollFrames);
      int removed = totalFrames - (end - start);
      // The fade-in lasts 5 ms but at most a quarter of the kept range, which is 80 frames at
      // 16000 Hz.
      int fade = Math.min((int) (format.sampleRate * 0.005), (end - start) / 4);
      // Skips the edit when the result would be under 300 ms or would remove under 60 ms; at 16000
      // Hz the minimums are 4800 kept frames and 960 removed frames.
      if (end - start < (int) (format.sampleRate * 0.30) || removed < (int) (format.sampleRate * 0.06)) {
        return;
      }

      byte[] trimmed = new byte[(end - start) * format.frameBytes];
      System.arraycopy(pcm, start * format.frameBytes, trimmed, 0, trimmed.length);
      // Fades are applied only at edges that were cut, where the new start or end would otherwise
      // begin mid-waveform.
      if (start > 0) {
        applyLinearFade(trimmed, 0, fade, format.channels, true);
      }
      if (end < totalFrames) {
        // The fade-out lasts 10 ms, capped the same way, and ends on the last kept frame.
        int fadeOut = Math.min((int) (format.sampleRate * 0.010), (end - start) / 4);
        applyLinearFade(trimmed, (end - start) - fadeOut, fadeOut, format.channels, false);
      }

      int newDataOffset = payload(dataOffset);
      reader.seek(newDataOffset);
      // The trimmed samples overwrite the payload from its original start; then both size fields
      // are rewritten and the file is cut at the new end, which also drops any chunks that
      // followed the data.
      reader.write(trimmed);
      reader.seek(4);
      writeUint32(reader, newDataOffset + trimmed.length - 8L);
      reader.seek(dataOffset + 4);
      writeUint32(reader, trimmed.length);
      reader.setLength(newDataOffset + trimmed.length);
    } catch (IOException | RuntimeException ignored) {
    }
  }

  private static int payload(int dataOffset) { return dataOffset + 8; }

  /**
   * Returns the largest absolute sample in one frame, decoding little-endian signed 16-bit values.
   */
  private static int framePeakAbs(byte[] pcm, int frame, int channels) {
    int base = frame * channels * 2, peak = 0;
    for (int channel = 0; channel < channels; channel++) {
      int offset = base + channel * 2;
      short sample =
          (short) ((pcm[offset] & 0xff) | ((pcm[offset + 1] & 0xff) << 8));
      // -32768 has no positive short, so it is counted as 32767, which keeps peaks within
      // 0..32767.
      int value = sample == Short.MIN_VALUE ? 32_767 : Math.abs(sample);
      if (value > peak) peak = value;
    }
    return peak;
  }

  /**
   * Scales samples in place: a fade-in runs from 1/n up to 1 and a fade-out from (n-1)/n down to
   * 0, so with n = 4 the factors are 0.25, 0.5, 0.75, 1 or 0.75, 0.5, 0.25, 0.
   */
  private static void applyLinearFade(byte[] pcm, int startFrame, int frames,
      int channels, boolean fadeIn) {
    if (frames <= 1) return;
    for (int index = 0; index < frames; index++) {
      double factor = fadeIn ? (index + 1) / (double) frames
          : (frames - index - 1) / (double) frames;
      int base = (startFrame + index) * channels * 2;
      for (int channel = 0; channel < channels; channel++) {
        int offset = base + channel * 2;
        short sample = (short) ((pcm[offset] & 0xff) | ((pcm[offset + 1] & 0xff) << 8));
        // Because the factor is at most 1, the rounded result stays within the short range.
        short faded = (short) Math.round(sample * factor);
        pcm[offset] = (byte) (faded & 0xff);
        pcm[offset + 1] = (byte) ((faded >>> 8) & 0xff);
      }
    }
  }

  /**
   * Holds values that readWaveFormat has already checked; encoding is always the resolved code,
   * never the extensible marker.
   */
  private static final class WaveFormat {
    final int encoding;
    final int channels;
    final int bits;
    final long sampleRate;
    final int frameBytes;

    WaveFormat(int encoding, int channels, int bits, long sampleRate,
        int frameBytes) {
      this.encoding = encoding;
      this.channels = channels;
      this.bits = bits;
      this.sampleRate = sampleRate;
      this.frameBytes = frameBytes;
    }
  }

  /**
   * Spoken characters per second, divided by the playback rate floored at 0.5; 46 characters in
   * 10000 ms at rate 1.0 give 4.6, inside the 2.0 to 6.8 band, and texts under 20 characters never
   * count as abnormal.
   */
  static boolean abnormalSpeechRate(String text, long millis, float rate) {
    int characters = SpeechNormalize.spokenChars(text);
    if (characters < 20 || millis <= 0) return false;
    double factor = Math.max(0.5, rate);
    double charactersPerSecond = characters * 1000.0 / millis / factor;
    return charactersPerSecond > 6.8 || charactersPerSecond < 2.0;
  }

  /**
   * Uses the same normalised rate with the duration floored at 1 ms; 46 characters in 8000 ms at
   * rate 1.0 give 5.75, a deviation of 1.15.
   */
  static double rateDeviation(String text, long millis, float rate) {
    double charactersPerSecond = SpeechNormalize.spokenChars(text) * 1000.0 /
        Math.max(1L, millis) / Math.max(0.5, rate);
    return Math.abs(charactersPerSecond - 4.6d);  // Target rate in characters per second.
  }

  /**
   * Writes the low byte first, matching the little-endian fields of WAVE.
   */
  private static void writeUint32(RandomAccessFile writer, long value) throws IOException {
    writer.write((int) (value & 0xff));
    writer.write((int) ((value >>> 8) & 0xff));
    writer.write((int) ((value >>> 16) & 0xff));
    writer.write((int) ((value >>> 24) & 0xff));
  }
}
