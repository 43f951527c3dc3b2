/*
 * Mutable pair of integers holding an offset and a limit; the constructor's second argument is
 * stored as the limit.
 */
package com.gardazo.xpos;

public class BufferWindow {
	private int offset;
	private int limit;
	public BufferWindow(int offset,int position){
		this.offset = offset;
		this.limit = position;
	}
	public int getOffset() {
		return offset;
	}
	public void setOffset(int offset) {
		this.offset = offset;
	}
	public int getLimit() {
		return limit;
	}
	public void setLimit(int position) {
		this.limit = position;
	}
	
}
