package nl.jalsatia.social.helper;

/**
 * A name shown in a spinner with the id behind it.
 */
public class NameValue {
	private String name;
	private int value;

	public NameValue(String name, int value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public int getIntValue() {
		return value;
	}

	@Override
	public String toString() {
		return name;
	}
}
