package com.valbevan.imported.org.safehaus.uuid;

/**
 * A 128-bit universally unique identifier, written in the usual form of 32 hex digits in groups of
 * 8-4-4-4-12, for example "f81d4fae-7dec-11d0-a765-00a0c91e6bf6".
 */
public class UUID {

	private final java.util.UUID uuid;

	/**
	 * Reads a UUID from its textual form.
	 *
	 * @param id
	 *            the UUID, for example "f81d4fae-7dec-11d0-a765-00a0c91e6bf6"
	 * @throws NumberFormatException
	 *             when the text is not a UUID
	 */
	public UUID(String id) throws NumberFormatException {
		try {
			this.uuid = java.util.UUID.fromString(id.trim());
		} catch (IllegalArgumentException e) {
			NumberFormatException nfe = new NumberFormatException("Not a UUID: " + id);
			nfe.initCause(e);
			throw nfe;
		}
	}

	UUID(java.util.UUID uuid) {
		this.uuid = uuid;
	}

	public boolean equals(Object o) {
		return o instanceof UUID && uuid.equals(((UUID) o).uuid);
	}

	public int hashCode() {
		return uuid.hashCode();
	}

	/**
	 * @return the textual form, in lower case
	 */
	public String toString() {
		return uuid.toString();
	}
}
