/*
 * Lists task categories, each with a numeric id that val() returns and typeId2Type() maps back to
 * its constant.
 */
package com.dataeye.sdk.client.domain;

public enum TaskType {
    GuideLine(1,"新手任务"),

    MainLine(2,"主线任务"),

    BranchLine(3,"支线任务"),

    Daily(4,"日常任务"),

    Activity(5,"活动任务"),

    Other(6,"其他任务"),;

    int id;

    TaskType(int id,String desc){
        this.id = id;
    }

    public int val(){
        return id;
    }

    /**
     * Any id outside 1 to 6, such as 0 or 7, falls to Other, so this lookup never returns null.
     */
    public static TaskType typeId2Type(int typeId){
        switch (typeId){
            case 1:
                return GuideLine;
            case 2:
                return MainLine;
            case 3:
                return BranchLine;
            case 4:
                return Daily;
            case 5:
                return Activity;
            case 6:
                return Other;
            default:
                return Other;
        }
    }
}
