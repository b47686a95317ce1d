/*
 * Holds seven MIDI players in a shared table; loadMidi creates one from a stream into a slot and
 * leaves that slot unchanged if creation fails.
 */
package Main;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer
{
  static Player[] players = new Player[7];
  
  static final void loadMidi(InputStream stream, int index) { try
    {
      players[index] = Manager.createPlayer(stream, "audio/midi");
    } catch (IOException e) {
    }
    catch (MediaException e)
    {
    }
  }
}
