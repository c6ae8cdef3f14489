/*
 * Holds one filter's type, state, exist flag and parameters, and moves them through a binary
 * stream in a fixed order: type, state, flag, parameter count, then each parameter. read and write
 * must keep that order in step.
 */
package com.evberen.d3.speakerlibrary.model.filters;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FilterData implements Serializable, Cloneable {

	private static final long serialVersionUID = 2508504821363742095L;

	private String type;
	private String state;
	private boolean exist;
	private List<FilterDataParam> params;

	public FilterData() {
		this.params = new ArrayList<>();
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public boolean isExist() {
		return exist;
	}

	public void setExist(boolean exist) {
		this.exist = exist;
	}

	public List<FilterDataParam> getParams() {
		return params;
	}

	public void setParams(List<FilterDataParam> params) {
		this.params = params;
	}

	/**
	 * Parameters are appended to the list made by the constructor, so a second read on the same
	 * object keeps the earlier ones ahead of the new ones.
	 */
	public void read(DataInputStream in) throws IOException {
		type = in.readUTF();
		state = in.readUTF();
		exist = in.readBoolean();

		int paramCount = in.readInt();
		for (int i = 0; i < paramCount; i++) {
			FilterDataParam param = new FilterDataParam();
			param.read(in);
			this.params.add(param);
		}
	}

	public void write(DataOutputStream out) throws IOException {
		// writeUTF throws NullPointerException when type or state is null, so both must be set
		// before writing.
		out.writeUTF(type);
		out.writeUTF(state);
		out.writeBoolean(exist);

		out.writeInt(params.size());
		for (FilterDataParam param : this.params) {
			param.write(out);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies only the list reference, so a new list of cloned parameters is built
		// to keep the copy's parameter list apart from this one.
		FilterData fd = (FilterData) super.clone();
		fd.params = new ArrayList<>();
		for (FilterDataParam param : this.params) {
			FilterDataParam fp = (FilterDataParam) param.clone();
			fd.params.add(fp);
		}
		return fd;
	}
	
}
