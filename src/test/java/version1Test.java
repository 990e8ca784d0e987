/*
 * Tests a running Processing sketch, version1, as it parses MIDI into notes, draws scrolling
 * graphs and plays notes on hover or as a graph scrolls. One sketch is started before all tests
 * with its loop stopped, and frame() then draws single frames on demand. Its state, such as graph
 * offsets, receivers and sounding notes, carries from one test to the next. Tests swap a graph's
 * receiver for a recorder that logs each message as "command data1 data2", so expected output
 * reads 192 for a program change, 144 for note-on and 128 for note-off.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;

public class version1Test {
  static version1 sketch;
  /**
   * Gives the parse test a fresh directory for the MIDI file it writes; JUnit deletes it after
   * each test.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /** Starts the sketch as its main() does, lets it draw a frame, then holds the loop still. */
  @BeforeClass
  public static void start() throws Exception {
    sketch = new version1();
    PApplet.runSketch(new String[] { "version1" }, sketch);
    waitForFrame(1);
    // Stops the animation thread's own drawing so frames happen only when a test calls frame();
    // the pause lets a draw already under way end first.
    sketch.noLoop();
    Thread.sleep(300);
  }

  @AfterClass
  public static void stop() {
    sketch.dispose();
    // Also closes the window that runSketch opened.
    sketch.frame.dispose();
  }

  /**
   * Polls every 50 ms, up to 200 times (about 10 seconds), until frameCount passes the given
   * value, and fails the test if it never does.
   */
  static void waitForFrame(int frame) throws InterruptedException {
    for (int i = 0; i < 200 && sketch.frameCount <= frame; i++)
      Thread.sleep(50);
    assertTrue("the sketch drew no frame", sketch.frameCount > frame);
  }

  /** Has the sketch draw one frame, as its loop does. */
  static void frame() throws InterruptedException {
    // Takes the count before redraw(), so with a count of 5 the wait ends once frame 6 is drawn.
    int frame = sketch.frameCount;
    sketch.redraw();
    waitForFrame(frame);
  }

  /** A Receiver that records each message as it arrives: the command, then its data bytes. */
  static Receiver recorder(final List<String> sent) {
    return new Receiver() {
      public void send(MidiMessage message, long timeStamp) {
        // The cast limits the recorder to short messages; any other message type throws
        // ClassCastException.
        ShortMessage m = (ShortMessage) message;
        // getCommand drops the channel, so a change to program 54 on any channel logs as "192 54
        // 0".
        sent.add(m.getCommand() + " " + m.getData1() + " " + m.getData2());
      }
      public void close() { }
    };
  }

  /**
   * Builds the strings a note's own play and stop should log, with its velocity as the second data
   * byte.
   */
  static String on(version1.Note n) { return "144 " + n.noteNumber + " " + n.velocity; }
  static String off(version1.Note n) { return "128 " + n.noteNumber + " " + n.velocity; }

  @Test
  public void startBuildsForegroundAndFlippedBackgroundGraphs() throws Exception {
    version1.Note[] parsed = sketch.new Music("veni-creator-spiritus.mid").parse();
    version1.Note[] foreground = sketch.noteSets[0].getNotes();
    assertEquals(1, sketch.graphs.length);
    assertArrayEquals(foreground, sketch.graphs[0].notes);
    version1.Graph background = sketch.backgroundGraph;
    assertEquals(parsed.length, background.notes.length);
    for (int i = 0; i < parsed.length; i++) {
      // Foreground notes are all moved to program 54, while the background keeps each parsed
      // note's pitch and program in new Note objects, 20 velocity lower: 100 becomes 80.
      assertEquals(54, foreground[i].programNumber);
      assertNotSame(foreground[i], background.notes[i]);
      assertEquals(parsed[i].noteNumber, background.notes[i].noteNumber);
      assertEquals(parsed[i].velocity - 20, background.notes[i].velocity);
      assertEquals(parsed[i].programNumber, background.notes[i].programNumber);
    }
    // The background is flipped to draw upward from the middle of the window.
    assertEquals(-1, background.verticalOrientation);
    assertEquals(sketch.height / 2, background.offsetY);
  }

  @Test
  public void graphsScrollAndPlaceNotesByTimeAndPitch() throws Exception {
    int foregroundX = sketch.graphs[0].offsetX, backgroundX = sketch.backgroundGraph.offsetX;
    frame();
    assertTrue(sketch.graphs[0].offsetX > foregroundX);
    assertTrue(sketch.backgroundGraph.offsetX > backgroundX);

    // Arguments go track, channel, program, pitch, velocity, start and end, as assertNote reads
    // them.
    version1.Note low = sketch.new Note(0, 0, 0, 60, 100, 2000, 3000);
    version1.Note high = sketch.new Note(0, 0, 0, 72, 100, 0, 500);
    version1.Graph graph = sketch.new Graph(new version1.Note[] { low, high }, 250, 0, 0);
    graph.offsetX = 10;
    // The expectations imply 20 ms per pixel with x = time/20 - offsetX: 2000/20 - 10 = 90, and
    // 1000 ms spans 50 px.
    assertEquals(90, graph.getNoteX(low, 0));
    assertEquals(50, graph.getNoteWidth(low));
    // Height grows 20 px per semitone: pitch 60 gives 20 and pitch 72 gives 20 + 12 × 20 = 260.
    assertEquals(20, graph.getNoteHeight(low));
    assertEquals(260, graph.getNoteHeight(high));
    graph.verticalOrientation = -1;
    assertEquals(-20, graph.getNoteHeight(low));

    graph.verticalOrientation = 1;
    graph.offsetX = 30; // high spans x -30 to -5: left of the window
    // Each point lies inside the note's span and height, so detect must ignore notes drawn outside
    // the window.
    assertNull(graph.detect(-10, 10));
    graph.offsetX = -501; // high starts at x 501: right of the window
    assertNull(graph.detect(510, 10));
  }

  @Test
  public void backgroundPlaysTheNoteCrossingTheLeftEdge() throws Exception {
    List<String> sent = new ArrayList<String>();
    version1.Graph graph = sketch.backgroundGraph;
    graph.receiver = recorder(sent);
    version1.Note crossing = graph.notes[2], next = graph.notes[3];
    // Puts the note's start just past the left edge, so the next frame starts it: program change
    // first, then note-on.
    graph.offsetX = graph.getTimeOffsetX(crossing.startTime) + 5;
    frame();
    assertEquals(Arrays.asList("192 " + crossing.programNumber + " 0", on(crossing)), sent);

    sent.clear();
    graph.offsetX = graph.getTimeOffsetX(crossing.endTime) + 5;
    frame();
    // Once its end passes the edge, the note is stopped before the following note is started.
    assertEquals(Arrays.asList(off(crossing), "192 " + next.programNumber + " 0", on(next)), sent);
  }

  @Test
  public void hoverPlaysStopsAndSwitchesNotes() {
    List<String> sent = new ArrayList<String>();
    version1.Graph graph = sketch.graphs[0];
    graph.receiver = recorder(sent);
    graph.offsetX = 0;
    version1.Note first = graph.notes[0], second = graph.notes[1];
    // x 10 relies on the first note starting at the left edge when offsetX is 0; secondX is 2 px
    // inside the second note.
    int y = 10, firstX = 10, secondX = graph.getNoteX(second, 0) + 2;

    hover(secondX, y);
    assertSame(second, graph.currentNote);
    assertEquals(Arrays.asList("192 54 0", on(second)), sent);
    hover(secondX + 1, y);
    // Moving within the same note sends nothing more.
    assertEquals(2, sent.size());

    sent.clear();
    hover(firstX, y);
    assertSame(first, graph.currentNote);
    assertEquals(Arrays.asList(off(second), "192 54 0", on(first)), sent);

    sent.clear();
    // Just below the note's height no note is under the mouse, so only the note-off is sent.
    hover(firstX, graph.getNoteHeight(first) + 5);
    assertNull(graph.currentNote);
    assertEquals(Arrays.asList(off(first)), sent);
  }

  static void hover(int x, int y) {
    sketch.mouseX = x;
    sketch.mouseY = y;
    // Called directly, with no real mouse event, after setting the fields it reads.
    sketch.mouseMoved();
  }

  @Test
  public void parseReadsNotesProgramsAndTimes() throws Exception {
    // 500 ticks a quarter: 1 ms a tick up to tick 1000, 3 ms a tick after, so 2 ms a tick on average.
    Sequence sequence = new Sequence(Sequence.PPQ, 500);
    Track first = sequence.createTrack(), second = sequence.createTrack();
    add(first, ShortMessage.PROGRAM_CHANGE, 0, 7, 0, 0);
    add(first, ShortMessage.NOTE_ON, 0, 60, 100, 0); // two touching pieces of one note
    add(first, ShortMessage.NOTE_OFF, 0, 60, 0, 250);
    add(first, ShortMessage.NOTE_ON, 0, 60, 100, 250);
    add(first, ShortMessage.NOTE_OFF, 0, 60, 0, 500);
    add(first, ShortMessage.NOTE_ON, 0, 64, 100, 500); // zero length
    add(first, ShortMessage.NOTE_OFF, 0, 64, 0, 500);
    add(first, ShortMessage.NOTE_ON, 1, 67, 80, 750); // no note-off, no program change
    byte[] tempo = { 0x16, (byte) 0xE3, 0x60 }; // 1,500,000 µs a quarter
    first.add(new MidiEvent(new MetaMessage(0x51, tempo, 3), 1000));
    add(first, ShortMessage.PROGRAM_CHANGE, 0, 9, 0, 1500);
    add(second, ShortMessage.NOTE_ON, 0, 72, 90, 1000);
    // Tick 1000 maps to 2000 ms and tick 1500 to 3000 ms at the average rate.
    add(second, ShortMessage.NOTE_ON, 0, 72, 0, 1500); // a note-on at velocity 0 ends a note
    second.add(new MidiEvent(new MetaMessage(0x2F, new byte[0], 0), 2000)); // end of track
    File file = folder.newFile("test.mid");
    MidiSystem.write(sequence, 1, file);

    version1.Music music = sketch.new Music(file.getAbsolutePath());
    version1.Note[] notes = music.parse();
    // The touching pieces of note 60 merge into one note and the zero-length note is dropped. Note
    // 67 runs to tick 1500, its track's last event. Note 72 is expected with program 9, set on
    // channel 0 at tick 1500.
    assertEquals(3, notes.length);
    assertNote(notes[0], 0, 0, 7, 60, 100, 0, 1000);
    assertNote(notes[1], 0, 1, 0, 67, 80, 1500, 3000);
    assertNote(notes[2], 1, 0, 9, 72, 90, 2000, 3000);

    // notes[2] is passed twice; both copies land in one set, and sets follow the order each track
    // and channel first appears.
    version1.NoteSet[] sets = music.sortIntoNoteSets(new version1.Note[] { notes[2], notes[0], notes[1], notes[2] });
    assertEquals(3, sets.length);
    assertArrayEquals(new version1.Note[] { notes[2], notes[2] }, sets[0].getNotes());
    assertEquals(0, sets[1].track);
    assertEquals(0, sets[1].channel);
    assertEquals(1, sets[2].channel);
  }

  static void add(Track track, int command, int channel, int data1, int data2, long tick) throws Exception {
    track.add(new MidiEvent(new ShortMessage(command, channel, data1, data2), tick));
  }

  static void assertNote(version1.Note note, int track, int channel, int program, int number, int velocity,
      long start, long end) {
    // Compared as lists so a failure shows every field at once.
    assertEquals(Arrays.asList(track, channel, program, number, velocity, start, end),
        Arrays.asList(note.track, note.channel, note.programNumber, note.noteNumber, note.velocity,
            note.startTime, note.endTime));
  }

  @Test
  public void noteSetCopyIsEditedApartFromTheOriginal() {
    version1.NoteSet original = sketch.new NoteSet(0, 0);
    original.notes.add(sketch.new Note(0, 0, 19, 60, 100, 0, 500));
    version1.NoteSet copy = sketch.new NoteSet(original);
    // Each edit lands only on the copy's Note objects, so the copy constructor must copy the notes
    // and not share them.
    copy.incrementVelocity(-20);
    copy.incrementNoteNumber(2);
    copy.setProgramNumber(54);
    version1.Note before = original.getNotes()[0], after = copy.getNotes()[0];
    assertNotSame(before, after);
    assertEquals(Arrays.asList(80, 62, 54), Arrays.asList(after.velocity, after.noteNumber, after.programNumber));
    assertEquals(Arrays.asList(100, 60, 19), Arrays.asList(before.velocity, before.noteNumber, before.programNumber));
  }

  @Test
  public void destroySilencesEverySoundingNoteOnce() {
    List<String> sent = new ArrayList<String>();
    version1.Note foreground = sketch.noteSets[0].getNotes()[4];
    version1.Note background = sketch.backgroundNoteSet.getNotes()[4];
    foreground.play(recorder(sent));
    background.play(recorder(sent));
    sent.clear();
    // destroy must stop each sounding note once, the foreground's before the background's, and a
    // later stop() on an already stopped note sends nothing.
    sketch.destroy();
    assertEquals(Arrays.asList(off(foreground), off(background)), sent);
    for (version1.Note note : sketch.noteSets[0].getNotes())
      assertFalse(note.isPlaying());
    for (version1.Note note : sketch.backgroundNoteSet.getNotes())
      assertFalse(note.isPlaying());
    foreground.stop();
    assertEquals(2, sent.size());
  }

  @Test
  public void playStartsTheSequencer() throws Exception {
    version1.Music music = sketch.new Music("veni-creator-spiritus.mid");
    music.play();
    assertTrue(music.sequencer.isRunning());
    // Closing releases the MIDI device the sequencer opened.
    music.sequencer.close();
  }

  @Test
  public void velocityOutOfRangeIsReportedAndNotPlayed() {
    version1.NoteSet set = sketch.new NoteSet(0, 0);
    set.notes.add(sketch.new Note(0, 0, 0, 60, 10, 0, 500));
    // Velocity 10 - 20 = -10 falls outside MIDI's 0 to 127, so play() must print the value and
    // leave the note silent.
    set.incrementVelocity(-20);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream console = System.out;
    // Console output is captured in a buffer and restored in finally, even if play() throws.
    System.setOut(new PrintStream(out, true));
    try {
      set.getNotes()[0].play(recorder(new ArrayList<String>()));
    } finally {
      System.setOut(console);
    }
    assertFalse(set.getNotes()[0].isPlaying());
    assertTrue(out.toString(), out.toString().contains("-10"));
  }
}
