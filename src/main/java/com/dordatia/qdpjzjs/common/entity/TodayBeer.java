/*
 * Holds one 今日啤酒 item and its sale state: id, name, publish time, sold count, price, image, the
 * deadline as a long with its display string, and the remaining time split into day, hour, min and
 * second plus the formatted countdown. The countdown fields are mutable state that the activity
 * rewrites on each tick; this class only stores them.
 */
package com.dordatia.qdpjzjs.common.entity;

/**
 * 今日啤酒. day/hour/min/second hold the time left, counted down by TodayBeerActivity.
 * strCutdown starts as "" (not "00:00:00", which marks a finished sale and stops the countdown), because
 * it is read before TodayBeerActivity first sets it.
 */
public class TodayBeer {

	private int id;
	private String name;
	private String pubTime;
	private int hasSelledCount;
	private double price;
	private String imgUrl;
	/**
	 * A long kept apart from strDeadline; nothing here derives either one from the other.
	 */
	private long deadline;
	/**
	 * The units are stored separately with no carry between them, so taking second below 0 must be
	 * handled by the caller borrowing from min, hour and day.
	 */
	private long day;
	private long hour;
	private long min;
	private long second;
	private String strDeadline;
	private String strCutdown = "";

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPubTime(String pubTime) {
		this.pubTime = pubTime;
	}

	public int getHasSelledCount() {
		return hasSelledCount;
	}

	public void setHasSelledCount(int hasSelledCount) {
		this.hasSelledCount = hasSelledCount;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public long getDeadline() {
		return deadline;
	}

	public void setDeadline(long deadline) {
		this.deadline = deadline;
	}

	public long getDay() {
		return day;
	}

	public void setDay(long day) {
		this.day = day;
	}

	public long getHour() {
		return hour;
	}

	public void setHour(long hour) {
		this.hour = hour;
	}

	public long getMin() {
		return min;
	}

	public void setMin(long min) {
		this.min = min;
	}

	public long getSecond() {
		return second;
	}

	public void setSecond(long second) {
		this.second = second;
	}

	public String getStrDeadline() {
		return strDeadline;
	}

	public void setStrDeadline(String strDeadline) {
		this.strDeadline = strDeadline;
	}

	public String getStrCutdown() {
		return strCutdown;
	}

	public void setStrCutdown(String strCutdown) {
		this.strCutdown = strCutdown;
	}
}
