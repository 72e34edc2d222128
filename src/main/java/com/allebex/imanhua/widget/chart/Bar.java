package com.allebex.imanhua.widget.chart;

/**
 * One bar of BarGraph: its colour, the name under it and its value.
 */
public class Bar {

	private int color;
	private String name;
	private int value;

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
