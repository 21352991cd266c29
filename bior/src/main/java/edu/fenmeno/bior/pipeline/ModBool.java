package edu.fenmeno.bior.pipeline;

/**
 * A boolean a method can set for its caller.
 */
public class ModBool {

	private boolean value;

	public ModBool(boolean value) {
		this.value = value;
	}

	public boolean isTrue() {
		return value;
	}

	public void setValue(boolean value) {
		this.value = value;
	}
}
