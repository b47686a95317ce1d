/*
 * Turns packed script bytes into lists of instructions and runs them one step per call against a
 * FightScene. The constructor calls load, which decodes each byte array with decodeUtf8, expands
 * short codes into resource names with replace, cuts the text at "^" with split, and wraps each
 * piece in a Tokens object stored in the static scripts lists. step picks the script at
 * scriptIndex and hands it to runScript. runScript uses the shared Tokens.stepState value to fetch
 * the instruction at pc, act on its opcode through FightScene calls or the saveData table, then
 * either advance pc or wait. The position (pc, scriptIndex, current, opcode) is static, so every
 * engine and setPosition share one execution point.
 */
package Main;

import game.render.GameUtil;
import java.util.Vector;

/**
 * Execution position and loaded scripts are class-wide, so only one script can be running at a
 * time across all instances; tipTexts used by opcode 29 comes from the GameData interface.
 */
public final class ScriptEngine implements GameData {

    /**
     * Index into the active script Vector of the instruction to run next; runScript advances it
     * after each finished instruction, and opcodes 5, 15, 47 and 62 move it directly.
     */
    public static int         pc;
    /**
     * Parsed from current.name when an instruction is fetched and kept across calls, so a waiting
     * instruction is still known on later calls.
     */
    public static int         opcode;
    /**
     * Parallel to scripts: scriptNames[i] is the name indexOfScript matches to get the index i
     * used for scripts and scriptIndex.
     */
    protected String[]        scriptNames;
    /**
     * One Vector of Tokens per loaded script, in the order the byte arrays were given.
     */
    public static Vector[]    scripts;
    /**
     * Which entry of scripts step runs; step returns false when it is past the last one.
     */
    public static int         scriptIndex  = 0;
    static Tokens             current      = null;
    /**
     * Rebuilt for each script during load, so afterwards it holds only the last script's
     * instructions.
     */
    protected Tokens[]        instructions;
    /**
     * Set true only when a fetch finds pc at or past the end of the script, and false on every
     * successful fetch.
     */
    static boolean            finished;
    /**
     * Two-character operators come before "=", ">" and "<", because findOperator takes the first
     * listed one found in the text.
     */
    String[]                  operators    = {">=", "<=", "!=", "=", ">", "<"};
    // Resource name and the short code that stands for it in the packed script text
    public static final String replacements[][] = { { "box", "a1#" }, { "bx1", "a2#" }, { "bx2", "a3#" }, { "bx3", "a4#" }, { "guai0", "a6#" },
            { "guai5", "b1#" }, { "guai6", "b2#" }, { "guai7", "b3#" }, { "guai8", "b4#" }, { "guai9", "b5#" }, { "guai10", "b6#" }, { "guai11", "b7#" },
            { "guai12", "b8#" }, { "guai13", "b9#" }, { "guai14", "c0#" }, { "guai15", "c1#" }, { "guai16", "c2#" }, { "guai17", "c3#" }, { "guai18", "c4#" },
            { "guai19", "c5#" }, { "guai20", "c6#" }, { "guai21", "c7#" }, { "guai22", "c8#" }, { "guai23", "c9#" }, { "guai24", "d0#" }, { "guai25", "d1#" },
            { "guai26", "d2#" }, { "guai27", "d3#" }, { "guai28", "d4#" }, { "guai29", "d5#" }, { "guai30", "d6#" }, { "guai31", "d7#" }, { "guai32", "d8#" },
            { "guai33", "d9#" }, { "guai34", "e0#" }, { "guai35", "e1#" }, { "guai36", "e2#" }, { "guai37", "e3#" }, { "guai38", "e4#" }, { "guai39", "e5#" },
            { "guai40", "e6#" }, { "guai41", "e7#" }, { "guai42", "e8#" }, { "guai43", "e9#" }, { "guai44", "f0#" }, { "guai45", "f1#" }, { "guai46", "f2#" },
            { "guai47", "f3#" }, { "guai48", "f4#" }, { "guai49", "f5#" },

            { "jineng1", "f6#" }, { "jineng2", "f7#" }, { "jinshu_leidian", "f8#" }, { "mu_du", "f9#" }, { "mu_paopao", "g0#" }, { "npc0face", "g2#" },
            { "npc0", "g1#" }, { "npc1face", "g4#" }, { "npc1", "g3#" }, { "npc2", "g5#" }, { "npc3face", "g7#" }, { "npc3", "g6#" }, { "npc4", "g8#" },
            { "npc5", "g9#" }, { "npc6", "h0#" }, { "npc7-1", "h1#" }, { "npc7-2", "h2#" }, { "npc7", "h3#" }, { "npc8", "h4#" }, { "npc10", "h5#" },
            { "npc11", "h6#" }, { "npc13", "h7#" }, { "npc14", "h8#" }, { "npc15", "h9#" }, { "npc16", "i0#" }, { "npc17", "i1#" }, { "npc18", "i2#" },
            { "npc19", "i3#" },

            { "paopao0", "i4#" }, { "paopao1", "i5#" }, { "paopao2", "i6#" }, { "paopao3", "z0#" }, { "paopao4", "i7#" }, { "paopao5", "i8#" },
            { "paopao6", "i9#" }, { "paopao7", "j0#" }, { "paopao8", "j1#" }, { "playerface", "j2#" }, { "player", "j3#" },

            { "王大爷", "j4#" }, { "李奶奶", "j5#" }, { "小虎", "j6#" }, { "风雅灵", "j7#" }, { "共宛", "j8#" }, { "爷爷", "j9#" },
            { "小灵子", "k0#" } };
    

    static {
        // Runs once when the class loads, before any engine exists.
        pc = 0;
        scriptIndex = 0;
        ScriptEngine.current = null;
    }
    
    /**
     * scripts is static, so a new engine replaces the script lists seen by every instance.
     * scriptData[i] and scriptNames[i] describe the same script.
     */
    public ScriptEngine(byte[][] scriptData, String[] scriptNames) {
        // Sized from scriptData so load can use the same index i for scriptData, scripts and
        // lines.
        scripts = new Vector[scriptData.length];
        // Each Vector must exist before load runs, since load clears and fills scripts[i].
        for (int i = 0; i < scripts.length; ++i) {
            scripts[i] = new Vector();
        }
        // The caller's array is kept, not copied, so changes to it show up in indexOfScript.
        this.scriptNames = scriptNames;
        load(scriptData);
    }
    
    
    /**
     * Keeps empty pieces: split("a^^b^", "^") gives {"a", "", "b", ""}. Without any separator the
     * result is one element holding all of text.
     */
    public static final String[] split(String text, final String separator) {
        // found is reused: first as the probe for any separator, then as the position of each
        // separator in turn.
        String[] pieces = null;
        int found = 0;
        if ((found = text.indexOf(separator, found)) != -1) {
            final Vector<String> pieceList = new Vector<String>();
            int start = 0;
            while (found != -1) {
                // Text between the previous separator and this one; two separators in a row give
                // an empty piece here.
                pieceList.addElement(text.substring(start, found));
                // Skipping the separator's full length lets separators longer than one character
                // work.
                start = found + separator.length();
                // After the last separator the rest of the text is added, even when empty, so a
                // trailing separator yields a final "".
                if ((found = text.indexOf(separator, start)) == -1) {
                    pieceList.addElement(text.substring(start, text.length()));
                }
            }
            // Copies the Vector into a plain array of exactly the number of pieces found.
            pieces = new String[pieceList.size()];
            for (int i = 0; i < pieceList.size(); ++i) {
                pieces[i] = pieceList.elementAt(i);
            }
            pieceList.removeAllElements();
        }
        else {
            // No separator at all: the result is a one-element array with the whole text, so an
            // empty text gives {""}.
            pieces = new String[1];
            pieces[0] = text.substring(0, text.length());
        }
        return pieces;
    }

    
    public final void load(final byte[][] scriptData) {
        // Any exception is printed and ends the loop, so scripts after the failing one are not
        // rebuilt in this call.
        try {
            try {
                // Set to the same value opcode 29 writes before handing control back to the scene.
                FightScene.encounterRate = -1000;
                final String[][] lines = new String[scriptData.length][];
                for (int i = 0; i < lines.length; ++i) {
                    // Each script is decoded on its own, from its first byte to its last.
                    String text = decodeUtf8(scriptData[i], 0, scriptData[i].length);
                    // Expand the short codes back into resource names
                    for (int j = 0; j < replacements.length; ++j) {
                        // The indexOf test only saves work; replace returns the text unchanged
                        // when the code is absent.
                        if (text.indexOf(replacements[j][1]) != -1) {
                            text = replace(text, replacements[j][1], replacements[j][0]);
                        }
                    }
                    // Every "^"-separated piece becomes one instruction, so an empty piece still
                    // takes an index in the script.
                    lines[i] = split(text, "^");
                    // Clearing first lets load run again on the same vectors without doubling
                    // their contents.
                    scripts[i].removeAllElements();
                    instructions = null;
                    instructions = new Tokens[lines[i].length];
                    for (int k = 0; k < instructions.length; ++k) {
                        // The Tokens constructor parses one instruction text; its name later
                        // supplies the opcode and its parts the arguments.
                        instructions[k] = new Tokens(lines[i][k]);
                        scripts[i].addElement(instructions[k]);
                    }
                    // Reset inside the loop, so once load returns, execution is at pc 0 of script
                    // 0 in the fetch state no matter how many scripts were loaded.
                    pc = 0;
                    ScriptEngine.scriptIndex = 0;
                    Tokens.setStepState(0);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }
    
   
    /**
     * Case-sensitive form of replaceIgnoreCase.
     */
    public static final String replace(final String text, final String target, final String replacement) {
        return replaceIgnoreCase(text, target, replacement, false);
    }
    
    
    /**
     * Replaces every occurrence of target, scanning left to right; matched text is cut away, so an
     * inserted replacement is never scanned again.
     */
    public static final String replaceIgnoreCase(String text, final String target, final String replacement, final boolean ignoreCase) {
        int index = 0;
        // Any null argument returns text as it is, including a null text.
        if (text == null || target == null || replacement == null) {
            return text;
        }
        // result collects the finished output while text shrinks to the part not yet searched.
        String result = "";
        String pattern = target;
        String before;
        if (ignoreCase) {
            // Only the search uses lower case; the pieces copied into result come from text as
            // given, so their case is kept.
            pattern = target.toLowerCase();
            while ((index = text.toLowerCase().indexOf(pattern)) != -1) {
                before = text.substring(0, index);
                // Example: replace("aa", "a", "aa") first sets text to "a" and result to "aa",
                // then text to "" and result to "aaaa", and stops there.
                text = text.substring(index + pattern.length());
                result = new StringBuffer().append(result).append(before).append(replacement).toString();
            }
        }
        else {
            // Same loop as above, comparing exactly.
            while ((index = text.indexOf(pattern)) != -1) {
                before = text.substring(0, index);
                text = text.substring(index + pattern.length());
                result = new StringBuffer().append(result).append(before).append(replacement).toString();
            }
        }
        // Whatever follows the last match (or all of text when nothing matched) is added at the
        // end.
        return new StringBuffer().append(result).append(text).toString();
    }
   
    // Tokens.stepState: 0 = fetch next instruction, 1 = execute, 2 = done (advance), 3 = waiting
    public final boolean runScript(final Vector script, final FightScene scene) {
        // Fetch: loads the next instruction, then falls through to run it in this same call.
        if (Tokens.stepState == 0) {
            // The only path that returns true; stepState stays 0 here, so every later call also
            // returns true until pc is moved back.
            if (pc >= script.size()) {
                ScriptEngine.finished = true;
                return true;
            }
            ScriptEngine.finished = false;
            ScriptEngine.current = (Tokens) script.elementAt(pc);
            // A name that is not a decimal integer throws NumberFormatException out of runScript.
            opcode = Integer.parseInt(ScriptEngine.current.name);
            Tokens.setStepState(1);
        }
        // Checked before the switch, so it only affects calls that begin in state 3: a waiting
        // opcode-38 instruction whose third part is -1 is marked done without outside help.
        if (Tokens.stepState == 3 && opcode == 38 && Integer.parseInt(ScriptEngine.current.parts[2]) == -1) {
            Tokens.setStepState(2);
        }
        // A case that sets state 2 finishes now and pc advances below; a case that sets state 3
        // keeps pc here until the state is changed elsewhere. An opcode with no case leaves the
        // state at 1, so the same instruction runs again on every call.
        if (Tokens.stepState == 1) {
            switch (opcode) {
                case 20: {
                    System.out.println("=fuck!!!!!!!!!!!!!!!!!!!!!!!!!!!!***" + ScriptEngine.current.parts[0] + ":" + ScriptEngine.current.parts[1] + ":" + ScriptEngine.current.parts[2]);
                    final int nameCount;
                    // parts[1] holds how many names follow from parts[2]. With 2 names: names are
                    // parts[2] and parts[3], the third initFight argument is parts[4], the two
                    // ints are parts[5] and parts[6], and the last two arguments are parts[7] and
                    // parts[8].
                    final String[] names = new String[nameCount = Integer.parseInt(ScriptEngine.current.parts[1])];
                    for (int i = 0; i < nameCount; ++i) {
                        names[i] = ScriptEngine.current.parts[2 + i];
                    }
                    final int[] levelBounds = new int[2];
                    levelBounds[0] = Integer.parseInt(ScriptEngine.current.parts[2 + nameCount + 1]);
                    levelBounds[1] = Integer.parseInt(ScriptEngine.current.parts[2 + nameCount + 2]);
                    // Both statics are cleared before initFight runs.
                    FightScene.extraId = null;
                    FightScene.menuB = null;
                    scene.initFight(ScriptEngine.current.parts[0], names, ScriptEngine.current.parts[2 + nameCount], levelBounds, ScriptEngine.current.parts[5 + nameCount], ScriptEngine.current.parts[6 + nameCount]);
                    Tokens.setStepState(2);
                    break;
                }
                // Finishes at once with no other effect.
                case 311: {
                    Tokens.setStepState(2);
                    break;
                }
                case 321: {
                    // The state stays 1 until hasTimedOut returns true, so the check repeats on
                    // each call.
                    if (scene.hasTimedOut("1000")) {
                        Tokens.setStepState(2);
                    }
                    break;
                }
                case 5: {
                    // parts[0] holds "key operator number". Example: "gold>=30" gives operator
                    // ">=", index 4, key "gold" and rightText "30".
                    final String operator = findOperator(ScriptEngine.current.parts[0]);
                    final int index = ScriptEngine.current.parts[0].indexOf(operator);
                    final String key = ScriptEngine.current.parts[0].substring(0, index);
                    final String rightText = ScriptEngine.current.parts[0].substring(index + operator.length(), ScriptEngine.current.parts[0].length());
                    if (FightScene.saveData.containsKey(key)) {
                        boolean passed = false;
                        // The stored value goes through String.valueOf and parseInt, so both it
                        // and rightText must be integers, or NumberFormatException escapes.
                        final int savedValue = Integer.parseInt(String.valueOf(FightScene.saveData.get(key)));
                        final int testValue = Integer.parseInt(rightText);
                        System.out.println(":::::::::::::::=" + savedValue + ":" + testValue + ":" + operator);
                        if (operator.equals("=")) {
                            passed = (savedValue == testValue);
                            System.out.println("YYYYYYYYYYY=" + savedValue + ":" + testValue + ":" + passed);
                        }
                        else if (operator.equals(">")) {
                            passed = (savedValue > testValue);
                        }
                        else if (operator.equals("<")) {
                            passed = (savedValue < testValue);
                        }
                        else if (operator.equals(">=")) {
                            passed = (savedValue >= testValue);
                        }
                        else if (operator.equals("<=")) {
                            passed = (savedValue <= testValue);
                        }
                        else if (operator.equals("!=")) {
                            passed = (savedValue != testValue);
                        }
                        // When the test fails, pc stops on the next opcode-6 instruction; the
                        // state-2 step below then moves past it, so the next thing run is the
                        // instruction after that end marker. The scan stops at the first opcode 6,
                        // whatever lies between.
                        if (!passed) {
                            // Skip ahead to the matching end-if (opcode 6)
                            ++pc;
                            ScriptEngine.current = (Tokens) script.elementAt(pc);
                            while (Integer.parseInt(ScriptEngine.current.name) != 6) {
                                ++pc;
                                ScriptEngine.current = (Tokens) script.elementAt(pc);
                            }
                        }
                    }
                    else {
                        // A key missing from saveData is handled like a failed test: the same skip
                        // to the next opcode 6.
                        ++pc;
                        ScriptEngine.current = (Tokens) script.elementAt(pc);
                        while (Integer.parseInt(ScriptEngine.current.name) != 6) {
                            ++pc;
                            ScriptEngine.current = (Tokens) script.elementAt(pc);
                        }
                    }
                    Tokens.setStepState(2);
                    break;
                }
                // End marker for opcode 5; when reached normally it only advances.
                case 6: {
                    Tokens.setStepState(2);
                    break;
                }
                case 56: {
                    System.out.println("=" + ScriptEngine.current.parts[0]);
                    System.out.println("2=" + ScriptEngine.current.parts[1]);
                    // parts[0] must be an integer; parts[1] is passed as text.
                    scene.setSideTaskState(Integer.parseInt(ScriptEngine.current.parts[0]), ScriptEngine.current.parts[1]);
                    Tokens.setStepState(2);
                    break;
                }
                case 7: {
                    // Splits at the first "=": "gold=30" stores key "gold" with the string value
                    // "30", which opcode 5 later parses.
                    final int equalsPos = ScriptEngine.current.parts[0].indexOf("=");
                    final String key = ScriptEngine.current.parts[0].substring(0, equalsPos);
                    final String value = ScriptEngine.current.parts[0].substring(equalsPos + 1, ScriptEngine.current.parts[0].length());
                    FightScene.saveData.put(key, value);
                    System.out.println("nnh=" + key + ":" + value);
                    Tokens.setStepState(2);
                    break;
                }
                case 65: {
                    Tokens.setStepState(2);
                    break;
                }
                case 26: {
                    // Always true inside this switch; labels is a copy of every part, in order.
                    if (Tokens.stepState == 1) {
                        final String[] labels = new String[ScriptEngine.current.parts.length];
                        for (int n = 0; n < labels.length; ++n) {
                            labels[n] = ScriptEngine.current.parts[0 + n];
                        }
                        scene.setLabels(ScriptEngine.current.parts.length, labels);
                        // The scene enters state 3 and the engine waits.
                        scene.enterState(3);
                    }
                    Tokens.setStepState(3);
                    break;
                }
                case 40: {
                    scene.startTask(ScriptEngine.current.parts[0]);
                    Tokens.setStepState(2);
                    break;
                }
                case 15: {
                    // Points pc at the last instruction. The increment below takes it to
                    // script.size(), so the next call reports the script as finished.
                    pc = script.size() - 1;
                    Tokens.setStepState(2);
                    break;
                }
                case 16: {
                    // Two parts pass parts[0] and parts[1]; any other count skips parts[0] and
                    // passes parts[1] and parts[2]. Opcode 54 uses the same layout.
                    if (ScriptEngine.current.parts.length == 2) {
                        scene.loadFaceData(ScriptEngine.current.parts[0], ScriptEngine.current.parts[1]);
                    }
                    else {
                        scene.loadFaceData(ScriptEngine.current.parts[1], ScriptEngine.current.parts[2]);
                    }
                    // In gameMode 2 the scene changes state; otherwise only the dialogue flag is
                    // set. The engine waits either way.
                    if (FightScene.gameMode == 2) {
                        scene.enterState(4);
                    }
                    else {
                        FightScene.dialogueOpen = true;
                    }
                    Tokens.setStepState(3);
                    break;
                }
                case 271: {
                    scene.lookUpActor(ScriptEngine.current.parts[0], ScriptEngine.current.parts[1]);
                    Tokens.setStepState(2);
                    break;
                }
                case 4: {
                    scene.loadMap(ScriptEngine.current.parts[0]);
                    Tokens.setStepState(2);
                    break;
                }
                case 33: {
                    FightScene.menuB = null;
                    Tokens.setStepState(2);
                    break;
                }
                case 54: {
                    if (ScriptEngine.current.parts.length == 2) {
                        scene.loadFaceData(ScriptEngine.current.parts[0], ScriptEngine.current.parts[1]);
                    }
                    else {
                        scene.loadFaceData(ScriptEngine.current.parts[1], ScriptEngine.current.parts[2]);
                    }
                    // Unlike opcode 16, this always sets the dialogue flag, whatever the game
                    // mode.
                    FightScene.dialogueOpen = true;
                    Tokens.setStepState(3);
                    break;
                }
                case 34: {
                    FightScene.extraId = null;
                    System.out.println("=fit!!!!!!!!!!!!!!!!!!!!!!!!!!!!***");
                    // Six parts are passed through as strings, in order.
                    scene.initSingleFight(ScriptEngine.current.parts[0], ScriptEngine.current.parts[1], ScriptEngine.current.parts[2], ScriptEngine.current.parts[3], ScriptEngine.current.parts[4], ScriptEngine.current.parts[5]);
                    Tokens.setStepState(2);
                    break;
                }
                case 27: {
                    // Both parts are parsed as ints; opcode 28 takes the same layout.
                    scene.placeSprite(Integer.parseInt(ScriptEngine.current.parts[0]), Integer.parseInt(ScriptEngine.current.parts[1]));
                    Tokens.setStepState(2);
                    break;
                }
                case 28: {
                    scene.placeSpriteBack(Integer.parseInt(ScriptEngine.current.parts[0]), Integer.parseInt(ScriptEngine.current.parts[1]));
                    Tokens.setStepState(2);
                    break;
                }
                case 3: {
                    scene.centerCamera();
                    Tokens.setStepState(2);
                    break;
                }
                case 43: {
                    // Waits after opening the map.
                    scene.openMap(Integer.parseInt(ScriptEngine.current.parts[0]));
                    Tokens.setStepState(3);
                    break;
                }
                case 45: {
                    scene.setFocus(Integer.parseInt(ScriptEngine.current.parts[0]), Integer.parseInt(ScriptEngine.current.parts[1]));
                    Tokens.setStepState(2);
                    break;
                }
                case 48: {
                    scene.enterState(14);
                    Tokens.setStepState(3);
                    break;
                }
                case 49: {
                    scene.showDialog(ScriptEngine.current.parts[0], ScriptEngine.current.parts[1]);
                    Tokens.setStepState(3);
                    break;
                }
                case 50: {
                    scene.movePlayer();
                    Tokens.setStepState(3);
                    break;
                }
                case 35: {
                    scene.updateEntities();
                    Tokens.setStepState(2);
                    break;
                }
                case 36: {
                    scene.panCameraToTile(ScriptEngine.current.parts[0], ScriptEngine.current.parts[1]);
                    Tokens.setStepState(3);
                    break;
                }
                case 55: {
                    scene.setState(8);
                    Tokens.setStepState(2);
                    break;
                }
                case 37: {
                    System.out.println("=2222222222222");
                    scene.placeObject(ScriptEngine.current.parts[0], ScriptEngine.current.parts[1], ScriptEngine.current.parts[2], ScriptEngine.current.parts[3], ScriptEngine.current.parts[4], ScriptEngine.current.parts[5]);
                    Tokens.setStepState(3);
                    break;
                }
                case 44: {
                    boolean visible = false;
                    // Only the exact text "true" counts; anything else passes false.
                    if (ScriptEngine.current.parts[1].equals("true")) {
                        visible = true;
                    }
                    scene.setObjectActive(ScriptEngine.current.parts[0], visible);
                    Tokens.setStepState(2);
                    break;
                }
                case 11: {
                    // Always true here, so walkActorTo is called once and the engine then waits.
                    if (Tokens.stepState == 1) {
                        scene.walkActorTo(ScriptEngine.current.parts[0], ScriptEngine.current.parts[1], Integer.parseInt(ScriptEngine.current.parts[2]), Integer.parseInt(ScriptEngine.current.parts[3]));
                    }
                    Tokens.setStepState(3);
                    break;
                }
                case 39: {
                    boolean flag = false;
                    if (ScriptEngine.current.parts[1].equals("true")) {
                        flag = true;
                    }
                    scene.showMessageBox(ScriptEngine.current.parts[0], flag);
                    Tokens.setStepState(3);
                    break;
                }
                case 46: {
                    scene.grantReward(Integer.parseInt(ScriptEngine.current.parts[0]), Integer.parseInt(ScriptEngine.current.parts[1]));
                    Tokens.setStepState(2);
                    break;
                }
                case 17: {
                    String label;
                    String pose;
                    int col;
                    int row;
                    String s5;
                    int type;
                    // Six parts map in order; any other count skips parts[1], so the seven-part
                    // form reads from parts[2] to parts[6]. col and row go to addEntity as a
                    // two-element array.
                    if (ScriptEngine.current.parts.length == 6) {
                        label = ScriptEngine.current.parts[0];
                        pose = ScriptEngine.current.parts[1];
                        col = Integer.parseInt(ScriptEngine.current.parts[2]);
                        row = Integer.parseInt(ScriptEngine.current.parts[3]);
                        s5 = ScriptEngine.current.parts[4];
                        type = Integer.parseInt(ScriptEngine.current.parts[5]);
                    }
                    else {
                        label = ScriptEngine.current.parts[0];
                        pose = ScriptEngine.current.parts[2];
                        col = Integer.parseInt(ScriptEngine.current.parts[3]);
                        row = Integer.parseInt(ScriptEngine.current.parts[4]);
                        s5 = ScriptEngine.current.parts[5];
                        type = Integer.parseInt(ScriptEngine.current.parts[6]);
                    }
                    scene.addEntity(label, pose, new int[] { col, row }, s5, type);
                    Tokens.setStepState(2);
                    break;
                }
                case 41: {
                    // parts[0] is parsed as an int; the engine then waits.
                    scene.addTreasureItem(Integer.parseInt(ScriptEngine.current.parts[0]));
                    Tokens.setStepState(3);
                    break;
                }
                case 53: {
                    scene.enterState(21);
                    Tokens.setStepState(3);
                    break;
                }
                case 57: {
                    scene.enterState(16);
                    Tokens.setStepState(3);
                    break;
                }
                case 58: {
                    scene.enterState(17);
                    Tokens.setStepState(3);
                    break;
                }
                case 59: {
                    scene.enterState(18);
                    Tokens.setStepState(3);
                    break;
                }
                case 63: {
                    // Only advances; the test has no effect.
                    if (ScriptEngine.current.parts[0].equals("0")) {}
                    Tokens.setStepState(2);
                    break;
                }
                case 47: {
                    // Sets pc to the script length; the increment below makes it length + 1, and
                    // the next fetch reports the script finished.
                    pc = script.size();
                    Tokens.setStepState(2);
                    break;
                }
                case 29: {
                    // parts[0] becomes currentScript; with no second part cursorIndex defaults to
                    // 1.
                    scene.actionCode = -1;
                    FightScene.currentScript = ScriptEngine.current.parts[0];
                    if (ScriptEngine.current.parts.length > 1) {
                        FightScene.cursorIndex = Integer.parseInt(ScriptEngine.current.parts[1]);
                    }
                    else {
                        FightScene.cursorIndex = 1;
                    }
                    // Cleared first, so the image is always reloaded: load0.png when cursorIndex
                    // is 0, load.png otherwise.
                    FightScene.backdropImage = null;
                    if (FightScene.backdropImage == null) {
                        if (FightScene.cursorIndex == 0) {
                            FightScene.backdropImage = GameUtil.loadImage("/Image/load0.png");
                        }
                        else {
                            FightScene.backdropImage = GameUtil.loadImage("/Image/load.png");
                        }
                    }
                    // Picks a tip from GameData.tipTexts at random and ends it with "^".
                    scene.hint = new StringBuffer().append(GameData.tipTexts[Math.abs(scene.random.nextInt()) % GameData.tipTexts.length]).append("^").toString();
                    // The flag is set and then tested, so the wrap step below always runs, after
                    // which showMessage, textPage and flashCounter are reset.
                    FightScene.showMessage = true;
                    if (FightScene.showMessage) {
                        GameUtil.wrapTextDebug(scene.hint, FightScene.screenWidth - 20);
                        FightScene.showMessage = false;
                        FightScene.textPage = 0;
                        scene.flashCounter = 0;
                    }
                    FightScene.encounterRate = -1000;
                    // encounterRate gets the same value load sets, the scene goes to state 0, and
                    // the engine waits.
                    scene.setState(0);
                    Tokens.setStepState(3);
                    break;
                }
                case 30: {
                    // Four parts use parts[0] to parts[3]; other counts skip parts[1] and use
                    // parts[2] to parts[4].
                    if (ScriptEngine.current.parts.length == 4) {
                        scene.moveObject(ScriptEngine.current.parts[0], Integer.parseInt(ScriptEngine.current.parts[1]), Integer.parseInt(ScriptEngine.current.parts[2]), ScriptEngine.current.parts[3]);
                    }
                    else {
                        scene.moveObject(ScriptEngine.current.parts[0], Integer.parseInt(ScriptEngine.current.parts[2]), Integer.parseInt(ScriptEngine.current.parts[3]), ScriptEngine.current.parts[4]);
                    }
                    Tokens.setStepState(2);
                    break;
                }
                case 62: {
                    // Jump: pc is set one before the target because the state-2 step adds one.
                    // Example: parts[0] of "5" makes pc 4, then 5, so the next instruction run is
                    // at index 5.
                    pc = Integer.parseInt(ScriptEngine.current.parts[0]) - 1;
                    Tokens.setStepState(2);
                    break;
                }
                case 60: {
                    scene.advanceGuide(ScriptEngine.current.parts[0], ScriptEngine.current.parts[1]);
                    Tokens.setStepState(2);
                    break;
                }
                case 38: {
                    boolean b2 = false;
                    if (ScriptEngine.current.parts[2].equals("true")) {
                        b2 = false;
                    }
                    // Non-player tags take the first character of parts[1] as an int frame and the
                    // second as facing text. Example: "31" gives frame 3 and facing "1".
                    final int frame = Integer.parseInt(ScriptEngine.current.parts[1].substring(0, 1));
                    final String facing = ScriptEngine.current.parts[1].substring(1, 2);
                    // The player path parses all of parts[1] as one int instead, so "31" is passed
                    // as 31.
                    if (ScriptEngine.current.parts[0].equals("player")) {
                        FightScene.setPlayerState(FightScene.findFighterByTag(ScriptEngine.current.parts[0]), Integer.parseInt(ScriptEngine.current.parts[1]), Integer.parseInt(ScriptEngine.current.parts[2]));
                    }
                    else {
                        FightScene.setEntityFrame(FightScene.findFighterByTag(ScriptEngine.current.parts[0]), frame, facing, Integer.parseInt(ScriptEngine.current.parts[2]));
                    }
                    Tokens.setStepState(2);
                    break;
                }
                case 42: {
                    scene.panCameraToPlayer();
                    Tokens.setStepState(3);
                    break;
                }
                case 51: {
                    FightScene.setCommand(ScriptEngine.current.parts[0], ScriptEngine.current.parts[1]);
                    Tokens.setStepState(3);
                    break;
                }
                case 31: {
                    // The seven parts are passed in order, with "100" added as the last argument.
                    scene.loadFighter(ScriptEngine.current.parts[0], ScriptEngine.current.parts[1], ScriptEngine.current.parts[2], ScriptEngine.current.parts[3], ScriptEngine.current.parts[4], ScriptEngine.current.parts[5], ScriptEngine.current.parts[6], "100");
                    Tokens.setStepState(2);
                    break;
                }
                case 52: {
                    // Waits without doing anything else.
                    Tokens.setStepState(3);
                    break;
                }
            }
        }
        // Done: back to fetch and move to the next instruction. Apart from the skips in opcodes 5,
        // 15, 47 and 62, this is the only place pc changes.
        if (Tokens.stepState == 2) {
            Tokens.setStepState(0);
            ++pc;
        }
      // Still false after the last instruction completes; true comes on the next call, when the
      // fetch finds pc past the end.
      return false;
    }
    
    public final boolean step(final FightScene scene) {
        // An index past the last script returns false, which is the same value runScript gives for
        // a script that is still running.
        if (ScriptEngine.scriptIndex > this.scripts.length - 1) {
            return false;
        }
        // Runs at most one step of the selected script.
        return this.runScript(this.scripts[ScriptEngine.scriptIndex], scene);
    }
    
    public final int indexOfScript(final String name) {
        // Prints the requested name and every known name before searching.
        System.out.println(new StringBuffer().append("scr=").append(name).toString());
        for (int i = 0; i < this.scriptNames.length; ++i) {
            System.out.println(new StringBuffer().append("~~~ScriptName=").append(this.scriptNames[i]).toString());
        }
        // Exact, case-sensitive match; the first equal name wins and -1 means none. A null name
        // throws NullPointerException.
        for (int i = 0; i < this.scriptNames.length; ++i) {
            if (name.equals(this.scriptNames[i])) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Returns the first operator in the list that occurs anywhere in condition, or the empty
     * string when none does.
     */
    public final String findOperator(final String condition) {
        String found = "";
        // Stops at the first hit in list order: "hp<=3" yields "<=" even though "<" and "=" also
        // occur in it.
        for (int i = 0; i < this.operators.length; ++i) {
            if (condition.indexOf(this.operators[i]) != -1) {
                found = this.operators[i];
                break;
            }
        }
        return found;
    }

    /**
     * Moves the shared position only; Tokens.stepState, current and opcode are left as they are.
     */
    public static final void setPosition(final int scriptIndex, final int pc) {
        ScriptEngine.scriptIndex = scriptIndex;
        ScriptEngine.pc = pc;
    }
    
    /**
     * Reads length bytes starting at offset. A lead byte with 0x80 clear is one byte. With 0x80 set,
     * bit 0x20 decides between three bytes and two. For example, E4 B8 AD gives (4 << 12) + (0x38
     * << 6) + 0x2D = 0x4E2D.
     */
    public static final String decodeUtf8(final byte[] bytes, final int offset, final int length) {
        // Each character uses at least one byte, so at most length characters come out and this
        // buffer always has room. count is the number of characters written.
        final char[] chars = new char[length * 2];
        // i walks the input bytes relative to offset, and count tracks the characters written.
        int count = 0;
        int i = 0;
        while (i < length) {
            try {
                char c;
                // Lead byte with the high bit set starts a two- or three-byte sequence.
                if ((bytes[i + offset] & 0x80) != 0x0) {
                    if ((bytes[i + offset] & 0x20) != 0x0) {
                        // Three bytes: the low 4 bits of the lead byte and the low 6 bits of each
                        // of the next two bytes.
                        c = (char)(((bytes[i + offset] & 0xF) << 12) + ((bytes[i + 1 + offset] & 0x3F) << 6));
                        c += (char)(bytes[i + 2 + offset] & 0x3F);
                        i += 3;
                    }
                    else {
                        // Two bytes: the low 5 bits of the lead byte and the low 6 bits of the
                        // next. Example: C3 A9 gives (3 << 6) + 0x29 = 0xE9.
                        c = (char)(((bytes[i + offset] & 0x1F) << 6) + (bytes[i + 1 + offset] & 0x3F));
                        i += 2;
                    }
                }
                else {
                    // Single byte: the value is copied as is, so ASCII text passes through
                    // unchanged.
                    c = (char)bytes[i + offset];
                    ++i;
                }
                chars[count++] = c;
            }
            catch (Exception ex) {}
        }
			// Only the count characters actually written go into the string; the rest of the
			// buffer is ignored.
			return new String(chars, 0, count);
    }
}
