/*
 * Kinds of speaker setup, each with a short mnemonic; SUB_ARRAY's is computed as SUB.
 */
package com.evberen.d3.model.project.soundsystem.base;

public enum SpeakerType { 
	
	ARRAY ("LA"), 
	CLUSTER ("CL"), 
	LOUDSPEAKER ("LS"),
	SUB_ARRAY ("Sub".toUpperCase());
	
	private String mnemonic;
	
	private SpeakerType(String mnemonic) {
		this.mnemonic = mnemonic;
	}
	
	public String getMnemonic() {
		return mnemonic;
	}
}
