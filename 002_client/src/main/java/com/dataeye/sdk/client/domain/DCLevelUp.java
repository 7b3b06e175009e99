/*
 * Holds one level-up record: the level before, the level after and the time spent in that level,
 * all plain ints with no range checks. Values are set one by one through setters or gathered in
 * the Builder, whose build() copies them into a new instance at once.
 */
package com.dataeye.sdk.client.domain;

public class DCLevelUp {
    /**
     * 升级前等级
     */
    private int startLevel;

    /**
     * 升级后等级
     */
    private int endLevel;

    /**
     * 在该等级花费的时间
     */
    private int spendTimeInLevel;

    /**
     * Each call returns a new, independent builder.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    public void setStartLevel(int startLevel) {
        this.startLevel = startLevel;
    }

    public int getStartLevel() {
        return startLevel;
    }

    public void setEndLevel(int endLevel) {
        this.endLevel = endLevel;
    }

    public int getEndLevel() {
        return endLevel;
    }

    public void setSpendTimeInLevel(int spendTimeInLevel) {
        this.spendTimeInLevel = spendTimeInLevel;
    }

    public int getSpendTimeInLevel() {
        return spendTimeInLevel;
    }

    public static class Builder {
        private int startLevel;

        private int endLevel;

        private int spendTimeInLevel;

        public Builder startLevel(int val) {
            this.startLevel = val;
            return this;
        }

        public Builder endLevel(int val) {
            this.endLevel = val;
            return this;
        }

        public Builder spendTimeInLevel(int val) {
            this.spendTimeInLevel = val;
            return this;
        }

        /**
         * Fields never given to the builder arrive as 0; for example,
         * newBuilder().endLevel(5).build() has startLevel 0.
         */
        public DCLevelUp build() {
            DCLevelUp levelUp = new DCLevelUp();
            levelUp.startLevel = this.startLevel;
            levelUp.endLevel = this.endLevel;
            levelUp.spendTimeInLevel = this.spendTimeInLevel;
            return levelUp;
        }
    }

}
