/*
 * Mutable pair of ints, first and position, set by the constructor and each replaceable through
 * its own setter; no rule links the two.
 */
package com.gardazo.xpos;

public class IntPair {
	private int first;
	private int position;
	public IntPair(int first,int position){
		this.first = first;
		this.position = position;
	}
	public int getFirst() {
		return first;
	}
	public void setFirst(int first) {
		this.first = first;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	
	
}
