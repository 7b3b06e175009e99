/*
 * Value for one task result, read through getters and filled by its Builder.
 */
package com.dataeye.sdk.client.domain;

/**
 * Holds one task or stage result, completed or failed.
 */
public class DCTask {
    /**
     * 任务ID
     */
    private String taskId = "";
    /**
     * 任务类型
     */
    private TaskType taskType = TaskType.Other;
    /**
     * 任务耗时
     */
    private int duration;
    /**
     * 失败原因
     */
    private String failReason = "";

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getTaskId() {
        return taskId;
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public int getDuration() {
        return duration;
    }

    public String getFailReason() {
        return failReason;
    }

    /**
     * Chainable staging for DCTask; each setter returns this builder.
     */
    public static class Builder {
        private String taskId;
        private TaskType taskType;
        private int duration;
        private String failReason;

        public Builder taskId(String val) {
            this.taskId = val;
            return this;
        }

        public Builder taskType(TaskType val) {
            this.taskType = val;
            return this;
        }

        public Builder duration(int val) {
            this.duration = val;
            return this;
        }

        public Builder failReason(String val) {
            this.failReason = val;
            return this;
        }

        /**
         * Copies the builder's fields as they are, so an unset taskType comes out null rather than
         * TaskType.Other. An unset taskId or failReason is also null, and duration defaults to 0.
         */
        public DCTask build() {
            DCTask task = new DCTask();
            task.taskId = this.taskId;
            task.taskType = this.taskType;
            task.duration = this.duration;
            task.failReason = this.failReason;
            return task;
        }
    }

}
