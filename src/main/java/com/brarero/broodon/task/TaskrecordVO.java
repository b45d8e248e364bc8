/*
 * Holds one task record as a serializable value object: the ids of the record, its user and its
 * task, a time kept as a String, and the task's content, score, power, type and state.
 * Constructors fill different subsets of the fields, and plain getters and setters read and change
 * each one. No field is checked or converted.
 */
package com.brarero.broodon.task;

import java.io.Serializable;

public class TaskrecordVO implements Serializable{
	/**
	 * All fields are boxed types, so any field that a constructor or setter leaves unset reads
	 * back as null. Unboxing such a value into an int or long throws NullPointerException.
	 */
	private Long taskRecordId;
	private Long taskRecordUserId;
	private Long taskId;
	private String taskRecordTime;
	private String taskContent;
	private Integer taskScore;
	private Integer taskPower;
	private Integer taskType;
	private Integer taskstate;
	public TaskrecordVO(){
	
	}
	/**
	 * Sets only the time; every other field stays null.
	 */
	public TaskrecordVO(String taskRecordTime){
		super();
		this.taskRecordTime=taskRecordTime;
	}
	/**
	 * Fills the user id, task id and time, and leaves the record id and the five task detail
	 * fields null.
	 */
	public TaskrecordVO(Long taskRecordUserId,Long taskId,String taskRecordTime){
		super();
		this.taskRecordUserId=taskRecordUserId;
		this.taskId=taskId;
		this.taskRecordTime=taskRecordTime;
		
	}
	public TaskrecordVO(Long taskRecordId, Long taskRecordUserId,
			Long taskId, String taskRecordTime,String taskContent,Integer taskScore,Integer taskPower,Integer taskType,Integer taskstate) {
		super();
		this.taskRecordId = taskRecordId;
		this.taskRecordUserId = taskRecordUserId;
		this.taskId = taskId;
		this.taskRecordTime = taskRecordTime;
		this.taskContent = taskContent;
		this.taskScore = taskScore;
		this.taskPower = taskPower;
		this.taskType = taskType;
		this.taskstate = taskstate;
		
	}
	
	public Long getTaskRecordId() {
		return taskRecordId;
	}
	public void setTaskRecordId(Long taskRecordId) {
		this.taskRecordId = taskRecordId;
	}
	public Long getTaskRecordUserId() {
		return taskRecordUserId;
	}
	public void setTaskRecordUserId(Long taskRecordUserId) {
		this.taskRecordUserId = taskRecordUserId;
	}
	
	public String getTaskRecordTime() {
		return taskRecordTime;
	}
	public void setTaskRecordTime(String taskRecordTime) {
		this.taskRecordTime = taskRecordTime;
	}
	public Long getTaskId() {
		return taskId;
	}
	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}
	public String getTaskContent() {
		return taskContent;
	}
	public void setTaskContent(String taskContent) {
		this.taskContent = taskContent;
	}
	public Integer getTaskScore() {
		return taskScore;
	}
	public void setTaskScore(Integer taskScore) {
		this.taskScore = taskScore;
	}
	public Integer getTaskPower() {
		return taskPower;
	}
	public void setTaskPower(Integer taskPower) {
		this.taskPower = taskPower;
	}
	public Integer getTaskType() {
		return taskType;
	}
	public void setTaskType(Integer taskType) {
		this.taskType = taskType;
	}
	public Integer getTaskstate() {
		return taskstate;
	}
	public void setTaskstate(Integer taskstate) {
		this.taskstate = taskstate;
	}
	
}
