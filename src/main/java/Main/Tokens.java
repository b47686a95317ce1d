/*
 * Splits a "|"-separated line into a name and its remaining fields, and holds the shared step
 * state that the canvas reads.
 */
package Main;

final class Tokens implements GameData {
	static int stepState = 0;

	public String name;
	public String[] parts;

	public static final void setStepState(int value) {
		stepState = value;
	}

	public Tokens(String line) {
		String[] fields = ScriptEngine.split(line, "|");
		name = fields[0];
		parts = new String[fields.length - 1];
		System.arraycopy(fields, 1, parts, 0, parts.length);
	}
}
