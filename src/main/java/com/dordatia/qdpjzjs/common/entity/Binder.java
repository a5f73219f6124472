/*
 * Pairs a CheckBox with the Redpacket it stands for, so code holding the box can reach its data
 * object; both fields are plain mutable references.
 */
package com.dordatia.qdpjzjs.common.entity;

import android.widget.CheckBox;

public class Binder {
	private CheckBox checkBox;
	private Redpacket redpacket;
	public Binder(CheckBox checkBox, Redpacket redpacket){
		this.checkBox = checkBox;
		this.redpacket = redpacket;
	}
	public CheckBox getCheckBox() {
		return checkBox;
	}
	public void setCheckBox(CheckBox checkBox) {
		this.checkBox = checkBox;
	}
	public Redpacket getRedpacket() {
		return redpacket;
	}
	public void setRedpacket(Redpacket redpacket) {
		this.redpacket = redpacket;
	}
}
