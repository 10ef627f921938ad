import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import processing.core.PApplet;
import processing.event.KeyEvent;

// Test rig: a sketch folder of its own made from the shipped data/ files, a pair of virtual serial
// ports made with socat under names jssc lists, and the whole sketch started as the program starts it.
class Rig implements AutoCloseable {
  static int nextPort = 210;

  final Path dir;
  final String inPort = "/dev/ttyUSB" + nextPort++;
  final String outPort = "/dev/ttyUSB" + nextPort++;
  final Map<String, String> settings = new LinkedHashMap<>();
  final List<Process> socats = new ArrayList<>();
  final ByteArrayOutputStream output = new ByteArrayOutputStream(); // what reaches the controller
  String patch;
  FileOutputStream sequencer;
  Sketch sketch;

  // The sketch as the program runs it; each draw() is recorded as the text, fills and cells it drew.
  static class Sketch extends NLEDLivePatcher {
    volatile String shown = "";
    StringBuilder drawing = new StringBuilder();

    public void draw() {
      drawing = new StringBuilder();
      super.draw();
      shown = drawing.toString();
    }

    public void text(String str, float x, float y) {
      drawing.append(str).append('|');
      super.text(str, x, y);
    }

    public void fill(float v1, float v2, float v3) {
      drawing.append("fill ").append((int) v1).append(',').append((int) v2).append(',').append((int) v3).append('|');
      super.fill(v1, v2, v3);
    }

    public void rect(float a, float b, float c, float d) {
      drawing.append("rect ").append((int) a).append(',').append((int) b).append(',').append((int) c).append('|');
      super.rect(a, b, c, d);
    }
  }

  Rig() throws IOException {
    dir = Files.createTempDirectory("patcher");
    Files.createDirectories(dir.resolve("data"));
    Files.createDirectories(dir.resolve("recorded files"));
    Files.copy(Paths.get("data/favicon.gif"), dir.resolve("data/favicon.gif"));
    List<String> lines = Files.readAllLines(Paths.get("data/settings.txt"));
    for (String line : lines.subList(1, 14)) {
      String[] field = line.split("\t");
      settings.put(field[0], field[1]);
    }
    settings.put("Input Port", inPort);
    settings.put("Output Port", outPort);
    patch = Files.readString(Paths.get("data/patch.txt"));
  }

  Rig set(String label, String value) {
    settings.put(label, value);
    return this;
  }

  Rig patch(String text) {
    patch = text;
    return this;
  }

  Rig start() throws Exception {
    Path inFar = openPort(inPort);
    Path outFar = openPort(outPort);
    sequencer = new FileOutputStream(inFar.toFile());
    InputStream controller = new FileInputStream(outFar.toFile());
    Thread reader = new Thread(() -> {
      byte[] buffer = new byte[4096];
      try {
        for (int n; (n = controller.read(buffer)) > 0; ) {
          synchronized (output) {
            output.write(buffer, 0, n);
          }
        }
      } catch (IOException e) {
        // the port went away with the rig
      }
    });
    reader.setDaemon(true);
    reader.start();

    StringBuilder text = new StringBuilder("Settings: label TAB value\n");
    settings.forEach((label, value) -> text.append(label).append('\t').append(value).append('\n'));
    Files.writeString(dir.resolve("data/settings.txt"), text);
    Files.writeString(dir.resolve("data/patch.txt"), patch);
    Files.writeString(dir.resolve("data/config.txt"), "config\nsettings.txt\n");
    sketch = new Sketch();
    PApplet.runSketch(new String[] { PApplet.ARGS_SKETCH_FOLDER + "=" + dir, "NLEDLivePatcher" }, sketch);
    await(() -> sketch.frameCount > 0 && !sketch.shown.isEmpty(), "the sketch to start");
    return this;
  }

  // One socat pty pair: the program's side at name, the device's side returned.
  Path openPort(String name) throws Exception {
    Path far = dir.resolve(Paths.get(name).getFileName() + "-far");
    socats.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + name, "pty,raw,echo=0,link=" + far)
        .redirectErrorStream(true).start());
    await(() -> Files.exists(Paths.get(name)) && Files.exists(far), "socat to link " + name);
    return far;
  }

  static byte[] frame(int first, int length) {
    byte[] frame = new byte[length];
    for (int i = 0; i != length; i++) {
      frame[i] = (byte) (first + i);
    }
    return frame;
  }

  // Sends frames as the sequencer does, with a pause of 50 ms after each.
  void send(byte[] frame, int times) throws Exception {
    for (int i = 0; i != times; i++) {
      sequencer.write(frame);
      sequencer.flush();
      Thread.sleep(50);
    }
  }

  // Three frames let the sketch sync; they are discarded.
  void sync(byte[] frame) throws Exception {
    send(frame, 3);
  }

  byte[] output() {
    synchronized (output) {
      return output.toByteArray();
    }
  }

  // What reaches the controller once it holds at least length bytes and stays quiet for 200 ms.
  byte[] output(int length) throws Exception {
    await(() -> output().length >= length, length + " output bytes");
    Thread.sleep(200);
    return output();
  }

  void press(char key) {
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, key, 0));
  }

  static void await(BooleanSupplier condition, String what) throws InterruptedException {
    for (int i = 0; i != 100 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean(), "timed out waiting for " + what);
  }

  java.awt.Frame window() {
    return (java.awt.Frame) javax.swing.SwingUtilities.getWindowAncestor((java.awt.Component) sketch.getSurface().getNative());
  }

  public void close() throws Exception {
    if (sketch != null) {
      sketch.dispose();
      if (sketch.InputPort != null) sketch.InputPort.stop();
      if (sketch.OutputPort != null) sketch.OutputPort.stop();
      window().dispose();
    }
    for (Process socat : socats) {
      socat.destroy();
      socat.waitFor();
    }
  }
}
