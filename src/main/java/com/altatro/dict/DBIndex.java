package com.altatro.dict;

import java.io.Serializable;

/**
 * One dictionary entry to look up: the word, its online record id (sent as recordid) and its
 * record type (sent as whichcg). It travels in intents, so it is Serializable.
 */
public class DBIndex implements Serializable {
	private static final long serialVersionUID = 1L;

	public String word;
	public String olnRecordId;
	public int RecordType;

	/**
	 * True for a variant-form record; a new index is a normal one.
	 */
	public boolean isCg() {
		return RecordType != 0;
	}
}
