/*
 * A Serializable holder for one day's exercise figures. Most fields can only be written; steps,
 * time and rank are the ones that can be read back.
 */
package com.zalvazo.childrenwatch.net;

import java.io.Serializable;

/**
 * One day of a watch's exercise (SportsList): time is the day as yyyy-MM-dd, rank a percentage.
 */
public class Sports implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String sn;
	private int sportMode;
	/**
	 * distance, speed and calorie are floats and stay 0 until set.
	 */
	private float distance;
	private float speed;
	private int steps;
	private float calorie;
	/**
	 * The day stays a String; callers must parse it themselves if they need a date.
	 */
	private String time;
	/**
	 * rank is an int, so a percentage held here has no fraction.
	 */
	private int rank;

	public void setId(String id) {
		this.id = id;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public void setSportMode(int sportMode) {
		this.sportMode = sportMode;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public int getSteps() {
		return steps;
	}

	public void setSteps(int steps) {
		this.steps = steps;
	}

	public void setCalorie(float calorie) {
		this.calorie = calorie;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}
}
