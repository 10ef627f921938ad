import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

// One test for each job the sketch offers, on the shipped data/ files (a 4x2 matrix, vertical, with
// pixels (0,0), (1,0) and (3,1) patched), then the error paths the jobs rest on.
class NLEDLivePatcherTest {
  // The remap of a frame whose channel i holds i: vertical offsets 3, 9 and 18.
  static final byte[] REMAPPED = {3, 4, 5, 9, 10, 11, 18, 19, 20};

  static byte[] times(byte[] bytes, int count) {
    byte[] all = new byte[bytes.length * count];
    for (int i = 0; i != count; i++) {
      System.arraycopy(bytes, 0, all, i * bytes.length, bytes.length);
    }
    return all;
  }

  @Test
  void startOpensTheWindowAndShowsTheStatus() throws Exception {
    try (Rig rig = new Rig().start()) {
      assertEquals("NLED Live Matrix Patcher - v.1c - Example Lighting Co.", rig.window().getTitle());
      assertEquals(400, rig.sketch.width);
      assertEquals(480, rig.sketch.height);
      assertEquals(1, rig.window().getIconImages().size());
      String shown = rig.sketch.shown;
      assertTrue(shown.contains("Input Port: " + rig.inPort + " at 19200 baud.\nOutput Port: " + rig.outPort + " at 19200 baud."), shown);
      assertTrue(shown.contains("Input Channels: 24     Patched Channels: 9"), shown);
      assertTrue(shown.contains("Patch File: patch.txt"), shown);
      assertTrue(shown.contains("Status:\nRUNNING"), shown);
    }
  }

  @Test
  void framesAreDiscardedUntilSyncedThenRemappedAndSentAtOnce() throws Exception {
    try (Rig rig = new Rig().start()) {
      rig.sync(Rig.frame(100, 24));
      rig.send(Rig.frame(0, 24), 2);
      assertArrayEquals(times(REMAPPED, 2), rig.output(18));
    }
  }

  @Test
  void horizontalOrientationReadsEachRowFromItsFarEnd() throws Exception {
    try (Rig rig = new Rig().set("Orientation", "1").start()) {
      rig.sync(Rig.frame(0, 24));
      rig.send(Rig.frame(0, 24), 1);
      assertArrayEquals(new byte[] {9, 10, 11, 6, 7, 8, 12, 13, 14}, rig.output(9));
    }
  }

  @Test
  void matrixSizeComesFromThePatchWithAutoSizeAndFromTheSettingsWithout() throws Exception {
    // Auto size: the settings' 5x3 is ignored and the patch, shifted to start at 0, spans 4x2.
    try (Rig rig = new Rig().set("Matrix Width", "5").set("Matrix Height", "3").patch("3\n2\t5\n3\t5\n5\t6\n").start()) {
      assertEquals(24, rig.sketch.TotalChannels);
      rig.sync(Rig.frame(0, 24));
      rig.send(Rig.frame(0, 24), 1);
      assertArrayEquals(REMAPPED, rig.output(9));
    }
    // No auto size: 5x3 from the settings, so columns are 3 pixels tall.
    try (Rig rig = new Rig().set("Auto Size Enabled", "false").set("Matrix Width", "5").set("Matrix Height", "3").start()) {
      assertEquals(45, rig.sketch.TotalChannels);
      rig.sync(Rig.frame(0, 45));
      rig.send(Rig.frame(0, 45), 1);
      assertArrayEquals(new byte[] {6, 7, 8, 15, 16, 17, 30, 31, 32}, rig.output(9));
    }
  }

  @Test
  void glediatorFramesRemapTheChannelDataAfterTheStartByte() throws Exception {
    try (Rig rig = new Rig().set("Glediator Protocol", "true").start()) {
      byte[] frame = new byte[25];
      frame[0] = 0x01;
      System.arraycopy(Rig.frame(0, 24), 0, frame, 1, 24);
      rig.sync(frame);
      rig.send(frame, 1);
      assertArrayEquals(REMAPPED, rig.output(9));
    }
  }

  @Test
  void cappedOutputSendsOnlyTheLatestFrameFromDraw() throws Exception {
    try (Rig rig = new Rig().set("Max Output FPS", "2").start()) {
      rig.sync(Rig.frame(0, 24));
      rig.send(Rig.frame(0, 24), 8);
      rig.send(Rig.frame(100, 24), 1);
      Thread.sleep(600);
      byte[] output = rig.output(9);
      assertEquals(0, output.length % 9);
      assertTrue(output.length < 9 * 9, "frames between draws are not sent: " + output.length);
      byte[] last = java.util.Arrays.copyOfRange(output, output.length - 9, output.length);
      assertArrayEquals(new byte[] {103, 104, 105, 109, 110, 111, 118, 119, 120}, last);
    }
  }

  static List<Path> recordings(Rig rig) {
    return Stream.of(rig.dir.resolve("recorded files").toFile().listFiles()).map(File::toPath).sorted().collect(Collectors.toList());
  }

  @Test
  void recordingWritesALineAFrameAndKeyRStartsANewFile() throws Exception {
    try (Rig rig = new Rig().set("Output Port", "FILERECORD").start()) {
      assertTrue(rig.sketch.shown.contains("Output Port: File Recoder"), rig.sketch.shown);
      rig.sync(Rig.frame(0, 24));
      rig.send(Rig.frame(0, 24), 2);
      Rig.await(() -> rig.sketch.indicatorVal == 2, "two frames recorded");
      Thread.sleep(200); // threadOutput counts a frame before it writes it
      List<Path> files = recordings(rig);
      assertEquals(1, files.size());
      assertTrue(files.get(0).getFileName().toString().matches("livedata-\\d+-\\d+-\\d+-date-\\d+-\\d{4}\\.txt"), files.toString());
      assertEquals(List.of("3,4,5,9,10,11,18,19,20,", "3,4,5,9,10,11,18,19,20,"), Files.readAllLines(files.get(0)));

      Thread.sleep(1000); // the new name differs in its seconds
      rig.press('r');
      rig.send(Rig.frame(0, 24), 1);
      Rig.await(() -> rig.sketch.shown.contains("FILE RECORDER RESTARTING"), "the restart notice");
      rig.send(Rig.frame(0, 24), 1);
      Rig.await(() -> recordings(rig).size() == 2, "a second recording");
    }
  }

  @Test
  void previewDrawsEachPatchedPixelAndSpaceTurnsItOff() throws Exception {
    try (Rig rig = new Rig().start()) {
      rig.sync(Rig.frame(0, 24));
      rig.send(Rig.frame(0, 24), 1);
      // The 4x2 matrix is wider than tall: cells are (400-20)/4 = 95 pixels.
      Rig.await(() -> rig.sketch.shown.contains("fill 3,4,5|rect 10,80,95|fill 9,10,11|rect 105,80,95|fill 18,19,20|rect 295,175,95|"), "the preview");
      rig.press(' ');
      Rig.await(() -> rig.sketch.shown.contains("PREVIEW DISABLED"), "the preview to turn off");
      assertFalse(rig.sketch.shown.contains("rect "), rig.sketch.shown);
    }
  }

  @Test
  void pauseStopsOutputButStillCountsFrames() throws Exception {
    try (Rig rig = new Rig().start()) {
      rig.sync(Rig.frame(0, 24));
      rig.press('p');
      rig.send(Rig.frame(0, 24), 2);
      Rig.await(() -> rig.sketch.indicatorVal == 2, "two frames counted");
      Rig.await(() -> rig.sketch.shown.contains("OUTPUT PAUSED"), "the paused status");
      assertEquals(0, rig.output().length);
      rig.press('p');
      rig.send(Rig.frame(0, 24), 1);
      assertArrayEquals(REMAPPED, rig.output(9));
    }
  }

  @Test
  void auroraLiveModeSendsItsCommandAtStart() throws Exception {
    try (Rig rig = new Rig().set("Aurora Live Mode", "true").start()) {
      ByteArrayOutputStream expected = new ByteArrayOutputStream();
      expected.write("NLED11nled99".getBytes());
      expected.write(new byte[] {0x3C, 0x01, 0x00, 0x00, 9});
      assertArrayEquals(expected.toByteArray(), rig.output(17));
    }
  }

  @Test
  void unknownPortNamesBecomeNoneAndTheSketchRunsOn() throws Exception {
    PrintStream console = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try (Rig rig = new Rig().set("Input Port", "/dev/nosuchport").set("Output Port", "/dev/nosuchport").set("Aurora Live Mode", "true").start()) {
      String shown = rig.sketch.shown;
      assertTrue(shown.contains("Input Port: NONE at 19200 baud.\nOutput Port: NONE at 19200 baud."), shown);
      assertTrue(printed.toString().contains("No COM Port open to send NLED Aurora Live Control CMD to"), printed.toString());
    } finally {
      System.setOut(console);
    }
  }
}
