/*
 * Loads a MIDI file, turns its note events into notes with millisecond start and end times, and
 * draws one track-and-channel group as scrolling bars that sound when the mouse passes over them.
 * Music parses the sequence into Note objects, drops empty notes, merges back-to-back repeats and
 * splits the rest into NoteSets. setup copies the first set into a softer background set, and each
 * Graph draws one set with its own synthesizer. Every frame both graphs scroll left and hit-test a
 * point, stopping the previous note and playing the newly hit one; destroy silences the notes and
 * closes both synthesizers.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Track;

import processing.core.PApplet;

public class version1 extends PApplet {
  NoteSet[] noteSets;
  NoteSet backgroundNoteSet;
  Graph[] graphs;
  Graph backgroundGraph;
  
  public void setup() {
    size(500, 500);
    smooth();
    
    try {
      Music music = new Music("veni-creator-spiritus.mid");
      Note[] notes = music.parse();
      noteSets = music.sortIntoNoteSets(notes);
      // The sketch plays the notes itself, so the sequencer that Music opened is released.
      music.sequencer.close();
      // The copy is taken before the program change below, so the background keeps the file's own
      // instruments while its velocities drop by 20.
      backgroundNoteSet = new NoteSet(noteSets[0]);
      backgroundNoteSet.incrementVelocity(-20);
      noteSets[0].setProgramNumber(54);
      // The Graph holds the same Note objects as noteSets[0], so later changes to that set also
      // reach what is drawn and played.
      Graph graph = new Graph(noteSets[0].getNotes(), height/2, color(105, 210, 231, 127), color(255, 127));
      graphs = new Graph[] { graph };
      backgroundGraph = new Graph(backgroundNoteSet.getNotes(), height/2, color(250, 105,  0, 127), color(243, 134, 48, 127));
      // With orientation -1 the base line is height + offsetY = 250 + 250 = 500, the window
      // bottom, and the negative bar heights make the bars rise from there; the foreground bars
      // hang down from y = 0.
      backgroundGraph.verticalOrientation = -1;
      backgroundGraph.offsetY = height / 2;
    }
    catch (Exception e) {
      println(e.getMessage());
      // Without the notes there is nothing to draw, so the sketch ends.
      exit();
    }
  }
  
  int speed = 1;
  public void draw() {
    // A nearly transparent rectangle over the whole window fades earlier frames gradually instead
    // of clearing them, leaving trails behind the moving bars.
    fill(224.0f, 228.0f, 204.0f, 10.0f);
    rect(0, 0, width, height);
    
    backgroundGraph.draw();
    // Hit-testing the fixed point (0, height) plays whichever background note is crossing the left
    // edge at the bottom, so the background graph plays itself as it scrolls.
    backgroundGraph.mouseMoved(0, height);
    backgroundGraph.offsetX++; 
    
    for (int i = 0; i < graphs.length; i++) {
      graphs[i].draw();
      // Repeating the hit-test each frame lets a bar that scrolls under a still cursor start
      // sounding without any mouse movement.
      graphs[i].mouseMoved(mouseX, mouseY);
      graphs[i].offsetX += speed; 
    }
  }
  
  public void mouseMoved() {
    for (int i = 0; i < graphs.length; i++)
      graphs[i].mouseMoved(mouseX, mouseY);
  }
  
  public void destroy() {
    for (int i = 0; i < noteSets.length; i++)
      noteSets[i].stopAll();
    backgroundNoteSet.stopAll();
    for (int i = 0; i < graphs.length; i++)
      graphs[i].synthesizer.close();
    backgroundGraph.synthesizer.close();
  }
  
  /**
   * Each graph opens its own synthesizer, so its notes sound independently of the other graph's.
   */
  class Graph {
    Note[] notes;
    int height;
    int normalColor, selectedColor;
    int verticalOrientation = 1;
    int offsetY = 0;
    int minNoteNumber, maxNoteNumber;
    Synthesizer synthesizer;
    Receiver receiver;
    
    Graph(Note[] notes, int height, int normalColor, int selectedColor) {
      this.notes = notes;
      this.height = height;
      this.normalColor = normalColor;
      this.selectedColor = selectedColor;
      prepare();
    }
    
    /**
     * Reads notes[0], so the graph needs at least one note. The synthesizer is opened only on the
     * first call; if none is available, receiver stays null.
     */
    public void prepare() {
      minNoteNumber = notes[0].noteNumber;
      maxNoteNumber = notes[0].noteNumber;
      for (int i = 1; i < notes.length; i++) {
        if (notes[i].noteNumber < minNoteNumber)
          minNoteNumber = notes[i].noteNumber;
        if (notes[i].noteNumber > maxNoteNumber)
          maxNoteNumber = notes[i].noteNumber;
      }
      if (synthesizer == null) {
        try {
          synthesizer = MidiSystem.getSynthesizer();
          synthesizer.open();
        
          receiver = synthesizer.getReceiver();
        } catch (MidiUnavailableException e) {
          println(e.getMessage());
        }
      }
    }
    
    public int getTimeOffsetX(long millis) {
      // Twenty milliseconds per pixel: a one-second note is 1000 / 20 = 50 pixels wide.
      return (int)(millis / 20);
    }
    
    public int getNoteWidth(Note note) {
      return getTimeOffsetX(note.duration());
    }
    
    public int getNoteHeight(Note note) {
      // With pitches 60 to 72 and height 250, the step is 250 / 12 = 20 by integer division, so
      // pitch 66 gives (66 - 60 + 1) * 20 = 140. max(1, ...) prevents division by zero when every
      // note has the same pitch.
      return (note.noteNumber - minNoteNumber + 1) * (height / max(1, maxNoteNumber - minNoteNumber)) * verticalOrientation;
    }
    
    public int getNoteX(Note note, int gx) {
      // Subtracting offsetX, which grows every frame, is what moves the bars to the left.
      return gx + getTimeOffsetX(note.startTime) - offsetX;
    }
    
    public void drawNote(Note note, int x, int y) {
      if (currentNote == note)
        fill(selectedColor);
      else
        fill(normalColor);
      noStroke();
      rect(x, y, getNoteWidth(note), getNoteHeight(note));
    }
    
    public void draw() {
      // width here is the sketch window's width, since Graph declares only its own height.
      int y = (verticalOrientation == 1 ? 0 : height) + offsetY;
      for (int i = 0; i < notes.length; i++) {
        Note note = notes[i];
        int x = getNoteX(note, 0);
        // Bars lying wholly off either side of the window are skipped.
        if (x > width || (x + getNoteWidth(note)) < 0)
          continue;
        drawNote(note, x, y);
      }
    }
    
    int offsetX = 0;
    Note currentNote;
    
    /**
     * Uses the same position and culling as draw and returns the first listed note whose bar
     * contains the point, or null if none does.
     */
    public Note detect(int tx, int ty) {
      int y = (verticalOrientation == 1 ? 0 : height) + offsetY;
      for (int i = 0; i < notes.length; i++) {
        Note note = notes[i];
        int x = getNoteX(note, 0);
        if (x > width || (x + getNoteWidth(note)) < 0)
          continue;
          
        
        // For orientation -1 the bar runs upward from y, so the vertical test is reversed: ty must
        // lie between y + getNoteHeight (negative) and y.
        if (tx >= x 
            && tx <= (x + getNoteWidth(note)) 
            && (verticalOrientation == 1 && ty >= y && ty <= (y + getNoteHeight(note))
                || (verticalOrientation == -1 && ty <= y && ty >= (y + getNoteHeight(note)))))
          return note;
      }
      return null;
    }
    
    /**
     * A note is played only when the pointer first enters it and stopped only when the pointer
     * leaves or enters another note, so staying on one bar keeps it sounding.
     */
    public void mouseMoved(int tx, int ty) {
      Note note = detect(tx, ty);
      
      if (note != null) {
        if (currentNote != note && currentNote != null)
          currentNote.stop();
        if (note != currentNote) { 
          note.play(receiver);
          print("note played - ");
          note.printOut();
        }
      }
      else {
        if (currentNote != null)
          currentNote.stop();
      }
      
      currentNote = note;
    }
    
    /**
     * Sums bar widths only, so the gaps between notes are not counted.
     */
    public int getTotalWidth() {
      int sum = 0;
      for (int i = 0; i < notes.length; i++) {
        sum += getNoteWidth(notes[i]);
      }
      return sum;
    }
  }
 
  class Music {
    Sequence sequence;
    Sequencer sequencer;
 
    Music(String filename) 
    throws MalformedURLException, IOException, MidiUnavailableException, InvalidMidiDataException {
      
      // loadBytes reads from the sketch's data folder.
      byte[] data = loadBytes(filename);
      sequence = MidiSystem.getSequence(new ByteArrayInputStream(data));
      println(sequence.getTracks().length);
      sequencer = MidiSystem.getSequencer();
      sequencer.open();
      // The sequencer is only started by play.
      sequencer.setSequence(sequence);
    }
    
    public void play() {
      sequencer.start();
    }
    
    public Note[] parse() {
      // Milliseconds per tick averaged over the whole sequence: 60,000,000 µs across 48,000 ticks
      // gives 1250 / 1000 = 1.25 ms per tick. Tempo changes are therefore spread evenly.
      float tickToMillisecondFactor = (((float)sequence.getMicrosecondLength()) / sequence.getTickLength()) / 1000;
      ArrayList notes = new ArrayList();
      // Maps channel to its latest program change across all tracks; channels without one use
      // program 0.
      HashMap map = new HashMap();
      
      Track[] tracks = sequence.getTracks();
      for (int trackIndex = 0; trackIndex < tracks.length; trackIndex++) {
        for (int i = 0; i < tracks[trackIndex].size(); i++) {
          MidiEvent event = tracks[trackIndex].get(i);
          if (event.getMessage() instanceof ShortMessage) {
            ShortMessage message = (ShortMessage) event.getMessage();
            // A note-on first ends the previous note on the same track and channel, so each pair
            // holds at most one open note. A note-on at velocity 0 is a note-off.
            if (message.getCommand() == ShortMessage.NOTE_ON && message.getData2() > 0) {
              endLastNote(notes, trackIndex, message.getChannel(), (long)(event.getTick() * tickToMillisecondFactor));
              int noteNumber = message.getData1();
              int velocity = message.getData2();
              int programNumber;
              if (map.containsKey(message.getChannel()))
                programNumber = (Integer)map.get(message.getChannel());
              else
                programNumber = 0;
              long startTime = (long)(event.getTick() * tickToMillisecondFactor);
              // The provisional end is the track's last tick, so a note that never gets a note-off
              // lasts until the track ends.
              long endTime = (long)(tracks[trackIndex].ticks() * tickToMillisecondFactor);
              notes.add(new Note(trackIndex, message.getChannel(), programNumber, noteNumber, velocity, startTime, endTime));
            }
            else if (message.getCommand() == ShortMessage.NOTE_OFF || message.getCommand() == ShortMessage.NOTE_ON) {
              // Ends the latest note on this track and channel, whatever its note number.
              endLastNote(notes, trackIndex, message.getChannel(), (long)(event.getTick() * tickToMillisecondFactor));
            }
            else if (message.getCommand() == ShortMessage.PROGRAM_CHANGE) {
              map.put(message.getChannel(), message.getData1());
            }
          }
        }
      }
      
      // Notes ended at their own start, such as one cut off by an immediately following note-on,
      // are removed before merging.
      removeEmptyNotes(notes);
      joinContiguousNotes(notes);
      Note[] noteArray = new Note[notes.size()];
      for (int i = 0; i < notes.size(); i++)
        noteArray[i] = (Note)notes.get(i);
      return noteArray;
    }
    
    /**
     * Searches from the back, so it finds the most recently started note for the pair.
     */
    public Note getLastNote(ArrayList notes, int track, int channel) {
      for (int i = notes.size() - 1; i >= 0; i--) {
        Note note = (Note)notes.get(i);
        if (note.track == track && note.channel == channel)
          return note;
      }
      return null;
    }
    
    public void endLastNote(ArrayList notes, int track, int channel, long millis) {
      Note note = getLastNote(notes, track, channel);
      if (note != null)
        note.endTime = millis;
    }
    
    public void removeEmptyNotes(ArrayList notes) {
      // i advances only when nothing was removed, because a removal shifts the next note into
      // index i.
      int i = 0;
      while (i < notes.size()) {
        Note note = (Note)notes.get(i);
        if (note.duration() == 0)
          notes.remove(i);
        else
          i++;
      }    
    }
    
    /**
     * Only neighbours in the list are compared. A note from 0 to 500 ms followed by the same pitch
     * from 500 to 800 ms becomes one note from 0 to 800 ms, and i stays put so the longer note can
     * absorb a third.
     */
    public void joinContiguousNotes(ArrayList notes) {
      int i = 1;
      while (i < notes.size()) {
        Note note1 = (Note)notes.get(i - 1);
        Note note2 = (Note)notes.get(i);  
        if (note1.endTime == note2.startTime && note1.channel == note2.channel && note1.noteNumber == note2.noteNumber && note1.track == note2.track) {
          note1.endTime = note2.endTime;
          notes.remove(i);
        } 
        else
          i++;
      }
    }
    
    /**
     * Groups notes by their track and channel pair; sets appear in the order their first note
     * appears, and notes keep their order within a set.
     */
    public NoteSet[] sortIntoNoteSets(Note[] allNotes) {
      ArrayList noteSets = new ArrayList();
      
      for (int i = 0; i < allNotes.length; i++) {
        boolean found = false;
        for (int j = 0; !found && j < noteSets.size(); j++) {
          NoteSet noteSet = (NoteSet)noteSets.get(j);
          if (noteSet.track == allNotes[i].track && noteSet.channel == allNotes[i].channel) {
            noteSet.notes.add(allNotes[i]);
            found = true;
          }
        }
        if (!found) {
          NoteSet noteSet = new NoteSet(allNotes[i].track, allNotes[i].channel);
          noteSet.notes.add(allNotes[i]);
          noteSets.add(noteSet);
        }
      }
      NoteSet[] sets = new NoteSet[noteSets.size()];
      for (int i = 0; i < noteSets.size(); i++)
        sets[i] = (NoteSet)noteSets.get(i);
      return sets;
    }
  }
  
  class NoteSet {
    int track, channel;
    ArrayList notes = new ArrayList();
    
    NoteSet(int track, int channel) {
      this.track = track;
      this.channel = channel;
    }
    
    /**
     * Each Note is copied, so changing the copy's velocities leaves the original set untouched.
     */
    NoteSet(NoteSet noteSet) {
      this.track = noteSet.track;
      this.channel = noteSet.channel;
      for (int i = 0; i < noteSet.notes.size(); i++) {
        Note note = (Note)noteSet.notes.get(i);
        this.notes.add(new Note(note));
      }
    }
    
    /**
     * The array is new but holds the same Note objects, so changes made through it affect this
     * set.
     */
    public Note[] getNotes() {
      Note[] result = new Note[notes.size()];
      for (int i = 0; i < notes.size(); i++)
        result[i] = (Note)notes.get(i);
      return result;
    }
    
    public void incrementVelocity(int inc) {
      for (int i = 0; i < notes.size(); i++)
        ((Note)notes.get(i)).velocity += inc;
    }
    
    public void incrementNoteNumber(int inc) {
      Note[] notes = getNotes();
      for (int i = 0; i < notes.length; i++)
        notes[i].noteNumber += inc;
    }
    
    public void stopAll() {
      Note[] notes = getNotes();
      for (int i = 0; i < notes.length; i++)
        notes[i].stop();
    }
    
    public void setProgramNumber(int programNumber) {
      Note[] notes = getNotes();
      for (int i = 0; i < notes.length; i++)
        notes[i].programNumber = programNumber;
    }
  }
  
  class Note {
    int track;
    int channel;
    int programNumber;
    int noteNumber;
    int velocity;
    long startTime;
    long endTime;
    Receiver receiver;
    
    Note(int track, int channel, int programNumber, int noteNumber, int velocity, long startTime, long endTime) {
      this.track = track;
      this.channel = channel;
      this.programNumber = programNumber;
      this.noteNumber = noteNumber;
      this.velocity = velocity;
      this.startTime = startTime;
      this.endTime = endTime;
    }
    
    Note(Note note) {
      this.track = note.track;
      this.channel = note.channel;
      this.programNumber = note.programNumber;
      this.noteNumber = note.noteNumber;
      this.velocity = note.velocity;
      this.startTime = note.startTime;
      this.endTime = note.endTime;
    }
    
    /**
     * The program change goes first so the note sounds with this note's instrument; timestamp -1
     * sends both messages immediately.
     */
    public void play(Receiver receiver) {
      try {
        ShortMessage message = new ShortMessage();
        message.setMessage(ShortMessage.PROGRAM_CHANGE, channel, programNumber, 0);
        receiver.send(message, -1);
        message.setMessage(ShortMessage.NOTE_ON, channel, noteNumber, velocity);
        receiver.send(message, -1);
        // Keeping the receiver marks the note as playing and lets stop send the note-off to the
        // same destination.
        this.receiver = receiver;
      }
      catch (InvalidMidiDataException e) {
        println(e.getMessage());
      }
    }
    
    public void stop() {
      // A note that is not playing sends nothing, so calling stop repeatedly is harmless.
      if (this.receiver != null) {
        try {
          ShortMessage message = new ShortMessage();
          message.setMessage(ShortMessage.NOTE_OFF, channel, noteNumber, velocity);
          receiver.send(message, -1);
        }
        catch (InvalidMidiDataException e) {
          println(e.getMessage());
        }
        this.receiver = null; 
      }
    }
    
    public boolean isPlaying() {
      if (this.receiver != null)
        return true;
      else
        return false;
    }
    
    public long duration() {
      return endTime - startTime;
    }
    
    public boolean containsTime(long millis) {
      // Both ends are inclusive, so a note from 0 to 500 ms contains both 0 and 500.
      if (this.startTime <= millis && this.endTime >= millis)
        return true;
      else
        return false;
    }
    
    public void printOut() {
      print("track: ");
      print(this.track);
      
      print("; channel: ");
      print(this.channel);
      
      print("; programNumber: ");
      print(this.programNumber);
      
      print("; noteNumber: ");
      print(this.noteNumber);
      
      print("; velocity: ");
      print(this.velocity);
      
      print("; startTime: ");
      print(this.startTime);
      
      print("; endTime: ");
      print(this.endTime);
      
      print("; duration: ");
      println(this.duration());
    }
  }
  
  static public void main(String[] passedArgs) {
    // Launches the sketch by class name with a grey window background.
    String[] appletArgs = new String[] { "--bgcolor=#F0F0F0", "version1" };
    PApplet.main(appletArgs);
  }
}
