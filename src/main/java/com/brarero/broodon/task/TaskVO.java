/*
 * Serializable holder for one task definition (id, text, score, type, power and state), which
 * SpecialListAdapter reads to fill a row.
 */
package com.brarero.broodon.task;

import java.io.Serializable;

public class TaskVO implements Serializable{


    /**
     * Boxed, so it is compared with other ids through equals, as SpecialListAdapter does.
     */
    private Long taskId;

    private String taskContent;

    /**
     * SpecialListAdapter shows the score when it is set and falls back to power otherwise.
     */
    private Integer taskScore;

    private Integer taskType;

    private Integer taskPower;

    /**
     * A value of 2 makes SpecialListAdapter show the task as unfinished.
     */
    private Integer state;

    public TaskVO(){}


    /**
     * Leaves taskId null, so the id must be set separately before matching against records.
     */
    public TaskVO(String taskContent, Integer taskScore, Integer taskType, Integer taskPower, Integer state) {
        this.taskContent = taskContent;
        this.taskScore = taskScore;
        this.taskType = taskType;
        this.taskPower = taskPower;
        this.state = state;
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

    public Integer getTaskType() {
        return taskType;
    }

    public void setTaskType(Integer taskType) {
        this.taskType = taskType;
    }

    public Integer getTaskPower() {
        return taskPower;
    }

    public void setTaskPower(Integer taskPower) {
        this.taskPower = taskPower;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }
}
