/*
 * Reads binary game resources from the classpath into arrays held on the loader, with the record
 * layout chosen by the type passed to load. After a two-byte header that is read and discarded,
 * type 0 reads named byte blobs, and type 1 reads a map of image names, entries, tiles, doors,
 * extra pair lists and paths. Types 2 and 4 read object records with frame lists, and type 3 fills
 * one of the static GameData tables. The string pool persists across calls, so image names from
 * several loads share one deduplicated index space that entries, doors and objects point into.
 * Each load overwrites only the fields its own type reads, leaving the rest as earlier loads set
 * them.
 */
package Main;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class MapLoader {

   /**
    * Filled by type 0: names[i] is the name read just before blobs[i].
    */
   protected String[] names;
   protected byte[][] blobs = null;
   /**
    * Filled by types 2 and 4 as groups of frame lists of shorts, each level sized by a short count
    * read just before it.
    */
   short[][][] stateFrames;
   public String[] labels;
   /**
    * Type 1 tile grid indexed [row][col]; tileIds holds each file byte minus one and tileMeta
    * holds the byte that follows it.
    */
   byte[][] tileIds;
   byte[][] tileMeta;
   short[][][] paths;
   /**
    * Type 1 door records, six ints each: four shorts, a resolved code, then one byte.
    */
   int[] doors;
   byte[][] extras;
   /**
    * Type 1 entry records, seven ints each, with the last slot always set to 0.
    */
   int[] entries;
   int[] codeTable;
   /**
    * Shared by types 1, 2 and 4; a file value of -1 is replaced by -99 before use.
    */
   public byte firstSpecial;
   public byte secondSpecial;
   public byte thirdSpecial;
   /**
    * Created once in the constructor and only appended to, so pool indices stored by earlier loads
    * stay valid after later ones.
    */
   public Vector stringPool;
   public int[] objects;
   public int[] codeTable2;
   /**
    * Number of byte pairs across all type 1 extras records, reset at the start of each type 1
    * load.
    */
   protected int pairCount;
   InputStream input;
   DataInputStream reader;

   public MapLoader() {
      this.input = null;
      this.reader = null;
      this.pairCount = 0;
      new Vector();
      new Vector();
      this.stringPool = new Vector();
      this.firstSpecial = 0;
      this.secondSpecial = 0;
      this.thirdSpecial = 0;
   }

   public final void load(String path, byte type) {
      try {
         // Resolved through String's class, so a path without a leading slash is taken relative to
         // that class's package.
         this.input = "".getClass().getResourceAsStream(path);
         this.reader = new DataInputStream(this.input);
         // The first two bytes are skipped for every type, including unknown ones.
         this.reader.readShort();

         switch(type) {
         case 0: {
            // Each of the count records is a UTF name, a short length, then exactly that many
            // bytes.
            short count = this.reader.readByte();
            this.names = new String[count];
            this.blobs = new byte[count][];

            for(int i = 0; i < count; ++i) {
               this.names[i] = this.reader.readUTF();
               short size = this.reader.readShort();
               this.blobs[i] = new byte[size];
               this.reader.readFully(this.blobs[i]);
            }
            break;
         }
         case 1: {
            this.pairCount = 0;
            int fileCount;
            // read() returns the next byte unsigned, so the name count ranges from 0 to 255.
            String[] fileNames = new String[fileCount = this.reader.read()];

            for(int i = 0; i < fileCount; ++i) {
               fileNames[i] = this.reader.readUTF();
               if (fileNames[i].equals("jin0.png") || fileNames[i].equals("jin1.png")) {
                  fileNames[i] = "obj_" + fileNames[i];
               }

               // Duplicates are not added again, so the same image named by two loads maps to one
               // pool index.
               if (this.stringPool.indexOf(fileNames[i]) == -1) {
                  this.stringPool.addElement(fileNames[i]);
               }
            }

            this.firstSpecial = this.reader.readByte();
            // After this, a code byte of -99 rather than -1 is treated as matching this special
            // value in the door loop.
            if (this.firstSpecial == -1) {
               this.firstSpecial = -99;
            }

            this.secondSpecial = this.reader.readByte();
            if (this.secondSpecial == -1) {
               this.secondSpecial = -99;
            }

            this.thirdSpecial = this.reader.readByte();
            if (this.thirdSpecial == -1) {
               this.thirdSpecial = -99;
            }

            this.codeTable = new int[]{this.firstSpecial, this.secondSpecial, this.thirdSpecial};
            short entryCount = this.reader.readShort();
            // Record i occupies entries[i * 7] through entries[i * 7 + 6]; for i = 2 that is slots
            // 14 to 20.
            this.entries = new int[entryCount * 7];

            for(int i = 0; i < entryCount; ++i) {
               this.entries[0 + i * 7] = this.reader.readShort();
               this.entries[1 + i * 7] = this.reader.readShort();
               this.entries[2 + i * 7] = this.reader.readByte();
               this.entries[3 + i * 7] = this.reader.readByte();
               // The byte is masked with 0xFF so a stored 200 indexes fileNames[200] instead of
               // -56, then the local name is translated to its pool index.
               this.entries[4 + i * 7] = this.stringPool.indexOf(fileNames[this.reader.readByte() & 0xFF]);
               this.entries[5 + i * 7] = this.reader.readByte();
               this.entries[6 + i * 7] = 0;
            }

            short rows = this.reader.readShort();
            short cols = this.reader.readShort();
            this.tileIds = new byte[rows][cols];
            this.tileMeta = new byte[rows][cols];

            for(int row = 0; row < rows; ++row) {
               for(int col = 0; col < cols; ++col) {
                  byte tileId = this.reader.readByte();
                  // Stored one lower than in the file, so a file byte 5 becomes 4 and a file byte
                  // 0 becomes -1.
                  this.tileIds[row][col] = (byte)(tileId - 1);
                  this.tileMeta[row][col] = this.reader.readByte();
               }
            }

            short doorCount = this.reader.readShort();
            this.doors = new int[doorCount * 6];

            for(int i = 0; i < doorCount; ++i) {
               this.doors[0 + i * 6] = this.reader.readShort();
               this.doors[1 + i * 6] = this.reader.readShort();
               this.doors[2 + i * 6] = this.reader.readShort();
               this.doors[3 + i * 6] = this.reader.readShort();
               // Example: with special values 5, -99 and -99, a code byte 5 is stored as -5, while
               // a code byte 2 becomes the pool index of fileNames[2].
               byte code;
               // special codes are stored negated, others as an index into the string pool
               if ((code = this.reader.readByte()) != this.firstSpecial && code != this.secondSpecial && code != this.thirdSpecial) {
                  this.doors[4 + i * 6] = this.stringPool.indexOf(fileNames[code & 0xFF]);
               } else {
                  this.doors[4 + i * 6] = -code;
               }

               this.doors[5 + i * 6] = this.reader.readByte();
            }

            // Each extras record is stored as [kind, pairs, then pairs * 2 bytes].
            this.extras = new byte[this.reader.readByte()][];

            for(int i = 0; i < this.extras.length; ++i) {
               byte kind = this.reader.readByte();
               byte pairs = this.reader.readByte();
               this.extras[i] = new byte[pairs * 2 + 2];
               this.extras[i][0] = kind;
               this.extras[i][1] = pairs;

               for(int k = 2; k < this.extras[i].length; ++k) {
                  this.extras[i][k] = this.reader.readByte();
                  // Only even positions count, so one increment happens per pair; with pairs = 3
                  // the array has length 8, k runs 2 to 7, and the count rises by 3 at k = 2, 4
                  // and 6.
                  if (k % 2 == 0) {
                     ++this.pairCount;
                  }
               }
            }

            // Paths are grouped: each group has a byte count of paths, and each path has a byte
            // length followed by that many shorts.
            this.paths = new short[this.reader.readByte()][][];

            for(int i = 0; i < this.paths.length; ++i) {
               byte pathCount = this.reader.readByte();
               this.paths[i] = new short[pathCount][];

               for(int k = 0; k < this.paths[i].length; ++k) {
                  byte length = this.reader.readByte();
                  this.paths[i][k] = new short[length];

                  for(int n = 0; n < this.paths[i][k].length; ++n) {
                     this.paths[i][k][n] = this.reader.readShort();
                  }
               }
            }
            break;
         }
         case 2: {
            int fileCount;
            // Same name handling as type 1, except that no name gets the obj_ prefix.
            String[] fileNames = new String[fileCount = this.reader.read()];

            for(int i = 0; i < fileCount; ++i) {
               fileNames[i] = this.reader.readUTF();
               if (this.stringPool.indexOf(fileNames[i]) == -1) {
                  this.stringPool.addElement(fileNames[i]);
               }
            }

            this.firstSpecial = this.reader.readByte();
            if (this.firstSpecial == -1) {
               this.firstSpecial = -99;
            }

            this.secondSpecial = this.reader.readByte();
            if (this.secondSpecial == -1) {
               this.secondSpecial = -99;
            }

            this.thirdSpecial = this.reader.readByte();
            if (this.thirdSpecial == -1) {
               this.thirdSpecial = -99;
            }

            // Type 2 keeps its special codes in codeTable2 rather than codeTable.
            this.codeTable2 = new int[]{this.firstSpecial, this.secondSpecial, this.thirdSpecial};
            short objectCount = this.reader.readShort();
            this.objects = new int[objectCount * 6];

            for(int i = 0; i < objectCount; ++i) {
               this.objects[0 + i * 6] = this.reader.readShort();
               this.objects[1 + i * 6] = this.reader.readShort();
               this.objects[2 + i * 6] = this.reader.readShort();
               this.objects[3 + i * 6] = this.reader.readShort();
               byte code;
               // Non-special codes resolve to pool indices and special codes are negated, as for
               // doors.
               if ((code = this.reader.readByte()) != this.firstSpecial && code != this.secondSpecial && code != this.thirdSpecial) {
                  this.objects[4 + i * 6] = this.stringPool.indexOf(fileNames[code & 0xFF]);
               } else {
                  this.objects[4 + i * 6] = -code;
               }

               this.objects[5 + i * 6] = this.reader.readByte();
            }

            // The group count, list counts and frame counts here are all shorts.
            this.stateFrames = new short[this.reader.readShort()][][];

            for(int i = 0; i < this.stateFrames.length; ++i) {
               this.stateFrames[i] = new short[this.reader.readShort()][];

               for(int k = 0; k < this.stateFrames[i].length; ++k) {
                  this.stateFrames[i][k] = new short[this.reader.readShort()];

                  for(int n = 0; n < this.stateFrames[i][k].length; ++n) {
                     this.stateFrames[i][k][n] = this.reader.readShort();
                  }
               }
            }
            break;
         }
         case 3: {
            short rows = this.reader.readShort();
            short cols = this.reader.readShort();
            // Stays 0 when no tag matches, so such a resource is written into DROP_TABLE.
            int table = 0;

            // the resource name selects which item table is filled
            if (path.indexOf("item1") != -1) {
               table = 0;
            } else if (path.indexOf("item2") != -1) {
               table = 1;
            } else if (path.indexOf("item3") != -1) {
               table = 2;
            } else if (path.indexOf("item4") != -1) {
               table = 3;
            } else if (path.indexOf("item5") != -1) {
               table = 4;
            } else if (path.indexOf("item6") != -1) {
               table = 5;
            } else if (path.indexOf("item7") != -1) {
               table = 6;
            } else if (path.indexOf("item8") != -1) {
               table = 7;
            }

            // Each GameData target must already be at least rows by cols; tables 0 and 1 read
            // bytes, tables 2 to 6 read UTF strings, and table 7 reads shorts.
            for(int row = 0; row < rows; ++row) {
               for(int col = 0; col < cols; ++col) {
                  if (table == 0) {
                     GameData.DROP_TABLE[row][col] = this.reader.readByte();
                  } else if (table == 1) {
                     GameData.monsterStats[row][col] = this.reader.readByte();
                  } else if (table == 2) {
                     GameData.ITEM_TABLE[row][col] = this.reader.readUTF();
                  } else if (table == 3) {
                     GameData.SKILL_TABLE[row][col] = this.reader.readUTF();
                  } else if (table == 4) {
                     GameData.monsterModels[row][col] = this.reader.readUTF();
                  } else if (table == 5) {
                     GameData.monsterBook[row][col] = this.reader.readUTF();
                  } else if (table == 6) {
                     GameData.sideTasks[row][col] = this.reader.readUTF();
                  } else if (table == 7) {
                     GameData.GOLD_TABLE[row][col] = this.reader.readShort();
                  }
               }
            }
            break;
         }
         case 4: {
            int labelCount;
            // Type 4 keeps its names in labels and does not add them to the string pool.
            String[] fileNames = new String[labelCount = this.reader.read()];
            this.labels = new String[labelCount];

            for(int i = 0; i < labelCount; ++i) {
               fileNames[i] = this.reader.readUTF();
               this.labels[i] = fileNames[i];
            }

            this.firstSpecial = this.reader.readByte();
            if (this.firstSpecial == -1) {
               this.firstSpecial = -99;
            }

            this.secondSpecial = this.reader.readByte();
            if (this.secondSpecial == -1) {
               this.secondSpecial = -99;
            }

            this.thirdSpecial = this.reader.readByte();
            if (this.thirdSpecial == -1) {
               this.thirdSpecial = -99;
            }

            this.codeTable2 = new int[]{this.firstSpecial, this.secondSpecial, this.thirdSpecial};
            short objectCount = this.reader.readShort();
            this.objects = new int[objectCount * 6];

            for(int i = 0; i < objectCount; ++i) {
               this.objects[0 + i * 6] = this.reader.readShort();
               this.objects[1 + i * 6] = this.reader.readShort();
               this.objects[2 + i * 6] = this.reader.readShort();
               this.objects[3 + i * 6] = this.reader.readShort();
               byte code;
               if ((code = this.reader.readByte()) != this.firstSpecial && code != this.secondSpecial && code != this.thirdSpecial) {
                  // The raw code is kept instead of a pool index, so it refers to a position in
                  // labels.
                  this.objects[4 + i * 6] = code;
               } else {
                  this.objects[4 + i * 6] = -code;
               }

               this.objects[5 + i * 6] = this.reader.readByte();
            }

            this.stateFrames = new short[this.reader.readShort()][][];

            for(int i = 0; i < this.stateFrames.length; ++i) {
               this.stateFrames[i] = new short[this.reader.readShort()][];

               for(int k = 0; k < this.stateFrames[i].length; ++k) {
                  this.stateFrames[i][k] = new short[this.reader.readShort()];

                  for(int n = 0; n < this.stateFrames[i][k].length; ++n) {
                     this.stateFrames[i][k][n] = this.reader.readShort();
                  }
               }
            }
            break;
         }
         default:
            // Unknown types consume only the header.
            break;
         }
      } catch (IOException e) {
         // A read failure is only printed, so fields filled before the failure keep their partial
         // contents.
         e.printStackTrace();
      } finally {
         try {
            // The reader is closed whether or not reading succeeded.
            this.reader.close();
         } catch (IOException e) {
         }
      }

      // Requests garbage collection once the temporary name arrays and the stream are no longer
      // referenced.
      System.gc();
   }
}
